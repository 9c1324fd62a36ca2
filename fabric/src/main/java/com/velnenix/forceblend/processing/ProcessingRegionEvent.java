/*
 * Reports one region file's state in a phase, with its chunk count and duration. The constructor
 * rejects nulls, a blank file name, and a negative count or duration.
 */
package com.velnenix.forceblend.processing;

import java.time.Duration;
import java.util.Objects;

/** Start, completion or failure of work on one region file. */
public record ProcessingRegionEvent(
	ProcessingPhase phase,
	RegionEventState state,
	String regionFile,
	int chunks,
	Duration duration) {

	public ProcessingRegionEvent {
		Objects.requireNonNull(phase, "phase");
		Objects.requireNonNull(state, "state");
		Objects.requireNonNull(regionFile, "regionFile");
		Objects.requireNonNull(duration, "duration");
		if (regionFile.isBlank()) {
			throw new IllegalArgumentException("Region file must not be blank");
		}
		// Zero chunks and a zero duration are both accepted.
		if (chunks < 0 || duration.isNegative()) {
			throw new IllegalArgumentException("Region event totals must not be negative");
		}
	}
}
