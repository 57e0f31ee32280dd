package com.melsara.agent

object PublishDurabilityGate {
    /**
     * Runs persist() to completion before action() is started.
     */
    fun <T> run(persist: () -> Unit, action: () -> T): T {
        // If persist() throws, action() never runs and the exception reaches the caller.
        persist()
        return action()
    }
}
