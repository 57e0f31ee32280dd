/*
 * Converts JSON response bodies into task models. summaries reads a "tasks" array into TaskSummary
 * rows, and detail reads a single "task" object, including its nested hashtags, images and logs,
 * into a TaskDetail. Neither function keeps state between calls.
 */
package com.melsara.agent

import org.json.JSONArray
import org.json.JSONObject

object TaskParser {
    fun summaries(body: String): List<TaskSummary> {
        // A body without a "tasks" array gives an empty list, but a body that is not valid JSON
        // throws from the JSONObject constructor.
        val arr = JSONObject(body).optJSONArray("tasks") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Only "id" is required, because getString throws if it is missing. Other strings
            // default to "" and imageCount defaults to 0. The nullable fields use isNull, so an
            // absent key and a JSON null both become null.
            TaskSummary(
                o.getString("id"),
                o.optString("platform"),
                o.optString("platformName"),
                o.optString("title"),
                o.optString("snippet"),
                o.optInt("imageCount", 0),
                o.optString("status"),
                o.optString("scheduledTime"),
                if (o.isNull("scheduledAt")) null else o.optString("scheduledAt"),
                if (o.isNull("completedAt")) null else o.optString("completedAt"),
                if (o.isNull("resultNote")) null else o.optString("resultNote"),
            )
        }
    }

    fun detail(body: String): TaskDetail? {
        // Returns null when "task" is absent or is not an object.
        val o = JSONObject(body).optJSONObject("task") ?: return null
        val hashtags = mutableListOf<String>()
        // A missing array leaves its list empty. An element that is not a string makes getString
        // throw.
        o.optJSONArray("hashtags")?.let { a -> repeat(a.length()) { hashtags += a.getString(it) } }
        val images = mutableListOf<String>()
        o.optJSONArray("images")?.let { a -> repeat(a.length()) { images += a.getString(it) } }
        val logs = mutableListOf<TaskLog>()
        o.optJSONArray("logs")?.let { arr ->
            repeat(arr.length()) { i ->
                val l = arr.getJSONObject(i)
                // isSuccess becomes false when the key is absent.
                logs += TaskLog(
                    l.optString("time"),
                    l.optString("stepName"),
                    l.optString("detail"),
                    l.optBoolean("isSuccess"),
                )
            }
        }
        return TaskDetail(
            o.getString("id"),
            o.optString("platform"),
            o.optString("platformName"),
            o.optString("title"),
            o.optString("body"),
            hashtags,
            images,
            o.optString("status"),
            o.optString("scheduledTime"),
            logs,
            if (o.isNull("resultNote")) null else o.optString("resultNote"),
            if (o.isNull("completedAt")) null else o.optString("completedAt"),
        )
    }
}
