/*
 * Decides, before a world opens, whether its Overworld region data is analyzed and rewritten.
 * beforeWorldOpen finds the world folder and loads the config. When automatic processing is off it
 * asks the user first. It then runs WorldProcessor.analyze, asks the user again if any chunks were
 * selected, optionally makes a backup, and runs WorldProcessor.apply on the same plan. A single
 * anonymous progress listener serves both analysis and apply: it logs when detailed logging is on
 * and forwards each update to whichever window is held in a shared AtomicReference. A false result
 * stops the world from opening, and caught failures are shown to the user and also give false.
 */
package com.velnenix.forceblend.client;

import static com.velnenix.forceblend.client.ForceBlendClient.LOGGER;

import com.velnenix.forceblend.backup.BackupCancellationToken;
import com.velnenix.forceblend.backup.BackupProgress;
import com.velnenix.forceblend.backup.BackupResult;
import com.velnenix.forceblend.backup.WorldBackupService;
import com.velnenix.forceblend.client.config.ForceBlendConfigController;
import com.velnenix.forceblend.client.ui.ForceBlendDesktopUi;
import com.velnenix.forceblend.client.ui.ForceBlendProgressWindow;
import com.velnenix.forceblend.client.ui.PreAnalysisDecision;
import com.velnenix.forceblend.client.ui.ProcessingProgressView;
import com.velnenix.forceblend.client.ui.WorldAnalysisView;
import com.velnenix.forceblend.client.ui.WorldOpenDecision;
import com.velnenix.forceblend.config.ForceBlendConfig;
import com.velnenix.forceblend.processing.ChunkProcessingEvent;
import com.velnenix.forceblend.processing.ProcessingOptions;
import com.velnenix.forceblend.processing.ProcessingPhase;
import com.velnenix.forceblend.processing.ProcessingPlan;
import com.velnenix.forceblend.processing.ProcessingPlanSummary;
import com.velnenix.forceblend.processing.ProcessingProgress;
import com.velnenix.forceblend.processing.ProcessingProgressListener;
import com.velnenix.forceblend.processing.ProcessingRegionEvent;
import com.velnenix.forceblend.processing.ProcessingReport;
import com.velnenix.forceblend.processing.WorldProcessor;
import com.velnenix.forceblend.version.BlendingProfile;
import com.velnenix.forceblend.version.SupportedMinecraftVersions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.loader.api.FabricLoader;

/// Coordinates configured world processing and opening-decision views.
public final class WorldOpenHandler {
    /**
     * The apply step asks for a visible progress window when at least this many chunks are
     * selected.
     */
    private static final int PROGRESS_WINDOW_CHUNK_THRESHOLD = 1000;
    /**
     * The analysis window opens once an ANALYZING update reports at least this many total regions.
     */
    private static final int ANALYSIS_WINDOW_REGION_THRESHOLD = 8;
    /**
     * An estimated apply time of two seconds or more also asks for a visible progress window.
     */
    private static final Duration PROGRESS_WINDOW_DURATION_THRESHOLD = Duration.ofSeconds(2);
    /**
     * Fallback throughput rates used by fallbackEstimate when the plan gives no estimate; the byte
     * rate below is 150 MiB, or 157,286,400 bytes, per second.
     */
    private static final long FALLBACK_CHUNKS_PER_SECOND = 3000;
    private static final long FALLBACK_BYTES_PER_SECOND = 150L * 1024L * 1024L;
    /**
     * Newer world layout; it is used only when its region subfolder exists.
     */
    private static final Path MODERN_OVERWORLD_PATH = Path.of("dimensions", "minecraft", "overworld");

    /**
     * Only static members; no instances.
     */
    private WorldOpenHandler() {
    }

