/*
 * Renders one chat-list row chosen by index: a user message becomes a right-aligned bubble, while
 * any other message becomes a left-aligned column with a label, an optional reasoning panel, the
 * body and a status note. The three MutableState holders are read during composition, so a change
 * to the conversation type, the streaming flag or the active assistant id recomposes the row.
 * Streaming state decides whether the body shows a thinking indicator, text with a trailing
 * cursor, or plain text.
 */
package wales.skill.ci

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChatMessageItem(
    private val items: List<MessageInfo>,
    private val conversationType: MutableState<String>,
    private val streaming: MutableState<Boolean>,
    private val activeAssistantId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the list access throws IndexOutOfBoundsException.
        val msg = items[index]
        // Only a role of exactly "USER" takes this branch, and every other role value renders as
        // an assistant reply.
        if (msg.role == "USER") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The 40dp start padding keeps the bubble off the left edge, and the smaller
                // bottom-end corner marks the side it comes from.
                Surface(
                    modifier = Modifier.padding(start = 40.dp),
                    shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 6.dp, bottomStart = 18.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    UserBubbleContent(msg)
                }
            }
        } else {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Both the label text and its colour switch on whether the conversation type
                // equals "AI".
                Text(
                    text = if (conversationType.value == "AI") "AI 生成" else "回复",
                    color = if (conversationType.value == "AI") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
                // The reasoning panel appears only when the reasoning text has a non-whitespace
                // character.
                if (msg.reasoningContent.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        ReasoningBubbleContent(msg)
                    }
                }
                // Only one message can be the target, the one whose id matches the active
                // assistant id while streaming is on.
                val isTarget = streaming.value && activeAssistantId.value == msg.id
                // For example, while streaming with the active id equal to msg.id and content "",
                // the indicator shows; after a delta makes content "Hi", the text shows as "Hi ▍".
                if (msg.content.isBlank() && isTarget) {
                    ThinkingIndicator(modifier = Modifier.padding(top = 6.dp), fontSize = 14.sp)
                } else {
                    // Cursor glyph appended while this message is still streaming
                    MarkdownText(msg.content + if (isTarget) " ▍" else "", modifier = Modifier.padding(top = 6.dp))
                }
                // Any status other than these two adds no note below the body.
                if (msg.status == "STOPPED") {
                    Text("已停止生成", modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                } else if (msg.status == "FAILED") {
                    Text("生成失败", modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                }
            }
        }
    }
}
