/*
 * Rebuilds one message from chunks that must arrive strictly in order. The constructor fixes the
 * expected chunk count and total size, and sizes the buffer to that total. appendChunk checks each
 * chunk against those values and appends it, and getPayload copies out whatever has been gathered
 * so far. Epoch, server side and creation time are only carried along, and isExpired compares the
 * creation time with the caller's clock.
 */
package net.dravivel.nearby;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ChunkAssembler {
   private final int messageId;

   private final int chunkCount;

   private final int payloadSize;

   private final long createdAt;

   private final int epoch;

   private final boolean serverSide;

   private final @org.jetbrains.annotations.NotNull ByteArrayOutputStream buffer;

   private int nextIndex;

   public final int getMessageId() {
      return this.messageId;
   }

   public final int getEpoch() {
      return this.epoch;
   }

   public final boolean getServerSide() {
      return this.serverSide;
   }

   /**
    * The test is strictly greater: with createdAt 1000 and maxAgeMs 5000, now 6000 is not expired
    * but 6001 is.
    */
   public final boolean isExpired(long now, long maxAgeMs) {
      return now - this.createdAt > maxAgeMs;
   }

   public final boolean appendChunk(int chunkIndex, int chunkCount, int payloadSize, @org.jetbrains.annotations.NotNull byte[] chunk) throws IOException {
      Intrinsics.checkNotNullParameter(chunk, "chunk");
      // A count or size that differs from the constructor values throws, and so does a skipped or
      // repeated index; with nextIndex 2, a resent chunk 1 throws.
      if (chunkCount == this.chunkCount
            && payloadSize == this.payloadSize
            && chunkIndex == this.nextIndex) {
         // Empty chunks, and any chunk that would push the buffer past payloadSize, are rejected
         // before anything is written.
         if (chunk.length == 0 || this.buffer.size() + chunk.length > this.payloadSize) {
            throw new IllegalArgumentException("Failed requirement.");
         } else {
            this.buffer.write(chunk);
            ++this.nextIndex;
            // On the last chunk the sizes must add up exactly to payloadSize. If they don't, this
            // throws after the write and the index advance have already happened; for example,
            // count 3 and size 10 with chunks of 4, 4 and 1 fails here.
            if (this.nextIndex == this.chunkCount && this.buffer.size() != this.payloadSize) {
               throw new IllegalArgumentException("Failed requirement.");
            } else {
               return this.nextIndex == this.chunkCount;
            }
         }
      } else {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   public final @org.jetbrains.annotations.NotNull byte[] getPayload() {
      return this.buffer.toByteArray();
   }

   public ChunkAssembler(int messageId, int chunkCount, int payloadSize, long createdAt, int epoch, boolean serverSide) {
      this.messageId = messageId;
      this.chunkCount = chunkCount;
      this.payloadSize = payloadSize;
      this.createdAt = createdAt;
      this.epoch = epoch;
      this.serverSide = serverSide;
      this.buffer = new ByteArrayOutputStream(this.payloadSize);
   }
}
