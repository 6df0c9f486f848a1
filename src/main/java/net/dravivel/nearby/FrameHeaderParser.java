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
   * Reads big-endian after the 2-byte prefix: an int message id at offset 2 and an unsigned short
   * fragment index at offset 6. Only the first 8 bytes are read.
   */
  public static final @Nullable Receipt parseHeaderV1(@NotNull byte[] bytes) {
    Intrinsics.checkNotNullParameter(bytes, "bytes");
    if (bytes.length < 14
        || (bytes[0] & 255) != 165
        || (bytes[1] & 255) != 1) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    ((Buffer) buffer).position(2);
    int messageId = buffer.getInt();
    // The mask keeps 0xFFFF as 65535 rather than -1.
    int fragmentIndex = buffer.getShort() & 65535;
    // An id with its top bit set reads as negative and is rejected.
    return messageId > 0 ? new Receipt(messageId, fragmentIndex) : null;
  }

  /**
   * Takes exactly 8 bytes: the prefix, an int message id and an unsigned short
   * fragment index.
   */
  public static final @Nullable Receipt parseHeaderV2(@NotNull byte[] bytes) {
    Intrinsics.checkNotNullParameter(bytes, "bytes");
    if (bytes.length != 8
        || (bytes[0] & 255) != 165
        || (bytes[1] & 255) != 2) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    ((Buffer) buffer).position(2);
    int messageId = buffer.getInt();
    int fragmentIndex = buffer.getShort() & 65535;
    return messageId > 0 ? new Receipt(messageId, fragmentIndex) : null;
  }
}
