/*
 * Holds one answer record parsed from JSON, where a missing id or content becomes an empty string.
 */
package wales.skill.ci

import org.json.JSONObject

data class AnswerInfo(
    val id: String,
    val content: String,
    val createdAt: String?,
    val rating: Int?,
) {
    companion object {
        fun fromJson(o: JSONObject) = AnswerInfo(
            id = o.optString("id"),
            content = o.optString("content"),
            createdAt = o.optNullableString("createdAt"),
            rating = if (o.isNull("rating")) null else o.optInt("rating"),
        )
    }
}