    /// Processes the selected world directly or reports why it cannot be processed.
    ///
    /// @param levelId the world identifier
    /// @return `true` when the world may continue opening
    public static boolean beforeWorldOpen(String levelId) {
        // The saves path is made absolute and normalized so the startsWith check below compares
        // like with like.
        Path savesDirectory = FabricLoader.getInstance().getGameDir()
                .resolve("saves")
                .toAbsolutePath()
                .normalize();
        // A level id such as "../x" normalizes to a sibling of saves and is rejected; this throw
        // sits outside the try, so it reaches the caller rather than showFailure.
        Path worldDirectory = savesDirectory.resolve(levelId).normalize();
        if (!worldDirectory.startsWith(savesDirectory)) {
            throw new IllegalArgumentException(
                    "World id resolves outside the Minecraft saves directory: " + levelId
            );
        }
        Path modernOverworld = worldDirectory.resolve(MODERN_OVERWORLD_PATH);
        // Falls back to the world root itself when the newer layout has no region folder.
        Path overworldDirectory = Files.isDirectory(modernOverworld.resolve("region"))
                ? modernOverworld
                : worldDirectory;
        // Unlike the client entrypoint, missing version metadata throws here, and it also escapes
        // outside the try block.
        String minecraftVersion = FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElseThrow(() -> new IllegalStateException("Minecraft version metadata is unavailable"));
        BlendingProfile profile = SupportedMinecraftVersions.profileFor(minecraftVersion);
        ForceBlendConfig config = ForceBlendConfigController.load();
        // With automatic processing off, only CANCEL and ENTER_UNCHANGED return early; any other
        // choice continues into analysis.
        if (!config.automaticProcessingEnabled()) {
            PreAnalysisDecision preAnalysisDecision = ForceBlendDesktopUi.choosePreAnalysisAction(levelId);
            if (preAnalysisDecision == PreAnalysisDecision.CANCEL) {
                LOGGER.info("World '{}' opening was cancelled before ForceBlend analysis", levelId);
                return false;
            }
            if (preAnalysisDecision == PreAnalysisDecision.ENTER_UNCHANGED) {
                LOGGER.info("Entering world '{}' without ForceBlend analysis or modification", levelId);
                return true;
            }
        }

        // Turns the long config limit into the int limit that ProcessingOptions expects.
        int maximumChunks = maximumChunks(config.maximumChunksPerRun());
        int processingThreads = config.resolvedProcessingThreads(Runtime.getRuntime().availableProcessors());
        ProcessingOptions options = new ProcessingOptions(processingThreads, maximumChunks);
        // Holds the window the listener currently updates. It starts as hidden(), is swapped for
        // the analysis window, then for the apply window, and is reset to hidden() after each. The
        // listener reads it on every progress call.
        AtomicReference<ForceBlendProgressWindow> progressWindow =
                new AtomicReference<>(ForceBlendProgressWindow.hidden());
        // Lets at most one analysis window open, even when many updates pass the region threshold.
        AtomicBoolean analysisWindowRequested = new AtomicBoolean();

        ProcessingProgressListener progressListener = new ProcessingProgressListener() {
            @Override
            public void onProgress(ProcessingProgress progress) {
                if (config.detailedLoggingEnabled()) {
                    logDetailedProgress(levelId, progress);
                }
                // compareAndSet is checked last, so the flag only flips once the phase and region
                // count already qualify.
                if (progress.phase() == ProcessingPhase.ANALYZING
                        && progress.totalRegions() >= ANALYSIS_WINDOW_REGION_THRESHOLD
                        && analysisWindowRequested.compareAndSet(false, true)) {
                    progressWindow.set(ForceBlendDesktopUi.openProgress(levelId, true));
                }
                // Runs after the possible swap, so the update that crossed the threshold is also
                // the first one the new window receives.
                progressWindow.get().update(toProgressView(progress));
            }

            @Override
            public boolean detailedEventsEnabled() {
                // Mirrors the config flag; the two event methods below log without checking it
                // themselves.
                return config.detailedLoggingEnabled();
            }

            @Override
            public void onRegionEvent(ProcessingRegionEvent event) {
                LOGGER.info(
                        "ForceBlend region event for '{}': phase={}, state={}, region={}, chunks={}, duration={} ms",
                        levelId,
                        event.phase(),
                        event.state(),
                        event.regionFile(),
                        event.chunks(),
                        event.duration().toMillis()
                );
            }

            @Override
            public void onChunkEvent(ChunkProcessingEvent event) {
                LOGGER.info(
                        "ForceBlend chunk event for '{}': phase={}, region={}, chunk=[{}, {}], outcome={}, selected={}, elapsed={} ms",
                        levelId,
                        event.phase(),
                        event.regionFile(),
                        event.chunkX(),
                        event.chunkZ(),
                        event.outcome(),
                        event.selected(),
                        event.elapsed().toMillis()
                );
            }
        };

        // Taken before analysis, so the total workflow time covers analysis, prompts, backup and
        // apply.
        long startNanos = System.nanoTime();
        LOGGER.info(
                "Analyzing the current ForceBlend terrain frontier for world '{}' at {} using the {} marker",
                levelId,
                overworldDirectory,
                profile.format()
        );
        // Any IOException or RuntimeException from analysis through apply closes the current
        // window, is shown to the user and yields false.
        try {
            ProcessingPlan plan = WorldProcessor.analyze(
                    levelId,
                    overworldDirectory,
                    profile,
                    options,
                    progressListener
            );
            ProcessingPlanSummary summary = plan.summary();
            // The reference is swapped to hidden() before closing, so later updates never reach
            // the closed analysis window.
            ForceBlendProgressWindow analysisWindow = progressWindow.getAndSet(ForceBlendProgressWindow.hidden());
            analysisWindow.close();

            // With nothing selected, the user is told and the world opens with no prompt and no
            // backup.
            if (summary.selectedChunks() == 0) {
                LOGGER.info(
                        "ForceBlend found no chunks selected for preparation in world '{}' ({} scanned, {} affected)",
                        levelId,
                        summary.discoveredChunks(),
                        summary.affectedChunks()
                );
                ForceBlendDesktopUi.showNoChanges(levelId);
                return true;
            }

            // The plan's own estimate wins; the throughput fallback applies only when the plan has
            // none.
            Duration estimatedDuration = plan.estimatedApplyDuration()
                    .orElseGet(() -> fallbackEstimate(summary));
            WorldOpenDecision decision = ForceBlendDesktopUi.chooseWorldAction(
                    levelId,
                    new WorldAnalysisView(
                            summary.affectedChunks(),
                            summary.selectedChunks(),
                            summary.deferredChunks(),
                            summary.affectedRegions(),
                            summary.discoveredChunks(),
                            estimatedDuration
                    ),
                    config.automaticBackupEnabled()
            );
            if (decision == WorldOpenDecision.CANCEL) {
                LOGGER.info("World '{}' opening was cancelled from the ForceBlend prompt", levelId);
                return false;
            }
            if (decision == WorldOpenDecision.ENTER_UNCHANGED) {
                LOGGER.info("Entering world '{}' without applying ForceBlend changes", levelId);
                return true;
            }

            // The config flag forces a backup even when the user picked a plain apply.
            boolean createBackup = config.automaticBackupEnabled()
                    || decision == WorldOpenDecision.APPLY_WITH_BACKUP;
            // Example: 500 selected chunks, a 1.5-second estimate and no backup give false; 1000
            // chunks or a 2-second estimate alone would give true.
            boolean showProgress = createBackup
                    || summary.selectedChunks() >= PROGRESS_WINDOW_CHUNK_THRESHOLD
                    || estimatedDuration.compareTo(PROGRESS_WINDOW_DURATION_THRESHOLD) >= 0;
            ForceBlendProgressWindow openedProgress = ForceBlendDesktopUi.openProgress(levelId, showProgress);
            progressWindow.set(openedProgress);
            // Separates success from an exception, so finally closes the window only on failure; a
            // successful run calls complete() instead.
            boolean completed = false;
            try {
                if (createBackup) {
                    LOGGER.info("Creating a complete ForceBlend backup for world '{}' before processing", levelId);
                    BackupResult backup = createBackup(worldDirectory, levelId, openedProgress);
                    LOGGER.info(
                            "ForceBlend backup completed for world '{}': {} files, {} bytes at {}",
                            levelId,
                            backup.files(),
                            backup.uncompressedBytes(),
                            backup.archive()
                    );
                }

                // Starts after the backup, so the application time excludes backup time.
                long applicationStartNanos = System.nanoTime();
                ProcessingReport report = WorldProcessor.apply(plan, progressListener);
                long completionNanos = System.nanoTime();
                long applicationMillis = TimeUnit.NANOSECONDS.toMillis(completionNanos - applicationStartNanos);
                long workflowMillis = TimeUnit.NANOSECONDS.toMillis(completionNanos - startNanos);
                logCompletion(
                        levelId,
                        overworldDirectory,
                        report,
                        summary,
                        applicationMillis,
                        workflowMillis,
                        config.detailedLoggingEnabled()
                );
                // The completion message counts prepared plus repaired chunks.
                openedProgress.complete(formatCount(report.preparedChunks() + report.repairedChunks()) + " chunks prepared");
                completed = true;
                return true;
            } finally {
                // Resets the reference, so any late listener call after this point no longer
                // reaches the apply window.
                progressWindow.set(ForceBlendProgressWindow.hidden());
                if (!completed) {
                    openedProgress.close();
                }
            }
        } catch (IOException | RuntimeException exception) {
            // The apply window was already closed and replaced by hidden() in finally, so this
            // closes the analysis window or a hidden one.
            progressWindow.get().close();
            ForceBlendDesktopUi.showFailure(levelId, exception);
            return false;
        }
    }

