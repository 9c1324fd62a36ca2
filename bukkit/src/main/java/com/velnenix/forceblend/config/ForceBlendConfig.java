/*
 * Holds the validated operator settings as an immutable record, where zero is a sentinel value. A
 * zero chunk limit means no limit, and zero threads means every available processor. The compact
 * constructor rejects out-of-range values, so every instance, DEFAULTS included, stays within
 * those ranges, and resolvedProcessingThreads turns the thread setting into a concrete count for
 * the current machine.
 */
package com.velnenix.forceblend.config;

import java.util.Objects;

/**
 * Immutable ForceBlend operator settings.
 */
public record ForceBlendConfig(boolean automaticProcessingEnabled,
                               boolean automaticBackupEnabled,
                               boolean detailedLoggingEnabled,
                               long maximumChunksPerRun,
                               int processingThreads,
                               RunMode runMode) {

    public static final long UNLIMITED_CHUNKS = 0L;
    public static final int ALL_AVAILABLE_THREADS = 0;
    public static final int MAX_CONFIGURED_THREADS = 256;

    public static final ForceBlendConfig DEFAULTS = new ForceBlendConfig(
            true,
            true,
            false,
            UNLIMITED_CHUNKS,
            ALL_AVAILABLE_THREADS,
            RunMode.ONCE
    );

    /**
     * Every construction path, the five-argument constructor included, runs these checks, so a
     * negative chunk limit, a thread count below zero or above 256, or a null run mode throws
     * instead of producing an instance.
     */
    public ForceBlendConfig {
        Objects.requireNonNull(runMode, "runMode");
        if (maximumChunksPerRun < 0) {
            throw new IllegalArgumentException("Maximum chunks per run cannot be negative");
        }
        if (processingThreads < ALL_AVAILABLE_THREADS || processingThreads > MAX_CONFIGURED_THREADS) {
            throw new IllegalArgumentException("Processing threads must be 'all' or between 1 and " + MAX_CONFIGURED_THREADS);
        }
    }


    /**
     * Fills in RunMode.ONCE for callers that do not choose a run mode.
     */
    public ForceBlendConfig(boolean automaticProcessingEnabled,
                            boolean automaticBackupEnabled,
                            boolean detailedLoggingEnabled,
                            long maximumChunksPerRun,
                            int processingThreads) {
        this(
                automaticProcessingEnabled,
                automaticBackupEnabled,
                detailedLoggingEnabled,
                maximumChunksPerRun,
                processingThreads,
                RunMode.ONCE
        );
    }

    public boolean hasChunkLimit() {
        return maximumChunksPerRun != UNLIMITED_CHUNKS;
    }

    public boolean usesAllAvailableThreads() {
        return processingThreads == ALL_AVAILABLE_THREADS;
    }

    /**
     * Caps the configured count at the machine's processors: with 4 available, a setting of 8
     * gives 4, a setting of 2 gives 2, and 0 (all) gives 4.
     */
    public int resolvedProcessingThreads(int availableProcessors) {
        if (availableProcessors < 1) {
            throw new IllegalArgumentException("Available processors must be at least one");
        }
        return usesAllAvailableThreads() ? availableProcessors : Math.min(processingThreads, availableProcessors);
    }
}
