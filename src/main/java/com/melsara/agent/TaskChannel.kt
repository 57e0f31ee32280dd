/*
 * Sends agent task traffic to the cloud gateway first and to the LAN PC bridge second, and hides
 * which one answered behind a Fetch result. Task list and detail reads go through withFallback,
 * which runs the cloud call, sorts its outcome, then calls tryLan with a reason string for the
 * error text. Status reports try the same two paths. If both fail, the report is queued in
 * PendingReports until flushPendingReports runs.
 */
package com.melsara.agent

import android.content.Context
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 任务收发的「云端优先、局域网兜底」统一入口。
 * 取任务 / 拉详情 / 回传状态 都先走云端网关，失败才退回局域网 PC 工作台，
 * 调用方只面对 TaskChannel，不感知走的哪条。
 *
 * 上行回传失败（含离线）一律落本地待发队列（[PendingReports]），之后再补发。
 */
object TaskChannel {

    enum class Source { CLOUD, LAN, NONE }

    /**
     * ok is true only with source CLOUD or LAN. Failures carry Source.NONE and a composed error
     * text.
     */
    data class Fetch(
        val ok: Boolean,
        val source: Source,
        val body: String,
        val status: Int,
        val error: String? = null,
    )

    /** 拉取任务列表（GET /api/agent/tasks）。 */
    suspend fun listTasks(context: Context): Fetch = withFallback(
        cloud = { GwApi.tasks(context) },
        lan = { PcApi.get(context, "/api/agent/tasks") },
    )

    /** 拉取单个任务详情（GET /api/agent/tasks/{id}）。 */
    suspend fun taskDetail(context: Context, taskId: String): Fetch = withFallback(
        cloud = { GwApi.task(context, taskId) },
        lan = { PcApi.get(context, "/api/agent/tasks/$taskId") },
    )

    /**
     * 下载一张参考照片字节。http(s) 绝对 URL 交给 [PcApi.downloadAbsolute]，
     * 其余（局域网本地桥的相对路径）走 [PcApi.download]。
     */
    suspend fun downloadImage(context: Context, url: String): ByteArray? {
        // The prefix check is case-sensitive, so any other URL string is treated as a relative
        // path for PcApi.download.
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            PcApi.downloadAbsolute(url)
        } else {
            // 局域网本地桥的相对路径，走 PcApi。
            PcApi.download(context, url)
        }
    }

    /** 局域网回传的 JSON 请求体：状态经 [AgentRules.lanStatusOf] 映射，步骤与 attemptId 仅在非空时带上。 */
    internal fun lanPayload(
        status: String,
        message: String,
        steps: List<String>,
        attemptId: String? = null,
    ): String {
        val json = JSONObject()
            .put("status", AgentRules.lanStatusOf(status))
            .put("message", message)
        // Empty steps and a blank attemptId are left out, so steps=[] with attemptId="  " gives a
        // body with only status and message.
        if (steps.isNotEmpty()) {
            val array = JSONArray()
            for (step in steps) array.put(step)
            json.put("steps", array)
        }
        if (!attemptId.isNullOrBlank()) {
            json.put("attemptId", attemptId)
        }
        return json.toString()
    }

    /** 上行回传端云状态（POST /api/agent/tasks/{id}/status）。失败落本地待发队列确保最终状态不丢。 */
    suspend fun reportStatus(
        context: Context,
        taskId: String,
        status: String,
        message: String,
        steps: List<String>,
        attemptId: String? = null,
    ): Boolean {
        // 云端优先
        try {
            val r = GwApi.reportStatus(context, taskId, status, message, steps, attemptId = attemptId)
            // A cloud result that is not ok does not return false here; it falls through to the
            // LAN attempt.
            if (r.ok) return true
            // 未登录（401/403，与取任务一致）、其他失败或网络异常：都落到局域网兜底
        } catch (_: Exception) {}
        // 局域网兜底：同样带 attemptId
        try {
            val r = PcApi.postJson(context, "/api/agent/tasks/$taskId/status", lanPayload(status, message, steps, attemptId))
            if (r.ok) return true
        } catch (_: Exception) {}
        // 两边都不通 → 入本地待发队列，不静默丢最终状态
        PendingReports.enqueue(context, taskId, status, message, steps, attemptId)
        return false
    }

    /** 冲刷一次本地待发队列，返回其结果计数。 */
    suspend fun flushPendingReports(context: Context): Int = PendingReports.flush(context)

    /** 云端优先，未登录/失败/异常时再局域网兜底。 */
    private suspend fun withFallback(
        cloud: suspend () -> AgentResult,
        lan: suspend () -> AgentResult,
    ): Fetch {
        var cloudReason: String? = null
        try {
            val r = cloud()
            when {
                r.ok -> return Fetch(true, Source.CLOUD, r.body, r.status, null)
                // Login or store failures clear the reason, so the final error does not mention
                // the cloud. Other failures keep GwApi's message for the combined text.
                GwApi.accountRequired(r) || r.status == 401 -> cloudReason = null // 未登录/无门店，静默走局域网
                else -> cloudReason = GwApi.messageOf(r)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Exception catch; otherwise a cancelled
            // caller would silently try the LAN.
            throw e
        } catch (e: Exception) {
            cloudReason = null // 网络异常，静默走局域网
        }
        return tryLan(lan, cloudReason)
    }

    private suspend fun tryLan(lan: suspend () -> AgentResult, cloudReason: String?): Fetch {
        return try {
            val r = lan()
            if (r.ok) Fetch(true, Source.LAN, r.body, r.status, null)
            else Fetch(false, Source.NONE, r.body, r.status,
                "云端不可用${cloudReason?.let { "（$it）" } ?: ""}，局域网也失败：${GwApi.messageOf(r)}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Status 0 and an empty body mark a LAN exception. 无法连接 is used when the exception has
            // no message.
            Fetch(false, Source.NONE, "", 0,
                "云端与局域网都不可用${cloudReason?.let { "（云端：$it）" } ?: ""}：${e.message ?: "无法连接"}")
        }
    }
}
