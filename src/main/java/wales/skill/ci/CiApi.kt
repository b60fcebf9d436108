/*
 * Wraps HttpURLConnection calls against a base URL into a small suspend JSON client plus a
 * server-sent-events reader. Every public verb goes through request, which runs rawRequest on the
 * IO dispatcher with the token from AuthStore and then maps the status. A 2xx response is parsed
 * by parseAny, other codes become ApiException with text from parseErrorMessage, and 401 triggers
 * refreshTokens and one retry. streamSse follows the same token and refresh rules but keeps the
 * connection open and dispatches events as they arrive. Both paths share expireSession, which
 * clears the stored tokens and fires onSessionExpired when refresh cannot recover.
 */
package wales.skill.ci

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

/** Minimal JSON REST client for the CI API; attaches the access token and
 *  transparently refreshes it on 401 before giving up and expiring the session. */
class CiApi(private val auth: AuthStore, private val base: String = CI_API_BASE) {

    /** Called when the session is expired (no refresh token or refresh failed). */
    var onSessionExpired: (() -> Unit)? = null

    /**
     * Each verb returns whatever parseAny yields: a JSONObject, a JSONArray, the plain string, or
     * null for an empty body.
     */
    suspend fun get(path: String): Any? = request("GET", path, null)
    suspend fun post(path: String, body: JSONObject? = null): Any? = request("POST", path, body)
    suspend fun patch(path: String, body: JSONObject?): Any? = request("PATCH", path, body)
    suspend fun put(path: String, body: JSONObject?): Any? = request("PUT", path, body)
    suspend fun delete(path: String): Any? = request("DELETE", path, null)

    private suspend fun request(
        method: String, path: String, body: JSONObject?, allowRefresh: Boolean = true
    ): Any? {
        // An IOException from connecting or reading becomes an ApiException with code 0, so
        // callers only have to handle one exception type.
        val (code, text) = try {
            rawRequest(method, path, body, auth.accessToken)
        } catch (e: IOException) {
            throw ApiException(0, "网络连接失败：${e.localizedMessage ?: "请检查网络"}")
        }
        when {
            code == 401 -> {
                // allowRefresh is false on the retried call, so a second 401 goes straight to
                // expiry instead of looping through refresh. The retry reads auth.accessToken
                // again, and refreshTokens has just saved the new value there.
                if (allowRefresh && auth.refreshToken != null && refreshTokens()) {
                    return request(method, path, body, allowRefresh = false)
                }
                expireSession()
                throw ApiException(401, "登录已过期，请重新登录", true)
            }
            // For example, a 404 with the body {"message":"x"} throws ApiException(404, "x").
            code !in 200..299 -> throw ApiException(code, parseErrorMessage(text, code))
            else -> return parseAny(text)
        }
    }

    /** Parse a JSON object or array into a JSONObject/JSONArray; returns the raw string otherwise. */
    private fun parseAny(text: String): Any? {
        val t = text.trim()
        if (t.isEmpty()) return null
        return try {
            // Only a leading '[' selects JSONArray, and anything else is tried as an object. Text
            // that fails to parse, such as ok, is returned as the trimmed string.
            if (t.startsWith("[")) JSONArray(t) else JSONObject(t)
        } catch (e: Exception) {
            t
        }
    }

    /** Translate a non-2xx response into a clean, human-readable message instead of
     *  surfacing raw server errors (e.g. `Cannot GET ...`). */
    private fun parseErrorMessage(text: String, code: Int): String {
        val trimmed = text.trim()
        // Try JSON first ({ message: "..."} or { message: [...] })
        if (trimmed.isNotEmpty()) {
            try {
                // opt returns null when the key is missing, so neither branch matches and control
                // falls through to the plain-text check and the status fallback. A body that is
                // not a JSON object throws, and that exception is swallowed the same way.
                val msg = JSONObject(trimmed).opt("message")
                when (msg) {
                    is String -> if (msg.isNotBlank()) return msg
                    is JSONArray -> {
                        // optString turns each array entry into text, so ["a","b"] gives "a；b". An
                        // empty array yields no parts and falls through.
                        val parts = (0 until msg.length()).map { msg.optString(it) }
                        if (parts.isNotEmpty()) return parts.joinToString("；")
                    }
                }
            } catch (_: Exception) {
            }
            // Filter common framework plain-text errors
            if (trimmed.startsWith("Cannot ")) return "接口不存在或方法不正确 ($code)"
        }
        // Fallback by status code
        return when (code) {
            400 -> "请求参数不正确"
            401 -> "登录已过期，请重新登录"
            403 -> "没有权限"
            404 -> "接口不存在"
            429 -> "请求太频繁，请稍后再试"
            500, 502, 503 -> "服务暂时不可用，请稍后再试"
            else -> "请求失败 ($code)"
        }
    }

