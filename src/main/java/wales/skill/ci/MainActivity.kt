/*
 * Activity that draws edge to edge and shows CiApp inside CiTheme, passing it an AppViewModel.
 */
package wales.skill.ci

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same AppViewModel across configuration changes such as rotation.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CiTheme {
                CiApp(vm = vm)
            }
        }
    }
}
