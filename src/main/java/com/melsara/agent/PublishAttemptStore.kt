/*
 * Keeps a bounded list of publish attempts in SharedPreferences as a JSON object holding an
 * "attempts" array, and turns attempts left by an earlier process into reports for the user. A
 * write goes through save. It calls loadAll, which strictly decodes the stored slots and migrates
 * a single record kept under an older key. Then upsert replaces or appends by attemptId, capped
 * trims the list to MAX_SLOTS, and encodeSlots checks that each slot round-trips before the
 * commit. If any stored slot fails strict decoding, CorruptAttemptException is thrown, so loads
 * and saves stop instead of overwriting the stored text. PROCESS_TOKEN separates this process's
 * attempts from older ones, and clearing needs a matching taskId, an attemptId and an
 * acknowledgement.
 */
package com.melsara.agent

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.util.UUID

/**
 * Persists publish attempts so that their outcomes can still be reported after the process
 * has been killed and relaunched. [recoveryReport] turns a stored attempt from an earlier
 * process into a report for the user.
 */
object PublishAttemptStore {
    private const val PREFS = "melsara_agent_attempt"
    private const val KEY = "attempts"
    /**
     * capped removes slots until the list has at most this many.
     */
    const val MAX_SLOTS = 8
    private const val LEGACY_KEY = "attempt"
    /**
     * The length limits here and below are checked in strictDecode, and a longer value raises
     * INVALID_VALUE.
     */
    private const val MAX_TASK_ID = 256
    private const val MAX_TOKEN = 128
    private const val MAX_MESSAGE = 4000
    /**
     * strictDecode rejects any platform outside this set with INVALID_VALUE.
     */
    private val platforms = setOf("xiaohongshu", "douyin")
    /**
     * Only these statuses survive strictDecode, and recoveryReport delivers only these as final
     * outcomes.
     */
    private val outcomes = setOf("published", "needs_info", "failed")
    /**
     * submittedAt of 0 means publish was never tapped. The default attemptId is random on each
     * construction, and data-class equality includes it.
     */
    data class Attempt(
        val taskId: String,
        val platform: String,
        val processToken: String,
        val startedAt: Long,
        val submittedAt: Long = 0L,
        val outcomeStatus: String? = null,
        val outcomeMessage: String? = null,
        val attemptId: String = UUID.randomUUID().toString(),
        val account: String = "",
    )

    /**
     * Each code carries the message that becomes the exception text.
     */
    enum class CorruptionCode(val userMessage: String) {
        INVALID_JSON("发布恢复记录无法解析，已保留原数据并阻止新发布，请人工核对"),
        NOT_OBJECT("发布恢复记录格式错误，已保留原数据并阻止新发布，请人工核对"),
        UNKNOWN_FIELD("发布恢复记录包含未知字段，已保留原数据并阻止新发布"),
        MISSING_FIELD("发布恢复记录缺少必要字段，已保留原数据并阻止新发布"),
        INVALID_FIELD_TYPE("发布恢复记录字段类型错误，已保留原数据并阻止新发布"),
        INVALID_VALUE("发布恢复记录字段值不合法，已保留原数据并阻止新发布")
    }

    /**
     * Because this is a RuntimeException, the lenient decode swallows it while readSlot and
     * decodeSlots let it propagate.
     */
    class CorruptAttemptException(val code: CorruptionCode) : IllegalStateException(code.userMessage)

    // Unique per class-loader lifetime; recreated when the process is killed and relaunched.
    val PROCESS_TOKEN: String = UUID.randomUUID().toString()

    /**
     * Null outcomes are written as JSON null rather than omitted, because strictDecode raises
     * MISSING_FIELD when either outcome key is absent.
     */
    fun encode(attempt: Attempt): String = JSONObject()
        .put("taskId", attempt.taskId)
        .put("platform", attempt.platform)
        .put("processToken", attempt.processToken)
        .put("startedAt", attempt.startedAt)
        .put("submittedAt", attempt.submittedAt)
        .put("attemptId", attempt.attemptId)
        .put("account", attempt.account)
        .put("outcomeStatus", attempt.outcomeStatus ?: JSONObject.NULL)
        .put("outcomeMessage", attempt.outcomeMessage ?: JSONObject.NULL)
        .toString()

