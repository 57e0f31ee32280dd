package com.melsara.agent

/** 一次 HTTP 调用的结果：ok 即 2xx，status 为状态码，body 为响应文本。 */
data class AgentResult(val ok: Boolean, val status: Int, val body: String)
