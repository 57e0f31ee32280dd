/*
 * Wraps HTTP calls to the desktop side, reading the base address and X-Agent-Token value from
 * AgentPrefs and running all blocking work on Dispatchers.IO. get, postJson and postBytes go
 * through request, which prefixes the stored base address and hands the token to execute. execute
 * writes any body, reads the response text from either the input or the error stream, and returns
 * it as an AgentResult. The download helpers open their own connections, throw RuntimeException on
 * any non-2xx status, and disconnect in finally. execute and downloadToFile turn off automatic
 * redirects whenever no token is sent.
 */
package com.melsara.agent

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 对 MelsaRa 电脑端的 HTTP 调用封装（IO 线程）。
 */
object PcApi {

    /** GET，返回 AgentResult（含状态码与响应文本）。 */
    suspend fun get(context: Context, path: String): AgentResult =
        withContext(Dispatchers.IO) { request(context, "GET", path, null, null) }

    /** POST JSON（为空时发送 "{}"），返回 AgentResult。 */
    suspend fun postJson(context: Context, path: String, json: String?): AgentResult =
        withContext(Dispatchers.IO) {
            // A null json still sends a two-byte "{}" body, so the server never gets an empty
            // POST.
            request(context, "POST", path, (json ?: "{}").toByteArray(Charsets.UTF_8), "application/json")
        }

    /** POST 原始字节，返回 AgentResult。 */
    suspend fun postBytes(context: Context, path: String, bytes: ByteArray): AgentResult =
        withContext(Dispatchers.IO) { request(context, "POST", path, bytes, "application/octet-stream") }

    /** 下载文件为字节数组（非 http 开头的地址会拼上电脑地址）。 */
    suspend fun download(context: Context, url: String): ByteArray =
        withContext(Dispatchers.IO) {
            val base = AgentPrefs.baseUrl(context)
            if (base.isEmpty()) throw RuntimeException("请先填写电脑地址")
            // Any url starting with "http" (including "https") is used unchanged; otherwise it is
            // appended to base with no separator added, so a relative path must supply its own
            // leading slash if base lacks one.
            val target = if (url.startsWith("http")) url else base + url
            val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 60000
                // Unlike downloadAbsolute, this download carries the token, since it targets the
                // desktop side.
                setRequestProperty("X-Agent-Token", AgentPrefs.authToken(context))
            }
            try {
                // The status is checked before reading, and on failure the error stream is never
                // read; only the code goes into the message.
                if (conn.responseCode !in 200..299) {
                    throw RuntimeException("下载失败 HTTP ${conn.responseCode}")
                }
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }

    /**
     * GET 任意绝对 URL（不带鉴权，不跟随重定向）。
     */
    suspend fun getAbsolute(url: String): AgentResult =
        withContext(Dispatchers.IO) {
            // Passing token = null makes execute omit the auth header and disable redirects, so a
            // 3xx comes back as an unsuccessful AgentResult instead of being followed.
            execute("GET", URL(url), token = null, body = null, contentType = null,
                connectTimeout = 8000, readTimeout = 15000)
        }

    /** 下载任意绝对 URL 为字节（不带鉴权）。 */
    suspend fun downloadAbsolute(url: String): ByteArray =
        withContext(Dispatchers.IO) {
            // No token header here, and redirects keep the HttpURLConnection default.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 60000
            }
            try {
                if (conn.responseCode !in 200..299) {
                    throw RuntimeException("图片下载失败 HTTP ${conn.responseCode}")
                }
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }

    /**
     * 大文件流式下载到本地文件。
     * @param authorized true=带 X-Agent-Token；false=不带鉴权头，且不自动跟随重定向
     * @param onProgress 下载进度回调（% 整数，未知总长为 -1），仅在变化时触发
     */
    suspend fun downloadToFile(
        context: Context,
        url: String,
        target: java.io.File,
        authorized: Boolean,
        onProgress: ((Int) -> Unit)? = null
    ): java.io.File = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 60000
            if (authorized) setRequestProperty("X-Agent-Token", AgentPrefs.authToken(context))
            // 不带鉴权时关掉自动跟随重定向
            if (!authorized) instanceFollowRedirects = false
        }
        try {
            if (conn.responseCode !in 200..299) {
                throw RuntimeException("下载失败 HTTP ${conn.responseCode}")
            }
            // When total is -1, no progress is reported during the loop.
            val total = conn.contentLengthLong  // -1 表示服务器未给
            // If mkdirs fails, the outputStream call below throws instead.
            target.parentFile?.mkdirs()
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // With total 200000 and done 65536: 6553600 / 200000 = 32%. coerceIn
                            // caps the value if the server sends more bytes than it declared.
                            val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                            if (pct != lastPct) {    // 仅在百分比变化时回调
                                lastPct = pct
                                onProgress?.invoke(pct)
                            }
                        }
                    }
                }
            }
            // 完整性校验：服务器给了 Content-Length 时，字节数必须对得上。
            if (total > 0 && done != total) {
                throw RuntimeException("下载不完整（$done/$total 字节）")
            }
            // Always fires one final callback: -1 for an unknown length, otherwise 100, which may
            // repeat a 100 already sent by the loop.
            if (total <= 0) onProgress?.invoke(-1) else onProgress?.invoke(100)
            target
        } finally {
            conn.disconnect()
        }
    }

    /** 统一请求：拼接电脑地址并带鉴权头，返回结果供调用方按状态码判定。 */
    private fun request(
        context: Context,
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?
    ): AgentResult {
        val base = AgentPrefs.baseUrl(context)
        // An empty base address fails before any connection is opened.
        if (base.isEmpty()) throw RuntimeException("请先填写电脑地址")
        return execute(
            method, URL(base + path), AgentPrefs.authToken(context), body, contentType,
            connectTimeout = 8000, readTimeout = 30000
        )
    }

    /**
     * 底层统一 HTTP 执行器：无论成功失败都读取并返回响应文本，由调用方按状态码判定。
     * token 不为 null 时带鉴权头；为 null 时不带鉴权且不跟随重定向。
     */
    internal fun execute(
        method: String,
        url: URL,
        token: String?,
        body: ByteArray?,
        contentType: String?,
        connectTimeout: Int,
        readTimeout: Int
    ): AgentResult {
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
            // Whether a token is present decides both the auth header and the redirect policy.
            if (token != null) setRequestProperty("X-Agent-Token", token) else instanceFollowRedirects = false
            // Build.MODEL is reported as the device name, with "phone" used when it is null.
            setRequestProperty("X-Agent-Device", Build.MODEL ?: "phone")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
                setFixedLengthStreamingMode(body.size)   // 显式指定请求体大小
            }
        }
        return try {
            if (body != null) conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // errorStream can be null, for example when there is no response body; the text then
            // falls back to "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Non-2xx codes return normally with success = false; only I/O failures throw.
            AgentResult(code in 200..299, code, text)
        } finally {
            conn.disconnect()
        }
    }
}
