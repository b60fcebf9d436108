/*
 * Stand-in for the CI backend server, which these machines lack. It serves, over plain HTTP on a
 * localhost port, every endpoint the app calls, and keeps its state in memory: accounts with
 * salted password hashes, e-mail codes printed instead of mailed, expiring access tokens and
 * rotating refresh tokens, credits, models, config, version answers, plans, channels, orders and
 * conversations. Billing is a stand-in too: orders stay PENDING (unpaid). No language model can
 * be had here, so a reply is computed from the user's text: reasoning about it, then markdown
 * with a code block, streamed as server-sent events.
 */
package wales.skill.ci.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class BackendStandIn(port: Int = 0) {
    var accessTtlMillis = 15 * 60_000L
    var latestVersionCode = 5
    var latestVersionName = "0.4.0"
    var minSupportedVersionCode = 1
    var startCredits = 20.0
    /** Credits one reply costs before the model's multiplier. */
    var replyCost = 1.0
    /** Pause between streamed chunks, so a stop can land mid-stream. */
    var chunkDelayMillis = 40L

    /** The last code made for each e-mail address, as the printed line shows it. */
    val emailCodes = ConcurrentHashMap<String, String>()
    val models = mutableListOf(
        model("ci-lite", "CI Lite", "快速应答", 1.0, true),
        model("ci-pro", "CI Pro", "深度推理", 2.5, false),
    )
    val plans = mutableListOf(
        JSONObject().put("id", "plan-100").put("name", "基础包").put("credits", 100).put("bonusCredits", 0).put("priceCents", 990),
        JSONObject().put("id", "plan-500").put("name", "进阶包").put("credits", 500).put("bonusCredits", 50).put("priceCents", 4500),
    )
    val channels = mutableListOf(
        JSONObject().put("id", "alipay").put("name", "支付宝").put("payType", "ALIPAY"),
        JSONObject().put("id", "wechat").put("name", "微信支付").put("payType", "WECHAT"),
    )

    private class User(val id: String, val email: String, val salt: String, val hash: String, val nickname: String?) {
        var credits = 0.0
        fun json() = JSONObject().put("id", id).put("email", email).put("nickname", nickname ?: JSONObject.NULL)
            .put("accessLevel", "FREE").put("creditsBalance", credits).put("creditsFrozen", 0)
    }

    private class HttpError(val status: Int, message: String) : Exception(message)

    private val random = SecureRandom()
    private val users = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val orders = ConcurrentHashMap<String, JSONObject>()
    private val conversations = ConcurrentHashMap<String, JSONObject>()
    private val messages = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    fun start(): BackendStandIn {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.createContext("/api") { ex -> handle(ex) }
        server.start()
        println("[stand-in] backend at $baseUrl")
        return this
    }

    fun stop() = server.stop(0)

    private fun model(id: String, name: String, description: String, multiplier: Double, isDefault: Boolean) =
        JSONObject().put("id", id).put("displayName", name).put("description", description)
            .put("multiplier", multiplier).put("isDefault", isDefault)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api")
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            if (ex.requestMethod == "GET" && path.matches(Regex("/messages/[^/]+/stream"))) {
                return stream(ex, user(ex), path.split("/")[2])
            }
            send(ex, 200, route(ex, ex.requestMethod + " " + path, body))
        } catch (e: HttpError) {
            send(ex, e.status, JSONObject().put("message", e.message))
        } catch (e: Exception) {
            send(ex, 400, JSONObject().put("message", "请求无效：${e.message}"))
        }
    }

    private fun route(ex: HttpExchange, call: String, body: JSONObject): Any {
        val parts = call.substringAfter(" ").split("/")
        return when {
            call == "POST /auth/email-code" -> emailCode(body)
            call == "POST /auth/register" -> register(body)
            call == "POST /auth/login" -> login(body)
            call == "POST /auth/refresh" -> refresh(body)
            call == "POST /auth/logout" -> JSONObject().also { refreshTokens.remove(body.optString("refreshToken")) }
            call == "GET /auth/me" -> user(ex).json()
            call == "GET /models" -> JSONArray(models)
            call == "GET /config" -> JSONObject().put("appName", "Capable Intelligence").put("chineseName", "能工智能")
                .put("version", latestVersionName).put("registrationOpen", true)
                .put("announcement", "").put("supportEmail", "support@localhost")
            call == "GET /app/version" -> version(ex)
            call == "GET /billing/plans" -> JSONArray(plans.also { user(ex) })
            call == "GET /billing/channels" -> JSONArray(channels.also { user(ex) })
            call == "GET /billing/orders" -> user(ex).let { u -> JSONArray(orders.values.filter { it.getString("userId") == u.id }.sortedByDescending { it.getString("createdAt") }) }
            call == "POST /billing/orders" -> createOrder(ex, user(ex), body)
            call.startsWith("GET /billing/orders/") -> owned(orders, parts[3], user(ex))
            call == "GET /conversations" -> user(ex).let { u -> JSONArray(conversations.values.filter { it.getString("userId") == u.id }.sortedByDescending { it.getString("updatedAt") }) }
            call == "POST /conversations" -> createConversation(user(ex), body)
            call.matches(Regex("GET /conversations/[^/]+/messages")) -> owned(conversations, parts[2], user(ex)).let { c ->
                JSONArray(messages.values.filter { it.getString("conversationId") == c.getString("id") }.sortedBy { it.getLong("seq") })
            }
            call.matches(Regex("POST /conversations/[^/]+/messages")) -> postMessage(owned(conversations, parts[2], user(ex)), body)
            call.matches(Regex("POST /messages/[^/]+/stop")) -> stopMessage(user(ex), parts[2])
            else -> throw HttpError(404, "接口不存在")
        }
    }

    private fun send(ex: HttpExchange, status: Int, payload: Any) {
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun token() = UUID.randomUUID().toString().replace("-", "") + random.nextLong().toULong().toString(16)

    private fun tokens(u: User): JSONObject {
        val access = token()
        val refresh = token()
        accessTokens[access] = u.id to System.currentTimeMillis() + accessTtlMillis
        refreshTokens[refresh] = u.id
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
    }

    /** The signed-in user, or 401 for a missing, unknown or expired bearer token. */
    private fun user(ex: HttpExchange): User {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (id, expires) = accessTokens[token ?: ""] ?: throw HttpError(401, "未登录")
        if (System.currentTimeMillis() >= expires) {
            accessTokens.remove(token)
            throw HttpError(401, "登录已过期")
        }
        return users.getValue(id)
    }

    private fun findUser(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun owned(map: Map<String, JSONObject>, id: String, u: User): JSONObject =
        map[id]?.takeIf { it.getString("userId") == u.id } ?: throw HttpError(404, "不存在")

    private fun emailCode(body: JSONObject): JSONObject {
        val email = body.optString("email")
        if (!email.contains("@")) throw HttpError(400, "邮箱格式不正确")
        if (body.optString("purpose") == "register" && findUser(email) != null) throw HttpError(409, "该邮箱已注册")
        val code = (100000 + random.nextInt(900000)).toString()
        emailCodes[email.lowercase()] = code
        println("[stand-in] e-mail code for $email: $code")
        return JSONObject()
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email")
        val password = body.optString("password")
        if (emailCodes[email.lowercase()] != body.optString("code")) throw HttpError(400, "验证码错误或已失效")
        if (password.length < 6) throw HttpError(400, "密码至少需要 6 位")
        if (findUser(email) != null) throw HttpError(409, "该邮箱已注册")
        emailCodes.remove(email.lowercase())
        val salt = token()
        val u = User(UUID.randomUUID().toString(), email, salt, hash(salt, password), body.optString("nickname").ifBlank { null })
        u.credits = startCredits
        users[u.id] = u
        return tokens(u).put("user", u.json())
    }

    private fun login(body: JSONObject): JSONObject {
        val u = findUser(body.optString("email"))
        if (u == null || u.hash != hash(u.salt, body.optString("password"))) throw HttpError(400, "邮箱或密码错误")
        return tokens(u).put("user", u.json())
    }

    /** Rotates the pair: the refresh token given is revoked whether or not it was valid. */
    private fun refresh(body: JSONObject): JSONObject {
        val id = refreshTokens.remove(body.optString("refreshToken")) ?: throw HttpError(401, "刷新令牌无效")
        return tokens(users.getValue(id))
    }

    private fun version(ex: HttpExchange): JSONObject {
        val query = ex.requestURI.rawQuery.orEmpty().split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val current = query["versionCode"]?.toIntOrNull() ?: throw HttpError(400, "缺少 versionCode")
        return JSONObject().put("updateAvailable", current < latestVersionCode)
            .put("latestVersionCode", latestVersionCode).put("latestVersionName", latestVersionName)
            .put("minSupportedVersionCode", minSupportedVersionCode).put("force", current < minSupportedVersionCode)
            .put("downloadUrl", "${baseUrl.removeSuffix("/api")}/download/ci-$latestVersionName.apk")
            .put("releaseNotes", "版本 $latestVersionName 的更新说明")
    }

    private fun createOrder(ex: HttpExchange, u: User, body: JSONObject): JSONObject {
        val plan = plans.firstOrNull { it.getString("id") == body.optString("planId") } ?: throw HttpError(400, "套餐不存在")
        if (channels.none { it.getString("id") == body.optString("channelId") }) throw HttpError(400, "支付渠道不存在")
        val id = "ord_" + token().take(12)
        val order = JSONObject().put("id", id).put("userId", u.id).put("planId", plan.getString("id"))
            .put("planName", plan.getString("name")).put("amountCents", plan.getInt("priceCents"))
            .put("channelId", body.getString("channelId")).put("status", "PENDING").put("createdAt", Instant.now().toString())
            .put("payUrl", "${baseUrl.removeSuffix("/api")}/pay/$id")
        orders[id] = order
        return order
    }

    private fun createConversation(u: User, body: JSONObject): JSONObject {
        val modelId = body.optString("modelId").ifBlank { models.first { it.getBoolean("isDefault") }.getString("id") }
        if (models.none { it.getString("id") == modelId }) throw HttpError(400, "模型不存在")
        val id = "conv_" + token().take(12)
        val conv = JSONObject().put("id", id).put("userId", u.id).put("type", body.optString("type", "AI"))
            .put("title", JSONObject.NULL).put("modelId", modelId).put("updatedAt", Instant.now().toString())
        conversations[id] = conv
        return conv
    }

    private fun message(convId: String, role: String, content: String, status: String, modelId: String) =
        JSONObject().put("id", "msg_" + token().take(12)).put("conversationId", convId).put("role", role)
            .put("content", content).put("reasoningContent", "").put("status", status).put("modelId", modelId)
            .put("createdAt", Instant.now().toString()).put("seq", System.nanoTime())

    private fun postMessage(conv: JSONObject, body: JSONObject): JSONObject {
        val text = body.optString("content").trim()
        if (text.isEmpty()) throw HttpError(400, "消息不能为空")
        val convId = conv.getString("id")
        val user = message(convId, "USER", text, "DONE", conv.getString("modelId"))
        val reply = message(convId, "ASSISTANT", "", "STREAMING", conv.getString("modelId")).put("prompt", text)
        messages[user.getString("id")] = user
        messages[reply.getString("id")] = reply
        if (conv.isNull("title")) conv.put("title", text.take(20))
        conv.put("updatedAt", Instant.now().toString())
        return JSONObject().put("userMessage", user).put("assistantMessage", reply)
    }

    private fun stopMessage(u: User, id: String): JSONObject {
        val msg = messages[id] ?: throw HttpError(404, "消息不存在")
        owned(conversations, msg.getString("conversationId"), u)
        synchronized(msg) { if (msg.getString("status") == "STREAMING") msg.put("status", "STOPPED") }
        return JSONObject().put("status", msg.getString("status"))
    }

    /** The reply computed from the user's text: what to think, then markdown with a code block. */
    private fun reply(text: String): Pair<String, String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val reasoning = "用户的消息有 ${text.length} 个字符、${words.size} 个词，先复述，再给出统计代码。"
        val content = "你说的是：「$text」\n\n共 ${text.length} 个字符，最长的词是「${words.maxByOrNull { it.length } ?: ""}」。\n\n" +
            "```kotlin\nval text = \"${text.replace("\\", "\\\\").replace("\"", "\\\"")}\"\nprintln(text.length) // ${text.length}\n```"
        return reasoning to content
    }

    private fun stream(ex: HttpExchange, u: User, id: String) {
        val msg = messages[id]?.takeIf { owned(conversations, it.getString("conversationId"), u).has("id") }
            ?: throw HttpError(404, "消息不存在")
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            fun event(type: String, data: JSONObject) {
                out.write("event: $type\ndata: $data\n\n".toByteArray(Charsets.UTF_8))
                out.flush()
            }
            event("snapshot", JSONObject().put("content", msg.getString("content")).put("reasoning", msg.getString("reasoningContent")).put("status", msg.getString("status")))
            if (msg.getString("status") != "STREAMING") return event("done", JSONObject().put("status", msg.getString("status")))
            val multiplier = models.firstOrNull { it.getString("id") == msg.getString("modelId") }?.getDouble("multiplier") ?: 1.0
            val cost = replyCost * multiplier
            synchronized(u) {
                if (u.credits < cost) {
                    msg.put("status", "FAILED")
                    return event("error", JSONObject().put("message", "积分不足：本次需要 $cost 积分，请先充值"))
                }
                u.credits -= cost
            }
            val (reasoning, content) = reply(msg.getString("prompt"))
            for ((field, text) in listOf("reasoning" to reasoning, "content" to content)) {
                for (chunk in text.chunked(6)) {
                    Thread.sleep(chunkDelayMillis)
                    synchronized(msg) {
                        if (msg.getString("status") != "STREAMING") return event("done", JSONObject().put("status", msg.getString("status")))
                        val key = if (field == "reasoning") "reasoningContent" else "content"
                        msg.put(key, msg.getString(key) + chunk)
                    }
                    event("delta", JSONObject().put(field, chunk))
                }
            }
            synchronized(msg) { if (msg.getString("status") == "STREAMING") msg.put("status", "DONE") }
            event("done", JSONObject().put("status", msg.getString("status")))
        }
    }

    companion object {
        private var shared: BackendStandIn? = null

        /** Starts one stand-in for this process and points the app at it (ci.api.base). */
        @Synchronized
        fun forApp(): BackendStandIn = shared ?: BackendStandIn().start().also {
            System.setProperty("ci.api.base", it.baseUrl)
            shared = it
        }
    }
}
