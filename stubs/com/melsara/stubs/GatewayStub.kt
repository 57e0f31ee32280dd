// A plain stand-in for the cloud gateway the app talks to (AgentPrefs.gwUrl + /gw/..., header
// Authorization: Bearer <device token>; see GwApi and its callers). In memory, seeded by its caller
// (the tests, the app's start) with accounts, pairing and redeem codes, tasks, assets and share
// packages, listening on 127.0.0.1.
package com.melsara.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** [generateCost] is what one generated image set takes from the balance. */
class GatewayStub(val generateCost: Int = 10) : StubServer() {

    class Account(
        val accountId: String,
        val phone: String,
        val password: String,
        val displayName: String = "",
        val planLabel: String = "",
        balance: Int = 0,
        val status: String = "active",
        /** Plan end as epoch milliseconds, or null for none. */
        val expiresAt: Long? = null,
        val dailyCreditLimit: Int = 0,
        todayCredits: Int = 0,
        totalCredits: Int = 0,
    ) {
        var balance = balance; internal set
        var todayCredits = todayCredits; internal set
        var totalCredits = totalCredits; internal set

        internal fun json(): JSONObject = JSONObject()
            .put("bound", true)
            .put("accountId", accountId)
            .put("displayName", displayName)
            .put("phone", phone)
            .put("planLabel", planLabel)
            .put("balance", balance)
            .put("status", status)
            .putOpt("expiresAt", expiresAt?.toString())
            .put("dailyCreditLimit", dailyCreditLimit)
            .put("todayCredits", todayCredits)
            .put("totalCredits", totalCredits)
    }

    /** A paired phone: its token, and the account it is bound to (null when none). */
    class Device(val deviceId: String, val token: String, accountId: String?) {
        var accountId = accountId; internal set
        var deviceName: String? = null; internal set
    }

    class SharePackage(
        val shareUrl: String,
        val title: String,
        val guidance: String = "",
        val wifiSsid: String? = null,
        val wifiPassword: String? = null,
        val officialReviewHint: String? = null,
        val active: Boolean = true,
    )

    /** An account's stored file; [path] is where it is served (without auth), e.g. /gw/files/assets/a1/x.png. */
    class Asset(val id: String, val accountId: String, val kind: String, val name: String, val path: String)

    private class PairingCode(val accountId: String?, val deviceId: String?)

    private val accounts = linkedMapOf<String, Account>()
    private val devices = linkedMapOf<String, Device>() // by token
    private val pairingCodes = mutableMapOf<String, PairingCode>()
    private val redeemCodes = mutableMapOf<String, Int>()
    private val usedRedeemCodes = mutableSetOf<String>()
    private val tasks = linkedMapOf<String, StubTask>()
    private val taskOwners = mutableMapOf<String, String>() // task id -> account id
    private val files = mutableMapOf<String, ByteArray>()
    private val assets = mutableListOf<Asset>()
    private val sharePackages = mutableMapOf<String, MutableList<SharePackage>>()
    private val receivedReports = mutableListOf<StatusReport>()
    private var serial = 0

    /** Every status report received, oldest first. */
    val reports: List<StatusReport> @Synchronized get() = receivedReports.toList()

    @Synchronized
    fun addAccount(
        accountId: String,
        phone: String,
        password: String,
        displayName: String = "",
        planLabel: String = "",
        balance: Int = 0,
        status: String = "active",
        expiresAt: Long? = null,
        dailyCreditLimit: Int = 0,
        todayCredits: Int = 0,
        totalCredits: Int = 0,
    ): Account = Account(
        accountId, phone, password, displayName, planLabel, balance, status, expiresAt,
        dailyCreditLimit, todayCredits, totalCredits,
    ).also { accounts[accountId] = it }

    @Synchronized
    fun account(accountId: String): Account? = accounts[accountId]

    /** A one-time pairing code (8 of A-Z, 2-9); pairing with it binds the new device to [accountId] if given. */
    @Synchronized
    fun addPairingCode(code: String, accountId: String? = null, deviceId: String? = null) {
        require(code.matches(Regex("^[A-Z2-9]{8}$"))) { "pairing codes are 8 of A-Z, 2-9: $code" }
        pairingCodes[code] = PairingCode(accountId, deviceId)
    }

