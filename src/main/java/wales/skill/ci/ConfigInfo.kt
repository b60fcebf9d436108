/*
 * Builds app configuration from a JSON object and falls back to a built-in default for every
 * absent key.
 */
package wales.skill.ci

import org.json.JSONObject

data class ConfigInfo(
    val appName: String,
    val chineseName: String,
    val version: String,
    val registrationOpen: Boolean,
    val announcement: String,
    val supportEmail: String,
) {
    companion object {
        /**
         * Registration counts as open unless the payload says otherwise, and announcement and
         * supportEmail default to empty strings.
         */
        fun fromJson(o: JSONObject) = ConfigInfo(
            appName = o.optString("appName", "Capable Intelligence"),
            chineseName = o.optString("chineseName", "能工智能"),
            version = o.optString("version", "0.1.0"),
            registrationOpen = o.optBoolean("registrationOpen", true),
            announcement = o.optString("announcement", ""),
            supportEmail = o.optString("supportEmail", ""),
        )
    }
}
