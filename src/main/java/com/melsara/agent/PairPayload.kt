package com.melsara.agent

import java.net.URI
import java.net.URLDecoder

/**
 * 配对二维码解析出的内容。
 *
 * 认 melsara://pair?... 这样的自定义 scheme，
 * 另外也认一种 http(s) 配对地址写法，见 [parse]。
 */
data class PairPayload(
    val host: String?,
    val port: String?,
    /** 局域网 PIN。 */
    val lanCode: String?,
    /** 云端配对码。 */
    val cloudCode: String?,
    /** 配对码所属的云端账号，用来判断本机是否已绑定该账号。 */
    val accountId: String?
) {
    /** 局域网接口基址（http://host[:port]）。 */
    val address: String?
        get() = host?.takeIf { it.isNotBlank() }?.let {
            "http://$it" + (port?.takeIf(String::isNotBlank)?.let { p -> ":$p" } ?: "")
        }

    /** 二维码里带够了本机局域网直连所需的坐标。 */
    val hasLan: Boolean get() = address != null && !lanCode.isNullOrBlank()

    /** 二维码里带着云端配对码。 */
    val hasCloud: Boolean get() = !cloudCode.isNullOrBlank()

    companion object {
        // Eight characters from A–Z and 2–9, so 0 and 1 never match; input is uppercased first, so
        // "abcd2345" is kept as "ABCD2345".
        private val CLOUD = Regex("^[A-Z2-9]{8}$")
        private val LAN = Regex("^\\d{6}$")
        // Matches dot-separated labels of up to 63 letters, digits or inner hyphens, which also
        // covers dotted IPv4 addresses but not bracketed IPv6 literals.
        private val HOST = Regex("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$")
        private val PORT = Regex("^\\d{1,5}$")

        /** 解析失败返回 null。 */
        fun parse(raw: String): PairPayload? {
            val text = raw.trim()
            if (text.isEmpty()) return null

            val params: Map<String, String> = when {
                // The prefix test ignores case, and text with no '?' yields an empty map.
                text.startsWith("melsara://pair", ignoreCase = true) ->
                    queryOf(text.substringAfter('?', ""))

                text.startsWith("http://", ignoreCase = true) ||
                        text.startsWith("https://", ignoreCase = true) ->
                    fragmentQueryOf(text) ?: return null

                else -> return null
            }

            val host = params["host"]?.trim()?.takeIf(HOST::matches)
            val port = params["port"]?.trim()?.takeIf(PORT::matches)
            val lanCode = params["code"]?.trim()?.takeIf(LAN::matches)
            val cloudCode = params["cloud"]?.trim()?.uppercase()?.takeIf(CLOUD::matches)
            val accountId = params["account"]?.trim()
                ?.takeIf { it.isNotBlank() && it.length <= 64 }

            // Port is optional, so host plus code is enough for the LAN part.
            val lanOk = host != null && lanCode != null
            if (!lanOk && cloudCode == null) return null

            return PairPayload(
                host = host,
                port = port,
                lanCode = if (lanOk) lanCode else null,
                cloudCode = cloudCode,
                accountId = accountId
            )
        }

        /**
         * http(s) 二维码只认专用配对地址，避免普通网址扫码后被当成连接设置。
         */
        private fun fragmentQueryOf(text: String): Map<String, String>? {
            return try {
                val uri = URI(text)
                // "/app/pair/" passes after trimming the trailing slash, while "/pairing" does
                // not.
                if (!uri.path.orEmpty().trimEnd('/').endsWith("/pair")) return null
                // The raw fragment is used so that percent-escapes are decoded only once, in
                // queryOf.
                val params = queryOf(uri.rawFragment.orEmpty()).toMutableMap()
                if ("host" !in params && !uri.host.isNullOrBlank()) {
                    params["host"] = uri.host
                }
                // URI.port is -1 when the URL names no port, so no port is added in that case.
                if ("port" !in params && uri.port > 0) {
                    params["port"] = uri.port.toString()
                }
                params
            } catch (_: Exception) {
                null
            }
        }

        private fun queryOf(query: String): Map<String, String> =
            query.split('&').mapNotNull { pair ->
                val eq = pair.indexOf('=')
                // Entries without '=' or with an empty key are skipped; "a=" keeps an empty value,
                // and for repeated keys toMap keeps the last one.
                if (eq <= 0) null
                else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
            }.toMap()

        // A malformed escape such as a lone '%' leaves the text undecoded instead of failing the
        // scan; '+' decodes to a space.
        private fun decode(value: String) =
            runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
    }
}