    /**
     * Writes the archive under the default backup root inside the game directory; the token is
     * never cancelled, and progress goes straight to the given window.
     */
    private static BackupResult createBackup(
            Path worldDirectory,
            String levelId,
            ForceBlendProgressWindow progressWindow
    ) throws IOException {
        Path gameDirectory = FabricLoader.getInstance().getGameDir();
        WorldBackupService backupService = new WorldBackupService();
        return backupService.createBackup(
                worldDirectory,
                WorldBackupService.defaultBackupRoot(gameDirectory),
                levelId,
                BackupCancellationToken.NEVER_CANCELLED,
                progress -> updateBackupProgress(progressWindow, progress)
        );
    }

    /**
     * Passes the backup counters and the current entry unchanged to the window.
     */
    private static void updateBackupProgress(ForceBlendProgressWindow window, BackupProgress progress) {
        window.updateBackup(
                progress.totalFiles(),
                progress.totalBytes(),
                progress.completedFiles(),
                progress.completedBytes(),
                progress.currentEntry()
        );
    }

    /**
     * A negative chunk total shows as 0, and a missing remaining-time estimate shows as zero.
     */
    private static ProcessingProgressView toProgressView(ProcessingProgress progress) {
        String currentRegions = formatActiveRegions(progress);
        return new ProcessingProgressView(
                phaseLabel(progress),
                progress.completedRegions(),
                progress.totalRegions(),
                progress.completedChunks(),
                Math.max(0, progress.totalChunks()),
                progress.affectedChunks(),
                currentRegions,
                progress.elapsed(),
                progress.estimatedRemaining().orElse(Duration.ZERO)
        );
    }

