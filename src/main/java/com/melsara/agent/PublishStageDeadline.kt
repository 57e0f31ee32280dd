package com.melsara.agent

class PublishStageDeadline(
    private val schedule: (delayMs: Long, action: () -> Unit) -> (() -> Unit),
) {
    private var cancelScheduled: (() -> Unit)? = null
    private var generation = 0L

    fun arm(timeoutMs: Long, onTimeout: () -> Unit) {
        require(timeoutMs > 0) { "Stage timeout must be positive" }
        cancel()
        // The callback keeps the generation it was armed with; after cancel() or another arm()
        // they differ and a late timeout does nothing.
        val ticket = generation
        cancelScheduled = schedule(timeoutMs) {
            if (generation == ticket) {
                // State is cleared before onTimeout runs, so onTimeout may call arm() again.
                generation++
                cancelScheduled = null
                onTimeout()
            }
        }
    }

    fun cancel() {
        generation++
        val pending = cancelScheduled
        cancelScheduled = null
        pending?.invoke()
    }
}
