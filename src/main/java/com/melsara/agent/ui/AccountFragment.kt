/*
 * The fragment drives a three-stage account screen: pairing with a PC, activating or logging in
 * against the gateway, then showing the bound account's balance and usage. reload is the hub. It
 * runs on every resume and after a cloud-bound scan, a successful activation or a redeem. It reads
 * the stored gateway token, fetches the profile and calls showState so exactly one of the connect,
 * login or account cards is visible. Network calls run on the view lifecycle scope, rethrow
 * cancellation, and turn other exceptions into text in the card's result view.
 */
package com.melsara.agent.ui

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.melsara.agent.AgentPrefs
import com.melsara.agent.GwApi
import com.melsara.agent.PairConnect
import com.melsara.agent.PairPayload
import com.melsara.agent.PcApi
import com.melsara.agent.R
import com.melsara.agent.pairScanOptions
import com.melsara.agent.registerPairScanner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "账户"页：连接电脑 → 云端激活登录 → 余额/明细。
 *
 * 三张卡片互斥显示：
 *  · 卡片1 · 连接电脑：扫码 / 手动
 *  · 卡片2 · 未激活：输入激活码或手机号登录
 *  · 卡片3 · 已激活：手机号、余额、今日用量、兑换/登出
 */
class AccountFragment : Fragment(R.layout.fragment_account) {

    /**
     * Created with the fragment, so the launcher exists before any click can use it; each scanned
     * string is handed to applyScan.
     */
    private val scanLauncher = registerPairScanner(this) { applyScan(it) }

