/*
 * Private value pairing block text with a code flag and language tag.
 * MarkdownText splits a message into plain blocks and fenced code blocks and draws each.
 */
package wales.skill.ci

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private data class MdBlock(
    val isCode: Boolean,
    val text: String,
    val lang: String = "",
)

/**
 * A line starting with ``` opens a code block, its rest being the language tag, and the next such
 * line closes it. A fence still open at the end (as while a reply streams) is drawn as code too.
 */
private fun splitMarkdown(text: String): List<MdBlock> {
    val blocks = mutableListOf<MdBlock>()
    val buf = StringBuilder()
    var lang: String? = null
    fun flush(code: Boolean) {
        val body = buf.toString().trimEnd('\n')
        if (code || body.isNotBlank()) blocks += MdBlock(code, if (code) body else body.trim('\n'), lang.orEmpty())
        buf.setLength(0)
    }
    for (line in text.lines()) {
        val fence = line.trimStart()
        if (fence.startsWith("```")) {
            if (lang == null) {
                flush(false)
                lang = fence.removePrefix("```").trim()
            } else {
                flush(true)
                lang = null
            }
        } else {
            buf.append(line).append('\n')
        }
    }
    flush(lang != null)
    return blocks
}

@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier) {
    val blocks = remember(text) { splitMarkdown(text) }
    Column(modifier) {
        blocks.forEach { block ->
            if (block.isCode) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Column(Modifier.padding(10.dp)) {
                        if (block.lang.isNotEmpty()) {
                            Text(block.lang, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                        }
                        Text(block.text, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                    }
                }
            } else {
                Text(block.text, fontSize = 15.sp, lineHeight = 22.sp)
            }
        }
    }
}
