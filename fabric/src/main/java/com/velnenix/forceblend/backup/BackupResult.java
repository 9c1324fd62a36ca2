/*
 * Wraps a finished backup archive with its file and byte counts, absolutizing the path and
 * rejecting negative counts.
 */
package com.velnenix.forceblend.backup;

import java.nio.file.Path;
import java.util.Objects;

/** The completed archive and the number of files/bytes it contains. */
public record BackupResult(
        Path archive,
        long files,
        long uncompressedBytes
) {

    public BackupResult {
        Objects.requireNonNull(archive, "archive");
        // Normalizing here keeps the stored path absolute whatever form the caller passed.
        archive = archive.toAbsolutePath().normalize();
        if (files < 0L || uncompressedBytes < 0L) {
            throw new IllegalArgumentException("Backup result counters cannot be negative");
        }
    }
}
