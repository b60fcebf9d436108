/*
 * The app's Material3 theme and its brand mark.
 */
package wales.skill.ci

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

private val CiColors = lightColorScheme(
    primary = Color(0xFF3F51B5),
    primaryContainer = Color(0xFFDDE1FF),
    secondaryContainer = Color(0xFFE1E3F4),
)

@Composable
fun CiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CiColors, content = content)
}

/** A plain placeholder for the app's mark: a solid rounded square in the primary colour. */
@Composable
fun BrandMark(size: Dp) {
    Box(Modifier.size(size).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(size / 4)))
}
