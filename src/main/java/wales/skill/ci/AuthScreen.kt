/*
 * Sign-in and registration. Registration first sends an e-mail code through the view model, then
 * registers with the code, a password and an optional nickname. Server errors (ApiException's
 * message) show under the form.
 */
package wales.skill.ci

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(vm: AppViewModel) {
    // All form state is remembered locally, so leaving the screen drops it, while switching
    // between sign-in and registration keeps what was typed.
    var registering by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Config is loaded after sign-in; until then registration counts as open, as ConfigInfo says.
    val registrationOpen = vm.config?.registrationOpen != false

    // Runs one server call with the busy flag set, showing its failure as the error text. It runs in
    // the view model's scope: signing in swaps this screen out, and models and config still load.
    fun run(action: suspend () -> Unit) {
        // Each new call clears the last error and notice first, so only the latest outcome is
        // shown.
        error = null
        notice = null
        busy = true
        vm.viewModelScope.launch {
            try {
                action()
            } catch (e: Exception) {
                error = e.message ?: "操作失败"
            } finally {
                // busy is reset in finally, so the buttons come back after a failure as well as
                // after success.
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BrandMark(48.dp)
        Text(if (registering) "注册" else "登录", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The announcement shows only when config is present and its text isn't blank.
        vm.config?.announcement?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        if (registering) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("验证码") }, singleLine = true)
                // The button is disabled while any call runs, and the blank-email check happens
                // here without a server call.
                TextButton(enabled = !busy, onClick = {
                    if (email.isBlank()) {
                        error = "请输入邮箱"
                    } else {
                        run {
                            vm.sendEmailCode(email, "register")
                            // The notice is set only after sendEmailCode returns without throwing,
                            // and it shows the trimmed address.
                            notice = "验证码已发送到 ${email.trim()}"
                        }
                    }
                }) { Text("发送验证码") }
            }
            OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text("昵称（可选）") }, singleLine = true)
        }
        // Errors and notices sit between the fields and the main button; a notice uses the primary
        // colour, an error goes through ErrorText.
        ErrorText(error)
        notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
        // loading = busy makes PrimaryButton show a spinner and ignore clicks while any call from
        // run is active, including sending a code.
        PrimaryButton(
            text = if (registering) "注册" else "登录",
            onClick = {
                when {
                    // Checks run in order and the first match wins: email must not be blank but
                    // the password only non-empty, so a password of spaces passes on. Example:
                    // registering with email and password filled but the code blank stops at the
                    // next branch with no request.
                    email.isBlank() || password.isEmpty() -> error = "请输入邮箱和密码"
                    registering && code.isBlank() -> error = "请输入验证码"
                    // The nickname is passed even when it is empty.
                    registering -> run { vm.register(email, password, code, nickname) }
                    else -> run { vm.login(email, password) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            loading = busy,
        )
        // The toggle hides only on the sign-in form when config marks registration closed; a user
        // already on the register form can always switch back.
        if (registering || registrationOpen) {
            // Switching modes clears error and notice but keeps the typed fields.
            TextButton(onClick = { registering = !registering; error = null; notice = null }) {
                Text(if (registering) "已有账号？去登录" else "没有账号？注册")
            }
        }
    }
}
