/*
 * Drawn over the whole app when a newer version is offered. An optional update can be dismissed;
 * a forced one has no way past it but the download.
 */
package wales.skill.ci

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller decides when the gate shows; it only reports a dismissal through onDismiss and a
 * download request through onOpen, and stays drawn until the caller removes it.
 */
@Composable
fun UpdateGate(info: AppUpdateInfo, onDismiss: () -> Unit, onOpen: () -> Unit) {
    // The scrim takes every click, so the screen below cannot be used while the gate shows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // The card is inset 24 dp from the scrim's edges and centred by the box.
        CiCard(Modifier.fillMaxWidth().padding(24.dp)) {
            Text("发现新版本 ${info.latestVersionName}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // A null current version shows the unknown label instead of the word null.
            Text(
                "当前版本 ${info.currentVersionName ?: "未知"}",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // Release notes appear only when they are not blank.
            if (info.releaseNotes.isNotBlank()) {
                Text(info.releaseNotes, modifier = Modifier.padding(top = 12.dp), fontSize = 14.sp)
            }
            if (info.force) {
                // A forced update adds an error-coloured notice above the buttons.
                Text("当前版本已停止支持，请更新后继续使用。", modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End) {
                // The later button exists only for optional updates, so under force the update
                // button is the only action, and with the scrim taking every click there is no
                // other way past.
                if (!info.force) {
                    TextButton(onClick = onDismiss) { Text("稍后") }
                }
                // The update button always shows and only calls onOpen; it does not dismiss the
                // gate itself.
                PrimaryButton("立即更新", onOpen)
            }
        }
    }
}
