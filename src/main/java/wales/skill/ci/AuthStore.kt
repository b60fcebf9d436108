/*
 * Keeps the access and refresh tokens in memory, loads them once from SecureStore at construction,
 * and writes every change through to it.
 */
package wales.skill.ci

import android.content.Context

class AuthStore(context: Context) {
    private val secure = SecureStore(context.applicationContext)

    var accessToken: String? = secure.get("access")
        private set
    var refreshToken: String? = secure.get("refresh")
        private set

    fun save(access: String, refresh: String) {
        accessToken = access
        refreshToken = refresh
        secure.put("access", access)
        secure.put("refresh", refresh)
    }

    fun clear() {
        accessToken = null
        refreshToken = null
        // Writing null to both keys clears the stored tokens as well.
        secure.put("access", null)
        secure.put("refresh", null)
    }

}
