/*
 * Pairs an epoch, token, generation and optional receipt with a volatile future assigned after
 * construction.
 */
package net.dravivel.nearby

import java.util.concurrent.ScheduledFuture

internal class ScheduledJob(
    val epoch: Int,
    private val token: Int,
    val generation: Int,
    val expectedReceipt: Receipt? = null
) {
    @Volatile var future: ScheduledFuture<*>? = null
}
