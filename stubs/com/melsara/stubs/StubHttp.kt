// Shared HTTP plumbing for the two plain stand-ins (WorkstationStub for the LAN workstation,
// GatewayStub for the cloud gateway), used by the tests and the app's start. Built on the JDK's
// com.sun.net.httpserver and org.json; listens on 127.0.0.1 only.
package com.melsara.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A refusal: answered as {"error": message[, "code": code]} with a non-2xx status. */
class StubError(val status: Int, message: String, val code: String? = null) : RuntimeException(message)

/** One answer: status, content type and body bytes. */
class Reply(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun json(obj: JSONObject, status: Int = 200) =
            Reply(status, "application/json; charset=utf-8", obj.toString().toByteArray(Charsets.UTF_8))

        fun bytes(data: ByteArray, contentType: String) = Reply(200, contentType, data)

        fun error(e: StubError): Reply {
            val obj = JSONObject().put("error", e.message ?: "HTTP ${e.status}")
            e.code?.let { obj.put("code", it) }
            return json(obj, e.status)
        }
    }
}

/** The parts of one request the stand-ins read. */
class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = parseQuery(exchange.requestURI.rawQuery)
    val body: ByteArray by lazy { exchange.requestBody.use { it.readBytes() } }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The body as a JSON object; an empty body reads as {}, anything else unparsable is a 400. */
    fun json(): JSONObject {
        val text = body.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) return JSONObject()
        return try {
            JSONObject(text)
        } catch (_: JSONException) {
            throw StubError(400, "请求体不是合法的 JSON")
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}

/**
 * Base of both stand-ins: one HttpServer on 127.0.0.1 whose every request goes to [route].
 * Requests and the seeding methods of subclasses run under the same lock, so state stays consistent.
 */
abstract class StubServer {
    private val lifecycle = Any()
    @Volatile private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** http://127.0.0.1:PORT while running; throws before [start]. */
    val baseUrl: String
        get() = "http://127.0.0.1:" + (server ?: error("${javaClass.simpleName} not started")).address.port

    /** Starts listening on 127.0.0.1 (port 0 picks a free port) and returns [baseUrl]. */
    fun start(port: Int = 0): String = synchronized(lifecycle) {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, javaClass.simpleName).apply { isDaemon = true } }
            s.executor = pool
            s.createContext("/") { exchange -> handle(exchange) }
            s.start()
            server = s
            executor = pool
        }
        baseUrl
    }

    fun stop(): Unit = synchronized(lifecycle) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Answers one request from the current state; throw [StubError] to refuse it. */
    protected abstract fun route(call: Call): Reply

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            synchronized(this) { route(call) }
        } catch (e: StubError) {
            Reply.error(e)
        } catch (e: Exception) {
            Reply.error(StubError(500, "stub failure: ${e.message}"))
        }
        exchange.use {
            runCatching { it.requestBody.readAllBytes() } // drain what a refused request left unread
            it.responseHeaders.set("Content-Type", reply.contentType)
            it.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) it.responseBody.use { out -> out.write(reply.body) }
        }
    }
}

internal fun notFound(what: String = "未找到"): Nothing = throw StubError(404, what)

internal fun methodNotAllowed(): Nothing = throw StubError(405, "不支持的请求方法")

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
