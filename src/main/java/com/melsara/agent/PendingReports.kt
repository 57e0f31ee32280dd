/*
 * Keeps task status reports that still have to reach the computer in a JSON array under one
 * SharedPreferences key, so they survive restarts. enqueue and flush each read the whole stored
 * list with list, change it and write the whole array back. flush tries each entry through GwApi
 * first and PcApi second, then writes back only the entries that failed plus any that were queued
 * while it ran.
 */
package com.melsara.agent

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 任务执行结果的本地待补发队列。
 *
 * 把要回写电脑的状态先存进本地队列（跨重启保留），由 [flush] 补发；
 * 补发成功才移除，失败的保留，下次 [flush] 再补发。最多保留 50 条，超出丢最老的。
 */
object PendingReports {
    private const val KEY = "pending_reports"
    /**
     * takeLast keeps the newest entries: with 50 stored and a new task added, the oldest one is
     * dropped.
     */
    private const val MAX = 50

    data class Pending(
        val taskId: String,
        val status: String,
        val message: String,
        val steps: List<String>,
        val at: Long,
        /** 该任务的 attemptId；补发时原样带上 */
        val attemptId: String? = null,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("melsara_agent", Context.MODE_PRIVATE)

    /** 收一条待补发；同一任务的旧条覆盖。 */
    fun enqueue(
        context: Context,
        taskId: String,
        status: String,
        message: String,
        steps: List<String>,
        attemptId: String? = null,
    ) {
        val current = list(context).toMutableList()
        /**
         * Removing first and appending afterwards means a task queued again moves to the end with
         * a fresh timestamp.
         */
        current.removeAll { it.taskId == taskId }
        current.add(Pending(taskId, status, message, steps, System.currentTimeMillis(), attemptId))
        val trimmed = current.takeLast(MAX)
        val arr = JSONArray()
        trimmed.forEach { p ->
            val o = JSONObject()
                .put("taskId", p.taskId)
                .put("status", p.status)
                .put("message", p.message)
                .put("at", p.at)
                .put("steps", JSONArray(p.steps))
            // A null or blank attemptId is left out of the JSON, and list reads a missing field
            // back as null.
            if (!p.attemptId.isNullOrBlank()) o.put("attemptId", p.attemptId)
            arr.put(o)
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    /** 读取队列（按入队顺序）。 */
    fun list(context: Context): List<Pending> {
        // When nothing has been stored yet, the result is an empty list.
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        // Any parse failure gives an empty list rather than an exception.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val steps = mutableListOf<String>()
                // An entry without a steps array gets an empty step list.
                o.optJSONArray("steps")?.let { s -> for (j in 0 until s.length()) steps += s.getString(j) }
                Pending(o.optString("taskId"), o.optString("status"), o.optString("message"),
                    steps, o.optLong("at"), o.optString("attemptId").takeIf { it.isNotBlank() })
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * 尝试把队列中所有条目补发到电脑。
     * 先走 [GwApi.reportStatus]，不成功再走局域网 [PcApi.postJson]。
     * 仅成功条目从队列移除；失败的与补发期间新入队的保留、按原顺序回写。返回成功补发的条数。
     */
    suspend fun flush(context: Context): Int {
        val current = list(context)
        if (current.isEmpty()) return 0
        val keep = mutableListOf<Pending>()
        var flushed = 0
        for (p in current) {
            // An exception from either channel counts as a failure, so the entry stays queued.
            val ok = try {
                val viaCloud = GwApi.reportStatus(
                    context, p.taskId, p.status, p.message, p.steps, attemptId = p.attemptId,
                ).ok
                // The LAN post is tried only when the cloud report is not ok.
                viaCloud || run {
                    val path = "/api/agent/tasks/${p.taskId}/status"
                    val payload = TaskChannel.lanPayload(p.status, p.message, p.steps, p.attemptId)
                    PcApi.postJson(context, path, payload).ok
                }
            } catch (_: Exception) { false }
            if (ok) flushed++ else keep += p
        }
        // 把未补发成功的按原顺序写回队列；补发期间新入队的条目（不在 current 里）一并保留
        val arr = JSONArray()
        // This relies on data class equality. With a snapshot [A, B], A sent, B failed and C
        // queued meanwhile, the stored list becomes [B, C]. A task queued again during the flush
        // has a new timestamp, so it does not equal its old entry and is kept.
        list(context).filter { it in keep || it !in current }.forEach { p ->
            val o = JSONObject()
                .put("taskId", p.taskId)
                .put("status", p.status)
                .put("message", p.message)
                .put("at", p.at)
                .put("steps", JSONArray(p.steps))
            if (!p.attemptId.isNullOrBlank()) o.put("attemptId", p.attemptId)
            arr.put(o)
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply()
        return flushed
    }
}