    /**
     * Parses one attempt and rejects anything that is not a single JSON object with known keys and
     * valid values. Parse errors are mapped to INVALID_JSON, a non-object to NOT_OBJECT, and field
     * problems to the codes raised by the typed readers below.
     */
    private fun strictDecode(raw: String): Attempt {
        // NUL characters and trailing content after the JSON value count as unparsable.
        if (raw.any { it == '\u0000' }) throw CorruptAttemptException(CorruptionCode.INVALID_JSON)
        val value = try {
            JSONTokener(raw).let { tokener ->
                val parsed = tokener.nextValue()
                // nextClean returns NUL at end of input, so any other character (for example the x
                // in `{...}x`) is trailing content; this is also why embedded NULs are rejected
                // first, since one would look like end of input.
                if (tokener.nextClean() != '\u0000') throw JSONException("Trailing content")
                parsed
            }
        } catch (_: JSONException) {
            throw CorruptAttemptException(CorruptionCode.INVALID_JSON)
        } catch (_: RuntimeException) {
            throw CorruptAttemptException(CorruptionCode.INVALID_JSON)
        }
        val json = value as? JSONObject ?: throw CorruptAttemptException(CorruptionCode.NOT_OBJECT)
        // Any field outside the known set is treated as corruption.
        val allowed = setOf("taskId", "platform", "processToken", "startedAt", "submittedAt", "attemptId", "account", "outcomeStatus", "outcomeMessage")
        val keys = json.keys()
        /**
         * Unknown keys are checked before any field is read, so they win over missing or badly
         * typed fields.
         */
        while (keys.hasNext()) if (keys.next() !in allowed) throw CorruptAttemptException(CorruptionCode.UNKNOWN_FIELD)
        val taskId = json.requiredString("taskId", MAX_TASK_ID)
        val platform = json.requiredString("platform", 32).also { if (it !in platforms) throw CorruptAttemptException(CorruptionCode.INVALID_VALUE) }
        val token = json.requiredString("processToken", MAX_TOKEN)
        val started = json.requiredLong("startedAt")
        val submitted = json.requiredLong("submittedAt", 0L)
        /**
         * A missing submittedAt falls back to 0, but a present one must be non-negative, and
         * startedAt must be positive.
         */
        if (started <= 0L || submitted < 0L) throw CorruptAttemptException(CorruptionCode.INVALID_VALUE)
        /**
         * A record without attemptId gets a name-based UUID of its raw text, so the same stored
         * text always decodes to the same id.
         */
        val attemptId = if (json.has("attemptId")) json.requiredString("attemptId", 128) else "legacy-" + UUID.nameUUIDFromBytes(raw.toByteArray(Charsets.UTF_8))
        val account = json.optionalString("account", 128).orEmpty()
        /**
         * Both outcome keys must exist even when their values are JSON null.
         */
        if (!json.has("outcomeStatus") || !json.has("outcomeMessage")) {
            throw CorruptAttemptException(CorruptionCode.MISSING_FIELD)
        }
        val status = json.optionalString("outcomeStatus", 32)
        val message = json.optionalString("outcomeMessage", MAX_MESSAGE)
        if (status != null && status !in outcomes) throw CorruptAttemptException(CorruptionCode.INVALID_VALUE)
        /**
         * Status and message must be both null or both set, so status "failed" with a null message
         * is INVALID_VALUE.
         */
        if ((status == null) != (message == null)) throw CorruptAttemptException(CorruptionCode.INVALID_VALUE)
        return Attempt(taskId, platform, token, started, submitted, status, message, attemptId, account)
    }

    /**
     * A JSON null or a number is not a String, so it yields INVALID_FIELD_TYPE. Blank or overlong
     * text yields INVALID_VALUE.
     */
    private fun JSONObject.requiredString(name: String, max: Int): String {
        if (!has(name)) throw CorruptAttemptException(CorruptionCode.MISSING_FIELD)
        val value = opt(name)
        if (value !is String) throw CorruptAttemptException(CorruptionCode.INVALID_FIELD_TYPE)
        if (value.isBlank() || value.length > max) throw CorruptAttemptException(CorruptionCode.INVALID_VALUE)
        return value
    }
    /**
     * Absent keys and JSON null both give null. Unlike requiredString, empty or blank text is
     * accepted.
     */
    private fun JSONObject.optionalString(name: String, max: Int): String? {
        if (!has(name)) return null
        val value = opt(name)
        if (value == null || value == JSONObject.NULL) return null
        if (value !is String) throw CorruptAttemptException(CorruptionCode.INVALID_FIELD_TYPE)
        if (value.length > max) throw CorruptAttemptException(CorruptionCode.INVALID_VALUE)
        return value
    }
    /**
     * The fallback applies only when the key is absent, not when its value has the wrong type.
     */
    private fun JSONObject.requiredLong(name: String, fallback: Long? = null): Long {
        if (!has(name)) return fallback ?: throw CorruptAttemptException(CorruptionCode.MISSING_FIELD)
        val number = opt(name) as? Number ?: throw CorruptAttemptException(CorruptionCode.INVALID_FIELD_TYPE)
        // Values pass only if their text parses as a Long and prints back the same: 1.5 or 1.0
        // fail toLongOrNull, as do values beyond the Long range.
        val text = number.toString()
        val value = text.toLongOrNull() ?: throw CorruptAttemptException(CorruptionCode.INVALID_VALUE)
        if (value.toString() != text) throw CorruptAttemptException(CorruptionCode.INVALID_VALUE)
        return value
    }

