/*
 * Finds a newer build of this app and fetches and installs it. check() reads a fixed cloud
 * manifest first and falls back to the paired computer's manifest; either path yields a Latest
 * record. download() writes that record's url into the cache directory and compares the file's
 * SHA-256 with the manifest value. install() hands the file to the system installer, so callers
 * typically run check, then download, then canInstall/requestInstallPermission, then install.
 */
package com.melsara.agent

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 自更新：先查云端清单，云端没给出新版时再查电脑端清单兜底。
 *   1. 云端分发：固定清单地址，APK 与清单同目录，只放行 https + 云端域名
 *   2. 电脑端分发：后台 /api/agent/app/latest + /api/agent/app/apk
 * 下载统一经 PcApi.downloadToFile，下载后按清单给的 SHA-256 校验；安装交给系统安装器。
 */
object AppUpdate {

    // 云端更新清单与安装包所在目录
    private const val CLOUD_BASE = "https://agent-dist.example/updates/"
    /**
     * The manifest sits directly under CLOUD_BASE, which is why resolveCloudApk can turn a bare
     * file name from it into a full URL in the same directory.
     */
    private const val CLOUD_MANIFEST = "${CLOUD_BASE}agent-latest.json"

    /** 当前安装版本号（用于比对） */
    fun currentVersionCode(context: Context): Int {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is narrowed to Int so it compares directly with the Int versionCode
            // read from both manifests.
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) { 0 }
    }

    /**
     * Falls back to "?" both when the package lookup fails and when versionName is null.
     */
    fun currentVersionName(context: Context): String {
        return try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" }
        catch (e: PackageManager.NameNotFoundException) { "?" }
    }

    /** latest 非 null = 有更新；latest 与 error 均 null = 已是最新；latest 为 null + error 非 null = 检查失败 */
    data class CheckResult(val latest: Latest?, val error: String?)

    /**
     * 新版清单（云端优先 → 电脑端兜底）。
     * 云端没给出新版时总会再查电脑端；两端都报错时合并两端的错误信息，否则判为已是最新。
     */
    suspend fun check(context: Context): CheckResult = withContext(Dispatchers.IO) {
        /**
         * Each source's exceptions become a CheckResult error, so a failing cloud check never
         * stops the computer check from running.
         */
        val cloud = try { checkCloud(context) }
        catch (e: Exception) { CheckResult(null, "云端检查失败：${e.message ?: "未知错误"}") }
        if (cloud.latest != null) return@withContext cloud
        val pc = try { checkPc(context) }
        catch (e: Exception) { CheckResult(null, "电脑端检查失败：${e.message ?: "未知错误"}") }
        if (pc.latest != null) return@withContext pc
        /**
         * Errors are only reported when both sources failed; for example, cloud 404 plus computer
         * "already latest" returns (null, null), which callers read as up to date.
         */
        if (cloud.error != null && pc.error != null) {
            CheckResult(null, listOfNotNull(cloud.error, pc.error).joinToString("；"))
        } else {
            CheckResult(null, null)
        }
    }

    /** 云端清单：要求有效 sha256，且安装包地址必须落在云端域名下。 */
    private suspend fun checkCloud(context: Context): CheckResult {
        val r = PcApi.getAbsolute(CLOUD_MANIFEST)
        if (!r.ok) {
            // 404=清单没上线；其它状态码原样报出
            return CheckResult(null, if (r.status == 404) "云端更新清单未上线" else "云端更新服务不可用（HTTP ${r.status}）")
        }
        // Validation order matters: versionCode, sha256 and apk URL are all checked before the
        // version comparison, so a malformed cloud manifest reports an error even when it is not
        // newer.
        val j = try { JSONObject(r.body) } catch (e: Exception) { return CheckResult(null, "云端更新清单格式无效") }
        val vc = j.optInt("versionCode", 0)
        if (vc <= 0) return CheckResult(null, "云端更新清单缺少版本号")
        val sha = normalizedSha(j.optString("sha256"))
        if (sha == null) return CheckResult(null, "云端更新清单缺少有效 sha256，已忽略")
        // The elvis return exits checkCloud itself, not just the expression.
        val url = resolveCloudApk(j.optString("apk")) ?: return CheckResult(null, "云端更新包地址无效")
        if (vc <= currentVersionCode(context)) return CheckResult(null, null)   // 已是最新
        return CheckResult(
            latest = Latest(
                versionCode = vc,
                versionName = j.optString("versionName", "?"),
                size = j.optLong("size", 0L),
                url = url,
                sha256 = sha,
                signatureSha256 = normalizedSha(j.optString("signatureSha256")),
                releaseNotes = j.optString("releaseNotes", "").trim().ifEmpty { null },
            ),
            error = null,
        )
    }

    /** 电脑端清单（兜底） */
    private suspend fun checkPc(context: Context): CheckResult {
        val r = PcApi.get(context, "/api/agent/app/latest")
        if (!r.ok) {
            return CheckResult(null, if (r.status == 404) "电脑端未内置安装包" else "电脑端更新服务不可用（HTTP ${r.status}）")
        }
        val j = try { JSONObject(r.body) } catch (e: Exception) { return CheckResult(null, "电脑端更新清单格式无效") }
        val vc = j.optInt("versionCode", 0)
        if (vc <= 0) return CheckResult(null, "电脑端更新清单缺少版本号")
        // Unlike the cloud path, the version is compared before the URL is resolved, and sha256
        // may end up null, in which case download skips the hash check.
        if (vc <= currentVersionCode(context)) return CheckResult(null, null)   // 已是最新
        val url = resolvePcUrl(context, j.optString("url", "/api/agent/app/apk"))
            ?: return CheckResult(null, "电脑端更新包地址无效")
        return CheckResult(
            latest = Latest(
                versionCode = vc,
                versionName = j.optString("versionName", "?"),
                size = j.optLong("size", 0L),
                url = url,
                sha256 = normalizedSha(j.optString("sha256")),
                signatureSha256 = normalizedSha(j.optString("signatureSha256")),
                releaseNotes = j.optString("releaseNotes", "").trim().ifEmpty { null },
            ),
            error = null,
        )
    }

    /**
     * 云端安装包地址：相对路径按清单同目录解析；解析后必须仍是 https + 云端域名
     * 才放行，否则返回 null。
     */
    private fun resolveCloudApk(raw: String): String? {
        var u = raw.trim()
        if (u.isEmpty()) return null
        return try {
            // The leading slash is stripped so "/x.apk" lands inside CLOUD_BASE's directory rather
            // than at the host root; e.g. "v12/a.apk" becomes CLOUD_BASE + "v12/a.apk".
            if (!u.startsWith("http", ignoreCase = true)) u = CLOUD_BASE + u.trimStart('/')
            val parsed = URL(u)
            // Absolute URLs pass only with the https scheme and exactly this host; a malformed URL
            // throws and yields null.
            if (parsed.protocol != "https" || parsed.host != "agent-dist.example") null else u
        } catch (e: Exception) { null }
    }

    /** 把安装包地址补成完整 URL，并确保它指向当前固定配对的电脑 */
    private fun resolvePcUrl(context: Context, raw: String): String? {
        val base = AgentPrefs.baseUrl(context)
        // With no paired computer there is nothing to anchor the URL to, so no update URL is
        // produced.
        if (base.isEmpty()) return null
        var u = raw.trim()
        if (u.isEmpty()) return null
        if (!u.startsWith("http", ignoreCase = true)) {
            if (!u.startsWith("/")) u = "/$u"
            u = base + u
        }
        // The trailing "/" in the prefix test rejects a host that merely begins with the base,
        // such as base followed by "evil" without a path separator.
        return if (u.startsWith("$base/")) u else null
    }

    /**
     * Accepts exactly 64 hex characters after trimming and lowercasing; the empty string optString
     * returns for a missing key yields null.
     */
    private fun normalizedSha(raw: String): String? =
        raw.trim().lowercase().takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }

    /**
     * Carries whatever a manifest produced; size is 0 when the manifest omits it.
     */
    data class Latest(
        val versionCode: Int,
        val versionName: String,
        val size: Long,
        val url: String,
        val sha256: String?,
        /** 发布证书 SHA-256（十六进制） */
        val signatureSha256: String? = null,
        /** 清单里的更新说明原文；没有则 null。由 parseNotes 解析使用。 */
        val releaseNotes: String? = null,
    )

    /** 解析 releaseNotes 为「标签+描述」列表（逐行，跳过空行和 '#' 行，兼容 '：'/':'，剥 "- "/"* "/"+ "）。 */
    fun parseNotes(raw: String?): List<Pair<String, String>> {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        for (lineRaw in text.lines()) {
            var line = lineRaw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            line = line.removePrefix("- ").removePrefix("* ").removePrefix("+ ").trim()
            if (line.isEmpty()) continue
            // Both the full-width and ASCII colon count as the separator; only the first one
            // splits.
            val sep = line.indexOfFirst { it == '：' || it == ':' }
            // The separator must be at index 2 or later and not be the last character: "修复：崩溃"
            // gives ("修复", "崩溃"), while "A:b" (index 1) or "Fix:" keeps the whole line as label
            // with an empty description.
            val pair = if (sep in 2 until line.length - 1) {
                line.substring(0, sep).trim() to line.substring(sep + 1).trim()
            } else {
                line to ""
            }
            if (pair.first.isNotEmpty()) out.add(pair)
        }
        return out
    }

    /**
     * 下载新版到缓存，经 PcApi.downloadToFile。
     * 清单给了 sha256 时，文件 SHA-256 不等直接删掉并抛错。
     */
    suspend fun download(context: Context, latest: Latest, onProgress: ((Int) -> Unit)? = null): File = withContext(Dispatchers.IO) {
        val base = AgentPrefs.baseUrl(context)
        // Uses the same base-plus-slash test as resolvePcUrl, so URLs resolved against the paired
        // computer are flagged true for PcApi.downloadToFile.
        val sameOrigin = base.isNotEmpty() && latest.url.startsWith("$base/")   // 是否与电脑端同源
        val dir = File(context.cacheDir, "update")
        dir.mkdirs()
        val dest = File(dir, "MelsaRaAgent.apk")
        // Removing the old file first means a failed download cannot leave an earlier APK behind
        // to be hashed and installed.
        if (dest.exists()) dest.delete()
        PcApi.downloadToFile(context, latest.url, dest, sameOrigin, onProgress)
        val actual = sha256(dest)
        val expectSha = latest.sha256
        // Mismatch deletes the file before throwing, so no unverified package stays in the cache;
        // the message shows only the first 12 hex characters of each hash.
        if (expectSha != null && !expectSha.equals(actual, ignoreCase = true)) {
            dest.delete()
            throw RuntimeException("安装包校验失败（期望 ${expectSha.take(12)}…，实际 ${actual.take(12)}…）")
        }
        dest
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var n = input.read(buf)
            // read returns -1 at end of stream; zero-length reads simply loop again.
            while (n >= 0) { md.update(buf, 0, n); n = input.read(buf) }
        }
        // Lowercase two-digit hex gives 64 characters, the same form normalizedSha produces,
        // though the comparison above also ignores case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 是否已有「安装未知来源应用」权限（Android 8.0+ 每个应用单独授权） */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** 打开系统设置页授予本应用安装权限 */
    fun requestInstallPermission(context: Context) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }

    /** 用系统安装器安装 APK（FileProvider 暴露缓存文件；新版签名一致即 UPDATE，不一致系统拒装） */
    fun install(context: Context, file: File): Boolean {
        return try {
            // The authority must match the one the FileProvider is registered under; a file
            // outside its configured paths throws, which returns false here.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(viewIntent)
            // True means only that the installer activity was started, not that installation
            // succeeded.
            true
        } catch (e: Exception) { false }
    }

    /** 当前已安装 APK 的签名 SHA-256 指纹（十六进制）。 */
    fun currentSignature(context: Context): String? = try {
        val sig = if (Build.VERSION.SDK_INT >= 28) {
            val pi = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            pi.signingInfo?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            val pi = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION") pi.signatures?.firstOrNull()
        }
        // Hashes the first signer's certificate bytes into lowercase hex, the same format
        // normalizedSha gives signatureSha256, so the two can be compared as strings; any lookup
        // failure returns null.
        sig?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
    } catch (e: Exception) { null }
}
