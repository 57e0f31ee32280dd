// A plain stand-in for the LAN workstation the app talks to (AgentPrefs.baseUrl + /api/agent/...,
// header X-Agent-Token; see PcApi, TaskChannel, PhotoSync, ShareQrFragment, AppUpdate). In memory,
// seeded by its caller (the tests, the app's start), listening on 127.0.0.1.
package com.melsara.stubs

import org.json.JSONArray
import org.json.JSONObject

class WorkstationStub(val token: String = "123456") : StubServer() {

    /** A photo the phone uploaded. */
    class Photo(val name: String, val dateAdded: Long, val bytes: ByteArray) {
        val sha256: String = sha256Hex(bytes)
    }

    /** The guest-share package the workstation offers; [officialQr] is the official QR image, if any. */
    class SharePackage(
        val url: String,
        val propertyName: String,
        val packageTitle: String,
        val guidance: String = "",
        val wifiSsid: String? = null,
        val wifiPassword: String? = null,
        val officialQr: ByteArray? = null,
        val officialHint: String? = null,
    )

    private class Apk(val bytes: ByteArray, val versionCode: Int, val versionName: String, val releaseNotes: String?, val signatureSha256: String?)

    private val tasks = linkedMapOf<String, StubTask>()
    private val files = mutableMapOf<String, ByteArray>()
    private val receivedReports = mutableListOf<StatusReport>()
    private val receivedPhotos = mutableListOf<Photo>()
    private var share: SharePackage? = null
    private var apk: Apk? = null

    /** Every status report received, oldest first. */
    val reports: List<StatusReport> @Synchronized get() = receivedReports.toList()

    /** Every photo imported (duplicates are not kept), oldest first. */
    val photos: List<Photo> @Synchronized get() = receivedPhotos.toList()

    /** Adds a task; its [images] are served at /api/agent/images/{id}/{n}.png and listed in the task. */
    @Synchronized
    fun addTask(
        id: String,
        platform: String,
        title: String,
        body: String = "",
        hashtags: List<String> = emptyList(),
        images: List<ByteArray> = emptyList(),
        status: String = "handoff",
        scheduledTime: String = "",
        scheduledAt: String? = null,
    ): StubTask {
        val paths = images.mapIndexed { i, bytes -> "/api/agent/images/$id/${i + 1}.png".also { files[it] = bytes } }
        return StubTask(id, platform, title, body, hashtags, paths, status, scheduledTime, scheduledAt)
            .also { tasks[id] = it }
    }

    @Synchronized
    fun task(id: String): StubTask? = tasks[id]

    /** Serves [bytes] at [path] (under /api/agent/, with the token), e.g. to replace a task image. */
    @Synchronized
    fun putImage(path: String, bytes: ByteArray) { files[path] = bytes }

    @Synchronized
    fun removeImage(path: String) { files.remove(path) }

    /** Sets (or with null clears) the guest-share package. */
    @Synchronized
    fun setSharePackage(pkg: SharePackage?) { share = pkg }

    /** Holds an APK to offer as the app update (or with null bytes, none); [signatureSha256] is the signer digest its manifest names. */
    @Synchronized
    fun setApk(bytes: ByteArray?, versionCode: Int = 0, versionName: String = "", releaseNotes: String? = null, signatureSha256: String? = null) {
        apk = bytes?.let { Apk(it, versionCode, versionName, releaseNotes, signatureSha256) }
    }

    override fun route(call: Call): Reply {
        if (!call.path.startsWith("/api/agent/")) notFound()
        if (call.header("X-Agent-Token") != token) throw StubError(403, "配对码不正确")
        val p = call.path.removePrefix("/api/agent").trimEnd('/')
        val segments = p.split('/').filter { it.isNotEmpty() }
        if (call.method == "GET") files[call.path]?.let { return Reply.bytes(it, "image/png") }
        return when {
            p == "/ping" -> get(call) { JSONObject().put("ok", true).put("tasks", tasks.size) }
            p == "/tasks" -> get(call) { JSONObject().put("tasks", JSONArray(tasks.values.map { it.summaryJson() })) }
            segments.size == 2 && segments[0] == "tasks" ->
                get(call) { JSONObject().put("task", taskOrThrow(segments[1]).detailJson()) }
            segments.size == 3 && segments[0] == "tasks" && segments[2] == "status" -> post(call) { report(segments[1], call) }
            p == "/photos/upload" -> post(call) { upload(call) }
            p == "/share-qr" -> get(call) { shareJson() }
            p == "/share-qr/official.png" -> {
                if (call.method != "GET") methodNotAllowed()
                Reply.bytes(share?.officialQr ?: notFound("没有官方二维码"), "image/png")
            }
            p == "/app/latest" -> get(call) { latestJson() }
            p == "/app/apk" -> {
                if (call.method != "GET") methodNotAllowed()
                Reply.bytes(apk?.bytes ?: notFound("电脑端未内置安装包"), "application/vnd.android.package-archive")
            }
            else -> notFound()
        }
    }

    private fun get(call: Call, answer: () -> JSONObject): Reply =
        if (call.method == "GET") Reply.json(answer()) else methodNotAllowed()

    private fun post(call: Call, answer: () -> JSONObject): Reply =
        if (call.method == "POST") Reply.json(answer()) else methodNotAllowed()

    private fun taskOrThrow(id: String) = tasks[id] ?: notFound("任务不存在：$id")

    private fun report(id: String, call: Call): JSONObject {
        val task = taskOrThrow(id)
        val (report, status) = readReport(id, call.json())
        receivedReports += report
        val applied = task.apply(report, status)
        return JSONObject().put("ok", true).put("status", task.status).put("duplicate", !applied)
    }

    private fun upload(call: Call): JSONObject {
        val name = call.query["name"].orEmpty()
        val dateAdded = call.query["dateAdded"]?.toLongOrNull()
        if (name.isBlank() || dateAdded == null) throw StubError(400, "缺少 name 或 dateAdded")
        if (call.body.isEmpty()) throw StubError(400, "照片内容为空")
        val photo = Photo(name, dateAdded, call.body)
        val held = receivedPhotos.any { (it.name == name && it.dateAdded == dateAdded) || it.sha256 == photo.sha256 }
        if (!held) receivedPhotos += photo
        return JSONObject().put("imported", if (held) 0 else 1)
    }

    private fun shareJson(): JSONObject {
        val s = share ?: return JSONObject().put("has", false).put("reason", "电脑端还没有设置入住指南分享包")
        val json = JSONObject()
            .put("has", true)
            .put("url", s.url)
            .put("propertyName", s.propertyName)
            .put("packageTitle", s.packageTitle)
            .put("guidance", s.guidance)
            .putOpt("officialHint", s.officialHint)
        s.wifiSsid?.let { json.put("wifi", JSONObject().put("ssid", it).put("password", s.wifiPassword.orEmpty())) }
        if (s.officialQr != null) json.put("officialQrUrl", "/api/agent/share-qr/official.png")
        return json
    }

    private fun latestJson(): JSONObject {
        val a = apk ?: notFound("电脑端未内置安装包")
        return JSONObject()
            .put("versionCode", a.versionCode)
            .put("versionName", a.versionName)
            .put("size", a.bytes.size.toLong())
            .put("sha256", sha256Hex(a.bytes))
            .put("url", "/api/agent/app/apk")
            .putOpt("releaseNotes", a.releaseNotes)
            .putOpt("signatureSha256", a.signatureSha256)
    }
}
