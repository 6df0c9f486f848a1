package net.dravivel.nearby

/**
 * The message id and fragment index of a parsed fragment header, compared by content.
 */
data class Receipt(val messageId: Int, val fragmentIndex: Int)
