/*
 * Shows task summaries as tappable cards in a RecyclerView, with platform and status badges tinted
 * by string keys. The caller's list enters only through submit, which replaces the rows and
 * rebinds them all. Each holder gets one click listener when it is created, and that listener
 * looks up the row's task only when tapped. onBindViewHolder fills the badges, schedule, title,
 * snippet and a meta line for each position.
 */
package com.melsara.agent.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.melsara.agent.R
import com.melsara.agent.TaskSummary
import com.melsara.agent.taskStatusLabel

class TaskAdapter(
    private val onClick: (TaskSummary) -> Unit,
) : RecyclerView.Adapter<TaskAdapter.Holder>() {
    /**
     * Only submit changes this list, so every position used elsewhere refers to its contents.
     */
    private val items = mutableListOf<TaskSummary>()

    fun submit(newItems: List<TaskSummary>) {
        // The elements are copied into items, so later changes to the caller's list don't reach
        // the adapter. notifyDataSetChanged rebinds every row with no diffing.
        items.clear(); items += newItems; notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_task, parent, false)
        // The listener is attached once per holder rather than on every bind, so it can't capture
        // a task and must resolve the position when tapped.
        return Holder(view).also { holder ->
            holder.itemView.setOnClickListener {
                // Position is unknown while the list is being rebound
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onClick(items[position])
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val task = items[position]
        val context = holder.itemView.context

        // Falls back to the raw key when the display name is empty: platformName "" with platform
        // "douyin" shows "douyin".
        holder.badgePlatform.text = task.platformName.ifEmpty { task.platform }
        holder.badgePlatform.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, platformColor(task.platform))
        )

        holder.badgeStatus.text = taskStatusLabel(task.status)
        holder.badgeStatus.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, statusColor(task.status))
        )

        holder.schedule.text = task.scheduledTime
        holder.title.text = task.title
        holder.snippet.text = task.snippet
        val meta = context.getString(R.string.task_images_count, task.imageCount)
        // A non-null but empty resultNote still appends the " · " separator.
        holder.meta.text = if (task.resultNote != null) "$meta · ${task.resultNote}" else meta
    }

    /**
     * Any unlisted platform key gets the brand_secondary tint.
     */
    private fun platformColor(platform: String): Int = when (platform) {
        "wechatMoments" -> R.color.badge_wechat_moments
        "xiaohongshu" -> R.color.badge_xiaohongshu
        "douyin" -> R.color.badge_douyin
        "wechatArticle" -> R.color.badge_wechat_article
        else -> R.color.brand_secondary
    }

    /**
     * Any status other than the three listed, including unknown values, gets the needs-info tint.
     */
    private fun statusColor(status: String): Int = when (status) {
        "published" -> R.color.status_published
        "handoff" -> R.color.status_handoff
        "failed" -> R.color.status_failed
        else -> R.color.status_needs_info
    }

    /**
     * Each view is looked up once here, so binding a row needs no further findViewById calls.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val badgePlatform: TextView = view.findViewById(R.id.badge_platform)
        val badgeStatus: TextView = view.findViewById(R.id.badge_status)
        val schedule: TextView = view.findViewById(R.id.task_schedule)
        val title: TextView = view.findViewById(R.id.task_title)
        val snippet: TextView = view.findViewById(R.id.task_snippet)
        val meta: TextView = view.findViewById(R.id.task_meta)
    }
}
