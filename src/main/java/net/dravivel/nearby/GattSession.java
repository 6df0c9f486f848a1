/*
 * Groups a BluetoothGatt handle with the ids it was opened under, plus a slot for a scheduled
 * timeout task that is read and replaced through plain accessors.
 */
package net.dravivel.nearby;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.ScheduledFuture;

/**
 * Holds one GATT connection with its id and the radio generation it was opened under. Only the
 * timeout future can change after construction.
 */
final class GattSession {
  private final @org.jetbrains.annotations.NotNull BluetoothGatt gatt;

  private final int connectionId;

  private final int generation;

  /**
   * Volatile, so a future stored on one thread is seen by reads on other threads. It is null until
   * set and can be set back to null.
   */
  private volatile @org.jetbrains.annotations.Nullable ScheduledFuture timeoutFuture;

  public GattSession(
      int connectionId,
      int generation,
      @org.jetbrains.annotations.NotNull BluetoothGatt gatt) {
    Intrinsics.checkNotNullParameter(gatt, "gatt");
    this.connectionId = connectionId;
    this.generation = generation;
    this.gatt = gatt;
  }

  public final
         @org.jetbrains.annotations.NotNull BluetoothGatt getGatt() { return gatt; }

  public final int getConnectionId() { return connectionId; }

  public final int getGeneration() { return generation; }

  public final @org.jetbrains.annotations.Nullable ScheduledFuture getTimeoutFuture() {
    return timeoutFuture;
  }

  public final void setTimeoutFuture(
      @org.jetbrains.annotations.Nullable ScheduledFuture timeoutFuture) {
    this.timeoutFuture = timeoutFuture;
  }
}