    /** Lenient decoder: decodes or returns null. */
    fun decode(raw: String?): Attempt? {
        // Null, empty or whitespace-only input counts as no attempt.
        if (raw.isNullOrBlank()) return null
        // Every failure, corruption included, becomes null here, unlike readSlot.
        return try { strictDecode(raw) } catch (_: RuntimeException) { null }
    }

    /**
     * Null gives null, but a corrupt string throws CorruptAttemptException.
     */
    fun readSlot(raw: String?): Attempt? = raw?.let(::strictDecode)
    /**
     * Anything strictDecode would reject later, such as a blank taskId or an account over 128
     * characters, throws here, so it is never written.
     */
    fun validatedEncoding(attempt: Attempt): String = encode(attempt).also { encoded ->
        if (strictDecode(encoded) != attempt) throw IllegalStateException("发布恢复记录编解码不一致，未写入")
    }

    /** Upsert by attemptId, preserving the original slot order when updating. */
    fun upsert(slots: List<Attempt>, incoming: Attempt): List<Attempt> =
        if (slots.none { it.attemptId == incoming.attemptId }) slots + incoming
        else slots.map { if (it.attemptId == incoming.attemptId) incoming else it }

    /** Evicts the oldest slots until at most eight remain, preferring finished slots. */
    fun capped(slots: List<Attempt>): List<Attempt> {
        var result = slots
        while (result.size > MAX_SLOTS) {
            // Finished slots go first, oldest startedAt first. When none are finished, the oldest
            // slot overall goes. For example, nine unfinished slots lose the one with the smallest
            // startedAt.
            val victim = result.filter { it.outcomeStatus != null }.minByOrNull { it.startedAt }
                ?: result.minByOrNull { it.startedAt } ?: break
            // Removing by attemptId drops every slot sharing the victim's id in one step.
            result = result.filter { it.attemptId != victim.attemptId }
        }
        return result
    }

    /**
     * Uses the same parse checks as strictDecode. The root must be an object whose "attempts"
     * value is an array, and "version" is not read. One bad element throws for the whole list.
     */
    fun decodeSlots(raw: String?): List<Attempt> {
        if (raw.isNullOrBlank()) return emptyList()
        if (raw.any { it == '\u0000' }) throw CorruptAttemptException(CorruptionCode.INVALID_JSON)
        val root = try {
            JSONTokener(raw).let { tokener ->
                val next = tokener.nextValue()
                if (tokener.nextClean() != '\u0000') throw JSONException("Trailing content")
                next
            }
        } catch (_: JSONException) {
            throw CorruptAttemptException(CorruptionCode.INVALID_JSON)
        } catch (_: RuntimeException) {
            throw CorruptAttemptException(CorruptionCode.INVALID_JSON)
        } as? JSONObject ?: throw CorruptAttemptException(CorruptionCode.NOT_OBJECT)
        val attempts = root.opt("attempts") as? JSONArray
            ?: throw CorruptAttemptException(CorruptionCode.NOT_OBJECT)
        return (0 until attempts.length()).map { i -> strictDecode(attempts.get(i).toString()) }
    }

    /**
     * Each slot is re-parsed into a JSONObject, so the array holds nested objects rather than
     * quoted strings.
     */
    private fun encodeSlots(slots: List<Attempt>): String {
        val array = JSONArray()
        slots.forEach { slot ->
            array.put(JSONObject(validatedEncoding(slot)))
        }
        return JSONObject().put("version", 1).put("attempts", array).toString()
    }

