package net.dravivel.nearby;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledFuture;

/**
 * Per-peer send state. queueLimit is only stored here and nothing in this class enforces it.
 */
final class PeerSendState {
  private final int sessionId;

  private final int queueLimit;

  /**
   * The ArrayDeque is handed out as is and is not synchronized, so callers on several threads must
   * lock it themselves. Adding null throws.
   */
  private final @org.jetbrains.annotations.NotNull ArrayDeque<PendingSealedRecord> queue;

  /**
   * Volatile, unlike sequence, which gets no visibility guarantee across threads.
   */
  private volatile @org.jetbrains.annotations.Nullable ScheduledFuture flushTask;

  private int sequence;

  public PeerSendState(int sessionId, int queueLimit) {
    this.sessionId = sessionId;
    this.queueLimit = queueLimit;
    this.queue = new ArrayDeque();
  }

  public final int getSessionId() { return sessionId; }

  public final int getQueueLimit() { return queueLimit; }

  public final
         @org.jetbrains.annotations.NotNull ArrayDeque<PendingSealedRecord> getQueue() { return queue; }

  public final @org.jetbrains.annotations.Nullable ScheduledFuture getFlushTask() {
    return flushTask;
  }

  public final void setFlushTask(
      @org.jetbrains.annotations.Nullable ScheduledFuture flushTask) {
    this.flushTask = flushTask;
  }

  public final int getSequence() { return sequence; }

  public final void setSequence(int sequence) { this.sequence = sequence; }
}
