package com.velnenix.forceblend.processing;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Immutable progress snapshot. */
public record ProcessingProgress(
	ProcessingPhase phase,
	int completedRegions,
	int totalRegions,
	int completedChunks,
	int totalChunks,
	int affectedChunks,
	List<String> activeRegions,
	Duration elapsed) {
	/** Indicates that a value is not known in the current operation phase. */
	public static final int UNKNOWN_TOTAL = -1;

	public ProcessingProgress {
		Objects.requireNonNull(phase, "phase");
		Objects.requireNonNull(activeRegions, "activeRegions");
		Objects.requireNonNull(elapsed, "elapsed");
		if (completedRegions < 0 || totalRegions < 0 || completedRegions > totalRegions) {
			throw new IllegalArgumentException("Invalid region progress");
		}
		// totalChunks may be -1 while the chunk total is unknown. Completed chunks are then not
		// bounded by it.
		if (completedChunks < 0 || totalChunks < UNKNOWN_TOTAL) {
			throw new IllegalArgumentException("Invalid chunk progress");
		}
		if (totalChunks != UNKNOWN_TOTAL && completedChunks > totalChunks) {
			throw new IllegalArgumentException("Completed chunks exceed the known total");
		}
		if (affectedChunks < 0) {
			throw new IllegalArgumentException("Affected chunks must not be negative");
		}
		if (elapsed.isNegative()) {
			throw new IllegalArgumentException("Elapsed time must not be negative");
		}
		// The copy makes the list unmodifiable and rejects null labels.
		activeRegions = List.copyOf(activeRegions);
	}

	/** Returns a best-effort fraction in the range from zero to one. */
	public double completionFraction() {
		// Chunk counts take priority, then region counts. With neither, only the finished phases
		// report one.
		if (totalChunks > 0) {
			return (double) completedChunks / totalChunks;
		}
		if (totalRegions > 0) {
			return (double) completedRegions / totalRegions;
		}
		return phase == ProcessingPhase.ANALYSIS_COMPLETE || phase == ProcessingPhase.COMPLETE ? 1.0 : 0.0;
	}

	/** Returns the first active region label, if any. */
	public Optional<String> currentRegion() {
		return activeRegions.isEmpty() ? Optional.empty() : Optional.of(activeRegions.get(0));
	}

	/**
	 * Estimates the remaining time from the observed throughput of the current phase. The value is
	 * empty until some work has been completed.
	 */
	public Optional<Duration> estimatedRemaining() {
		final long completedWork;
		final long totalWork;
		if (totalChunks > 0) {
			completedWork = completedChunks;
			totalWork = totalChunks;
		} else if (totalRegions > 0) {
			completedWork = completedRegions;
			totalWork = totalRegions;
		} else if (phase == ProcessingPhase.ANALYSIS_COMPLETE || phase == ProcessingPhase.COMPLETE) {
			return Optional.of(Duration.ZERO);
		} else {
			return Optional.empty();
		}

		// With no work done there is no throughput to extrapolate from.
		if (completedWork == 0L) {
			return Optional.empty();
		}
		if (completedWork >= totalWork) {
			return Optional.of(Duration.ZERO);
		}

		// Elapsed time is scaled by remaining over completed work. For example, 30 s for 100 of
		// 400 chunks gives 90 s.
		double remainingNanos = (double) elapsed.toNanos()
			* (totalWork - completedWork) / completedWork;
		// Clamps results beyond the long range.
		long boundedNanos = remainingNanos >= Long.MAX_VALUE
			? Long.MAX_VALUE
			: Math.max(0L, (long) remainingNanos);
		return Optional.of(Duration.ofNanos(boundedNanos));
	}
}
