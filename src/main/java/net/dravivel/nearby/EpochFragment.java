/*
 * Pairs an epoch number with a byte array as a value type. Its equality, hash and string form use
 * the array contents rather than the array object.
 */
package net.dravivel.nearby;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

final class EpochFragment {
  private final int epoch;

  private final @org.jetbrains.annotations.NotNull byte[] bytes;

  @Override
  public boolean equals(@org.jetbrains.annotations.Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof EpochFragment)) {
      return false;
    }
    EpochFragment other = (EpochFragment) o;
    // Two fragments with the same epoch and equal bytes are equal even when they hold different
    // array objects.
    return this.epoch == other.epoch && Arrays.equals(this.bytes, other.bytes);
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(this.epoch) * 31 + Arrays.hashCode(this.bytes);
  }

  @Override
  public @org.jetbrains.annotations.NotNull String toString() {
    return "EpochFragment(epoch=" + this.epoch + ", bytes=" + Arrays.toString(this.bytes) + ')';
  }

  public EpochFragment(int epoch, @org.jetbrains.annotations.NotNull byte[] bytes) {
    Intrinsics.checkNotNullParameter(bytes, "bytes");
    this.epoch = epoch;
    // The array is kept by reference, so the caller's later writes to it change this fragment's
    // equality and hash.
    this.bytes = bytes;
  }

  public final
         @org.jetbrains.annotations.NotNull byte[] getBytes() { return bytes; }

  public final int getEpoch() { return epoch; }
}
