/*
 * Shows the agent's task list and the controls for pairing and for cloud generation.
 * Swipe-to-refresh, onResume, a successful scan and a successful generation all call load, which
 * fetches through TaskChannel, parses with TaskParser and hands the rows to the adapter. The
 * connect button's scan result goes to applyScan and PairConnect, and renderConnectBanner then
 * shows the banner while AgentPrefs still lacks an address or a gateway token. Generation first
 * checks the token, then reads the balance from GwApi.profile, asks for confirmation in a dialog
 * and finally calls runGenerate. Every coroutine runs in the view lifecycle scope and uses the
 * view fields, so those fields must be bound in onViewCreated first.
 */
package com.melsara.agent.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.melsara.agent.AgentPrefs
import com.melsara.agent.GwApi
import com.melsara.agent.MainActivity
import com.melsara.agent.PairConnect
import com.melsara.agent.PairPayload
import com.melsara.agent.R
import com.melsara.agent.TaskChannel
import com.melsara.agent.TaskParser
import com.melsara.agent.TaskSummary
import com.melsara.agent.pairScanOptions
import com.melsara.agent.registerPairScanner
import kotlinx.coroutines.launch
import org.json.JSONObject

class TasksFragment : Fragment(R.layout.fragment_tasks) {

    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private lateinit var emptyView: View
    private lateinit var errorView: TextView

    /**
     * Built when the fragment is constructed; tapping a row opens that task's detail screen.
     */
    private val adapter = TaskAdapter { summary ->
        openDetail(summary)
    }

    /**
     * Registered as a field initializer, so the launcher exists before any click can call launch;
     * the raw scanned text is passed to applyScan.
     */
    private val scanLauncher = registerPairScanner(this) { raw -> applyScan(raw) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // load and showError use these lateinit fields, so calling either one before this point
        // throws.
        refresh = view.findViewById(R.id.refresh)
        list = view.findViewById(R.id.task_list)
        emptyView = view.findViewById(R.id.empty_view)
        errorView = view.findViewById(R.id.error_view)

        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        refresh.setOnRefreshListener { load(showSpinner = true) }
        view.findViewById<MaterialButton>(R.id.tasks_connect_btn).setOnClickListener {
            scanLauncher.launch(pairScanOptions(getString(R.string.connect_scan_prompt)))
        }
        view.findViewById<MaterialButton>(R.id.tasks_share_qr_btn).setOnClickListener {
            // Adding a back-stack entry means Back returns to this list.
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ShareQrFragment())
                .addToBackStack(null)
                .commit()
        }

