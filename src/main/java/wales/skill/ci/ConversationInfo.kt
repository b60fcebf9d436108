/*
 * Parses a conversation summary JSON object into a ConversationInfo value.
 */
package wales.skill.ci

import org.json.JSONObject

data class ConversationInfo(
    val id: String,
    val type: String,
    val title: String,
    val modelId: String?,
    val updatedAt: String?,
) {
    companion object {
        /**
         * type falls back to "AI" when absent, and title becomes "新对话" whenever optNullableString
         * yields null.
         */
        fun fromJson(o: JSONObject): ConversationInfo = ConversationInfo(
            id = o.optString("id"),
            type = o.optString("type", "AI"),
            title = o.optNullableString("title") ?: "新对话",
            modelId = o.optNullableString("modelId"),
            updatedAt = o.optNullableString("updatedAt"),
        )
    }
}
