package net.dravivel.nearby;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledFuture;

/**
 * Per-peer send state: the records queued for one epoch while the MTU is settled, and the radio
 * generation they were queued under.
 */
final class PeerSendState {
  private final int epoch;

  private final int generation;

  /**
   * The ArrayDeque is handed out as is and is not synchronized, so callers on several threads must
   * lock it themselves. Adding null throws.
   */
  private final @org.jetbrains.annotations.NotNull ArrayDeque<PendingSealedRecord> queue;

  /**
   * Volatile, unlike queuedBytes, which gets no visibility guarantee across threads.
   */
  private volatile @org.jetbrains.annotations.Nullable ScheduledFuture flushTask;

  private int queuedBytes;

  public PeerSendState(int epoch, int generation) {
    this.epoch = epoch;
    this.generation = generation;
    this.queue = new ArrayDeque<>();
  }

  public final int getEpoch() { return epoch; }

  public final int getGeneration() { return generation; }

  public final
         @org.jetbrains.annotations.NotNull ArrayDeque<PendingSealedRecord> getQueue() { return queue; }

  public final @org.jetbrains.annotations.Nullable ScheduledFuture getFlushTask() {
    return flushTask;
  }

  public final void setFlushTask(
      @org.jetbrains.annotations.Nullable ScheduledFuture flushTask) {
    this.flushTask = flushTask;
  }

  public final int getQueuedBytes() { return queuedBytes; }

  public final void setQueuedBytes(int queuedBytes) { this.queuedBytes = queuedBytes; }
}
