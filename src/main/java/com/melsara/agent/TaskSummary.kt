/*
 * One task row built by TaskParser.summaries. Its three nullable fields stay null when the JSON
 * lacks them.
 */
package com.melsara.agent

data class TaskSummary(
    val id: String,
    val platform: String,
    val platformName: String,
    val title: String,
    val snippet: String,
    val imageCount: Int,
    val status: String,
    val scheduledTime: String,
    val scheduledAt: String?,
    val completedAt: String?,
    val resultNote: String?,
)