    /**
     * Shows at most three region names and counts the rest; for example, five active regions give
     * "a, b, c (+2 more)".
     */
    private static String formatActiveRegions(ProcessingProgress progress) {
        if (progress.activeRegions().isEmpty()) {
            return "Waiting...";
        }
        int visibleRegions = Math.min(3, progress.activeRegions().size());
        String visible = String.join(", ", progress.activeRegions().subList(0, visibleRegions));
        int hiddenRegions = progress.activeRegions().size() - visibleRegions;
        return hiddenRegions == 0 ? visible : visible + " (+" + hiddenRegions + " more)";
    }

    /**
     * The switch expression has no default branch, so every ProcessingPhase constant needs a label
     * or compilation fails.
     */
    private static String phaseLabel(ProcessingProgress progress) {
        return switch (progress.phase()) {
            case ANALYZING -> "Analyzing terrain borders...";
            case ANALYSIS_COMPLETE -> "Analysis complete";
            case VALIDATING -> "Checking that region files are unchanged...";
            case APPLYING -> "Preparing terrain...";
            case COMPLETE -> "Terrain preparation complete";
        };
    }

    /**
     * Takes the slower of the chunk-rate and byte-rate estimates, with a floor of one second. For
     * example, 6000 chunks give 2000 ms and 300 MiB gives 2000 ms, for a 2-second result; 1500
     * chunks with 0 bytes give 500 ms, raised to 1000 ms.
     */
    private static Duration fallbackEstimate(ProcessingPlanSummary summary) {
        long chunkMillis = Math.max(1, summary.selectedChunks()) * 1_000L / FALLBACK_CHUNKS_PER_SECOND;
        double estimatedByteMillis =
                summary.selectedRegionBytes() * 1_000.0 / FALLBACK_BYTES_PER_SECOND;
        // Clamps a double at or beyond the long range before the cast.
        long byteMillis = estimatedByteMillis >= Long.MAX_VALUE
                ? Long.MAX_VALUE
                : (long) estimatedByteMillis;
        return Duration.ofMillis(Math.max(1_000L, Math.max(chunkMillis, byteMillis)));
    }

