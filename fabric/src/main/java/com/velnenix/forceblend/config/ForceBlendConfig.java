/*
 * Holds the user settings as an immutable record whose compact constructor rejects out-of-range
 * values, so every instance, DEFAULTS included, keeps the limits checked there. Zero is a sentinel
 * in two fields: no chunk limit, and one worker per reported processor; resolvedProcessingThreads
 * turns the thread setting into a concrete worker count.
 */
package com.velnenix.forceblend.config;

/**
 * User-facing ForceBlend settings.
 */
public record ForceBlendConfig(
        boolean automaticProcessingEnabled,
        boolean automaticBackupEnabled,
        boolean detailedLoggingEnabled,
        long maximumChunksPerRun,
        int processingThreads
) {
    /**
     * A limit of 0 means no per-run limit, so a valid limit is either 0 or a positive count.
     */
    public static final long UNLIMITED_CHUNKS = 0L;
    public static final int ALL_AVAILABLE_THREADS = 0;
    public static final int MAX_CONFIGURED_THREADS = 256;

    public static final ForceBlendConfig DEFAULTS = new ForceBlendConfig(
            true,
            false,
            false,
            UNLIMITED_CHUNKS,
            ALL_AVAILABLE_THREADS
    );

    public ForceBlendConfig {
        if (maximumChunksPerRun < 0L) {
            throw new IllegalArgumentException("Maximum chunks per run cannot be negative");
        }
        // Valid thread settings are 0 (all) or 1 through 256; anything else fails construction.
        if (processingThreads < ALL_AVAILABLE_THREADS
                || processingThreads > MAX_CONFIGURED_THREADS) {
            throw new IllegalArgumentException(
                    "Processing threads must be 'all' or between 1 and " + MAX_CONFIGURED_THREADS
            );
        }
    }

    public boolean hasChunkLimit() {
        return maximumChunksPerRun != UNLIMITED_CHUNKS;
    }

    public boolean usesAllAvailableThreads() {
        return processingThreads == ALL_AVAILABLE_THREADS;
    }

    /**
     * Never creates more workers than the computer currently reports.
     */
    public int resolvedProcessingThreads(int availableProcessors) {
        if (availableProcessors < 1) {
            throw new IllegalArgumentException("Available processors must be at least one");
        }
        // For example, 8 configured threads on 4 processors gives 4, while 0 on 12 processors
        // gives 12.
        return usesAllAvailableThreads()
                ? availableProcessors
                : Math.min(processingThreads, availableProcessors);
    }
}
