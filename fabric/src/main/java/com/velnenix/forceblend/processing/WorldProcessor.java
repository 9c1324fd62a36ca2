/*
 * Public entry point for world processing. analyze checks the Overworld's region path and
 * delegates to RegionScanner to build a ProcessingPlan. apply passes a plan back to RegionScanner
 * to produce a ProcessingReport. process chains the two, so one listener sees both stages. The
 * shorter overloads fill in the default options or the no-op listener.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.version.BlendingProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;

/** Analyzes and rewrites a Minecraft world's Overworld region files. */
public final class WorldProcessor {
	private static final String REGION_DIRECTORY_NAME = "region";

	private WorldProcessor() {
	}

	/** Analyzes and applies in one step with the default options. */
	public static ProcessingReport process(String levelId, Path overworldDirectory, BlendingProfile profile)
		throws IOException {
		return process(
			levelId,
			overworldDirectory,
			profile,
			ProcessingOptions.DEFAULT,
			ProcessingProgressListener.NO_OP);
	}

	public static ProcessingReport process(
		String levelId,
		Path overworldDirectory,
		BlendingProfile profile,
		ProcessingOptions options,
		ProcessingProgressListener progressListener) throws IOException {
		// analyze finishes completely before apply starts, and its plan goes straight to apply
		// with the same listener.
		return apply(analyze(levelId, overworldDirectory, profile, options, progressListener), progressListener);
	}

	/** Builds a plan without modifying the world. */
	public static ProcessingPlan analyze(
		String levelId,
		Path overworldDirectory,
		BlendingProfile profile,
		ProcessingOptions options) throws IOException {
		return analyze(levelId, overworldDirectory, profile, options, ProcessingProgressListener.NO_OP);
	}

	public static ProcessingPlan analyze(
		String levelId,
		Path overworldDirectory,
		BlendingProfile profile,
		ProcessingOptions options,
		ProcessingProgressListener progressListener) throws IOException {
		Objects.requireNonNull(levelId, "levelId");
		Objects.requireNonNull(overworldDirectory, "overworldDirectory");
		Objects.requireNonNull(profile, "profile");
		Objects.requireNonNull(options, "options");
		Objects.requireNonNull(progressListener, "progressListener");

		// Normalizing first removes . and .. segments, so the containment check below compares
		// resolved paths and throws before any scanning.
		Path normalizedOverworld = overworldDirectory.toAbsolutePath().normalize();
		Path regionDirectory = normalizedOverworld.resolve(REGION_DIRECTORY_NAME).normalize();
		if (!regionDirectory.startsWith(normalizedOverworld)) {
			throw new IOException("Region directory resolves outside the selected Overworld: " + regionDirectory);
		}
		// Rejects a symbolic link as the region directory itself. The checks below use
		// NOFOLLOW_LINKS, so they describe the path entry and not a link target.
		if (Files.isSymbolicLink(regionDirectory)) {
			throw new IOException("Symbolic links are not allowed for the region directory: " + regionDirectory);
		}
		// A missing region directory is passed through to RegionScanner; only an existing entry
		// that is not a directory throws.
		if (Files.exists(regionDirectory, LinkOption.NOFOLLOW_LINKS)
			&& !Files.isDirectory(regionDirectory, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("The Overworld region path is not a directory: " + regionDirectory);
		}
		return RegionScanner.analyze(
			levelId,
			normalizedOverworld,
			regionDirectory,
			profile,
			options,
			progressListener);
	}

	/** Applies a previously analyzed plan. */
	public static ProcessingReport apply(ProcessingPlan plan) throws IOException {
		return apply(plan, ProcessingProgressListener.NO_OP);
	}

	public static ProcessingReport apply(ProcessingPlan plan, ProcessingProgressListener progressListener)
		throws IOException {
		return RegionScanner.apply(plan, progressListener);
	}
}