    /**
     * Maps the config's unlimited sentinel to the processor's own sentinel; other values above
     * Integer.MAX_VALUE are capped there.
     */
    private static int maximumChunks(long configuredMaximum) {
        if (configuredMaximum == ForceBlendConfig.UNLIMITED_CHUNKS) {
            return ProcessingOptions.UNLIMITED_CHUNKS;
        }
        return configuredMaximum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) configuredMaximum;
    }

    /**
     * Runs on every progress update when detailed logging is on.
     */
    private static void logDetailedProgress(String levelId, ProcessingProgress progress) {
        LOGGER.info(
                "ForceBlend progress for '{}': phase={}, regions={}/{}, chunks={}/{}, active={}, elapsed={} ms",
                levelId,
                progress.phase(),
                progress.completedRegions(),
                progress.totalRegions(),
                progress.completedChunks(),
                progress.totalChunks(),
                progress.activeRegions(),
                progress.elapsed().toMillis()
        );
    }

    private static void logCompletion(
            String levelId,
            Path overworldDirectory,
            ProcessingReport report,
            ProcessingPlanSummary summary,
            long applicationMillis,
            long workflowMillis,
            boolean detailedLoggingEnabled
    ) {
        // Adds a note when the report scanned no region files at all.
        if (report.regionFiles() == 0) {
            LOGGER.info(
                    "No existing Overworld region files require processing for world '{}' at {}",
                    levelId,
                    overworldDirectory.resolve("region")
            );
        }

        // The rewritten-region count comes from the plan summary's selectedRegions rather than
        // from the report.
        LOGGER.info(
                "ForceBlend completed world '{}': {} regions scanned, {} regions rewritten, {} chunks discovered, {} frontier chunks, {} prepared, {} unsafe markers repaired, {} skipped, {} already prepared ({} ms processing, {} ms total workflow)",
                levelId,
                report.regionFiles(),
                summary.selectedRegions(),
                report.discoveredChunks(),
                report.frontierChunks(),
                report.preparedChunks(),
                report.repairedChunks(),
                report.skippedChunks(),
                report.alreadyPreparedChunks(),
                applicationMillis,
                workflowMillis
        );
        if (detailedLoggingEnabled) {
            // The elapsed time is floored at 1 ms so the division never uses zero. For example,
            // 3000 selected chunks in 1500 ms give 2000.0 chunks per second.
            double elapsedSeconds = Math.max(1, applicationMillis) / 1_000.0;
            double averageChunksPerSecond = summary.selectedChunks() / elapsedSeconds;
            LOGGER.info(
                    "ForceBlend detailed totals for '{}': average speed={} chunks/s, selected={}, deferred={}, affectedRegions={}, rewrittenRegions={}",
                    levelId,
                    String.format(Locale.ROOT, "%.1f", averageChunksPerSecond),
                    summary.selectedChunks(),
                    summary.deferredChunks(),
                    summary.affectedRegions(),
                    summary.selectedRegions()
            );
        }
    }

    /**
     * Uses the default locale's digit grouping; for example, 12345 becomes "12,345" in an English
     * locale.
     */
    private static String formatCount(int count) {
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(count);
    }
}
