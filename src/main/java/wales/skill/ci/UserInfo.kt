/*
 * Holds a user profile built from a JSON object by fromJson, and derives the paid flag and display
 * name from it.
 */
package wales.skill.ci

import org.json.JSONObject

data class UserInfo(
    val id: String,
    val email: String,
    val nickname: String?,
    /** 访问级别，缺省为 FREE；PAID 表示付费用户。 */
    val accessLevel: String,
    val creditsBalance: Double,
    val creditsFrozen: Double,
) {
    /**
     * The match is exact and case-sensitive, so any other level counts as unpaid.
     */
    val isPaid: Boolean get() = accessLevel == "PAID"

    /**
     * A null or blank nickname gives the email's part before "@", e.g. "user@host" yields "user";
     * an email without "@" is returned whole.
     */
    val displayName: String
        get() = nickname?.takeIf { it.isNotBlank() } ?: email.substringBefore("@")

    companion object {
        // A missing accessLevel key becomes "FREE".
        fun fromJson(o: JSONObject) = UserInfo(
            id = o.optString("id"),
            email = o.optString("email"),
            nickname = o.optNullableString("nickname"),
            accessLevel = o.optString("accessLevel", "FREE"),
            creditsBalance = o.optNumber("creditsBalance"),
            creditsFrozen = o.optNumber("creditsFrozen"),
        )
    }
}
