/*
 * Private on-device key-value storage: the app's own SharedPreferences file, which no other app
 * can read, so a saved session survives a restart of the app.
 */
package wales.skill.ci

import android.content.Context

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("ci_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }
}
