package net.dravivel.nearby

/**
 * The two ints of a parsed fragment header, compared by content.
 */
data class Receipt(val first: Int, val second: Int)
