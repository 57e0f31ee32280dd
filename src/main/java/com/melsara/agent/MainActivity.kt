package com.melsara.agent

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.melsara.agent.ui.AccountFragment
import com.melsara.agent.ui.GalleryFragment
import com.melsara.agent.ui.SettingsFragment
import com.melsara.agent.ui.TasksFragment
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/** 主界面：顶部工具栏 + 底部导航（任务 / 相册 / 账户 / 设置）。 */
class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView
    private var channelBadge: TextView? = null
    private var channelSource = TaskChannel.Source.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        // 从详情 / 分享页返回到标签页时，标题回到当前标签。
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) renderTabTitle()
        }
        if (savedInstanceState == null) showTab(R.id.nav_tasks) else renderTabTitle()

        schedulePhotoSync()
        // 冷启动时静默查一次更新：只有发现新版才提示。
        if (savedInstanceState == null) checkForUpdate(true)
        // 上次进程遗留的发布尝试先补报，再冲刷待发队列。
        lifecycleScope.launch { PublishFlow.recover(applicationContext) }
    }

    private fun showTab(itemId: Int) {
        val fragment: Fragment = when (itemId) {
            R.id.nav_gallery -> GalleryFragment()
            R.id.nav_account -> AccountFragment()
            R.id.nav_settings -> SettingsFragment()
            else -> TasksFragment()
        }
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
        setToolbarTitle(bottomNav.menu.findItem(itemId).title.toString())
    }

    private fun renderTabTitle() {
        setToolbarTitle(bottomNav.menu.findItem(bottomNav.selectedItemId).title.toString())
    }

    fun setToolbarTitle(title: String) {
        supportActionBar?.title = title
    }

    /** 任务页把自己的通道徽标交给 Activity，之后按最近一次取任务的来源显示。 */
    fun attachChannelBadge(badge: TextView) {
        channelBadge = badge
        setChannelBadge(channelSource)
    }

    fun setChannelBadge(source: TaskChannel.Source) {
        channelSource = source
        channelBadge?.text = getString(
            when (source) {
                TaskChannel.Source.CLOUD -> R.string.channel_cloud
                TaskChannel.Source.LAN -> R.string.channel_lan
                TaskChannel.Source.NONE -> R.string.channel_none
            }
        )
    }

    /** 相册定时同步：仅在 Wi-Fi（局域网电脑可达）下每小时一次，已排过的保留。 */
    private fun schedulePhotoSync() {
        val request = PeriodicWorkRequestBuilder<PhotoSyncWorker>(1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
            .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(PHOTO_SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** 检查更新；silent 为 true 时只在有新版时打扰用户。 */
    fun checkForUpdate(silent: Boolean) {
        lifecycleScope.launch {
            val result = AppUpdate.check(this@MainActivity)
            val latest = result.latest
            if (latest == null) {
                if (!silent) {
                    showMessage(result.error?.let { getString(R.string.update_fail, it) }
                        ?: getString(R.string.update_latest))
                }
                return@launch
            }
            val message = buildString {
                append(getString(R.string.update_found_body, latest.versionName, sizeText(latest.size)))
                val notes = AppUpdate.parseNotes(latest.releaseNotes)
                if (notes.isNotEmpty()) {
                    append("\n\n").append(getString(R.string.update_notes_title))
                    for ((label, detail) in notes) {
                        append("\n• ").append(label)
                        if (detail.isNotEmpty()) append("：").append(detail)
                    }
                }
            }
            MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle(R.string.update_found_title)
                .setMessage(message)
                .setPositiveButton(R.string.update_download) { _, _ -> downloadUpdate(latest) }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
    }

    private fun downloadUpdate(latest: AppUpdate.Latest) {
        val expected = latest.signatureSha256
        if (expected != null && !expected.equals(AppUpdate.currentSignature(this), ignoreCase = true)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.update_signature_title)
                .setMessage(R.string.update_signature_body)
                .setPositiveButton(R.string.action_confirm, null)
                .show()
            return
        }
        if (!AppUpdate.canInstall(this)) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.update_need_permission)
                .setPositiveButton(R.string.action_confirm) { _, _ -> AppUpdate.requestInstallPermission(this) }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            return
        }
        val progress = showMessage(getString(R.string.update_downloading_progress, 0), Snackbar.LENGTH_INDEFINITE)
        lifecycleScope.launch {
            try {
                val file = AppUpdate.download(this@MainActivity, latest) { pct ->
                    runOnUiThread {
                        progress.setText(getString(R.string.update_downloading_progress, pct.coerceAtLeast(0)))
                    }
                }
                progress.dismiss()
                AppUpdate.install(this@MainActivity, file)
            } catch (e: Exception) {
                progress.dismiss()
                showMessage(getString(R.string.update_fail, e.message ?: "未知错误"))
            }
        }
    }

    private fun showMessage(text: String, duration: Int = Snackbar.LENGTH_LONG): Snackbar =
        Snackbar.make(findViewById(R.id.fragment_container), text, duration)
            .setAnchorView(bottomNav)
            .also { it.show() }

    private fun sizeText(bytes: Long): String =
        if (bytes <= 0) "?" else String.format(Locale.CHINA, "%.1f MB", bytes / 1048576.0)

    companion object {
        const val PHOTO_SYNC_WORK = "photo-sync"
    }
}
