package com.velnenix.forceblend.backup;

import java.util.Objects;

/**
 * A snapshot of backup work.
 *
 * @param totalFiles total regular files included in the backup
 * @param totalBytes combined uncompressed size of the regular files
 * @param completedFiles regular files copied so far
 * @param completedBytes uncompressed bytes copied so far
 * @param currentEntry forward-slash relative path of the current source entry
 */
public record BackupProgress(
        long totalFiles,
        long totalBytes,
        long completedFiles,
        long completedBytes,
        String currentEntry
) {

    /**
     * Rejects negative counters and completed work beyond the totals. A listener can therefore
     * compute a fraction such as 512 of 1024 bytes, always between 0 and 1.
     */
    public BackupProgress {
        if (totalFiles < 0L || totalBytes < 0L || completedFiles < 0L || completedBytes < 0L) {
            throw new IllegalArgumentException("Backup progress counters cannot be negative");
        }
        if (completedFiles > totalFiles || completedBytes > totalBytes) {
            throw new IllegalArgumentException("Completed backup work cannot exceed the known totals");
        }
        Objects.requireNonNull(currentEntry, "currentEntry");
    }
}
