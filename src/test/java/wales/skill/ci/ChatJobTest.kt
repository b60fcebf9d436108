/*
 * Job 7 through MainActivity against the backend stand-in: a conversation with a chosen model,
 * replies streamed in, a stop mid-stream, a failure for want of credits, and an empty input.
 */
package wales.skill.ci

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobTest : JobTest() {
    private fun send(text: String) {
        compose.field("输入消息").performTextInput(text)
        compose.button("发送").performClick()
    }

    @Test
    fun chatWithAChosenModelStreamsStopsAndFails() {
        launchSignedIn().use { scenario ->
            val vm = scenario.vm()
            compose.button("CI Pro").performClick()
            compose.button("开始新对话").performClick()
            compose.button("发送").performClick()
            compose.waitForIdle()
            compose.onAllNodes(hasText("AI 生成")).assertCountEquals(0)

            // Each reply streams its reasoning, then markdown with a code block, and costs 1 × 2.5.
            send("hello world")
            compose.shows("思考过程")
            compose.shows("kotlin")
            compose.shows("println(text.length) // 11", substring = true)
            compose.shows("你说的是：「hello world」", substring = true)
            compose.waitUntil(5_000) { vm.user?.creditsBalance == 17.5 }
            send("second")
            compose.waitUntil(5_000) { vm.user?.creditsBalance == 15.0 }

            standIn.chunkDelayMillis = 300
            send("stop me")
            compose.button("停止").performClick()
            compose.shows("已停止生成")

            standIn.replyCost = 100.0
            compose.button("发送")
            send("too dear")
            compose.shows("生成失败")
            compose.shows("积分不足", substring = true)

            // The conversation is listed under its first message and opens with its messages.
            compose.button("返回").performClick()
            compose.button("hello world").performClick()
            compose.shows("too dear")
        }
    }
}
