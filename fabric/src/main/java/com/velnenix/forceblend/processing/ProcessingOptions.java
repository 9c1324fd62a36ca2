/*
 * Validates the worker thread count and the chunk cap. Zero threads means one thread per
 * processor, and -1 means no cap.
 */
package com.velnenix.forceblend.processing;

/** Thread count and chunk limit for world processing. */
public record ProcessingOptions(int threadCount, int maximumChunks) {
	/** Uses one thread per available processor. */
	public static final int ALL_AVAILABLE_THREADS = 0;
	/** Processes all eligible chunks. */
	public static final int UNLIMITED_CHUNKS = -1;

	public static final ProcessingOptions DEFAULT = new ProcessingOptions(
		ALL_AVAILABLE_THREADS,
		UNLIMITED_CHUNKS);

	public ProcessingOptions {
		if (threadCount < 0) {
			throw new IllegalArgumentException("Thread count must be zero (all available) or positive");
		}
		// UNLIMITED_CHUNKS is -1, so -1 is the only negative value allowed.
		if (maximumChunks < UNLIMITED_CHUNKS) {
			throw new IllegalArgumentException("Maximum chunks must be -1 (unlimited), zero, or positive");
		}
	}

	public static ProcessingOptions defaults() {
		return DEFAULT;
	}

	public int effectiveThreadCount() {
		return threadCount == ALL_AVAILABLE_THREADS
			? Math.max(1, Runtime.getRuntime().availableProcessors())
			: threadCount;
	}

	public boolean hasChunkLimit() {
		return maximumChunks != UNLIMITED_CHUNKS;
	}

	/**
	 * Clamps the affected count to the cap. With maximumChunks 500 and 1200 affected chunks the
	 * result is 500. With -1 it stays 1200, and a cap of zero selects none.
	 */
	int selectedChunkCount(int affectedChunks) {
		return hasChunkLimit() ? Math.min(maximumChunks, affectedChunks) : affectedChunks;
	}
}
