/*
 * Pairs a message id with its sealed bytes as a value type. Equality, hash and string form use the
 * array contents, so two records with the same id and equal bytes are equal even when they hold
 * distinct arrays.
 */
package net.dravivel.nearby;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

final class PendingSealedRecord {
   private final int messageId;

   private final @org.jetbrains.annotations.NotNull byte[] sealed;

   @Override
   public boolean equals(@org.jetbrains.annotations.Nullable Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof PendingSealedRecord)) {
         return false;
      } else {
         PendingSealedRecord other = (PendingSealedRecord)o;
         return this.messageId == other.messageId && Arrays.equals(this.sealed, other.sealed);
      }
   }

   @Override
   public int hashCode() {
      return Integer.hashCode(this.messageId) * 31 + Arrays.hashCode(this.sealed);
   }

   @Override
   public @org.jetbrains.annotations.NotNull String toString() {
      // Every byte of the sealed array is printed, so logging a large record produces long output.
      return "PendingSealedRecord(messageId=" + this.messageId + ", sealed=" + Arrays.toString(this.sealed) + ')';
   }

   public PendingSealedRecord(int messageId, @org.jetbrains.annotations.NotNull byte[] sealed) {
      Intrinsics.checkNotNullParameter(sealed, "sealed");
      this.messageId = messageId;
      // The array is kept by reference, so changing it later also changes this record's equality
      // and hash.
      this.sealed = sealed;
   }

   public final int getMessageId() {
      return this.messageId;
   }

   public final @org.jetbrains.annotations.NotNull byte[] getSealed() {
      return this.sealed;
   }
}
