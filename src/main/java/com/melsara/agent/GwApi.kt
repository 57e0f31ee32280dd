/*
 * Wraps a JSON-over-HTTP gateway for the agent. Each public call builds a path and an optional
 * JSON body, then passes them to one private request helper. That helper reads the base URL and
 * device token from AgentPrefs, does the blocking HttpURLConnection work on the IO dispatcher, and
 * returns the status and raw body text as an AgentResult. Callers then check that result with
 * messageOf, tokenInvalid or accountRequired, or parse account JSON with Account.fromJson. The
 * object keeps no state between calls, and every call opens and disconnects its own connection.
 */
package com.melsara.agent

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// 网关客户端：JSON 请求体/响应体，需要时带 Bearer 设备令牌。
object GwApi {

    /**
     * Non-2xx statuses do not throw; they come back with ok false and the error-stream text.
     * Connection failures raised by responseCode or the output stream propagate to the caller.
     */
    private suspend fun request(
        context: Context,
        method: String,
        path: String,
        body: JSONObject?,
        withAuth: Boolean
    ): AgentResult = withContext(Dispatchers.IO) {
        val url = AgentPrefs.gwUrl(context).trimEnd('/') + path
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "application/json")
        if (withAuth) {
            conn.setRequestProperty("Authorization", "Bearer " + AgentPrefs.gwToken(context))
        }
        if (body != null) {
            conn.doOutput = true
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // Fixed-length mode has to be set before the output stream is opened, which is why it
            // sits ahead of the try. The body is serialized again when written, producing the same
            // bytes.
            conn.setFixedLengthStreamingMode(bytes.size)
        }
        try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // errorStream can be null when there is no error body, so the next line falls back to
            // an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            AgentResult(status in 200..299, status, text)
        } finally {
            // Runs even if writing or reading throws, so the connection is released on every path.
            conn.disconnect()
        }
    }

    /**
     * Prefers the gateway's "error" field. An empty field, a non-object body or an empty body all
     * fall back to text such as "HTTP 500".
     */
    fun messageOf(result: AgentResult): String = try {
        JSONObject(result.body).optString("error").ifEmpty { "HTTP ${result.status}" }
    } catch (_: Exception) {
        "HTTP ${result.status}"
    }

    /** 网关返回 401 且 code 为 token_invalid：设备令牌不存在或已失效。 */
    fun tokenInvalid(result: AgentResult): Boolean = try {
        // The && short-circuits, so the body is parsed only for 401. A 401 with a non-JSON body
        // throws inside the try and yields false.
        result.status == 401 && JSONObject(result.body).optString("code") == "token_invalid"
    } catch (_: Exception) {
        false
    }

    /** 用配对码换设备令牌（不带鉴权头） */
    suspend fun pair(context: Context, code: String): AgentResult {
        // The device name falls back to "Android" when Build.MODEL is null. Only the code is
        // trimmed.
        val body = JSONObject()
            .put("code", code.trim())
            .put("deviceName", (Build.MODEL ?: "Android") + "·MelsaRaAgent")
        return request(context, "POST", "/gw/pair", body, false)
    }

    /** 手机号 + 密码登录 */
    suspend fun login(context: Context, phone: String, password: String): AgentResult {
        val body = JSONObject().put("phone", phone.trim()).put("password", password)
        // Unlike pair, this call sends the device token header. The phone is trimmed but the
        // password is sent exactly as given.
        return request(context, "POST", "/gw/auth/login", body, true)
    }

    /** 账号档案 */
    suspend fun profile(context: Context): AgentResult = request(context, "GET", "/gw/account/profile", null, true)

    /** 解绑当前设备 */
    suspend fun unbind(context: Context): AgentResult = request(context, "POST", "/gw/auth/unbind", JSONObject(), true)

    /** 使用兑换码 */
    suspend fun redeem(context: Context, code: String): AgentResult {
        val body = JSONObject().put("code", code.trim())
        return request(context, "POST", "/gw/redeem", body, true)
    }

    /** 网关返回 403 且 code 为 account_required：需要登录账号 */
    fun accountRequired(result: AgentResult): Boolean = try {
        result.status == 403 && JSONObject(result.body).optString("code") == "account_required"
    } catch (_: Exception) {
        false
    }

    /** 任务列表 */
    suspend fun tasks(context: Context): AgentResult = request(context, "GET", "/gw/tasks", null, true)

    /** 下一个待办任务；platform 非空时作为查询参数带上 */
    suspend fun nextTask(context: Context, platform: String? = null): AgentResult = request(context, "GET", "/gw/tasks/next" + (platform?.let { "?platform=$it" } ?: ""), null, true)

    suspend fun task(context: Context, id: String): AgentResult = request(context, "GET", "/gw/tasks/$id", null, true)

    /** 上报任务状态。steps 非空、currentFingerprint/attemptId 非空白时才写入请求体。 */
    suspend fun reportStatus(
        context: Context,
        taskId: String,
        status: String,
        message: String,
        steps: List<String> = emptyList(),
        currentFingerprint: String? = null,
        attemptId: String? = null
    ): AgentResult {
        // With default arguments the body is only {"status":…,"message":…}; optional keys are
        // added only when they hold content.
        val body = JSONObject().put("status", status).put("message", message)
        if (steps.isNotEmpty()) body.put("steps", JSONArray(steps))
        if (!currentFingerprint.isNullOrBlank()) body.put("currentFingerprint", currentFingerprint)
        if (!attemptId.isNullOrBlank()) body.put("attemptId", attemptId)
        return request(context, "POST", "/gw/tasks/$taskId/status", body, true)
    }

    /**
     * Called with no argument this requests "/gw/assets?kind=image"; passing null explicitly drops
     * the query string.
     */
    suspend fun assets(context: Context, kind: String? = "image"): AgentResult {
        val query = kind?.let { "?kind=$it" } ?: ""
        return request(context, "GET", "/gw/assets$query", null, true)
    }

    /** 访客分享信息 */
    suspend fun guestShare(context: Context): AgentResult = request(context, "GET", "/gw/guest-share", null, true)

    /** 探测：有令牌且任务列表请求成功即视为就绪 */
    suspend fun cloudReady(context: Context): Boolean {
        // An empty token returns false without any network call. Any exception from the request,
        // including connection failures, also counts as not ready.
        if (AgentPrefs.gwToken(context).isEmpty()) return false
        return try {
            tasks(context).ok
        } catch (_: Exception) {
            false
        }
    }

    /** 请求网关生成店铺图片 */
    suspend fun generate(
        context: Context,
        theme: String?,
        style: String? = null
    ): AgentResult {
        // With both arguments blank the body is still sent as "{}". The theme is trimmed but the
        // style is not.
        val body = JSONObject().apply {
            if (!theme.isNullOrBlank()) put("theme", theme.trim())
            if (!style.isNullOrBlank()) put("style", style)
        }
        return request(context, "POST", "/gw/shop/generate", body, true)
    }

    data class Account(
        val bound: Boolean,
        val accountId: String = "",
        val displayName: String = "",
        val phone: String = "",
        val planLabel: String = "",
        val balance: Int = 0,
        val status: String = "",
        val expiresAt: String? = null,
        val dailyCreditLimit: Int = 0,
        val todayCredits: Int = 0,
        val totalCredits: Int = 0
    ) {
        companion object {
            /**
             * A missing or false "bound" gives an account with every other field empty or zero.
             */
            fun fromJson(obj: JSONObject): Account = if (!obj.optBoolean("bound", false)) {
                Account(bound = false)
            } else Account(
                bound = true,
                accountId = obj.optString("accountId"),
                displayName = obj.optString("displayName"),
                phone = obj.optString("phone"),
                planLabel = obj.optString("planLabel"),
                balance = obj.optInt("balance", 0),
                status = obj.optString("status"),
                expiresAt = if (obj.isNull("expiresAt")) null else obj.optString("expiresAt"),
                dailyCreditLimit = obj.optInt("dailyCreditLimit", 0),
                todayCredits = obj.optInt("todayCredits", 0),
                totalCredits = obj.optInt("totalCredits", 0)
            )
        }
    }
}
