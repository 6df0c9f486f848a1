package net.dravivel.nearby

import java.util.concurrent.ScheduledFuture

internal class ScheduledJob(
    val priority: Int,
    private val interval: Int,
    val generation: Int,
    val action: Receipt? = null
) {
    /**
     * Volatile so that a future set on one thread is seen by other threads.
     */
    @Volatile var future: ScheduledFuture<*>? = null
}
