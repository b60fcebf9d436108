/*
 * Converts a contribution JSON object, a question and answer pair with an optional rating, into a
 * data class.
 */
package wales.skill.ci

import org.json.JSONObject

data class Contribution(
    val id: String,
    val question: String,
    val answer: String,
    val rating: Int?,
    val createdAt: String?,
) {
    companion object {
        /**
         * rating is null when its key is missing or holds JSON null.
         */
        fun fromJson(o: JSONObject) = Contribution(
            id = o.optString("id"),
            question = o.optString("question"),
            answer = o.optString("answer"),
            rating = if (o.isNull("rating")) null else o.optInt("rating"),
            createdAt = o.optNullableString("createdAt"),
        )
    }
}
