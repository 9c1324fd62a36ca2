/*
 * Carries one chunk's phase, region file name, chunk coordinates, outcome, selection flag and
 * elapsed time; the compact constructor rejects nulls and a blank file name.
 */
package com.velnenix.forceblend.processing;

import java.time.Duration;
import java.util.Objects;

/** Detailed progress event for a single chunk. */
public record ChunkProcessingEvent(
	ProcessingPhase phase,
	String regionFile,
	int chunkX,
	int chunkZ,
	ChunkModification outcome,
	boolean selected,
	Duration elapsed) {

	public ChunkProcessingEvent {
		Objects.requireNonNull(phase, "phase");
		Objects.requireNonNull(regionFile, "regionFile");
		Objects.requireNonNull(outcome, "outcome");
		Objects.requireNonNull(elapsed, "elapsed");
		if (regionFile.isBlank()) {
			throw new IllegalArgumentException("Region file must not be blank");
		}
		// Duration.ZERO passes; only a strictly negative elapsed time is rejected.
		if (elapsed.isNegative()) {
			throw new IllegalArgumentException("Elapsed time must not be negative");
		}
	}
}
