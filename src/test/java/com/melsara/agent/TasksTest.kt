/*
 * Checks the Tasks tab and GwApi: where the list comes from (gateway first, else the workstation)
 * and the matching channel badge, the empty and error views, the detail screen with images, logs
 * and copy, generating tasks against a balance, the prompt for an unbound device, and the
 * gateway's next-task and asset queries. Helpers read from act, which open() sets. pull() fetches
 * SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly instead of
 * simulating a swipe. rows() sees only the RecyclerView's attached children, so tests wait on them
 * before reading.
 */
package com.melsara.agent

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melsara.stubs.tinyPng
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TasksTest : AppTest() {
    private lateinit var act: MainActivity
    private fun open() { act = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = act.findViewById<View>(id).visibility == View.VISIBLE
    private fun rows(): List<View> = act.findViewById<RecyclerView>(R.id.task_list).let { l -> (0 until l.childCount).map(l::getChildAt) }
    private fun titles() = rows().map { it.findViewById<TextView>(R.id.task_title).text.toString() }
    private fun pull() = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .let { (it.get(act.findViewById(R.id.refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
    /**
     * When no snackbar exists, the safe call yields the string "null", so comparisons simply fail
     * until one appears instead of throwing.
     */
    private fun snack() = act.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    @Test
    fun listComesFromGatewayElseWorkstationAndBadgeFollows() {
        bindCloud()
        gateway.addTask("acct-1", "c-1", "xiaohongshu", "云端任务", body = "露台", images = listOf(tinyPng(1)), status = "published")
        workstation.addTask("w-1", "douyin", "本地任务", status = "needs_info")
        // The address is saved with spaces, no scheme and a trailing slash; the later fallback
        // still loads the local task, so it is used as given.
        AgentPrefs.saveConnection(context, " " + workstation.baseUrl.removePrefix("http://") + "/ ", workstation.token)
        open()
        waitUntil { titles() == listOf("云端任务") }
        val row = rows()[0]
        // Platform and status codes are shown as labels, and the meta line counts images.
        assertEquals(listOf("小红书", "已发布", "1 张图片"), listOf(R.id.badge_platform, R.id.badge_status, R.id.task_meta).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals("云端", text(R.id.tasks_channel_badge))
        assertEquals(false, shown(R.id.tasks_connect_banner))
        // Switching to a token without an account makes the next refresh fall back to the
        // workstation.
        gateway.addDeviceToken("token-2")
        AgentPrefs.setGwDevice(context, "token-2", "dev-2")
        pull()
        // It also waits for refreshing to stop, so the badge read next is final.
        waitUntil { titles() == listOf("本地任务") && !act.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing }
        assertEquals("待补充", rows()[0].findViewById<TextView>(R.id.badge_status).text.toString())
        assertEquals("局域网", text(R.id.tasks_channel_badge))
    }

    @Test
    fun emptyThenErrorViewWhenNeitherServerAnswers() {
        bindCloud()
        open()
        waitUntil { shown(R.id.empty_view) }
        // A bound account with no tasks shows the empty view while the banner says no computer is
        // connected.
        assertEquals(listOf("云端", "尚未连接电脑"), listOf(text(R.id.tasks_channel_badge), text(R.id.tasks_connect_title)))
        AgentPrefs.setGwUrl(context, "http://127.0.0.1:1")
        pull()
        // Once the gateway is unreachable and no computer is saved, the error view replaces the
        // empty view and the badge reads not connected.
        waitUntil { shown(R.id.error_view) }
        assertEquals("云端与局域网都不可用：请先填写电脑地址", text(R.id.error_view))
        assertEquals(listOf(false, "未连接"), listOf(shown(R.id.empty_view), text(R.id.tasks_channel_badge)))
    }

    @Test
    fun detailShowsTaskImagesLogsAndCopiesText() {
        bindCloud()
        gateway.addTask("acct-1", "c-1", "xiaohongshu", "日落", body = "推窗看海", hashtags = listOf("海边", "#日落"),
            images = listOf(tinyPng(0x336699, 640, 640), tinyPng(0x993366)), scheduledTime = "今天 18:30")
        // A failed report with a message and steps becomes the detail's first log line in the form
        // message (steps).
        runBlocking { GwApi.reportStatus(context, "c-1", "failed", "未登录", listOf("打开应用")) }
        open()
        waitUntil { rows().isNotEmpty() }
        // The first click is used to test leaving mid-request, so the list is awaited and clicked
        // again for the real check.
        assertEquals(emptyList<Throwable>(), crashesLeaving(act, gateway, { rows()[0].performClick() }))
        waitUntil { rows().isNotEmpty() }
        rows()[0].performClick()
        waitUntil { act.findViewById<View>(R.id.content)?.visibility == View.VISIBLE }
        // Hashtags gain a leading # only when missing: "海边" becomes "#海边", while "#日落" stays as it
        // is.
        assertEquals(listOf("小红书", "失败", "排期：今天 18:30", "日落", "推窗看海", "#海边 #日落", "图片（2）"),
            listOf(R.id.badge_platform, R.id.badge_status, R.id.detail_schedule, R.id.detail_title, R.id.detail_body, R.id.detail_hashtags, R.id.detail_images_label).map(::text))
        val logs = act.findViewById<ViewGroup>(R.id.detail_logs_box)
        assertEquals("手机发布失败：未登录（步骤：打开应用）", logs.getChildAt(0).findViewById<TextView>(R.id.log_text).text.toString())
        val grid = act.findViewById<RecyclerView>(R.id.detail_images)
        // Images load asynchronously, so both cells must hold bitmaps before copy is tested.
        waitUntil { grid.childCount == 2 && (0..1).all { (grid.getChildAt(it) as ImageView).drawable is BitmapDrawable } }
        act.findViewById<View>(R.id.detail_copy_btn).performClick()
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text is the title, body and hashtags separated by blank lines.
        assertEquals("日落\n\n推窗看海\n\n#海边 #日落", clip)
    }

    @Test
    fun generateChecksBalanceAddsTaskAndReportsTooLittleBalance() {
        // A balance of 15 with a cost of 10 per generation leaves 5 after one run, which is too
        // little for a second.
        bindCloud(balance = 15)
        open()
        act.findViewById<View>(R.id.tasks_generate_btn).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("当前剩余额度 15。将以「今日房态」为主题生成今日任务，可在下方修改主题。", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("海景")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        waitUntil { titles() == listOf("店铺图片 · 海景") }
        assertEquals("生成完成，剩余额度 5", snack())
        act.findViewById<View>(R.id.tasks_generate_btn).performClick()
        // The same dialog instance may still be latest, so it waits for a new one.
        waitUntil { ShadowDialog.getLatestDialog() != dialog }
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Waiting for the button to be enabled again shows the failure ended the generation.
        waitUntil { snack().startsWith("生成失败") && act.findViewById<View>(R.id.tasks_generate_btn).isEnabled }
        assertEquals("生成失败：余额不足：生成一组图片需要 10 点，当前余额 5 点", snack())
    }

    @Test
    fun generateAsksUnboundDeviceToLogIn() {
        gateway.addDeviceToken("token-2")
        AgentPrefs.setGwDevice(context, "token-2", "dev-2")
        open()
        act.findViewById<View>(R.id.tasks_generate_btn).performClick()
        waitUntil { snack() == "请先在「账户」页激活或登录" }
        // An unbound device gets only the snackbar, and no dialog is opened.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun gatewayNextTaskAndAssets() {
        bindCloud()
        gateway.addTask("acct-1", "c-1", "douyin", "已发", status = "published")
        gateway.addTask("acct-1", "c-2", "douyin", "抖音")
        gateway.addTask("acct-1", "c-3", "xiaohongshu", "小红书")
        gateway.addAsset("acct-1", "image", "a.png", tinyPng(1))
        gateway.addAsset("acct-1", "video", "b.mp4", ByteArray(3))
        // If key holds an object, its id is taken; otherwise key is read as an array and each
        // item's name is taken.
        fun ids(r: AgentResult, key: String) = JSONObject(r.body).let { j ->
            j.optJSONObject(key)?.let { listOf(it.getString("id")) }
                ?: j.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } } }
        runBlocking {
            // The published c-1 is skipped, so c-2 comes next, and the platform filter picks c-3.
            assertEquals(listOf("c-2"), ids(GwApi.nextTask(context), "task"))
            assertEquals(listOf("c-3"), ids(GwApi.nextTask(context, "xiaohongshu"), "task"))
            // The default call returns only the image asset, while passing null lists both.
            assertEquals(listOf("a.png"), ids(GwApi.assets(context), "assets"))
            assertEquals(listOf("a.png", "b.mp4"), ids(GwApi.assets(context, null), "assets"))
        }
    }
}
