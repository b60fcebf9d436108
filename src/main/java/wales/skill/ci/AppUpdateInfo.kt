/*
 * Turns a server update response into an AppUpdateInfo, or null when no usable update is offered,
 * passing the caller's installed version name through unchanged.
 */
package wales.skill.ci

import org.json.JSONObject

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int,
    val force: Boolean,
    val downloadUrl: String,
    val releaseNotes: String,
    val currentVersionName: String?,
) {
    companion object {
        fun fromJson(o: JSONObject, currentVersionName: String?): AppUpdateInfo? {
            // A missing or false updateAvailable means no update.
            if (!o.optBoolean("updateAvailable", false)) return null
            val downloadUrl = o.optNullableString("downloadUrl") ?: return null
            // Only absolute http or https links pass, so any other scheme or a relative path gives
            // null.
            if (!(downloadUrl.startsWith("https://") || downloadUrl.startsWith("http://"))) return null
            val versionCode = o.optInt("latestVersionCode", 0)
            // A missing or non-positive version code counts as no update, so latestVersionCode is
            // always at least 1.
            if (versionCode <= 0) return null
            return AppUpdateInfo(
                latestVersionCode = versionCode,
                latestVersionName = o.optString("latestVersionName", "新版本"),
                minSupportedVersionCode = o.optInt("minSupportedVersionCode", 1),
                force = o.optBoolean("force", false),
                downloadUrl = downloadUrl,
                releaseNotes = o.optString("releaseNotes", ""),
                currentVersionName = currentVersionName,
            )
        }
    }
}
