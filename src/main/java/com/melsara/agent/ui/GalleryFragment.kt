/*
 * On view creation, binds the views and shows the last sync time. Each tap either starts the sync
 * directly or first goes through the permission launcher, whose callback starts the same sync.
 * startSync locks the button while the coroutine runs, then re-enables it and refreshes the time.
 */
package com.melsara.agent.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.melsara.agent.AgentPrefs
import com.melsara.agent.PhotoSync
import com.melsara.agent.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 相册同步：先申请相册读取权限（Android 13+ 为 READ_MEDIA_IMAGES，更低为 READ_EXTERNAL_STORAGE），
 * 再由 [PhotoSync] 同步新照片并显示上传/跳过数量。
 */
class GalleryFragment : Fragment(R.layout.fragment_gallery) {

    private lateinit var lastSync: TextView
    private lateinit var syncBtn: MaterialButton
    private lateinit var result: TextView

    /**
     * Registered as a field initializer because registerForActivityResult throws once the fragment
     * is STARTED. A denial only shows a message, and the next tap asks again.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startSync() else result.text = getString(R.string.gallery_need_permission)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lastSync = view.findViewById(R.id.gallery_last_sync)
        syncBtn = view.findViewById(R.id.gallery_sync_btn)
        result = view.findViewById(R.id.gallery_result)

        renderLastSync()

        syncBtn.setOnClickListener {
            val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            if (ContextCompat.checkSelfPermission(requireContext(), perm)
                == PackageManager.PERMISSION_GRANTED
            ) {
                startSync()
            } else {
                permissionLauncher.launch(perm)
            }
        }
    }

    private fun renderLastSync() {
        val ts = AgentPrefs.lastPhotoSyncAt(requireContext())
        // A stored value of zero or less means no sync has been recorded.
        lastSync.text = if (ts <= 0) {
            getString(R.string.gallery_never_synced)
        } else {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            // The stored value is in seconds, so it is scaled to milliseconds. For example, 90
            // becomes 90000 ms. It is formatted in the device's default time zone.
            getString(R.string.gallery_last_sync, fmt.format(Date(ts * 1000L)))
        }
    }

    private fun startSync() {
        // Keeps repeated taps from starting a second sync until the finally block turns the button
        // back on.
        syncBtn.isEnabled = false
        result.text = getString(R.string.gallery_syncing)
        // 用 viewLifecycleOwner：视图销毁后协程自动取消，避免访问已销毁的视图。
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = PhotoSync.syncNewPhotos(requireContext())
                result.text = getString(R.string.gallery_sync_done, r.uploaded, r.skipped)
            } catch (e: Exception) {
                // A null exception message falls back to a fixed text.
                result.text = getString(R.string.gallery_sync_failed, e.message ?: "未知错误")
            } finally {
                syncBtn.isEnabled = true
                // Runs after both success and failure, so the label shows whatever timestamp
                // AgentPrefs holds once the sync ends.
                renderLastSync()
            }
        }
    }
}
