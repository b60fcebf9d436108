/*
 * Maps one community question JSON object into an immutable value, and nests an AnswerInfo when an
 * "answer" object is present.
 */
package wales.skill.ci

import org.json.JSONObject

data class CommunityQuestion(
    val id: String,
    val conversationId: String,
    val content: String,
    val status: String,
    val waiting: Boolean,
    val createdAt: String?,
    val answeredAt: String?,
    val answer: AnswerInfo?,
) {
    companion object {
        /**
         * Missing string keys become empty strings, and a missing "waiting" flag becomes false;
         * answer stays null unless "answer" holds a JSON object.
         */
        fun fromJson(o: JSONObject) = CommunityQuestion(
            id = o.optString("id"),
            conversationId = o.optString("conversationId"),
            content = o.optString("content"),
            status = o.optString("status"),
            waiting = o.optBoolean("waiting", false),
            createdAt = o.optNullableString("createdAt"),
            answeredAt = o.optNullableString("answeredAt"),
            answer = o.optJSONObject("answer")?.let { AnswerInfo.fromJson(it) },
        )
    }
}
