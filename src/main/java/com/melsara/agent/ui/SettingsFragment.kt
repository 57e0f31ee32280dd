/*
 * A settings screen that ties device pairing, a connection test, accessibility-service status, the
 * app version and a daily reminder to values stored in AgentPrefs. Views are looked up once in
 * onViewCreated and kept in lateinit fields. onResume redraws the connection and accessibility
 * labels, since both can change while the user is away in system settings. A scanned code goes
 * through applyScan into PairConnect.apply in the view lifecycle scope, and the result picks a
 * message and refreshes the connection label. Reminder changes are saved to AgentPrefs first and
 * only then passed to DailyReminder.schedule.
 */
package com.melsara.agent.ui

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.journeyapps.barcodescanner.ScanOptions
import com.melsara.agent.AgentPrefs
import com.melsara.agent.DailyReminder
import com.melsara.agent.MainActivity
import com.melsara.agent.PairConnect
import com.melsara.agent.PairPayload
import com.melsara.agent.PcApi
import com.melsara.agent.PublishAccessibilityService
import com.melsara.agent.R
import com.melsara.agent.pairScanOptions
import com.melsara.agent.registerPairScanner
import java.util.Locale
import kotlinx.coroutines.launch

class SettingsFragment : Fragment(R.layout.fragment_settings) {

    private lateinit var testResult: TextView
    private lateinit var accessibilityStatus: TextView
    private lateinit var connectionStatus: TextView
    /**
     * Built when the fragment is constructed, before onViewCreated, so it already exists when the
     * scan button is clicked; each scanned string goes to applyScan.
     */
    private val scanLauncher: ActivityResultLauncher<ScanOptions> = registerPairScanner(this) { raw -> applyScan(raw) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        testResult = view.findViewById(R.id.settings_test_result)
        accessibilityStatus = view.findViewById(R.id.settings_accessibility_status)
        connectionStatus = view.findViewById(R.id.settings_connection_status)
        view.findViewById<MaterialButton>(R.id.settings_scan_btn).setOnClickListener {
            scanLauncher.launch(pairScanOptions(getString(R.string.connect_scan_prompt)))
        }
        view.findViewById<MaterialButton>(R.id.settings_test_btn).setOnClickListener { testConnection() }
        view.findViewById<MaterialButton>(R.id.settings_accessibility_btn).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        // If the package lookup throws or versionName is null, the label shows "?" instead of
        // breaking view setup.
        view.findViewById<TextView>(R.id.settings_version).text =
            try {
                val info = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
                getString(R.string.settings_version, info.versionName ?: "?")
            } catch (e: Exception) {
                getString(R.string.settings_version, "?")
            }
        view.findViewById<MaterialButton>(R.id.settings_update_btn).setOnClickListener {
            (activity as? MainActivity)?.checkForUpdate(false)
        }

        // 每日提醒开关 + 时间选择
        val reminderSwitch = view.findViewById<MaterialSwitch>(R.id.reminder_switch)
        val reminderTimeBtn = view.findViewById<MaterialButton>(R.id.reminder_time_btn)
        val reminderHint = view.findViewById<TextView>(R.id.reminder_hint)
        // A local function so that first setup and the time-picker callback format the stored time
        // the same way, for example hour 7 and minute 5 become 07:05. The fixed locale keeps the
        // output independent of the device's default locale.
        fun renderReminderTime() {
            val h = AgentPrefs.reminderHour(requireContext())
            val m = AgentPrefs.reminderMinute(requireContext())
            reminderTimeBtn.text = String.format(Locale.CHINA, "%02d:%02d", h, m)
        }
        renderReminderTime()
        reminderSwitch.isChecked = AgentPrefs.reminderEnabled(requireContext())
        // Checked once per view creation, not on resume, so granting permission later does not
        // hide the hint until the view is rebuilt.
        reminderHint.visibility = if (DailyReminder.canNotify(requireContext())) View.GONE else View.VISIBLE
        // The flag is saved before scheduling so that schedule reads the new value; it runs for
        // both on and off.
        reminderSwitch.setOnCheckedChangeListener { _, isChecked ->
            AgentPrefs.setReminderEnabled(requireContext(), isChecked)
            DailyReminder.schedule(requireContext())
        }
        reminderTimeBtn.setOnClickListener {
            // Opens on the stored time in 24-hour mode (the final true). On confirm the time is
            // saved, the reminder is rescheduled and the button label is redrawn.
            TimePickerDialog(
                requireContext(),
                { _: TimePicker, hour: Int, minute: Int ->
                    AgentPrefs.setReminderTime(requireContext(), hour, minute)
                    DailyReminder.schedule(requireContext())
                    renderReminderTime()
                },
                AgentPrefs.reminderHour(requireContext()),
                AgentPrefs.reminderMinute(requireContext()),
                true,
            ).show()
        }
    }

    override fun onResume() {
        super.onResume()
        renderConnectionStatus()
        renderAccessibility()
    }

    private fun renderConnectionStatus() {
        // An empty stored address counts as disconnected; otherwise the address itself is shown.
        val display = AgentPrefs.address(requireContext())
        connectionStatus.text = if (display.isEmpty()) getString(R.string.settings_connection_disconnected)
            else getString(R.string.settings_connection_connected, display)
    }

    private fun renderAccessibility() {
        accessibilityStatus.text =
            if (PublishAccessibilityService.isEnabled(requireContext()))
                getString(R.string.settings_accessibility_on)
            else
                getString(R.string.settings_accessibility_hint)
    }

    private fun applyScan(raw: String) {
        val payload = PairPayload.parse(raw)
        // A scan that PairPayload.parse rejects only shows the invalid message, and no pairing is
        // attempted.
        if (payload == null) {
            testResult.text = getString(R.string.connect_scan_invalid)
            return
        }
        testResult.text = getString(R.string.connect_scan_running)
        viewLifecycleOwner.lifecycleScope.launch {
            val r = PairConnect.apply(requireContext(), payload)
            // The first matching case wins. A cloud binding beats any LAN outcome, and a saved LAN
            // address is split by reachability. A null error becomes an empty string. For example,
            // cloudBound false, lanSaved true and lanReachable false give the saved-but-no-ping
            // message.
            testResult.text = when {
                r.cloudBound && r.lanReachable ->
                    getString(R.string.connect_scan_all_ok)
                r.cloudBound ->
                    getString(R.string.connect_scan_cloud_ok_no_lan)
                r.lanSaved && r.lanReachable ->
                    getString(R.string.connect_scan_lan_only, r.error ?: "")
                r.lanSaved ->
                    getString(R.string.connect_scan_lan_saved_no_ping, r.error ?: "")
                else ->
                    getString(R.string.connect_scan_failed, r.error ?: "")
            }
            // Pairing may have changed the stored address, so the label is redrawn afterwards.
            renderConnectionStatus()
        }
    }

    private fun testConnection() {
        // With no stored address no request is sent.
        if (AgentPrefs.address(requireContext()).isEmpty()) {
            testResult.text = getString(R.string.settings_connection_disconnected)
            return
        }
        testResult.text = getString(R.string.loading)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = PcApi.get(requireContext(), "/api/agent/ping")
                // A non-ok response shows its status and at most the first 120 characters of its
                // body. A thrown exception is shown with status 0 and its message, or a fixed
                // fallback text when the message is null.
                testResult.text = if (response.ok) getString(R.string.settings_test_ok)
                else getString(R.string.settings_test_fail, response.status, response.body.take(120))
            } catch (e: Exception) {
                testResult.text = getString(R.string.settings_test_fail, 0, e.message ?: "无法连接")
            }
        }
    }
}
