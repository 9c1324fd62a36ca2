package com.velnenix.forceblend.backup;

/** Receives backup progress updates on the thread which runs the backup. */
@FunctionalInterface
public interface BackupProgressListener {

    /**
     * No-op listener for callers that ignore progress.
     */
    BackupProgressListener NONE = progress -> {};

    void onProgress(BackupProgress progress);
}
