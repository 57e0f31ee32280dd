package com.melsara.agent

import android.content.Context
import android.content.SharedPreferences

/** 本机设置（与 [PendingReports] 共用 "melsara_agent" 文件）。 */
object AgentPrefs {
    /** 首次运行的默认登录码。 */
    const val DEFAULT_TOKEN = "000000"
    private const val DEFAULT_GW_URL = "https://gateway.example"

    private const val KEY_ADDRESS = "address"
    private const val KEY_TOKEN = "token"
    private const val KEY_GW_URL = "gw_url"
    private const val KEY_GW_TOKEN = "gw_token"
    private const val KEY_GW_DEVICE_ID = "gw_device_id"
    private const val KEY_LAST_PHOTO_SYNC_AT = "last_photo_sync_at"
    private const val KEY_REMINDER_ENABLED = "reminder_enabled"
    private const val KEY_REMINDER_HOUR = "reminder_hour"
    private const val KEY_REMINDER_MINUTE = "reminder_minute"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("melsara_agent", Context.MODE_PRIVATE)

    // ---------------- 局域网电脑 ----------------

    /** 保存的电脑地址，未保存时为 ""。 */
    fun address(context: Context): String = prefs(context).getString(KEY_ADDRESS, null).orEmpty()

    /** 电脑地址的 URL 形式：无 scheme 时补 "http://"，去掉末尾 '/'；未保存时为 ""。 */
    fun baseUrl(context: Context): String {
        val address = address(context).trim()
        if (address.isEmpty()) return ""
        val url = if (address.contains("://")) address else "http://$address"
        return url.trimEnd('/')
    }

    /** 局域网登录码，未保存时为 "000000"。 */
    fun token(context: Context): String =
        prefs(context).getString(KEY_TOKEN, null) ?: DEFAULT_TOKEN

    /** 局域网请求头 X-Agent-Token 的值。 */
    fun authToken(context: Context): String = token(context)

    fun saveConnection(context: Context, address: String, token: String) {
        prefs(context).edit()
            .putString(KEY_ADDRESS, address.trim())
            .putString(KEY_TOKEN, token.trim())
            .apply()
    }

    /** 换电脑时丢掉属于上一台电脑的数据（照片同步游标）。 */
    fun clearDevice(context: Context) {
        prefs(context).edit().remove(KEY_LAST_PHOTO_SYNC_AT).apply()
    }

    // ---------------- 云端网关 ----------------

    fun gwUrl(context: Context): String =
        prefs(context).getString(KEY_GW_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_GW_URL

    fun setGwUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_GW_URL, url.trim()).apply()
    }

    /** 云端设备令牌，未绑定时为 ""。 */
    fun gwToken(context: Context): String = prefs(context).getString(KEY_GW_TOKEN, null).orEmpty()

    fun setGwDevice(context: Context, token: String, deviceId: String) {
        prefs(context).edit()
            .putString(KEY_GW_TOKEN, token)
            .putString(KEY_GW_DEVICE_ID, deviceId)
            .apply()
    }

    fun clearGwDevice(context: Context) {
        prefs(context).edit().remove(KEY_GW_TOKEN).remove(KEY_GW_DEVICE_ID).apply()
    }

    // ---------------- 照片同步 ----------------

    /** 上次同步到的 DATE_ADDED（秒），从未同步为 0。 */
    fun lastPhotoSyncAt(context: Context): Long = prefs(context).getLong(KEY_LAST_PHOTO_SYNC_AT, 0L)

    fun setLastPhotoSyncAt(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_LAST_PHOTO_SYNC_AT, value).apply()
    }

    // ---------------- 每日提醒 ----------------

    fun reminderEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_REMINDER_ENABLED, false)

    fun setReminderEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_REMINDER_ENABLED, enabled).apply()
    }

    /** 提醒时间，默认 9:00。 */
    fun reminderHour(context: Context): Int = prefs(context).getInt(KEY_REMINDER_HOUR, 9)

    fun reminderMinute(context: Context): Int = prefs(context).getInt(KEY_REMINDER_MINUTE, 0)

    fun setReminderTime(context: Context, hour: Int, minute: Int) {
        prefs(context).edit()
            .putInt(KEY_REMINDER_HOUR, hour)
            .putInt(KEY_REMINDER_MINUTE, minute)
            .apply()
    }
}
