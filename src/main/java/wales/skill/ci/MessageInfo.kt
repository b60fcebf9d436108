/*
 * Holds one conversation message built from a JSON object by fromJson.
 */
package wales.skill.ci

import org.json.JSONObject

data class MessageInfo(
    val id: String,
    val conversationId: String,
    val role: String,
    val content: String,
    val reasoningContent: String,
    val status: String,
    val modelId: String?,
    val createdAt: String?,
) {
    companion object {
        /**
         * A missing role becomes ASSISTANT and a missing status becomes DONE; content and
         * reasoning that are absent, null or empty become empty strings, while modelId and
         * createdAt stay null.
         */
        fun fromJson(o: JSONObject) = MessageInfo(
            id = o.optString("id"),
            conversationId = o.optString("conversationId"),
            role = o.optString("role", "ASSISTANT"),
            content = o.optNullableString("content").orEmpty(),
            reasoningContent = o.optNullableString("reasoningContent").orEmpty(),
            status = o.optString("status", "DONE"),
            modelId = o.optNullableString("modelId"),
            createdAt = o.optNullableString("createdAt"),
        )
    }
}
