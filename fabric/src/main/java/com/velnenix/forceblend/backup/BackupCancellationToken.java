package com.velnenix.forceblend.backup;

/** Cooperative cancellation callback checked by backup jobs. */
@FunctionalInterface
public interface BackupCancellationToken {

    /**
     * Default token for callers that offer no cancellation. It never requests a stop.
     */
    BackupCancellationToken NEVER_CANCELLED = () -> false;

    boolean isCancellationRequested();
}
