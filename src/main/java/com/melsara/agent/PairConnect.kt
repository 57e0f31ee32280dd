/*
 * Applies a parsed pairing payload to the device by saving and probing the LAN host first, then
 * exchanging the cloud pairing code for a device token. The cloud exchange is skipped when the
 * stored token already belongs to the account named in the payload. The LAN and cloud steps are
 * recorded separately in Result, and anySuccess is true if either one was set up. Every network
 * call rethrows CancellationException, so a cancelled coroutine stops instead of being reported as
 * a failed step.
 */
package com.melsara.agent

import android.content.Context
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * 仅凭一段二维码 / 扫到的文本，把设备绑到本地主机和 / 或云端账号。
 *
 *   - 二维码带局域网信息（host + code）→ 写入连接配置
 *   - 二维码带云端配对码 → 拿去换云端设备令牌，写入云端设备坐标
 *   - 本机已绑定到二维码里的同一云端账号时跳过换码
 *
 * 两件事各自独立：局域网是否连上，不影响云端是否绑定成功。
 * 两条都没成功才算失败。
 */
object PairConnect {

    /** 一次自动绑定的结果。 */
    data class Result(
        val lanSaved: Boolean,     // 局域网坐标已写入本机
        val lanReachable: Boolean, // 这一刻确实 ping 通了本机（并非只是存档）
        val cloudBound: Boolean,   // 云端设备令牌已就绪（刚换到或此前已有）
        val error: String?         // 失败原因
    ) {
        /** 局域网或云端至少有一条已建立。 */
        val anySuccess: Boolean get() = lanSaved || cloudBound
    }

    suspend fun apply(context: Context, payload: PairPayload): Result {
        var lanSaved = false
        var lanReachable = false

        if (payload.hasLan) {
            AgentPrefs.saveConnection(context, payload.address!!, payload.lanCode!!)
            AgentPrefs.clearDevice(context)
            lanSaved = true
            // 连通性只作参考，失败不影响后面的云端绑定。
            lanReachable = try {
                PcApi.get(context, "/api/agent/ping").ok
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            }
        }

        if (!payload.hasCloud) {
            // An error is reported only when nothing was saved, so a LAN-only code with no cloud
            // part still counts as a success with a null error.
            return Result(lanSaved, lanReachable, cloudBound = false,
                error = if (lanSaved) null else "二维码里没有可用的连接信息")
        }

        // 本机已绑定到同一云端账号时不再换码。
        val wantAccount = payload.accountId
        // Without an account id there is nothing to compare against, so the code is always
        // exchanged.
        if (wantAccount != null && alreadyBoundTo(context, wantAccount)) {
            return Result(lanSaved, lanReachable, cloudBound = true, error = null)
        }

        val res = try {
            GwApi.pair(context, payload.cloudCode!!)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A thrown exception ends the cloud step, but the LAN flags gathered above are still
            // returned.
            return Result(lanSaved, lanReachable, false, e.message ?: "")
        }
        if (!res.ok) {
            return Result(lanSaved, lanReachable, false, GwApi.messageOf(res))
        }

        // A body that is not valid JSON leaves json null, so the token is empty and the
        // missing-token branch below handles it.
        val json = runCatching { JSONObject(res.body) }.getOrNull()
        val token = json?.optString("token").orEmpty()
        if (token.isBlank()) {
            // 没有令牌就无法完成绑定
            return Result(lanSaved, lanReachable, false, "云端返回缺少设备令牌，请重新生成配对码")
        }

        // A missing deviceId is stored as an empty string; only the token decides whether binding
        // succeeded.
        AgentPrefs.setGwDevice(context, token, json?.optString("deviceId").orEmpty())
        return Result(lanSaved, lanReachable, cloudBound = true, error = null)
    }

    private suspend fun alreadyBoundTo(context: Context, accountId: String): Boolean {
        // With no stored token the device cannot be bound, so no profile request is made.
        if (AgentPrefs.gwToken(context).isEmpty()) return false
        return try {
            val res = GwApi.profile(context)
            // A missing account object is parsed from an empty JSON object, and any request or
            // parse failure counts as not bound, so the code exchange still runs.
            res.ok && GwApi.Account.fromJson(
                JSONObject(res.body).optJSONObject("account") ?: JSONObject()
            ).let { it.bound && it.accountId == accountId }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }
}
