// The publishing tasks that both plain stand-ins (the LAN workstation and the cloud gateway) hand
// to the phone, the status reports the phone sends back, and tiny PNG images for seeding.
// Used by the tests and the app's start.
package com.melsara.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** Display names of the platforms the app knows. */
val PLATFORM_NAMES = mapOf(
    "xiaohongshu" to "小红书",
    "douyin" to "抖音",
    "wechatMoments" to "朋友圈",
    "wechatArticle" to "公众号",
)

/** Task status words as the app reads them. */
val TASK_STATUSES = setOf("handoff", "published", "failed", "needs_info")

data class TaskLog(val time: String, val stepName: String, val detail: String, val isSuccess: Boolean)

/** One status report as received: [status] is the word the phone sent (e.g. "needsInfo" over the LAN). */
data class StatusReport(
    val taskId: String,
    val status: String,
    val message: String,
    val steps: List<String>,
    val attemptId: String?,
)

/** A task held by a stand-in. [images] are the paths it serves the image files at. */
class StubTask(
    val id: String,
    val platform: String,
    val title: String,
    val body: String = "",
    val hashtags: List<String> = emptyList(),
    val images: List<String> = emptyList(),
    status: String = "handoff",
    val scheduledTime: String = "",
    val scheduledAt: String? = null,
    val platformName: String = PLATFORM_NAMES[platform] ?: platform,
) {
    var status: String = status
        internal set
    var completedAt: String? = null
        internal set
    var resultNote: String? = null
        internal set
    val logs: MutableList<TaskLog> = mutableListOf()

    init {
        require(status in TASK_STATUSES) { "unknown status $status" }
    }

    private val applied = mutableSetOf<Pair<String, String>>()

    /** The fields TaskParser.summaries reads. */
    fun summaryJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("platform", platform)
        .put("platformName", platformName)
        .put("title", title)
        .put("snippet", body.replace(Regex("\\s+"), " ").trim().take(60))
        .put("imageCount", images.size)
        .put("status", status)
        .put("scheduledTime", scheduledTime)
        .putOpt("scheduledAt", scheduledAt)
        .putOpt("completedAt", completedAt)
        .putOpt("resultNote", resultNote)

    /** The fields TaskParser.detail reads; [imageUrl] turns a stored path into what the phone fetches. */
    fun detailJson(imageUrl: (String) -> String = { it }): JSONObject = JSONObject()
        .put("id", id)
        .put("platform", platform)
        .put("platformName", platformName)
        .put("title", title)
        .put("body", body)
        .put("hashtags", JSONArray(hashtags))
        .put("images", JSONArray(images.map(imageUrl)))
        .put("status", status)
        .put("scheduledTime", scheduledTime)
        .put("logs", JSONArray(logs.map {
            JSONObject().put("time", it.time).put("stepName", it.stepName)
                .put("detail", it.detail).put("isSuccess", it.isSuccess)
        }))
        .putOpt("resultNote", resultNote)
        .putOpt("completedAt", completedAt)

    /**
     * Applies a report: the task takes the status and gains a log line. A repeat of an already
     * applied attemptId + status changes nothing and returns false.
     */
    internal fun apply(report: StatusReport, status: String): Boolean {
        if (report.attemptId != null && !applied.add(report.attemptId to status)) return false
        this.status = status
        completedAt = if (status == "handoff") null else now()
        resultNote = report.message.ifBlank { null }
        val detail = report.message + if (report.steps.isEmpty()) "" else "（步骤：${report.steps.joinToString(" → ")}）"
        logs += TaskLog(now(), STEP_NAMES.getValue(status), detail, status == "published" || status == "handoff")
        return true
    }

    private companion object {
        val STEP_NAMES = mapOf(
            "published" to "手机发布成功",
            "failed" to "手机发布失败",
            "needs_info" to "需要人工补充",
            "handoff" to "转交手机",
        )
    }
}

/** Reads a status report body; "needsInfo" (LAN camelCase) and "needs_info" both store as needs_info. */
internal fun readReport(taskId: String, json: JSONObject): Pair<StatusReport, String> {
    val sent = json.optString("status")
    val status = if (sent == "needsInfo") "needs_info" else sent
    if (status !in TASK_STATUSES) throw StubError(400, "未知的任务状态：$sent")
    val steps = json.optJSONArray("steps")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
    val report = StatusReport(
        taskId, sent, json.optString("message"), steps,
        json.optString("attemptId").ifBlank { null },
    )
    return report to status
}

internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** A solid-colour RGB PNG of [width]×[height] (rgb as 0xRRGGBB), small enough to seed with. */
fun tinyPng(rgb: Int, width: Int = 8, height: Int = 8): ByteArray {
    val pixels = ByteArrayOutputStream()
    DeflaterOutputStream(pixels).use { z ->
        repeat(height) {
            z.write(0) // filter: none
            repeat(width) { z.write(rgb shr 16 and 255); z.write(rgb shr 8 and 255); z.write(rgb and 255) }
        }
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, content: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        data.writeInt(content.size)
        data.write(typeBytes)
        data.write(content)
        data.writeInt(CRC32().apply { update(typeBytes); update(content) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
