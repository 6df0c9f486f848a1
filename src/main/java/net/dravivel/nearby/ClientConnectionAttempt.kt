package net.dravivel.nearby

/**
 * One guest connectGatt call. attached is set once its GATT is published; abandoned once a
 * callback saw it before that and closed it.
 */
internal class ClientConnectionAttempt(val connectionId: Int, val generation: Int) {
    @Volatile var attached = false
    @Volatile var abandoned = false
}