    /** A device that already holds [token], bound to [accountId] or to none. */
    @Synchronized
    fun addDeviceToken(token: String, accountId: String? = null, deviceId: String = "dev-${++serial}"): Device =
        Device(deviceId, token, accountId).also { devices[token] = it }

    @Synchronized
    fun device(token: String): Device? = devices[token]

    /** A one-time redeem code worth [credits]. */
    @Synchronized
    fun addRedeemCode(code: String, credits: Int) { redeemCodes[code.uppercase()] = credits }

    /** Adds a task of [accountId]; its [images] are served (without auth) and listed as absolute URLs. */
    @Synchronized
    fun addTask(
        accountId: String,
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
        val paths = images.mapIndexed { i, bytes -> "/gw/files/tasks/$id/${i + 1}.png".also { files[it] = bytes } }
        taskOwners[id] = accountId
        return StubTask(id, platform, title, body, hashtags, paths, status, scheduledTime, scheduledAt)
            .also { tasks[id] = it }
    }

    @Synchronized
    fun task(id: String): StubTask? = tasks[id]

    @Synchronized
    fun tasksOf(accountId: String): List<StubTask> = tasks.values.filter { taskOwners[it.id] == accountId }

    @Synchronized
    fun addAsset(accountId: String, kind: String, name: String, bytes: ByteArray): Asset {
        val id = "asset-${++serial}"
        val path = "/gw/files/assets/$id/$name"
        files[path] = bytes
        return Asset(id, accountId, kind, name, path).also { assets += it }
    }

    @Synchronized
    fun assetsOf(accountId: String): List<Asset> = assets.filter { it.accountId == accountId }

    @Synchronized
    fun addSharePackage(accountId: String, pkg: SharePackage) {
        sharePackages.getOrPut(accountId) { mutableListOf() } += pkg
    }

    override fun route(call: Call): Reply {
        val p = call.path.trimEnd('/')
        if (p == "/gw/pair") return post(call) { pair(call) }
        if (p.startsWith("/gw/files/")) {
            if (call.method != "GET") methodNotAllowed()
            return Reply.bytes(files[call.path] ?: notFound("文件不存在"), "image/png")
        }
        if (!p.startsWith("/gw/")) notFound()
        val device = deviceOf(call)
        val segments = p.removePrefix("/gw/").split('/')
        return when {
            p == "/gw/auth/login" -> post(call) { login(device, call) }
            p == "/gw/account/profile" -> get(call) {
                val account = device.accountId?.let { accounts[it] }
                JSONObject().put("account", account?.json() ?: JSONObject().put("bound", false))
                    .put("bound", account != null).put("deviceId", device.deviceId)
            }
            p == "/gw/auth/unbind" -> post(call) {
                device.accountId = null
                JSONObject().put("ok", true).put("bound", false)
            }
            p == "/gw/redeem" -> post(call) { redeem(accountOf(device), call) }
            p == "/gw/tasks" -> get(call) {
                JSONObject().put("tasks", JSONArray(tasksOf(accountOf(device).accountId).map { it.summaryJson() }))
            }
            p == "/gw/tasks/next" -> get(call) {
                val platform = call.query["platform"]?.ifBlank { null }
                val next = tasksOf(accountOf(device).accountId)
                    .firstOrNull { it.status == "handoff" && (platform == null || it.platform == platform) }
                JSONObject().put("task", next?.let(::detailJson) ?: JSONObject.NULL)
            }
            segments.size == 2 && segments[0] == "tasks" ->
                get(call) { JSONObject().put("task", detailJson(ownTask(accountOf(device), segments[1]))) }
            segments.size == 3 && segments[0] == "tasks" && segments[2] == "status" ->
                post(call) { report(ownTask(accountOf(device), segments[1]), call) }
            p == "/gw/assets" -> get(call) { assetsJson(accountOf(device), call.query["kind"]) }
            p == "/gw/guest-share" -> get(call) { guestShareJson(accountOf(device)) }
            p == "/gw/shop/generate" -> post(call) { generate(accountOf(device), call) }
            else -> notFound()
        }
    }

    private fun get(call: Call, answer: () -> JSONObject): Reply =
        if (call.method == "GET") Reply.json(answer()) else methodNotAllowed()

    private fun post(call: Call, answer: () -> JSONObject): Reply =
        if (call.method == "POST") Reply.json(answer()) else methodNotAllowed()

    private fun deviceOf(call: Call): Device {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        return devices[token] ?: throw StubError(401, "设备令牌无效，请重新激活", "token_invalid")
    }

