/*
 * Jobs 1 to 6 and 11 through MainActivity against the backend stand-in: launch, registration,
 * sign-in and its errors, session restore, token refresh and expiry, and the update gate.
 */
package wales.skill.ci

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : JobTest() {
    /**
     * Launches over whatever AuthStore holds at that moment. Tests that need a signed-in start use
     * launchSignedIn instead.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * field looks its node up without waiting, unlike shows and button, so the sign-in screen must
     * already be composed when this is called.
     */
    private fun signIn(email: String, password: String) {
        compose.field("邮箱").performTextInput(email)
        compose.field("密码").performTextInput(password)
        compose.button("登录").performClick()
    }

    @Test
    fun launchShowsSignIn() {
        launch().use {
            compose.shows("没有账号？注册")
            compose.field("密码")
        }
    }

    @Test
    fun registerWithCodeThenLogOutAndSignInAgain() {
        launch().use { scenario ->
            val email = newEmail()
            compose.button("没有账号？注册").performClick()
            compose.field("邮箱").performTextInput(email)
            compose.field("密码").performTextInput("secret1")
            compose.button("发送验证码").performClick()
            compose.shows("验证码已发送到 $email")
            compose.field("验证码").performTextInput(standIn.emailCodes.getValue(email))
            compose.field("昵称（可选）").performTextInput("小明")
            compose.button("注册").performClick()
            // Models and config load after sign-in: the default model is offered first.
            compose.shows("CI Pro")
            // The optional nickname typed at registration reaches the view model's user.
            assertEquals("小明", scenario.vm().user?.nickname)
            compose.waitUntil(5_000) { scenario.vm().config?.supportEmail == "support@localhost" }

            // Logs out straight through the view model. The sign-in screen must return, and the
            // stored refresh token must be gone.
            runBlocking { scenario.vm().logout() }
            compose.shows("没有账号？注册")
            assertNull(SecureStore(app).get("refresh"))
            // The same account and password then sign in through the form and reach the home
            // screen.
            signIn(email, "secret1")
            compose.shows("开始新对话")
        }
    }

    @Test
    fun emptyFieldAndWrongPasswordShowTheirMessages() {
        launch().use {
            val email = newEmail()
            // The account is made through CiApi, not the form. The sign-in screen stays empty, and
            // the password is the default "secret1".
            registerAccount(email)
            // Pressing sign-in with both fields empty must give the empty-field message.
            compose.button("登录").performClick()
            compose.shows("请输入邮箱和密码")
            // The typed password differs from "secret1", so the server's wrong-password text is
            // shown.
            signIn(email, "wrong-password")
            compose.shows("邮箱或密码错误")
        }
    }

    @Test
    fun storedTokensRestoreTheSessionAndInvalidOnesAreCleared() {
        launchSignedIn().use { compose.shows("开始新对话") }
        AuthStore(app).save("bad-access", "bad-refresh")
        launch().use {
            compose.shows("没有账号？注册")
            assertNull(SecureStore(app).get("access"))
        }
        // A startup check cut short, here by the view model being cleared, leaves a valid session stored.
        val resp = storeNewSession()
        // A view model built outside any activity, with its own store. Clearing the store at once
        // cancels its work while the startup check may still be running.
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AppViewModel::class.java]
        store.clear()
        // No screen is up, so the wait runs the main looper itself; it fails if startup never ends.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); !vm.booting }
        // The stored access token is still the one registered, not cleared.
        assertEquals(resp.getString("accessToken"), SecureStore(app).get("access"))
    }

    @Test
    fun refusedAccessTokenIsRefreshedOnceAndARefusedRefreshSignsOut() {
        val refresh = registerAccount(newEmail()).getString("refreshToken")
        // The server refuses this access token, as it does an expired one: the app refreshes and retries.
        AuthStore(app).save("expired-access", refresh)
        launch().use { scenario ->
            compose.shows("开始新对话")
            val rotated = SecureStore(app).get("refresh")!!
            assertNotEquals(refresh, rotated)
            // With the rotated refresh token revoked, a refused access token ends the session.
            runBlocking { CiApi(AuthStore(app)).post("/auth/logout", JSONObject().put("refreshToken", rotated)) }
            scenario.vm().auth.save("expired-access", rotated)
            // The refused access token leads to a refused refresh, which must end the session.
            runBlocking { scenario.vm().refreshProfile() }
            compose.shows("没有账号？注册")
            assertNull(SecureStore(app).get("refresh"))
        }
    }

    @Test
    fun optionalUpdateIsDismissedAndOpensTheDownload() {
        standIn.latestVersionCode = 6
        standIn.latestVersionName = "0.5.0"
        launch().use { scenario ->
            compose.shows("发现新版本 0.5.0")
            compose.button("立即更新").performClick()
            scenario.onActivity {
                val intent = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertTrue(intent.dataString!!.endsWith("ci-0.5.0.apk"))
            }
            compose.button("稍后").performClick()
            compose.waitForIdle()
            compose.onNode(hasText("发现新版本 0.5.0")).assertDoesNotExist()
        }
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        standIn.latestVersionCode = 6
        standIn.minSupportedVersionCode = 6
        launch().use { scenario ->
            compose.shows("当前版本已停止支持", substring = true)
            compose.onNode(hasText("稍后")).assertDoesNotExist()
            // Calling dismiss directly must not remove a forced prompt, so the update button stays
            // shown.
            scenario.vm().dismissOptionalUpdate()
            compose.shows("立即更新")
        }
    }
}
