/*
 * Applies one parsed stream event to the message with the given id. A snapshot replaces content,
 * reasoning and status, and a delta appends text. Done and error both end streaming, clear the
 * active assistant id and refresh the profile.
 */
package wales.skill.ci

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun handleStreamEvent(ev: String, data: JSONObject, messageId: String, vm: AppViewModel, messagesDelegate: MutableState<List<MessageInfo>>, streamingDelegate: MutableState<Boolean>, activeAssistantIdDelegate: MutableState<String?>, errorDelegate: MutableState<String>) {
    // An event name not listed here leaves every state unchanged.
    when (ev) {
        "snapshot" -> {
            // Missing fields default to empty text, and a missing status defaults to "STREAMING".
            val content = data.optString("content", "")
            val reasoning = data.optString("reasoning", "")
            val status = data.optString("status", "STREAMING")
            updateMessage(messagesDelegate, messageId) { it.copy(content = content, reasoningContent = reasoning, status = status) }
        }
        "delta" -> {
            val content = data.optString("content", "")
            val reasoning = data.optString("reasoning", "")
            // A delta with both parts empty makes no update, so its status is not set to
            // STREAMING.
            if (content.isNotEmpty() || reasoning.isNotEmpty()) {
                updateMessage(messagesDelegate, messageId) {
                    // For example, content "He" plus a delta of "llo" gives "Hello".
                    it.copy(content = it.content + content, reasoningContent = it.reasoningContent + reasoning, status = "STREAMING")
                }
            }
        }
        "done" -> {
            val status = data.optString("status", "DONE")
            updateMessage(messagesDelegate, messageId) { it.copy(status = status) }
            // Clearing both values makes isTarget false in ChatMessageItem, which removes the
            // cursor and the thinking indicator.
            streamingDelegate.value = false
            activeAssistantIdDelegate.value = null
            vm.refreshProfile()
        }
        "error" -> {
            val message = data.optString("message", "生成失败")
            // Whatever text was received is kept, and only the status is marked FAILED.
            updateMessage(messagesDelegate, messageId) { it.copy(status = "FAILED") }
            streamingDelegate.value = false
            activeAssistantIdDelegate.value = null
            errorDelegate.value = message
            vm.refreshProfile()
        }
    }
}

/** Replaces the message with the given id by transform(it); other messages stay as they are. */
internal fun updateMessage(messagesDelegate: MutableState<List<MessageInfo>>, id: String, transform: (MessageInfo) -> MessageInfo) {
    messagesDelegate.value = messagesDelegate.value.map { if (it.id == id) transform(it) else it }
}
