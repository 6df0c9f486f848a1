package net.dravivel.nearby;

import kotlin.jvm.internal.Intrinsics;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decodes transfer frame headers. Returns null for frames with the wrong length, magic byte or
 * type, or with a non-positive id.
 */
public abstract class FrameHeaderParser {
  /**
   * Reads big-endian after the 2-byte prefix: an int id at offset 2 and an unsigned short count at
   * offset 6. Only the first 8 bytes are read.
   */
  public static final @Nullable Receipt parseHeaderV1(@NotNull byte[] bytes) {
    Intrinsics.checkNotNullParameter(bytes, "bytes");
    if (bytes.length < 14
        || (bytes[0] & (short) 255) != 165
        || (bytes[1] & (short) 255) != 1) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    ((Buffer) buffer).position(2);
    int transferId = buffer.getInt();
    // The mask keeps 0xFFFF as 65535 rather than -1.
    int fragmentCount = buffer.getShort() & 65535;
    // An id with its top bit set reads as negative and is rejected.
    return transferId > 0 ? new Receipt(transferId, fragmentCount) : null;
  }

  /**
   * Takes exactly 8 bytes: the prefix, an int epoch and an unsigned short.
   */
  public static final @Nullable Receipt parseHeaderV2(@NotNull byte[] bytes) {
    Intrinsics.checkNotNullParameter(bytes, "bytes");
    if (bytes.length != 8
        || (bytes[0] & (short) 255) != 165
        || (bytes[1] & (short) 255) != 2) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    ((Buffer) buffer).position(2);
    int epoch = buffer.getInt();
    int transferId = buffer.getShort() & 65535;
    return epoch > 0 ? new Receipt(epoch, transferId) : null;
  }
}
