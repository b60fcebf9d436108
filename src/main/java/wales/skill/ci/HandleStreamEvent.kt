/*
 * Applies one parsed stream event to the message with the given id. A snapshot replaces content,
 * reasoning and status, and a delta appends text. Done and error both end streaming, clear the
 * active assistant id and refresh the profile.
 */
package wales.skill.ci

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun handleStreamEvent(ev: String, data: JSONObject, messageId: String, vm: AppViewModel, messages: MutableState<List<MessageInfo>>, streaming: MutableState<Boolean>, activeAssistantId: MutableState<String?>, error: MutableState<String>) {
    // An event name not listed here leaves every state unchanged.
    when (ev) {
        "snapshot" -> {
            // Missing fields default to empty text, and a missing status defaults to "STREAMING".
            val content = data.optString("content", "")
            val reasoning = data.optString("reasoning", "")
            val status = data.optString("status", "STREAMING")
            updateMessage(messages, messageId) { it.copy(content = content, reasoningContent = reasoning, status = status) }
        }
        "delta" -> {
            val content = data.optString("content", "")
            val reasoning = data.optString("reasoning", "")
            // A delta with both parts empty makes no update, so its status is not set to
            // STREAMING.
            if (content.isNotEmpty() || reasoning.isNotEmpty()) {
                updateMessage(messages, messageId) {
                    // For example, content "He" plus a delta of "llo" gives "Hello".
                    it.copy(content = it.content + content, reasoningContent = it.reasoningContent + reasoning, status = "STREAMING")
                }
            }
        }
        "done" -> {
            val status = data.optString("status", "DONE")
            updateMessage(messages, messageId) { it.copy(status = status) }
            // Clearing both values makes isTarget false in ChatMessageItem, which removes the
            // cursor and the thinking indicator.
            streaming.value = false
            activeAssistantId.value = null
            vm.refreshProfile()
        }
        "error" -> {
            val message = data.optString("message", "生成失败")
            // Whatever text was received is kept, and only the status is marked FAILED.
            updateMessage(messages, messageId) { it.copy(status = "FAILED") }
            streaming.value = false
            activeAssistantId.value = null
            error.value = message
            vm.refreshProfile()
        }
    }
}

/** Replaces the message with the given id by transform(it); other messages stay as they are. */
internal fun updateMessage(messages: MutableState<List<MessageInfo>>, id: String, transform: (MessageInfo) -> MessageInfo) {
    messages.value = messages.value.map { if (it.id == id) transform(it) else it }
}
