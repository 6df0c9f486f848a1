package net.dravivel.nearby

interface StateStore {
    /** Load the persisted state for [slot]. */
    fun load(slot: String): LoadResult

    /** Persist [state] for [slot]; returns whether it was committed. */
    fun save(slot: String, state: ByteArray): Boolean

    /**
     * Absent means no entry is stored; Invalid means an entry exists but cannot be read.
     */
    sealed class LoadResult {
        object Absent : LoadResult()
        object Invalid : LoadResult()
        data class Loaded(val state: ByteArray) : LoadResult()
    }
}
