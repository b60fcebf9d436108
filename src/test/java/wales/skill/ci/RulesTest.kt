/*
 * The rules the jobs rest on: stream events, CiApi's error texts, refresh limit and SSE parsing
 * (against a scripted local server), update offers, order parsing and labels. The markdown split is
 * seen in ChatJobTest, where a reply's code block shows apart from its text.
 */
package wales.skill.ci

import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** Answers "METHOD /path" with the status and body set for it, counting the calls. */
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * How many times each "METHOD /path" key was served, so tests can count retries and refreshes.
     */
    private val calls = ConcurrentHashMap<String, Int>()
    /**
     * Port 0 lets the system choose a free port, and the server listens on loopback only.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The single "/" context receives every path, keyed by method and path without the query.
        createContext("/") { ex ->
            val key = ex.requestMethod + " " + ex.requestURI.path
            calls.merge(key, 1, Int::plus)
            val (status, body) = replies.getValue(key)
            // With a length of 0, the body is sent chunked, so a body of any size fits.
            ex.sendResponseHeaders(status, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    /**
     * Built lazily, so AuthStore is made inside the running test and the base URL reads the port
     * the server actually got.
     */
    private val api by lazy { CiApi(AuthStore(app), "http://127.0.0.1:${server.address.port}") }

    @Before
    fun reset() = resetForTest()

    @After
    fun stop() = server.stop(0)

    /**
     * If the call succeeds, the result is null, and the cast fails the test.
     */
    private fun failure(path: String, status: Int, body: String): ApiException {
        replies["GET $path"] = status to body
        return runCatching { runBlocking { api.get(path) } }.exceptionOrNull() as ApiException
    }

    @Test
    fun streamEventsUpdateTheMessageAndEndStreaming() = runBlocking {
        // Drives handleStreamEvent directly with plain state holders, starting from one empty
        // STREAMING assistant message "a".
        val vm = AppViewModel(app)
        val messages = mutableStateOf(listOf(MessageInfo("a", "c", "ASSISTANT", "", "", "STREAMING", null, null)))
        val streaming = mutableStateOf(true)
        val active = mutableStateOf<String?>("a")
        val error = mutableStateOf("")
        suspend fun event(ev: String, data: String) = handleStreamEvent(ev, JSONObject(data), "a", vm, messages, streaming, active, error)

        // Snapshot replaces everything: content "He", reasoning "r", status DONE.
        event("snapshot", """{"content":"He","reasoning":"r","status":"DONE"}""")
        // An empty delta leaves the status DONE.
        event("delta", "{}")
        assertEquals("DONE", messages.value[0].status)
        // A delta appends to both texts and puts the message back to STREAMING: "He"+"llo" gives
        // "Hello", and "r"+"s" gives "rs".
        event("delta", """{"content":"llo","reasoning":"s"}""")
        assertEquals(listOf("Hello", "rs", "STREAMING"), messages.value[0].run { listOf(content, reasoningContent, status) })
        // Done takes the status from the event and clears both streaming and the active id.
        event("done", """{"status":"STOPPED"}""")
        assertEquals("STOPPED", messages.value[0].status)
        assertEquals(false to null, streaming.value to active.value)

        streaming.value = true
        // Error keeps the content, marks the message FAILED, copies the text into error and stops
        // streaming.
        event("error", """{"message":"积分不足"}""")
        assertEquals(listOf("Hello", "FAILED", "积分不足"), listOf(messages.value[0].content, messages.value[0].status, error.value))
        assertEquals(false, streaming.value)
    }

    @Test
    fun errorBodiesBecomeReadableMessages() {
        // A list of messages is joined with "；". A non-JSON 404 body gets the generic text with
        // its status, and a 503 gets the unavailable text.
        assertEquals("a；b", failure("/list", 400, """{"message":["a","b"]}""").message)
        assertEquals("接口不存在或方法不正确 (404)", failure("/plain", 404, "Cannot GET /plain").message)
        assertEquals("服务暂时不可用，请稍后再试", failure("/down", 503, "{}").message)
    }

    @Test
    fun aSecondRefusalAfterRefreshExpiresTheSessionWithoutLooping() {
        AuthStore(app).save("old", "r1")
        var expired = false
        api.onSessionExpired = { expired = true }
        // Refresh succeeds with a new pair, but /me keeps answering 401.
        replies["POST /auth/refresh"] = 200 to """{"accessToken":"a2","refreshToken":"r2"}"""
        // Traced: GET /me gives 401, one refresh, a retry, and a second 401. That ends the
        // session, so there are 2 /me calls and 1 refresh.
        val e = failure("/me", 401, "{}")
        assertTrue(e.needLogin && expired)
        assertEquals(1, calls["POST /auth/refresh"])
        assertEquals(2, calls["GET /me"])
        assertNull(SecureStore(app).get("refresh"))
    }

    @Test
    fun sseJoinsDataLinesAndDefaultsTheEventType() = runBlocking {
        // The ": hi" line is skipped, and the two data lines form one event. The event with no
        // type defaults to "message", non-JSON data becomes {"raw":…}, and the last event is
        // dropped for lack of a closing blank line.
        replies["GET /messages/m/stream"] = 200 to ": hi\ndata: {\"a\":\ndata: 1}\n\nevent: delta\ndata: oops\n\ndata: {\"lost\":1}"
        val events = mutableListOf<String>()
        api.streamSse("m") { ev, data -> events += "$ev $data" }
        assertEquals(listOf("message {\"a\":1}", "delta {\"raw\":\"oops\"}"), events)
    }

    @Test
    fun updateOffersWithoutAUsableLinkOrVersionAreRejected() {
        val offer = """{"updateAvailable":true,"latestVersionCode":6,"downloadUrl":"https://h/ci.apk"}"""
        assertEquals(6, AppUpdateInfo.fromJson(JSONObject(offer), "0.4.0")?.latestVersionCode)
        // Each change alone must reject the offer: no update, a non-HTTP link, or a version code
        // of 0.
        for (change in listOf("updateAvailable" to false, "downloadUrl" to "ftp://h/ci.apk", "latestVersionCode" to 0)) {
            assertNull(AppUpdateInfo.fromJson(JSONObject(offer).put(change.first, change.second), "0.4.0"))
        }
    }

    @Test
    fun ordersParseWithDefaultsAndShowTheirLabels() {
        // An order with only an id parses as empty plan, 0 cents and PENDING.
        assertEquals(OrderInfo("o", "", 0, "PENDING"), OrderInfo.fromJson(JSONObject().put("id", "o")))
        // Known statuses get Chinese labels, and an unknown one is shown as it stands.
        assertEquals(listOf("待支付", "已支付", "NEW"), listOf("PENDING", "PAID", "NEW").map { statusLabel(it) })
        // Cents become yuan with two decimals: 5 gives ¥0.05, and 1999 gives ¥19.99.
        assertEquals("¥0.05 ¥19.99", formatYuan(5) + " " + formatYuan(1999))
    }
}
