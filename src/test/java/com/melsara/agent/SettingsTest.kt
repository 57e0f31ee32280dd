/*
 * Drives MainActivity's Settings tab under Robolectric against the workstation stub, covering the
 * connection test, the accessibility status, the update check, download and install, and the daily
 * reminder alarm and notification. Each test is a series of clicks, and after each one it waits on
 * the UI through helpers that return the newest showing AlertDialog or the next started activity.
 * Order matters for updates: a freshly built activity runs its own update check, so when a newer
 * APK is seeded, that dialog must be closed before the Settings button is tapped. Alarms and
 * notifications are read through Robolectric shadows of the system services.
 */
package com.melsara.agent

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.R.id.snackbar_text
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsara.agent.ui.SettingsFragment
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * A getter rather than a stored value, so every read after a click sees the alarms scheduled
     * at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notes get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Returns the controller rather than the activity, so a test can pause and resume it; it waits
     * until the container really holds SettingsFragment before any view lookup.
     */
    private fun settings() = Robolectric.buildActivity(MainActivity::class.java).setup().also { c ->
        c.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_settings
        waitUntil { c.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is SettingsFragment }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * AlertDialog.findViewById is nullable; the !! makes a missing view fail the test at once.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun AlertDialog.ok() = getButton(BUTTON_POSITIVE).performClick()

    private fun dialog(after: Any? = null): AlertDialog {
        // Passing the previous dialog as after makes this wait for a second dialog that follows
        // it, such as the signature or permission dialog shown after the found dialog is accepted.
        waitUntil { ShadowDialog.getShownDialogs().lastOrNull().let { it is AlertDialog && it !== after && it.isShowing } }
        return ShadowDialog.getShownDialogs().last() as AlertDialog
    }

    private fun started(a: MainActivity): Intent {
        // Peeking leaves the intent queued, and nextStartedActivity then removes it, so a later
        // call waits for a new start.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    /** Taps Settings' update button; with a [newer] APK seeded, the start's own check shows its dialog first, closed here. */
    private fun update(newer: Boolean = false) = settings().get().also { if (newer) dialog().cancel(); it.click(R.id.settings_update_btn) }

    /**
     * Without a newer APK no dialog opens at start, so the tap's result appears only as a
     * snackbar, whose text is returned once it exists.
     */
    private fun updateMessage() = update().run { waitUntil { findViewById<View>(snackbar_text) != null }; text(snackbar_text) }

    @Test
    fun connectionTestShowsOkOrTheFailureStatus() {
        connectLan()
        val a = settings().get()
        assertEquals(a.getString(R.string.settings_connection_connected, workstation.baseUrl), a.text(R.id.settings_connection_status))
        // Clicks test, then waits until the result is no longer the loading text, so each call
        // reports the answer for the connection saved just before it.
        val result = {
            a.click(R.id.settings_test_btn)
            waitUntil { a.text(R.id.settings_test_result) != a.getString(R.string.loading) }
            a.text(R.id.settings_test_result)
        }
        assertEquals(a.getString(R.string.settings_test_ok), result())
        AgentPrefs.saveConnection(context, workstation.baseUrl, "000000")
        // A wrong pairing code gives status 403 with the workstation's JSON error body.
        assertEquals(a.getString(R.string.settings_test_fail, 403, "{\"error\":\"配对码不正确\"}"), result())
        AgentPrefs.saveConnection(context, "127.0.0.1:1", workstation.token)
        // Nothing answers at that address, so the status is 0 followed by an error text; only the
        // prefix is compared.
        assertTrue(result().startsWith(a.getString(R.string.settings_test_fail, 0, "")))
        AgentPrefs.saveConnection(context, "", "")
        // With address and token blank, the result is the disconnected text rather than a failure
        // status.
        assertEquals(a.getString(R.string.settings_connection_disconnected), result())
    }

    @Test
    fun accessibilityStatusFollowsTheSystemSettingAndTheButtonOpensIt() {
        val c = settings()
        val a = c.get()
        assertEquals(a.getString(R.string.settings_accessibility_hint), a.text(R.id.settings_accessibility_status))
        a.click(R.id.settings_accessibility_btn)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(a).action)
        // The enabled-services setting is a colon-separated list, and the app's service is second
        // here, so the status has to find it anywhere in the list.
        Settings.Secure.putString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Svc:com.melsara.agent/com.melsara.agent.PublishAccessibilityService")
        // The status changes only after pause and resume, so the screen picks up a setting changed
        // while the user was away.
        c.pause().resume()
        assertEquals(a.getString(R.string.settings_accessibility_on), a.text(R.id.settings_accessibility_status))
    }

    @Test
    fun updateFoundIsDownloadedVerifiedAndHandedToTheInstaller() {
        connectLan()
        // 200,000 bytes show as 0.2 MB in the found dialog's body.
        val apk = ByteArray(200_000) { it.toByte() }
        // In the expected body, the "# 1.1.0" heading is dropped and the "-" and "*" lines each
        // become a "•" line under the notes title.
        workstation.setApk(apk, 2, "1.1.0", "# 1.1.0\n- 修复：提醒不响\n* 更快")
        // Installs are allowed here, so accepting the found dialog goes straight to the installer
        // with no permission question.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val a = update(newer = true)
        val found = dialog()
        assertEquals(a.getString(R.string.update_found_title), found.text(androidx.appcompat.R.id.alertTitle))
        assertEquals(a.getString(R.string.update_found_body, "1.1.0", "0.2 MB") + "\n\n" +
            a.getString(R.string.update_notes_title) + "\n• 修复：提醒不响\n• 更快", found.text(android.R.id.message))
        found.ok()
        val install = started(a)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Uri.parse("content://com.melsara.agent.fileprovider/update/MelsaRaAgent.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes read back through the file provider match the served APK, so the download is
        // cached intact.
        assertTrue(apk.contentEquals(context.contentResolver.openInputStream(install.data!!)!!.readBytes()))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
    }

    @Test
    fun updateCheckReportsEachOutcomeAndStopsUnsafeDownloads() {
        connectLan()
        // With no APK on the workstation, the check fails and the workstation's message follows
        // the update_fail prefix.
        assertTrue(updateMessage().let { it.startsWith(context.getString(R.string.update_fail, "")) && it.endsWith("电脑端未内置安装包") })
        workstation.setApk(byteArrayOf(1), 1, "1.0.0")
        // Version code 1 is reported as up to date.
        assertEquals(context.getString(R.string.update_latest), updateMessage())
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        // The digest supplied for the APK's signature does not match, so a signature dialog
        // follows the found dialog, and it appears even though installs are disallowed.
        workstation.setApk(byteArrayOf(1, 2), 2, "1.1.0", signatureSha256 = "ab".repeat(32))
        update(newer = true); val sig = dialog().let { it.ok(); dialog(it) }
        assertEquals(context.getString(R.string.update_signature_title), sig.text(androidx.appcompat.R.id.alertTitle))
        sig.ok()
        workstation.setApk(byteArrayOf(1, 2), 2, "1.1.0")
        val a = update(newer = true)
        val ask = dialog().let { it.ok(); dialog(it) }
        // With a matching signature and installs disallowed, the app asks for permission, and
        // accepting opens the unknown-sources screen for this package.
        assertEquals(a.getString(R.string.update_need_permission), ask.text(android.R.id.message))
        ask.ok()
        assertEquals("${Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES} package:com.melsara.agent", started(a).let { "${it.action} ${it.data}" })
        val latest = AppUpdate.Latest(2, "1.1.0", 2, workstation.baseUrl + "/api/agent/app/apk", "0".repeat(64))
        // The expected digest does not match the served bytes, so download throws a verification
        // error and leaves no cached APK behind.
        assertTrue(runCatching { runBlocking { AppUpdate.download(context, latest) } }.exceptionOrNull()!!.message!!.startsWith("安装包校验失败"))
        assertFalse(File(context.cacheDir, "update/MelsaRaAgent.apk").exists())
    }

    @Test
    fun freshStartChecksForAnUpdateAndSpeaksOnlyWhenOneIsFound() {
        connectLan()
        workstation.setApk(byteArrayOf(1), 1, "1.0.0")
        val latest = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The absence of a dialog and of a snackbar means something only once the start's
        // coroutines have finished, so it waits for the lifecycle scope to have no child jobs.
        waitUntil { latest.lifecycleScope.coroutineContext.job.children.none() }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertEquals(null, latest.findViewById<View>(snackbar_text))
        workstation.setApk(byteArrayOf(1, 2), 2, "1.1.0")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second fresh start with a newer version shows the found dialog without any tap.
        assertEquals(context.getString(R.string.update_found_title), dialog().text(androidx.appcompat.R.id.alertTitle))
    }

    @Test
    fun reminderAtAChosenTimeFiresWithThePendingCountAndSwitchesOff() {
        connectLan()
        workstation.addTask("t1", "xiaohongshu", "A")
        workstation.addTask("t2", "douyin", "B")
        // t3 is published, so only two tasks count as pending in the notification text.
        workstation.addTask("t3", "douyin", "C", status = "published")
        shadowOf(context as Application).grantPermissions(POST_NOTIFICATIONS)
        val a = settings().get()
        a.click(R.id.reminder_switch)
        a.click(R.id.reminder_time_btn)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 5); getButton(BUTTON_POSITIVE).performClick() }
        // The chosen 7:05 is shown zero-padded as 07:05.
        assertEquals("07:05", a.text(R.id.reminder_time_btn))
        val alarm = alarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(7, 5, 0), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
        // The first trigger falls within the next day at 07:05:00 and then repeats every day.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        // Sending the alarm's PendingIntent directly runs what the alarm would fire.
        alarm.operation!!.send()
        waitUntil { notes.isNotEmpty() }
        val n = shadowOf(notes.single())
        assertEquals(a.getString(R.string.reminder_title) + a.getString(R.string.reminder_pending, 2), "${n.contentTitle}${n.contentText}")
        assertEquals(MainActivity::class.java.name, shadowOf(notes.single().contentIntent).savedIntent.component!!.className)
        a.click(R.id.reminder_switch)
        // Turning the switch off leaves no alarm scheduled.
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun reminderIsSilentWithoutPermissionAndGenericWhenTasksCannotBeCounted() {
        AgentPrefs.setReminderEnabled(context, true)
        // Reminders are on but notifications aren't granted, so the hint is visible.
        assertEquals(View.VISIBLE, settings().get().findViewById<View>(R.id.reminder_hint).visibility)
        DailyReminder.schedule(context)
        val alarm = alarms.single().operation!!
        alarm.send()
        // The sleep and the trivial wait let the alarm's work run, so an empty list means nothing
        // was posted, not that nothing has been posted yet.
        Thread.sleep(300)
        waitUntil { true }
        assertTrue(notes.isEmpty())
        shadowOf(context as Application).grantPermissions(POST_NOTIFICATIONS)
        alarm.send()
        waitUntil { notes.isNotEmpty() }
        // This test saves no connection, and the notification falls back to the generic text
        // instead of a count.
        assertEquals(context.getString(R.string.reminder_generic), shadowOf(notes.single()).contentText)
    }
}