    /**
     * Only click wiring happens here; which card is visible is decided by reload, which runs from
     * onResume right after.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.connect_scan_btn).setOnClickListener { launchScan() }
        view.findViewById<TextView>(R.id.connect_manual_toggle)
            .setOnClickListener { toggleManual() }
        view.findViewById<View>(R.id.connect_manual_btn).setOnClickListener { manualConnect() }
        view.findViewById<View>(R.id.activate_btn).setOnClickListener { activate() }
        view.findViewById<View>(R.id.login_btn).setOnClickListener { login() }
        view.findViewById<View>(R.id.account_refresh_btn).setOnClickListener { reload() }
        view.findViewById<View>(R.id.account_redeem_btn).setOnClickListener { showRedeem() }
        view.findViewById<View>(R.id.account_logout_btn).setOnClickListener { logout() }
        // 打开分享二维码页
        view.findViewById<View>(R.id.share_qr_open_btn).setOnClickListener { openShareQr() }
    }

    /**
     * Replacing the container and adding to the back stack lets Back return here, and onResume
     * then reloads the account state.
     */
    private fun openShareQr() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ShareQrFragment())
            .addToBackStack(null)
            .commit()
    }

    /**
     * Reloading on every resume re-checks the token and profile after returning from the share
     * page or from the background.
     */
    override fun onResume() {
        super.onResume()
        reload()
    }

    /** 拉资料，按有无令牌 + 是否绑定决定显示哪张卡。 */
    private fun reload() {
        // requireView throws if the view is gone, so a call outside the view's lifetime stops here
        // before any prefs read or network request.
        requireView()
        // Without a gateway token there is nothing to ask the gateway, so the connect card is
        // shown with no network call.
        if (AgentPrefs.gwToken(requireContext()).isEmpty()) {
            showState(R.id.card_connect)   // 没有网关令牌 → 显示连接卡
            return
        }
        // Loading hides the content; every path below ends in showState, directly or through
        // bindAccount, and showState turns loading off again.
        setLoading(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = GwApi.profile(requireContext())
                // An invalid token clears the stored gateway device, so the next reload goes
                // straight to the connect card without a request.
                if (GwApi.tokenInvalid(r)) {
                    AgentPrefs.clearGwDevice(requireContext())
                    showState(R.id.card_connect)
                    setResult(R.id.connect_result, getString(R.string.account_token_expired))
                    return@launch
                }
                if (!r.ok) {
                    showState(R.id.card_login)
                    setResult(R.id.login_result, GwApi.messageOf(r))
                    return@launch
                }
                // A body without an account object is parsed as an empty object; a body that is
                // not JSON throws and lands in the generic catch below, showing the login card.
                val account = GwApi.Account.fromJson(
                    JSONObject(r.body).optJSONObject("account") ?: JSONObject()
                )
                if (account.bound) bindAccount(account) else showState(R.id.card_login)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showState(R.id.card_login)
                setResult(
                    R.id.login_result,
                    getString(R.string.account_network_error, e.message ?: "无法连接网关")
                )
            }
        }
    }

    // ---------------- 卡片1 · 连接电脑 ----------------

    /** 拉起扫码器扫配对二维码。 */
    private fun launchScan() {
        scanLauncher.launch(pairScanOptions(getString(R.string.connect_scan_prompt)))
    }

    /**
     * parse returns null for strings it does not recognise; that case only shows a message and
     * never disables the button.
     */
    private fun applyScan(raw: String) {
        val payload = PairPayload.parse(raw)
        if (payload == null) {
            setResult(R.id.connect_result, getString(R.string.connect_scan_invalid))
            return
        }
        setBusy(R.id.connect_scan_btn, true)
        setResult(R.id.connect_result, getString(R.string.connect_scan_running))
        viewLifecycleOwner.lifecycleScope.launch {
            val r = PairConnect.apply(requireContext(), payload)
            setBusy(R.id.connect_scan_btn, false)
            // Branch order matters: cloudBound wins first, so lanSaved is only consulted when the
            // cloud step failed. For example, cloudBound=true with lanReachable=false takes the
            // second branch, and cloudBound=false, lanSaved=true, lanReachable=true gives the
            // LAN-only message.
            when {
                r.cloudBound && r.lanReachable -> {
                    setResult(R.id.connect_result, getString(R.string.connect_scan_all_ok))
                    reload()   // 云端就绪 → 切到登录/账户卡
                }
                // 云端已激活但局域网不通：照样刷新，进入登录/账户卡。
                r.cloudBound -> {
                    setResult(R.id.connect_result, getString(R.string.connect_scan_cloud_ok_no_lan))
                    reload()
                }
                // 云端未激活但局域网地址已存下：留在连接卡并刷新连接状态。
                r.lanSaved -> {
                    val msg = if (r.lanReachable) {
                        // A null error is formatted as an empty string, so the message still
                        // renders.
                        getString(R.string.connect_scan_lan_only, r.error ?: "")
                    } else {
                        getString(R.string.connect_scan_lan_saved_no_ping, r.error ?: "")
                    }
                    setResult(R.id.connect_result, msg)
                    renderConnectStatus()
                }
                else -> {
                    setResult(R.id.connect_result,
                        getString(R.string.connect_scan_failed, r.error ?: ""))
                }
            }
        }
    }

    /** 手动连接：先保存地址和令牌，再 ping 检查连通性。 */
    private fun manualConnect() {
        val root = requireView()
        val address = root.findViewById<TextInputEditText>(R.id.connect_address)
            .text?.toString()?.trim().orEmpty()
        val token = root.findViewById<TextInputEditText>(R.id.connect_token)
            .text?.toString()?.trim().orEmpty()
        if (address.isEmpty()) {
            setResult(R.id.connect_result, getString(R.string.connect_address_required)); return
        }
        // The token must be exactly six ASCII-style digits after trimming: "123456" passes, while
        // "12345" or "12a456" are rejected.
        if (!Regex("^\\d{6}$").matches(token)) {
            setResult(R.id.connect_result, getString(R.string.connect_token_format)); return
        }
        // Saving happens before the ping, so the address and token stay stored even if the ping
        // then fails.
        AgentPrefs.saveConnection(requireContext(), address, token)
        AgentPrefs.clearDevice(requireContext())
        setResult(R.id.connect_result, getString(R.string.connect_manual_saved))
        // The status line is rebuilt from the prefs just written, before the ping result is known.
        renderConnectStatus()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = PcApi.get(requireContext(), "/api/agent/ping")
                // A response that is not ok reports its status code, e.g. "HTTP 401" formatted
                // into the failure string.
                setResult(
                    R.id.connect_result,
                    if (r.ok) getString(R.string.connect_manual_ok)
                    else getString(R.string.connect_manual_fail, "HTTP ${r.status}")
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setResult(
                    R.id.connect_result,
                    getString(R.string.connect_manual_fail, e.message ?: "网络异常")
                )
            }
        }
    }

    private fun renderConnectStatus() {
        val root = requireView()
        val address = AgentPrefs.address(requireContext())
        // The status reads "<PC line> · <cloud line>", with each half chosen independently from
        // the stored address and gateway token.
        val line1 = if (address.isEmpty()) getString(R.string.connect_status_disconnected)
        else getString(R.string.connect_status_connected, address)
        val line2 = if (AgentPrefs.gwToken(requireContext()).isEmpty())
            getString(R.string.connect_cloud_off) else getString(R.string.connect_cloud_on)
        root.findViewById<TextView>(R.id.connect_status).text = "$line1 · $line2"
        // 把现有值回填到手动面板
        root.findViewById<TextView>(R.id.connect_address).text = address
        val token = AgentPrefs.token(requireContext())
        // A token equal to DEFAULT_TOKEN is shown as an empty field rather than as a value the
        // user typed.
        root.findViewById<TextView>(R.id.connect_token).text =
            if (token == AgentPrefs.DEFAULT_TOKEN) "" else token
    }

    private fun toggleManual() {
        val root = requireView()
        val panel = root.findViewById<View>(R.id.connect_manual_panel)
        // Anything not VISIBLE, GONE or INVISIBLE, counts as hidden, so the first tap always opens
        // the panel.
        val show = panel.visibility != View.VISIBLE
        panel.visibility = if (show) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.connect_manual_toggle).text =
            getString(if (show) R.string.connect_manual_hide else R.string.connect_manual_toggle)
    }

    // ---------------- 卡片2 · 激活登录 ----------------

    private fun activate() {
        val root = requireView()
        val code = root.findViewById<TextInputEditText>(R.id.activate_code)
            .text?.toString()?.trim().orEmpty()
        // The code must be eight characters from A–Z and 2–9 after trimming; input is not
        // upper-cased, so "abcd2345" fails, and "ABCD0123" fails because 0 and 1 are excluded.
        if (!code.matches(Regex("^[A-Z2-9]{8}$"))) {
            setResult(R.id.activate_result, getString(R.string.account_activate_format))
            return
        }
        setBusy(R.id.activate_btn, true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = GwApi.pair(requireContext(), code)
                if (r.ok) {
                    val body = JSONObject(r.body)
                    // optString yields an empty string for a missing key, so absent token or
                    // deviceId fields are stored as empty values rather than throwing.
                    AgentPrefs.setGwDevice(
                        requireContext(), body.optString("token"), body.optString("deviceId")
                    )
                    root.findViewById<TextInputEditText>(R.id.activate_code).setText("")
                    setResult(R.id.activate_result, getString(R.string.account_activate_ok))
                    reload()
                } else {
                    setResult(R.id.activate_result, GwApi.messageOf(r))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setResult(
                    R.id.activate_result,
                    getString(R.string.account_network_error, e.message ?: "无法连接网关")
                )
            } finally {
                // The finally block re-enables the button after success, a gateway error, a
                // network exception or cancellation alike.
                setBusy(R.id.activate_btn, false)
            }
        }
    }

    /** 手机号 + 密码登录：成功且已绑定就进账户卡。 */
    private fun login() {
        val root = requireView()
        val phone = root.findViewById<TextInputEditText>(R.id.login_phone)
            .text?.toString()?.trim().orEmpty()
        val password = root.findViewById<TextInputEditText>(R.id.login_password)
            .text?.toString().orEmpty()
        // The phone must be 1 followed by ten digits; the password is not trimmed and needs at
        // least six characters.
        if (!phone.matches(Regex("^1\\d{10}$"))) {
            setResult(R.id.login_result, getString(R.string.account_phone_format)); return
        }
        if (password.length < 6) {
            setResult(R.id.login_result, getString(R.string.account_password_short)); return
        }
        setBusy(R.id.login_btn, true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = GwApi.login(requireContext(), phone, password)
                if (r.ok) {
                    root.findViewById<TextInputEditText>(R.id.login_password).setText("")
                    val account = GwApi.Account.fromJson(
                        JSONObject(r.body).optJSONObject("account") ?: JSONObject()
                    )
                    // A successful login with an unbound account leaves the login card in place
                    // with no message.
                    if (account.bound) bindAccount(account)
                } else {
                    setResult(R.id.login_result, GwApi.messageOf(r))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setResult(
                    R.id.login_result,
                    getString(R.string.account_network_error, e.message ?: "无法连接网关")
                )
            } finally {
                setBusy(R.id.login_btn, false)
            }
        }
    }

    /** 登出 = 解绑当前令牌，回到登录卡。 */
    private fun logout() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Any non-cancellation unbind failure is ignored, so logout always ends on the login
            // card with the confirmation snackbar.
            try { GwApi.unbind(requireContext()) } catch (e: CancellationException) { throw e } catch (_: Exception) {}  // 解绑失败也照样回到登录卡
            showState(R.id.card_login)
            Snackbar.make(requireView(), getString(R.string.account_logout_ok), Snackbar.LENGTH_SHORT).show()
        }
    }

    // ---------------- 卡片3 · 账户 + 明细 ----------------

    /** 弹窗输入兑换码。 */
    private fun showRedeem() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.account_redeem_hint)
            // The capitals flag only asks the keyboard for capitals; the typed text is submitted as-is
            // apart from trimming.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Converts 16dp to pixels, e.g. 32 px at density 2.0; the bottom padding stays zero.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.account_redeem)
            .setMessage(R.string.account_redeem_desc)
            .setView(input)
            .setPositiveButton(R.string.action_confirm) { _, _ ->
                redeem(input.text?.toString()?.trim().orEmpty())
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** 提交兑换码到网关；成功后刷新账户卡。 */
    private fun redeem(code: String) {
        if (code.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = GwApi.redeem(requireContext(), code)
                setResult(
                    R.id.account_result,
                    if (r.ok) getString(R.string.account_redeem_ok) else GwApi.messageOf(r)
                )
                // Only a successful redeem reloads; failures leave the account card as it is, with
                // the message in account_result.
                if (r.ok) reload()   // 余额变了，刷新账户卡
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setResult(
                    R.id.account_result,
                    getString(R.string.account_network_error, e.message ?: "无法连接网关")
                )
            }
        }
    }

    /**
     * showState runs first so the account card is visible, then each field is filled; an empty
     * name or plan label falls back to the default strings.
     */
    private fun bindAccount(account: GwApi.Account) {
        val root = requireView()
        showState(R.id.card_account)
        root.findViewById<TextView>(R.id.account_name).text =
            account.displayName.ifEmpty { getString(R.string.account_default_name) }
        root.findViewById<TextView>(R.id.account_phone).text =
            maskPhone(account.phone) + " · " + account.planLabel.ifEmpty { getString(R.string.account_default_plan) }
        root.findViewById<TextView>(R.id.account_balance).text = account.balance.toString()
        root.findViewById<TextView>(R.id.account_today).text = account.todayCredits.toString()
        // The label string is formatted with the account's daily credit limit next to today's used
        // credits.
        root.findViewById<TextView>(R.id.account_today_label).text =
            getString(R.string.account_today_label, account.dailyCreditLimit)

        // 套餐到期日期：无 expiresAt 就不显示。
        val expires = account.expiresAt?.let {
            try {
                // expiresAt is read as epoch milliseconds and formatted as yyyy-MM-dd in the
                // device's default time zone; a non-numeric value yields "" and a null value is
                // turned into "" by orEmpty.
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // 按毫秒时间戳转成可读日期；解析失败就不显示。
                val millis = it.toLongOrNull()
                if (millis != null) " · " +
                    getString(R.string.account_expires, fmt.format(Date(millis)))
                else ""
            } catch (_: Exception) { "" }
        }.orEmpty()
        // The extra line is the total-used text followed by the optional " · <expiry>" suffix, or
        // by nothing.
        root.findViewById<TextView>(R.id.account_extra).text =
            getString(R.string.account_total_used, account.totalCredits) + expires
    }

    /**
     * Only 11-character values are masked, keeping the first three and last four characters; any
     * other length is shown unchanged.
     */
    private fun maskPhone(phone: String): String =
        if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone

    /** 三张卡互斥显示，只留 stateCardId 那一张。 */
    private fun showState(stateCardId: Int) {
        val root = requireView()
        // Turning loading off and making account_content visible here undoes setLoading(true) from
        // reload.
        setLoading(false)
        root.findViewById<View>(R.id.account_content).visibility = View.VISIBLE
        listOf(R.id.card_connect, R.id.card_login, R.id.card_account).forEach {
            root.findViewById<View>(it).visibility =
                if (it == stateCardId) View.VISIBLE else View.GONE
        }
        // The connect card is re-rendered each time it is shown, so its status and fields reflect
        // the current prefs.
        if (stateCardId == R.id.card_connect) renderConnectStatus()
    }

    private fun setLoading(loading: Boolean) {
        val root = requireView()
        root.findViewById<View>(R.id.account_loading).visibility = if (loading) View.VISIBLE else View.GONE
        // Turning loading off does not show the content again; showState is what makes it visible.
        if (loading) root.findViewById<View>(R.id.account_content).visibility = View.GONE
    }

    private fun setResult(viewId: Int, text: String) {
        // Unlike setBusy, this uses requireView and throws when the view no longer exists.
        requireView().findViewById<TextView>(viewId).text = text
    }

    private fun setBusy(buttonId: Int, busy: Boolean) {
        // The null-safe lookup makes this a no-op when the view is already gone.
        view?.findViewById<View>(buttonId)?.isEnabled = !busy
    }
}
