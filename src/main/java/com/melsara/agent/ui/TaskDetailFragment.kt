/*
 * Shows a single task, fetched by id, as badges, text, a three-column image grid and a list of log
 * rows, and lets the user copy the text or start a publish. load fetches the task through
 * TaskChannel and parses it with TaskParser, then bind fills the views and keeps the parsed detail
 * in task for confirmPublish to read later. The finish callback registered with PublishFlow in
 * onViewCreated shows the outcome and reloads quietly, and onDestroyView clears it. Create the
 * fragment with newInstance so that the id argument load reads is present.
 */
package com.melsara.agent.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.melsara.agent.MainActivity
import com.melsara.agent.PublishAccessibilityService
import com.melsara.agent.PublishFlow
import com.melsara.agent.R
import com.melsara.agent.TaskChannel
import com.melsara.agent.TaskDetail
import com.melsara.agent.TaskParser
import com.melsara.agent.taskStatusLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 任务详情：标题正文、带框标签、图片网格、复制全文 / 代发布、执行日志。 */
class TaskDetailFragment : Fragment(R.layout.fragment_task_detail) {

    /**
     * Created once per fragment instance, so it outlives view recreation, and each onViewCreated
     * attaches it to the new grid.
     */
    private val imagesAdapter = ImagesAdapter()
    /**
     * Null until the first successful load, and replaced on each later successful reload.
     * confirmPublish does nothing while it is null.
     */
    private var task: TaskDetail? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val imagesGrid = view.findViewById<RecyclerView>(R.id.detail_images)
        imagesGrid.layoutManager = GridLayoutManager(requireContext(), 3)
        imagesGrid.adapter = imagesAdapter
        // The callback launches on the view lifecycle scope, so its snackbar and reload are tied
        // to the current view.
        PublishFlow.setOnPublishFinished { _, success, message ->
            viewLifecycleOwner.lifecycleScope.launch {
                Snackbar.make(
                    requireView(),
                    if (success) getString(R.string.publish_success) else getString(R.string.publish_failure, message),
                    Snackbar.LENGTH_LONG
                ).show()
                // Passes false so the current content stays on screen while the updated status is
                // fetched.
                load(false)
            }
        }
        view.findViewById<MaterialButton>(R.id.detail_publish_btn).setOnClickListener { confirmPublish() }
        load(true)
    }

    override fun onDestroyView() {
        // Cleared here so that PublishFlow no longer holds a callback that calls requireView on a
        // destroyed view.
        PublishFlow.setOnPublishFinished(null)
        super.onDestroyView()
    }

    /**
     * With showLoading true the content is hidden behind the loading view until bind swaps them
     * back. If the fetch fails, bind is never reached, so the loading view stays up. With false
     * the current content remains visible. Returns silently when the id argument is absent.
     */
    fun load(showLoading: Boolean) {
        val id = requireArguments().getString(ARG_ID) ?: return
        if (showLoading) {
            view?.findViewById<View>(R.id.loading)?.isVisible = true
            view?.findViewById<View>(R.id.content)?.isVisible = false
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = TaskChannel.taskDetail(requireContext(), id)
                // A response that is not ok and a body that fails to parse are handled the same
                // way. In both cases the message is res.error, or, when that is null, a text with
                // the status such as "HTTP 500".
                val detail = if (res.ok) TaskParser.detail(res.body) else null
                if (detail == null) {
                    Snackbar.make(
                        requireView(),
                        res.error ?: "加载失败（HTTP ${res.status}）",
                        Snackbar.LENGTH_LONG
                    ).show()
                    return@launch
                }
                task = detail
                bind(detail)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Snackbar.make(requireView(), e.message ?: "加载失败", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun bind(t: TaskDetail) {
        val v = requireView()
        v.findViewById<View>(R.id.loading).isVisible = false
        v.findViewById<View>(R.id.content).isVisible = true

        val platformName = t.platformName
        (activity as? MainActivity)?.setToolbarTitle(platformName.ifEmpty { "任务详情" })
        val context = requireContext()

        // 带框标签：平台 / 状态 / 排期
        val badgePlatform = v.findViewById<TextView>(R.id.badge_platform)
        // Shows the raw platform key, such as "douyin", when no display name came with the task.
        badgePlatform.text = platformName.ifEmpty { t.platform }
        // Each known platform key has its own colour. Any other key gets brand_secondary.
        badgePlatform.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                when (t.platform) {
                    "xiaohongshu" -> R.color.badge_xiaohongshu
                    "douyin" -> R.color.badge_douyin
                    "wechatArticle" -> R.color.badge_wechat_article
                    "wechatMoments" -> R.color.badge_wechat_moments
                    else -> R.color.brand_secondary
                }
            )
        )
        val badgeStatus = v.findViewById<TextView>(R.id.badge_status)
        badgeStatus.text = taskStatusLabel(t.status)
        // Any status other than the three listed, including unknown ones, gets the
        // status_needs_info colour.
        badgeStatus.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                when (t.status) {
                    "published" -> R.color.status_published
                    "handoff" -> R.color.status_handoff
                    "failed" -> R.color.status_failed
                    else -> R.color.status_needs_info
                }
            )
        )
        v.findViewById<TextView>(R.id.detail_schedule).text =
            getString(R.string.detail_schedule, t.scheduledTime.ifEmpty { "未排期" })

        v.findViewById<TextView>(R.id.detail_title).text = t.title
        v.findViewById<TextView>(R.id.detail_body).text = t.body
        v.findViewById<TextView>(R.id.detail_hashtags).text = t.hashtagLine
        // The count comes from the images list, so a task with no images shows 0.
        v.findViewById<TextView>(R.id.detail_images_label).text =
            getString(R.string.detail_images, t.images.size)

        // 执行日志
        val logsBox = v.findViewById<ViewGroup>(R.id.detail_logs_box)
        // bind runs again on every reload, so old rows must be removed first or the log list would
        // repeat.
        logsBox.removeAllViews()
        val inflater = LayoutInflater.from(context)
        for (log in t.logs) {
            val row = inflater.inflate(R.layout.item_log, logsBox, false)
            row.findViewById<TextView>(R.id.log_time).text = log.time
            row.findViewById<TextView>(R.id.log_text).text =
                if (log.detail.isBlank()) log.stepName else "${log.stepName}：${log.detail}"
            row.findViewById<View>(R.id.log_dot).backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    if (log.isSuccess) R.color.status_published else R.color.status_failed
                )
            )
            logsBox.addView(row)
        }

        // 代发布：仅 handoff 状态下的小红书 / 抖音
        val canPublish = t.status == "handoff" && (t.platform == "xiaohongshu" || t.platform == "douyin")
        val publishBtn = v.findViewById<MaterialButton>(R.id.detail_publish_btn)
        val publishHint = v.findViewById<TextView>(R.id.detail_publish_hint)
        if (canPublish) {
            publishBtn.isVisible = true
            publishHint.isVisible = false
            // When no display name exists, the label falls back by key: "douyin" gives 抖音 and any
            // other publishable key gives 小红书.
            publishBtn.text = getString(
                R.string.detail_publish,
                platformName.ifEmpty { if (t.platform == "douyin") "抖音" else "小红书" }
            )
        } else {
            publishBtn.isVisible = false
            publishHint.isVisible = true
        }

        imagesAdapter.submit(t.images)

        // The listener is replaced on each bind and captures that bind's t, so copying always uses
        // the latest loaded detail.
        v.findViewById<MaterialButton>(R.id.detail_copy_btn).setOnClickListener {
            val clip = buildString {
                append(t.title)
                // Title, body and tags are separated by blank lines. A blank body or an empty tag
                // list is skipped along with its separator. Tags are copied with "#" as shown.
                if (t.body.isNotBlank()) append("\n\n").append(t.body)
                if (t.hashtags.isNotEmpty()) append("\n\n").append(t.hashtagLine)
            }
            val manager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText("melsara", clip))
            Snackbar.make(requireView(), getString(R.string.detail_copy_done), Snackbar.LENGTH_SHORT).show()
        }
    }

    /** 检查无障碍服务与目标应用后弹出确认框，确认后交给 PublishFlow 发布 */
    private fun confirmPublish() {
        // Does nothing until a detail has loaded.
        val t = task ?: return
        // Publishing needs the accessibility service to be running, which is detected through its
        // static instance.
        if (PublishAccessibilityService.instance == null) {
            Snackbar.make(requireView(), getString(R.string.publish_need_accessibility), Snackbar.LENGTH_LONG).show()
            return
        }
        // getPackageInfo throws NameNotFoundException when the target app is not installed. The
        // older overload is kept under a deprecation suppression.
        val pkg = PublishAccessibilityService.packageOf(t.platform)
        try {
            @Suppress("DEPRECATION")
            requireContext().packageManager.getPackageInfo(pkg, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Snackbar.make(
                requireView(),
                getString(R.string.publish_target_missing, t.platformName.ifEmpty { t.platform }),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }
        // The confirmation dialog shows the title, a body preview and the image count. A
        // 450-character body is cut to 300 characters plus "…", while a body of exactly 300
        // characters is shown whole.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.publish_confirm_title)
            .setMessage(
                getString(
                    R.string.publish_confirm_body,
                    t.title,
                    t.body.take(300) + if (t.body.length > 300) "…" else "",
                    t.images.size
                )
            )
            .setPositiveButton(R.string.action_confirm) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // Progress messages from PublishFlow appear as short snackbars.
                    val ok = PublishFlow.publish(requireActivity(), t) { msg ->
                        Snackbar.make(requireView(), msg, Snackbar.LENGTH_SHORT).show()
                    }
                    // A false result shows the publish_no_images message and reloads quietly so
                    // the displayed status matches the server.
                    if (!ok) {
                        Snackbar.make(requireView(), getString(R.string.publish_no_images), Snackbar.LENGTH_LONG).show()
                        load(false)
                    }
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    companion object {
        private const val ARG_ID = "id"

        /**
         * Stores the id under ARG_ID, the key load reads back through requireArguments.
         */
        fun newInstance(id: String) = TaskDetailFragment().apply {
            arguments = bundleOf(ARG_ID to id)
        }
    }
}
