package net.dravivel.nearby

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Splits a byte stream into frames, each sent as a 4-byte big-endian length and then that many
 * bytes. A partial frame is kept for the next call.
 */
internal class FrameDecoder(private val maxFrame: Int) {
    private val pending = ByteArrayOutputStream()

    fun feed(buffer: ByteArray, count: Int): List<ByteArray> {
        pending.write(buffer, 0, count)
        val bytes = ByteBuffer.wrap(pending.toByteArray())
        val frames = ArrayList<ByteArray>()
        while (bytes.remaining() >= 4) {
            val length = bytes.getInt(bytes.position())
            require(length in 1..maxFrame) { "Frame length $length is outside 1..$maxFrame" }
            if (bytes.remaining() - 4 < length) break
            bytes.position(bytes.position() + 4)
            frames += ByteArray(length).also { bytes.get(it) }
        }
        pending.reset()
        pending.write(bytes.array(), bytes.position(), bytes.remaining())
        return frames
    }
}
