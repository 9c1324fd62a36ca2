/*
 * Holds everything needed to apply a world analysis later: the level and its directories, the
 * profile and options used, the totals, the analysis time, the per-region plans and a count of
 * chunks already prepared. Every field is set once, and the region list is copied with List.copyOf
 * so it cannot be changed through the plan. empty builds a plan with zero totals and no regions.
 * Public accessors expose summary data, while regionDirectory, regions and alreadyPreparedChunks
 * stay package-private for the scanner.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.version.BlendingProfile;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Immutable result of a world analysis that can later be applied. */
public final class ProcessingPlan {
	private final String levelId;
	private final Path overworldDirectory;
	private final Path regionDirectory;
	private final BlendingProfile profile;
	private final ProcessingOptions options;
	private final ProcessingPlanSummary summary;
	private final Duration analysisDuration;
	private final List<PlannedRegion> regions;
	private final int alreadyPreparedChunks;

	ProcessingPlan(
		String levelId,
		Path overworldDirectory,
		Path regionDirectory,
		BlendingProfile profile,
		ProcessingOptions options,
		ProcessingPlanSummary summary,
		Duration analysisDuration,
		List<PlannedRegion> regions,
		int alreadyPreparedChunks) {
		this.levelId = Objects.requireNonNull(levelId, "levelId");
		this.overworldDirectory = Objects.requireNonNull(overworldDirectory, "overworldDirectory");
		this.regionDirectory = Objects.requireNonNull(regionDirectory, "regionDirectory");
		this.profile = Objects.requireNonNull(profile, "profile");
		this.options = Objects.requireNonNull(options, "options");
		this.summary = Objects.requireNonNull(summary, "summary");
		this.analysisDuration = Objects.requireNonNull(analysisDuration, "analysisDuration");
		// List.copyOf also throws NullPointerException for a null list or null elements.
		this.regions = List.copyOf(regions);
		if (alreadyPreparedChunks < 0) {
			throw new IllegalArgumentException("Already-prepared chunks must not be negative");
		}
		this.alreadyPreparedChunks = alreadyPreparedChunks;
	}

	static ProcessingPlan empty(
		String levelId,
		Path overworldDirectory,
		Path regionDirectory,
		BlendingProfile profile,
		ProcessingOptions options) {
		// All-zero totals satisfy every consistency check in ProcessingPlanSummary.
		return new ProcessingPlan(
			levelId,
			overworldDirectory,
			regionDirectory,
			profile,
			options,
			new ProcessingPlanSummary(0, 0, 0, 0, 0, 0, 0, 0, 0L, 0L),
			Duration.ZERO,
			List.of(),
			0);
	}

	public String levelId() {
		return levelId;
	}

	public Path overworldDirectory() {
		return overworldDirectory;
	}

	public BlendingProfile profile() {
		return profile;
	}

	public ProcessingOptions options() {
		return options;
	}

	public ProcessingPlanSummary summary() {
		return summary;
	}

	public Duration analysisDuration() {
		return analysisDuration;
	}

	/** Estimates the apply time by scaling the analysis time by the selected share of the work. */
	public Optional<Duration> estimatedApplyDuration() {
		// When nothing is selected there is nothing to apply, so this returns before the divisions
		// below.
		if (summary.selectedChunks() == 0) {
			return Optional.of(Duration.ZERO);
		}

		// Without a measured time, or with no bytes or chunks, there is nothing to scale, so the
		// estimate is unknown rather than zero.
		if (analysisDuration.isZero() || summary.analyzedRegionBytes() == 0L
			|| summary.discoveredChunks() == 0) {
			return Optional.empty();
		}

		double byteRatio = (double) summary.selectedRegionBytes() / summary.analyzedRegionBytes();
		double chunkRatio = (double) summary.selectedChunks() / summary.discoveredChunks();
		// Takes the larger share. Example: a 10 s analysis with 40 of 200 bytes (0.2) and 30 of
		// 100 chunks (0.3) estimates 3 s.
		double workRatio = Math.max(byteRatio, chunkRatio);
		double estimatedNanos = analysisDuration.toNanos() * workRatio;
		// Caps the result at Long.MAX_VALUE on overflow, and otherwise raises tiny estimates to at
		// least one millisecond.
		long boundedNanos = estimatedNanos >= Long.MAX_VALUE
			? Long.MAX_VALUE
			: Math.max(1_000_000L, (long) estimatedNanos);
		return Optional.of(Duration.ofNanos(boundedNanos));
	}

	Path regionDirectory() {
		return regionDirectory;
	}

	List<PlannedRegion> regions() {
		return regions;
	}

	int alreadyPreparedChunks() {
		return alreadyPreparedChunks;
	}
}
