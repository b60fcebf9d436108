/*
 * Picks the app's top-level screen from view model state and layers an update prompt over it.
 * CiApp shows the splash while booting, sign-in when not logged in, and the main screen otherwise.
 * When the view model holds update info, an UpdateGate is drawn above the current screen, with
 * callbacks to dismiss it or open the download link.
 */
package wales.skill.ci

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.union
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CiApp(vm: AppViewModel) {
    val context = LocalContext.current
    // The outer Box paints the background edge to edge, while only the inner Box is padded for the
    // status bar, keyboard and navigation bar.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
        ) {
            // Booting is tested first, so the splash shows even if loggedIn is already true.
            when {
                vm.booting -> SplashScreen()
                !vm.loggedIn -> AuthScreen(vm)
                else -> MainScreen(vm)
            }
        }
        // This comes after the inset Box inside the outer Box, so the gate draws on top of the
        // screen and without the inset padding.
        vm.updateInfo?.let { info ->
            UpdateGate(
                info,
                vm::dismissOptionalUpdate,
                {
                    // startActivity throws when no installed app handles the VIEW intent, and
                    // catching it shows a long toast instead of crashing.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
                    } catch (error: Exception) {
                        Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_LONG).show()
                    }
                },
            )
        }
    }
}

@Composable
private fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        BrandMark(64.dp)
        Text("Capable Intelligence", modifier = Modifier.padding(top = 16.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("能工智能", modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp), strokeWidth = 2.dp)
    }
}
