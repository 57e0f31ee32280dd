package com.melsara.agent

object AgentRules {
    /** 局域网回传用的状态值：电脑端 JSON 用驼峰，needs_info 发作 needsInfo，其余原样。 */
    fun lanStatusOf(status: String): String = when (status) {
        "needs_info" -> "needsInfo"
        else -> status
    }

    /**
     * 照片同步的下一个游标（下次只取 DATE_ADDED > 游标的照片）。
     * 取 failAt 之前（严格小于）已处理照片里最新的 DATE_ADDED；failAt 为 null 时取全部已处理的。
     * 没有符合的就保持 lastSync，中断那张及其后的照片下次重发。
     */
    fun nextPhotoCursor(lastSync: Long, processedAt: List<Long>, failAt: Long?): Long =
        processedAt.filter { failAt == null || it < failAt }.maxOrNull() ?: lastSync
}