    private fun accountOf(device: Device): Account =
        device.accountId?.let { accounts[it] } ?: throw StubError(403, "请先登录账号", "account_required")

    private fun ownTask(account: Account, id: String): StubTask =
        tasks[id]?.takeIf { taskOwners[id] == account.accountId } ?: notFound("任务不存在：$id")

    private fun detailJson(task: StubTask) = task.detailJson { baseUrl + it }

    private fun pair(call: Call): JSONObject {
        val code = call.json().optString("code").trim().uppercase()
        val held = pairingCodes.remove(code) ?: throw StubError(400, "配对码无效或已被使用")
        val deviceId = held.deviceId ?: "dev-${++serial}"
        devices.values.removeAll { it.deviceId == deviceId } // re-pairing replaces the old token
        val device = Device(deviceId, "gwt-" + UUID.randomUUID().toString().replace("-", ""), held.accountId)
        device.deviceName = call.json().optString("deviceName").ifBlank { null }
        devices[device.token] = device
        return JSONObject().put("token", device.token).put("deviceId", device.deviceId)
    }

    // A refused login is a 401 with {"error"}; note the JDK's HttpURLConnection (as under
    // Robolectric) drops the body of a 401 to a streamed POST, so there the app sees only the status.
    private fun login(device: Device, call: Call): JSONObject {
        val body = call.json()
        val phone = body.optString("phone").trim()
        val account = accounts.values.firstOrNull { it.phone == phone && it.password == body.optString("password") }
            ?: throw StubError(401, "手机号或密码错误")
        device.accountId = account.accountId
        return JSONObject().put("account", account.json())
    }

    private fun redeem(account: Account, call: Call): JSONObject {
        val code = call.json().optString("code").trim().uppercase()
        if (code in usedRedeemCodes) throw StubError(409, "兑换码已被使用")
        val credits = redeemCodes.remove(code) ?: throw StubError(404, "兑换码无效")
        usedRedeemCodes += code
        account.balance += credits
        return JSONObject().put("credits", credits).put("balance", account.balance)
    }

    private fun report(task: StubTask, call: Call): JSONObject {
        val (report, status) = readReport(task.id, call.json())
        receivedReports += report
        val applied = task.apply(report, status)
        return JSONObject().put("ok", true).put("status", task.status).put("duplicate", !applied)
    }

    private fun assetsJson(account: Account, kind: String?): JSONObject =
        JSONObject().put("assets", JSONArray(assetsOf(account.accountId)
            .filter { kind.isNullOrBlank() || it.kind == kind }
            .map {
                JSONObject().put("id", it.id).put("kind", it.kind).put("name", it.name)
                    .put("url", baseUrl + it.path).put("size", files[it.path]?.size ?: 0)
            }))

    private fun guestShareJson(account: Account): JSONObject =
        JSONObject().put("packages", JSONArray(sharePackages[account.accountId].orEmpty().map { s ->
            JSONObject()
                .put("shareUrl", s.shareUrl)
                .put("title", s.title)
                .put("guidance", s.guidance)
                .put("active", s.active)
                .putOpt("officialReviewHint", s.officialReviewHint)
                .apply {
                    s.wifiSsid?.let { put("wifi", JSONObject().put("ssid", it).put("password", s.wifiPassword.orEmpty())) }
                }
        }))

    private fun generate(account: Account, call: Call): JSONObject {
        val body = call.json()
        val theme = body.optString("theme").trim().ifEmpty { "今日房态" }
        val style = body.optString("style").trim()
        if (account.balance < generateCost) {
            throw StubError(402, "余额不足：生成一组图片需要 $generateCost 点，当前余额 ${account.balance} 点")
        }
        account.balance -= generateCost
        account.todayCredits += generateCost
        account.totalCredits += generateCost
        val id = "gen-${++serial}"
        val image = tinyPng(theme.hashCode() and 0xFFFFFF, 64, 64)
        addAsset(account.accountId, "image", "$id.png", image)
        addTask(
            account.accountId, id, "wechatMoments", "店铺图片 · $theme",
            body = "主题：$theme" + (if (style.isEmpty()) "" else "，风格：$style"),
            images = listOf(image), scheduledTime = now().substring(0, 16),
        )
        return JSONObject().put("remaining", account.balance).put("taskId", id).put("cost", generateCost)
    }
}
