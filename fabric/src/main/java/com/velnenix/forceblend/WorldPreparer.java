/*
 * Prepares a world's Overworld for terrain blending unless a marker file already exists. It finds
 * the region folder, zips the existing .mca files as a backup, hands the folder and the version's
 * blending profile to WorldProcessor, then writes the marker and logs the counts from the returned
 * report. The marker is written only after processing returns, so a failed run leaves no marker
 * and the next call tries again. IOException and runtime failures from the backup, processing and
 * marker steps are rethrown as an IllegalStateException naming the level.
 */
package com.velnenix.forceblend;

import com.velnenix.forceblend.processing.ProcessingReport;
import com.velnenix.forceblend.processing.WorldProcessor;
import com.velnenix.forceblend.version.BlendingProfile;
import com.velnenix.forceblend.version.SupportedMinecraftVersions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WorldPreparer {
	public static final Logger LOGGER = LoggerFactory.getLogger("forceblendonce");
	private static final Path MODERN_OVERWORLD_PATH = Path.of("dimensions", "minecraft", "overworld");
	/**
	 * Resolved against the world root, not the chosen Overworld folder, so one marker gates the
	 * whole world.
	 */
	private static final String MARKER_FILE = "forceblendonce.json";

	private WorldPreparer() {}

	public static void prepare(String levelId, Path worldDirectory) {
		Path modernOverworld = worldDirectory.resolve(MODERN_OVERWORLD_PATH);
		// Falls back to the world root when dimensions/minecraft/overworld has no region
		// directory, as in a world that keeps region/ at its top level.
		Path overworldDirectory =
				Files.isDirectory(modernOverworld.resolve("region")) ? modernOverworld : worldDirectory;
		Path marker = worldDirectory.resolve(MARKER_FILE);
		if (Files.exists(marker)) {
			LOGGER.info("World '{}' was already prepared by ForceBlend Once, skipping", levelId);
			return;
		}

		// Evaluated before the try block, so a missing version escapes as this exception itself
		// rather than wrapped.
		String minecraftVersion = FabricLoader.getInstance()
				.getModContainer("minecraft")
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.orElseThrow(() -> new IllegalStateException("Minecraft version metadata is unavailable"));
		BlendingProfile profile = SupportedMinecraftVersions.profileFor(minecraftVersion);
		long startNanos = System.nanoTime();
		LOGGER.info("Scanning the current ForceBlend terrain frontier for world '{}' at {} using the {} marker",
				levelId, overworldDirectory, profile.format());

		try {
			// The backup is taken before any chunk is touched; it is null when there are no region
			// files, and that null is recorded in the marker.
			Path backup = backupRegions(worldDirectory, overworldDirectory.resolve("region"));

			ProcessingReport report = WorldProcessor.process(levelId, overworldDirectory, profile);
			writeMarker(marker, minecraftVersion, report, backup);
			long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
			if (report.regionFiles() == 0) {
				LOGGER.info("No existing Overworld region files require processing for world '{}' at {}",
						levelId, overworldDirectory.resolve("region"));
			}
			LOGGER.info(
					"ForceBlend completed the frontier scan for world '{}': {} regions, {} chunks discovered, {} complete frontier chunks selected, {} prepared, {} unsafe markers repaired, {} partial, interior, or native-migration chunks skipped, {} already prepared ({} ms)",
					levelId,
					report.regionFiles(),
					report.discoveredChunks(),
					report.frontierChunks(),
					report.preparedChunks(),
					report.repairedChunks(),
					report.skippedChunks(),
					report.alreadyPreparedChunks(),
					elapsedMillis);
		} catch (IOException | RuntimeException exception) {
			throw new IllegalStateException("ForceBlend could not safely prepare the Overworld for world '"
					+ levelId + "'", exception);
		}
	}

	/**
	 * Returns null when the region directory is absent or holds no .mca files, so no empty archive
	 * is created.
	 */
	private static Path backupRegions(Path worldDirectory, Path regionDirectory) throws IOException {
		if (!Files.isDirectory(regionDirectory)) {
			return null;
		}

		List<Path> regions;
		try (Stream<Path> files = Files.list(regionDirectory)) {
			// Sorting by path gives the archive a stable entry order.
			regions = files.filter(file -> file.getFileName().toString().endsWith(".mca"))
					.sorted()
					.toList();
		}
		if (regions.isEmpty()) {
			return null;
		}

		// Local time at one-second resolution, in the pattern yyyyMMdd-HHmmss.
		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		Path backup = worldDirectory.resolve("forceblendonce-backup-" + stamp + ".zip");
		try (OutputStream out = Files.newOutputStream(backup);
				ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Path region : regions) {
				// Entries are stored by file name under a flat region/ prefix, whichever folder
				// the files came from.
				zip.putNextEntry(new ZipEntry("region/" + region.getFileName()));
				Files.copy(region, zip);
				zip.closeEntry();
			}
		}
		LOGGER.info("ForceBlend Once saved {} region files to {}", regions.size(), backup);
		return backup;
	}

	private static void writeMarker(
			Path marker, String minecraftVersion, ProcessingReport report, Path backup) throws IOException {
		// The JSON is built by hand; the final empty string ends the file with a newline, and
		// backup holds only the zip's file name or a JSON null.
		String json = String.join("\n",
				"{",
				"  \"prepared\": \"" + LocalDateTime.now() + "\",",
				"  \"minecraft\": \"" + minecraftVersion + "\",",
				"  \"preparedChunks\": " + report.preparedChunks() + ",",
				"  \"backup\": " + (backup == null ? "null" : "\"" + backup.getFileName() + "\""),
				"}",
				"");
		Files.writeString(marker, json, StandardCharsets.UTF_8);
	}
}