    private suspend fun rawRequest(
        method: String, path: String, body: JSONObject?, token: String?,
        contentType: String = "application/json; charset=utf-8"
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // base and path are joined as they are, so path must carry its own leading slash, as
        // "/auth/refresh" does.
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 45000
            setRequestProperty("Accept", "application/json")
            // A null or empty token sends no Authorization header, and refreshTokens passes null
            // so the refresh call carries no bearer token.
            if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                // The body must be written before responseCode is read, because reading
                // responseCode sends the request.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Error bodies are read from errorStream, falling back to inputStream when that is
            // null, and a null stream yields an empty string.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            Pair(code, text)
        } finally {
            // disconnect runs even when writing or reading throws.
            conn.disconnect()
        }
    }

    /** Exchange the refresh token for a new pair and persist it. Returns true on success. */
    private suspend fun refreshTokens(): Boolean {
        val refresh = auth.refreshToken ?: return false
        return try {
            val (code, text) = rawRequest(
                "POST", "/auth/refresh", JSONObject().put("refreshToken", refresh), token = null
            )
            // Any non-2xx reply from the refresh endpoint counts as failure, and its body is not
            // examined.
            if (code !in 200..299) return false
            val res = JSONObject(text)
            val at = res.optString("accessToken")
            val rt = res.optString("refreshToken")
            // optString returns an empty string for a missing key, so a reply lacking either token
            // leaves the stored pair untouched and reports false.
            if (at.isNotBlank() && rt.isNotBlank()) {
                auth.save(at, rt)
                true
            } else false
        } catch (_: Exception) {
            // Parse errors and network errors both report false, which leads the caller to expire
            // the session.
            false
        }
    }

    private fun expireSession() {
        auth.clear()
        onSessionExpired?.invoke()
    }

    /**
     * Open the message SSE stream and deliver each event to [onEvent]. Parses the
     * server's `text/event-stream`: lines `event:` / `data:` / `:comment`, blank line
     * dispatches. Uses a long read timeout. On 401 it transparently refreshes the
     * token and reconnects once; network errors throw [ApiException].
     */
    suspend fun streamSse(
        messageId: String,
        onEvent: suspend (type: String, data: JSONObject) -> Unit
    ) {
        // triedRefresh limits the stream to one refresh and reconnect, so a second 401 expires the
        // session.
        var triedRefresh = false
        while (true) {
            // unauthorized carries the 401 outcome out of the IO block, so the refresh runs only
            // after this connection has been disconnected.
            var unauthorized = false
            try {
                withContext(Dispatchers.IO) {
                    val conn = (URL("$base/messages/$messageId/stream").openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 15000
                        // The 180 s read timeout lets the server stay quiet between events, and a
                        // longer gap surfaces as an IOException.
                        readTimeout = 180000
                        setRequestProperty("Accept", "text/event-stream")
                        // The token is read on each pass, so a reconnect after a refresh sends the
                        // new one.
                        auth.accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                    }
                    try {
                        val code = conn.responseCode
                        if (code == 401) {
                            unauthorized = true
                        } else if (code !in 200..299) {
                            val text = (conn.errorStream ?: conn.inputStream)?.bufferedReader(Charsets.UTF_8)
                                ?.use { it.readText() } ?: ""
                            throw ApiException(code, parseErrorMessage(text, code))
                        } else {
                            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                                var eventType: String? = null
                                val data = StringBuilder()
                                while (true) {
                                    // This check runs before each blocking readLine, so
                                    // cancellation is noticed between lines.
                                    coroutineContext.ensureActive()
                                    // End of stream stops the loop, and data still buffered
                                    // without a closing blank line is not dispatched.
                                    val line = reader.readLine() ?: break
                                    when {
                                        // A blank line ends an event: buffered data is parsed and
                                        // dispatched, then both buffers reset. A blank line with
                                        // no buffered data only clears eventType.
                                        line.isEmpty() -> {
                                            if (data.isNotEmpty()) {
                                                val raw = data.toString()
                                                data.setLength(0)
                                                val obj = try {
                                                    JSONObject(raw)
                                                } catch (e: Exception) {
                                                    // A payload that is not JSON is wrapped as {"raw":
                                                    // text}, so onEvent always receives a JSONObject.
                                                    JSONObject().put("raw", raw)
                                                }
                                                // An event with no event: line defaults to type
                                                // message, and onEvent runs on the IO dispatcher
                                                // while the reader stays open.
                                                onEvent(eventType ?: "message", obj)
                                            }
                                            eventType = null
                                        }
                                        line.startsWith(":") -> { /* comment */ }
                                        line.startsWith("event:") -> eventType = line.removePrefix("event:").trim()
                                        // Several data: lines are trimmed and concatenated with no
                                        // separator. For example, 'data: {"a":' followed by 'data:
                                        // 1}' buffers {"a":1}.
                                        line.startsWith("data:") -> data.append(line.removePrefix("data:").trim())
                                    }
                                }
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation and ApiException propagate unchanged, and only an IOException is
                // rewrapped, with code 0.
                throw e
            } catch (e: ApiException) {
                throw e
            } catch (e: IOException) {
                throw ApiException(0, "连接已断开：${e.localizedMessage ?: "请检查网络"}")
            }
            if (unauthorized) {
                if (!triedRefresh && refreshTokens()) {
                    triedRefresh = true
                    continue
                }
                expireSession()
                throw ApiException(401, "登录已过期，请重新登录", true)
            }
            // A normal end of stream returns without reconnecting.
            return
        }
    }
}
