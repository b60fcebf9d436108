/*
 * Keeps the app's session state as Compose state: startup progress, login flag, profile, model
 * list, config and any update notice. On creation it registers a session-expiry callback and
 * launches two independent coroutines, one restoring a saved session through /auth/me and one
 * checking /app/version for the installed build. Login and register both go through
 * handleAuthResponse, which saves tokens before setting the user and loading models and config.
 * Expiry, a profile refresh that needs login, and logout all end in forceLogout.
 */
package wales.skill.ci

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val auth = AuthStore(application)
    val api = CiApi(auth)

    var booting by mutableStateOf(true)
        private set
    var loggedIn by mutableStateOf(false)
        private set
    var user by mutableStateOf<UserInfo?>(null)
        private set
    var models by mutableStateOf<List<ModelInfo>>(emptyList())
        private set
    var config by mutableStateOf<ConfigInfo?>(null)
        private set
    var updateInfo by mutableStateOf<AppUpdateInfo?>(null)
        private set

    init {
        // Session expiry reported by the API resets local state by launching forceLogout on
        // viewModelScope.
        api.onSessionExpired = {
            viewModelScope.launch { forceLogout() }
        }
        viewModelScope.launch {
            bootstrap()
        }
        viewModelScope.launch {
            checkForUpdate()
        }
    }

    private suspend fun bootstrap() {
        try {
            // With no stored token there is nothing to restore, and the finally block still clears
            // booting, so the UI leaves its startup state on every path.
            if (auth.accessToken == null && auth.refreshToken == null) return
            val me = api.get("/auth/me") as? JSONObject ?: return
            user = UserInfo.fromJson(me)
            loggedIn = true
            loadMeta()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure treats the user as logged out, but only a session the server refuses
            // discards the stored tokens; a network or server error keeps them for the next start.
            if (e is ApiException && e.needLogin) auth.clear()
            loggedIn = false
            user = null
        } finally {
            booting = false
        }
    }

    /**
     * Each refresh is guarded on its own, so a failed model fetch still lets config load, and
     * neither failure undoes a login.
     */
    private suspend fun loadMeta() {
        try {
            refreshModels()
        } catch (_: Exception) {
        }
        try {
            refreshConfig()
        } catch (_: Exception) {
        }
    }

    suspend fun login(email: String, password: String) {
        val resp = api.post(
            "/auth/login",
            JSONObject().put("email", email.trim()).put("password", password)
        ) as? JSONObject ?: throw IllegalStateException("登录响应异常")
        handleAuthResponse(resp)
    }

    suspend fun register(email: String, password: String, code: String, nickname: String) {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("code", code.trim())
        if (nickname.isNotBlank()) {
            body.put("nickname", nickname.trim())
        }
        val resp = api.post("/auth/register", body) as? JSONObject
            ?: throw IllegalStateException("注册响应异常")
        handleAuthResponse(resp)
    }

    suspend fun sendEmailCode(email: String, purpose: String): JSONObject {
        val resp = api.post(
            "/auth/email-code",
            JSONObject().put("email", email.trim()).put("purpose", purpose)
        ) as? JSONObject
        return resp ?: JSONObject()
    }

    private suspend fun handleAuthResponse(resp: JSONObject) {
        val access = resp.optString("accessToken")
        val refresh = resp.optString("refreshToken")
        val userObj = resp.optJSONObject("user")
        // All three fields are required; if any is missing it throws before auth.save, so stored
        // tokens and state stay as they were.
        if (access.isBlank() || refresh.isBlank() || userObj == null) {
            throw IllegalStateException("登录响应异常")
        }
        auth.save(access, refresh)
        user = UserInfo.fromJson(userObj)
        loggedIn = true
        loadMeta()
    }

    suspend fun refreshModels() {
        // A response that is not an array replaces the current models with an empty list.
        val arr = api.get("/models") as? JSONArray ?: JSONArray()
        models = arr.objects().map { ModelInfo.fromJson(it) }
    }

    /**
     * A response that is not an object leaves the previous config in place.
     */
    suspend fun refreshConfig() {
        (api.get("/config") as? JSONObject)?.let { config = ConfigInfo.fromJson(it) }
    }

    private suspend fun checkForUpdate() {
        try {
            val context = getApplication<Application>()
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // On API 28 and later longVersionCode is truncated to Int; older releases read the
            // deprecated versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
            val json = api.get("/app/version?platform=android&versionCode=$versionCode") as? JSONObject
                ?: return
            updateInfo = AppUpdateInfo.fromJson(json, info.versionName)
        } catch (_: Exception) {
            // 版本检测不影响主功能
        }
    }

    fun dismissOptionalUpdate() {
        // A forced update cannot be dismissed; an optional notice is cleared.
        if (updateInfo?.force != true) {
            updateInfo = null
        }
    }

    suspend fun refreshProfile() {
        try {
            val me = api.get("/auth/me") as? JSONObject ?: return
            user = UserInfo.fromJson(me)
        } catch (e: ApiException) {
            if (e.needLogin) forceLogout()
        } catch (_: Exception) {
            // 网络波动不强制登出
        }
    }

    suspend fun logout() {
        try {
            val refresh = auth.refreshToken
            if (!refresh.isNullOrBlank()) {
                api.post("/auth/logout", JSONObject().put("refreshToken", refresh))
            }
        } catch (_: Exception) {
            // 无论接口成功与否都清本地态
        } finally {
            // Local state is cleared even if the server call throws or no refresh token was
            // stored.
            forceLogout()
        }
    }

    /**
     * updateInfo is not reset, so an update notice survives logout.
     */
    fun forceLogout() {
        auth.clear()
        user = null
        models = emptyList()
        config = null
        loggedIn = false
    }
}
