package com.melsara.agent

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.melsara.agent.PublishAttemptStore.Attempt
import com.melsara.agent.PublishAttemptStore.CorruptAttemptException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 代发布流程：下载图片存进相册、文案放进剪贴板，先把发布尝试落库（[PublishDurabilityGate]），
 * 再打开目标应用并交给 [PublishAccessibilityService] 操作。
 * 尝试的结论由 [finish] 落库、回传、确认送达后清除；进程被杀留下的尝试在启动时由 [recover] 补报。
 */
object PublishFlow {

    private const val GALLERY_DIR = "Pictures/MelsaRa"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var onFinished: ((taskId: String, success: Boolean, message: String) -> Unit)? = null

    /** 同一时间只挂一个结束监听，传 null 清除；在主线程回调。 */
    fun setOnPublishFinished(listener: ((taskId: String, success: Boolean, message: String) -> Unit)?) {
        onFinished = listener
    }

    /**
     * 开始代发布。没有图片或一张都没下载成功时返回 false（详情页显示 publish_no_images）；
     * 其余情况返回 true，之后的进展经 [onProgress]（主线程）与结束监听告知。
     */
    suspend fun publish(activity: Activity, task: TaskDetail, onProgress: (String) -> Unit): Boolean {
        val app = activity.applicationContext
        suspend fun progress(message: String) = withContext(Dispatchers.Main.immediate) { onProgress(message) }

        var saved = 0
        task.images.forEachIndexed { index, url ->
            val ok = withContext(Dispatchers.IO) {
                val bytes = try {
                    TaskChannel.downloadImage(app, url)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                bytes != null && bytes.isNotEmpty() && saveToGallery(app, bytes, index + 1)
            }
            if (ok) saved++ else progress(activity.getString(R.string.publish_image_fail, index + 1))
        }
        if (saved == 0) return false

        val text = postText(task)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("melsara", if (text.isEmpty()) task.title else task.title + "\n\n" + text))

        val attempt = Attempt(task.id, task.platform, PublishAttemptStore.PROCESS_TOKEN, System.currentTimeMillis())
        val started = try {
            PublishDurabilityGate.run(persist = { PublishAttemptStore.save(app, attempt) }) {
                start(activity, attempt, task.title, text, saved)
            }
        } catch (e: CorruptAttemptException) {
            // 恢复记录损坏时不开始新发布，只提示；返回 true，因为 false 在详情页表示“没有图片”。
            progress(e.code.userMessage)
            return true
        } catch (e: IllegalStateException) {
            progress(e.message ?: "发布恢复记录写入失败，未开始发布")
            return true
        }
        if (started) progress(activity.getString(R.string.publish_started, task.platformName.ifEmpty { task.platform }))
        return true
    }

    /** 打开目标应用并把尝试交给无障碍服务；缺应用或服务未连接时直接以 failed 结束这次尝试。 */
    private fun start(activity: Activity, attempt: Attempt, title: String, text: String, imageCount: Int): Boolean {
        val launch = activity.packageManager.getLaunchIntentForPackage(PublishAccessibilityService.packageOf(attempt.platform))
        val service = PublishAccessibilityService.instance
        if (launch == null || service == null) {
            val reason = if (launch == null) "未找到目标应用，未开始发布" else "无障碍服务未连接，未开始发布"
            finish(activity, attempt, "failed", reason, emptyList())
            return false
        }
        activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        service.begin(attempt, title, text, imageCount)
        return true
    }

    /** 正文 + 空行 + 话题，与详情页“复制全文”去掉标题后的部分一致。 */
    private fun postText(task: TaskDetail): String = listOfNotNull(
        task.body.takeIf { it.isNotBlank() },
        task.hashtagLine.takeIf { it.isNotEmpty() },
    ).joinToString("\n\n")

    /** 存进系统相册，目标应用的选图页才看得到；任何一步失败都删掉半成品并返回 false。 */
    private fun saveToGallery(context: Context, bytes: ByteArray, number: Int): Boolean {
        val resolver = context.contentResolver
        val (mime, ext) = imageType(bytes)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "melsara_${System.currentTimeMillis()}_$number.$ext")
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            // 按保存顺序递增，选图页（新的在前）里的先后才稳定
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, GALLERY_DIR)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = try {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (_: Exception) {
            null
        } ?: return false
        return try {
            val out = resolver.openOutputStream(uri) ?: throw java.io.IOException("无法写入相册")
            out.use { it.write(bytes) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            true
        } catch (_: Exception) {
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            false
        }
    }

    private fun imageType(bytes: ByteArray): Pair<String, String> {
        fun startsWith(vararg head: Int) = bytes.size >= head.size && head.indices.all { bytes[it] == head[it].toByte() }
        return when {
            startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png" to "png"
            startsWith(0x47, 0x49, 0x46) -> "image/gif" to "gif"
            startsWith(0x52, 0x49, 0x46, 0x46) -> "image/webp" to "webp"
            else -> "image/jpeg" to "jpg"
        }
    }

    /**
     * 结束一次尝试：先把结论存到尝试上（进程若随后被杀，重启时照此补报），再回传；
     * 送达才清除记录，最后在主线程通知监听。返回的 Job 供测试等待。
     */
    internal fun finish(context: Context, attempt: Attempt, status: String, message: String, steps: List<String>): Job {
        val app = context.applicationContext
        val ended = attempt.copy(outcomeStatus = status, outcomeMessage = message)
        try {
            PublishAttemptStore.save(app, ended)
        } catch (_: IllegalStateException) {
            // 记录损坏或写不进：结论照样回传，原数据留给人工核对
        }
        return scope.launch {
            report(app, ended, status, message, steps)
            mainHandler.post { onFinished?.invoke(attempt.taskId, status == "published", message) }
        }
    }

    /**
     * 应用启动时调用：补报上一个进程留下的尝试（recoveryReport 非空的），送达的清除；
     * 然后冲刷待发队列。恢复记录损坏时不动它（原数据保留给人工核对），照样冲刷。
     */
    suspend fun recover(context: Context) {
        val app = context.applicationContext
        withContext(Dispatchers.IO) {
            val attempts = try {
                PublishAttemptStore.loadAll(app)
            } catch (_: CorruptAttemptException) {
                emptyList()
            }
            for (attempt in attempts) {
                val recovery = PublishAttemptStore.recoveryReport(attempt) ?: continue
                report(app, attempt, recovery.status, recovery.message, emptyList())
            }
            TaskChannel.flushPendingReports(app)
        }
    }

    /** 带 attemptId 回传；只有送达时 clearAcknowledged 才会清掉这条记录。 */
    private suspend fun report(context: Context, attempt: Attempt, status: String, message: String, steps: List<String>) {
        val delivered = TaskChannel.reportStatus(context, attempt.taskId, status, message, steps, attempt.attemptId)
        try {
            PublishAttemptStore.clearAcknowledged(context, attempt.taskId, attempt.attemptId, acknowledged = delivered)
        } catch (_: IllegalStateException) {
            // 记录损坏或清理失败：保留，下次启动再补报
        }
    }
}