    /**
     * Returns a report to deliver for an attempt left by an earlier process, or null when the
     * attempt belongs to the current process.
     *  - a stored outcome is delivered as-is, marked as reported after a restart
     *  - incomplete records or unknown outcomes ask for manual verification
     *  - submittedAt > 0 → publish may already have gone out → needs_info
     *  - submittedAt == 0 → publish was never tapped → failed
     */
    fun recoveryReport(attempt: Attempt, currentToken: String = PROCESS_TOKEN): RecoveryReport? {
        // A matching token means the attempt belongs to this process, so there is nothing to
        // recover.
        if (attempt.processToken == currentToken) return null // same live process, not a recovery
        val status = attempt.outcomeStatus
        if (status != null && status in outcomes) {
            // A blank stored message is replaced by a default text, and a suffix marking the
            // restart is appended.
            val base = attempt.outcomeMessage?.takeIf { it.isNotBlank() } ?: "发布助手中断前已得出结论"
            return RecoveryReport(status, "$base（进程重启后补报）")
        }
        // && binds tighter than ||. Attempts from strictDecode cannot reach this branch, so it
        // covers Attempts built directly in code.
        if (status != null && status.isNotBlank() || attempt.processToken.isBlank() ||
            attempt.startedAt <= 0L || attempt.submittedAt < 0L) {
            return RecoveryReport("needs_info", "恢复记录信息不完整或结论未知，无法确认是否已发布，请人工核对，勿直接重发")
        }
        // For example, submittedAt = 1700 gives needs_info, while 0 gives failed.
        return if (attempt.submittedAt > 0L) {
            RecoveryReport(
                "needs_info",
                "发布助手被系统中断：已尝试点击发布，疑似已发布，请到平台核对，勿直接重发",
            )
        } else {
            RecoveryReport("failed", "发布助手被系统中断：尚未点击发布，可在核对素材后重新发布")
        }
    }

    /** Acknowledgement policy: only the exact stored attempt of the task may be cleared. */
    fun canClear(
        stored: Attempt?,
        taskId: String,
        attemptId: String,
        acknowledged: Boolean,
    ): Boolean = acknowledged &&
        attemptId.isNotBlank() &&
        stored != null &&
        stored.taskId == taskId &&
        stored.attemptId == attemptId

    /**
     * Status is always one of the three values in outcomes.
     */
    data class RecoveryReport(val status: String, val message: String) // status: published|needs_info|failed

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun loadAll(context: Context): List<Attempt> {
        val raw = prefs(context).getString(KEY, null)
        /**
         * Once the new key exists, the legacy key is never read again.
         */
        if (raw != null) return decodeSlots(raw)
        val legacy = prefs(context).getString(LEGACY_KEY, null) ?: return emptyList()
        /**
         * A corrupt legacy record throws CorruptAttemptException here, and nothing is migrated.
         */
        val migrated = listOf(readSlot(legacy)!!)
        // Migrating the legacy record is best effort; it is returned even if the write fails.
        try { prefs(context).edit().putString(KEY, encodeSlots(migrated)).commit() } catch (_: Exception) {}
        return migrated
    }

    @Synchronized
    fun find(context: Context, attemptId: String): Attempt? =
        if (attemptId.isBlank()) null else loadAll(context).find { it.attemptId == attemptId }

    /** Newest unfinished slot of the current process, else the newest slot overall. */
    @Synchronized
    fun load(context: Context): Attempt? {
        // Prefers this process's newest unfinished attempt. For example, an unfinished attempt
        // started at 5 beats a finished one started at 9 when only the first has PROCESS_TOKEN.
        val all = loadAll(context)
        return all.filter { it.processToken == PROCESS_TOKEN && it.outcomeStatus == null }.maxByOrNull { it.startedAt }
            ?: all.maxByOrNull { it.startedAt }
    }

    /**
     * Read-modify-write under the lock; if the stored list is corrupt, loadAll throws before
     * anything is written.
     */
    @Synchronized
    fun save(context: Context, attempt: Attempt) {
        val encoded = encodeSlots(capped(upsert(loadAll(context), attempt)))
        // commit is synchronous, so a false return means the list was not persisted.
        if (!prefs(context).edit().putString(KEY, encoded).commit()) {
            throw IllegalStateException("发布恢复记录写入失败")
        }
    }

    /** Clears only the exact acknowledged attempt; the deprecated clear is a no-op. */
    @Synchronized
    fun clearAcknowledged(
        context: Context,
        taskId: String,
        attemptId: String,
        acknowledged: Boolean,
    ): Boolean {
        // find reloads the slots, so the check runs against current storage rather than a caller's
        // copy.
        if (!canClear(find(context, attemptId), taskId, attemptId, acknowledged)) return false
        // Removes every slot with this attemptId, and the other slots keep their order.
        val encoded = encodeSlots(loadAll(context).filterNot { it.attemptId == attemptId })
        if (!prefs(context).edit().putString(KEY, encoded).commit()) {
            throw IllegalStateException("发布恢复记录清理失败")
        }
        return true
    }

    /**
     * Does nothing, so callers must move to clearAcknowledged to remove anything.
     */
    @Deprecated("Use clearAcknowledged with captured attemptId and delivery result")
    fun clear(context: Context, taskId: String) = Unit
}
