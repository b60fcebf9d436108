/*
 * Small composables shared by the screens: top bar, error line, card and the main action button.
 */
package wales.skill.ci

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CiTopBar(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    // The title takes all width left over through weight(1f), so the actions sit at the right end;
    // the end padding is smaller so they stay near the edge.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        actions()
    }
}

/** Shows nothing for a null or blank message. */
@Composable
fun ErrorText(message: String?, modifier: Modifier = Modifier) {
    // Blank text counts like null, so callers may keep an empty string to mean no error.
    if (!message.isNullOrBlank()) {
        Text(message, modifier = modifier, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}

/**
 * The caller's modifier applies to the card itself, not to the inner column.
 */
@Composable
fun CiCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = modifier) {
        // Content runs inside a Column with 16 dp padding, so callers get ColumnScope and their
        // children stack vertically.
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** While loading, the button shows a spinner and takes no clicks. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // loading overrides enabled: a loading button is disabled even when enabled is true.
    Button(onClick = onClick, modifier = modifier, enabled = enabled && !loading) {
        if (loading) {
            // The spinner replaces the label instead of sitting beside it.
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}