        (activity as? MainActivity)?.attachChannelBadge(view.findViewById(R.id.tasks_channel_badge))
        view.findViewById<MaterialButton>(R.id.tasks_generate_btn).setOnClickListener {
            confirmGenerate()
        }
    }

    private fun confirmGenerate() {
        val ctx = requireContext()
        // An empty token means there is no cloud login, so nothing is sent over the network.
        if (AgentPrefs.gwToken(ctx).isEmpty()) {
            Snackbar.make(requireView(), getString(R.string.generate_need_login), Snackbar.LENGTH_LONG).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Check the account balance before offering generation; -1 means not logged in or unreachable.
            val balance = try {
                val r = GwApi.profile(requireContext())
                // A failed response or a missing or unbound "account" is treated as a balance of -1,
                // the same as a thrown exception.
                if (!r.ok) -1 else GwApi.Account.fromJson(JSONObject(r.body).optJSONObject("account") ?: JSONObject())
                    .let { if (it.bound) it.balance else -1 }
            } catch (e: Exception) {
                -1
            }
            // Only a negative value stops the flow, so a bound account with a balance of 0 still
            // gets the dialog, showing 0.
            if (balance < 0) {
                Snackbar.make(requireView(), getString(R.string.generate_need_login), Snackbar.LENGTH_LONG).show()
                return@launch
            }

            val theme = EditText(requireContext()).apply {
                hint = getString(R.string.generate_theme_hint)
                setText("今日房态")
                // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px. The bottom
                // padding is left at 0.
                val pad = (16 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, 0)
            }
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.generate_confirm_title))
                .setMessage(getString(R.string.generate_confirm_body, balance, "今日房态"))
                .setView(theme)
                .setPositiveButton(getString(R.string.action_confirm)) { _, _ ->
                    val inputTheme = theme.text?.toString().orEmpty().trim().ifEmpty { "今日房态" }
                    runGenerate(inputTheme)
                }
                .setNegativeButton(getString(R.string.action_cancel), null)
                .show()
        }
    }

    private fun runGenerate(theme: String) {
        val view = requireView()
        val btn = view.findViewById<MaterialButton>(R.id.tasks_generate_btn)
        // The button stays disabled until the finally block runs, which blocks repeated requests
        // while one is in flight.
        btn.isEnabled = false
        // This indefinite snackbar stays on screen until one of the result snackbars below
        // replaces it.
        Snackbar.make(view, getString(R.string.generate_running), Snackbar.LENGTH_INDEFINITE).show()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = GwApi.generate(requireContext(), theme)
                // An empty body is read as "{}", so the opt* fallbacks apply. A body that is not
                // JSON throws, and the catch below reports it as a failure.
                val json = JSONObject(r.body.ifEmpty { "{}" })
                if (r.ok) {
                    // This is -1 when the response has no "remaining" field.
                    val remaining = json.optInt("remaining", -1)
                    Snackbar.make(view, getString(R.string.generate_done, remaining), Snackbar.LENGTH_LONG).show()
                    load(showSpinner = false)
                } else {
                    // For example, status 500 with no "error" field produces the reason "HTTP
                    // 500".
                    val reason = json.optString("error").ifEmpty { "HTTP ${r.status}" }
                    Snackbar.make(view, getString(R.string.generate_failed, reason), Snackbar.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Snackbar.make(view, getString(R.string.generate_failed, e.message ?: "网络异常"), Snackbar.LENGTH_LONG).show()
            } finally {
                btn.isEnabled = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        renderConnectBanner()
        // Runs every time the fragment becomes visible again, for example after returning from the
        // detail screen, so both the banner and the list are refreshed.
        load(showSpinner = false)
    }

    private fun renderConnectBanner() {
        val ctx = requireContext()
        val needsLocal = AgentPrefs.address(ctx).isEmpty()
        val needsCloud = AgentPrefs.gwToken(ctx).isEmpty()
        // The banner shows if either value is missing. The title asks for local pairing whenever
        // the address is empty, and uses the cloud title only when the address is set but the
        // token is missing.
        val needs = needsLocal || needsCloud
        requireView().findViewById<View>(R.id.tasks_connect_banner).visibility =
            if (needs) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tasks_connect_title).text =
            getString(if (needsLocal) R.string.tasks_connect_banner_title
            else R.string.tasks_connect_banner_cloud_title)
    }

    private fun applyScan(raw: String) {
        val payload = PairPayload.parse(raw)
        // When the text cannot be parsed, a snackbar is shown and no connection is attempted.
        if (payload == null) {
            Snackbar.make(requireView(), getString(R.string.connect_scan_invalid), Snackbar.LENGTH_LONG).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val result = PairConnect.apply(requireContext(), payload)
            // Cases are checked in order, so cloudBound wins whatever the LAN state is. For
            // example, cloudBound true with lanReachable false shows the cloud-only message, and
            // lanReachable true with neither lanSaved nor cloudBound falls through to the failure
            // message.
            val msg = when {
                result.cloudBound && result.lanReachable ->
                    getString(R.string.connect_scan_all_ok)
                result.cloudBound ->
                    getString(R.string.connect_scan_cloud_ok_no_lan)
                result.lanSaved && result.lanReachable ->
                    getString(R.string.connect_scan_lan_only, result.error ?: "")
                result.lanSaved ->
                    getString(R.string.connect_scan_lan_saved_no_ping, result.error ?: "")
                else ->
                    getString(R.string.connect_scan_failed, result.error ?: "")
            }
            Snackbar.make(requireView(), msg, Snackbar.LENGTH_LONG).show()
            // PairConnect may have stored a new address or token, so the banner is redrawn.
            renderConnectBanner()
            if (result.anySuccess) load(showSpinner = false)
        }
    }

    private fun load(showSpinner: Boolean) {
        // The spinner is only switched on when requested, but both the success path and showError
        // switch it off.
        if (showSpinner) refresh.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = TaskChannel.listTasks(requireContext())
                (activity as? MainActivity)?.setChannelBadge(res.source)
                if (!res.ok) {
                    // res.error is used when present; otherwise readableError builds a message
                    // from the status and body.
                    showError(res.error ?: readableError(res.status, res.body))
                    return@launch
                }
                // A parse failure throws here and ends up in showError through the catch.
                val tasks = TaskParser.summaries(res.body)
                adapter.submit(tasks)
                refresh.isRefreshing = false
                errorView.visibility = View.GONE
                emptyView.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                showError(e.message ?: "未知错误")
            }
        }
    }

    private fun showError(message: String) {
        refresh.isRefreshing = false
        // Clears the list so old rows do not stay next to the error. Hiding the empty view means
        // the error and the empty state are never shown together.
        adapter.submit(emptyList())
        errorView.text = message
        errorView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
    }

    private fun readableError(status: Int, body: String): String =
        when {
            // 403 gets a message about the pairing code. Any other status shows the status plus at
            // most the first 80 characters of the body.
            status == 403 -> "配对码不正确：请在「设置」核对配对码"
            else -> "任务加载失败（HTTP $status）${body.take(80)}"
        }

    private fun openDetail(summary: TaskSummary) {
        // Only the task id is passed to the detail fragment.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, TaskDetailFragment.newInstance(summary.id))
            .addToBackStack(null)
            .commit()
    }
}
