/*
 * Runs world preparation in a separate JVM and supervises it, and also holds the code that JVM
 * executes. On the calling side, run builds a java command from a WorkerBudget heap and thread
 * budget, the worker's code sources and positional arguments. supervise then streams the worker's
 * merged output to the log and turns a nonzero exit, an interrupt or unreadable output into an
 * IOException. Inside the worker, execute checks every world's level.dat version, then analyzes,
 * backs up and applies each world, validating leases around the write steps.
 */
package com.velnenix.forceblend.bukkit;

import com.velnenix.forceblend.WorldPreparationState;
import com.velnenix.forceblend.backup.BackupCancellationToken;
import com.velnenix.forceblend.backup.BackupResult;
import com.velnenix.forceblend.backup.WorldBackupService;
import com.velnenix.forceblend.config.ForceBlendConfig;
import com.velnenix.forceblend.config.RunMode;
import com.velnenix.forceblend.internal.jpountz.lz4.LZ4Factory;
import com.velnenix.forceblend.internal.querz.nbt.io.NBTDeserializer;
import com.velnenix.forceblend.internal.querz.nbt.io.NamedTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.ByteTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.CompoundTag;
import com.velnenix.forceblend.processing.ChunkProcessingEvent;
import com.velnenix.forceblend.processing.ProcessingOptions;
import com.velnenix.forceblend.processing.ProcessingPlan;
import com.velnenix.forceblend.processing.ProcessingProgress;
import com.velnenix.forceblend.processing.ProcessingProgressListener;
import com.velnenix.forceblend.processing.ProcessingRegionEvent;
import com.velnenix.forceblend.processing.ProcessingReport;
import com.velnenix.forceblend.processing.WorldProcessor;
import com.velnenix.forceblend.version.BlendingProfile;
import com.velnenix.forceblend.version.SupportedMinecraftVersions;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;

final class OfflinePreparation {
    private OfflinePreparation() {
    }

    /**
     * Overload for the write path: analysisOnly is false, so the worker backs up worlds and
     * applies changes.
     */
    static void run(
            List<Path> targets, Path backupBase, String version, ForceBlendConfig config, Logger logger)
            throws IOException {
        run(targets, backupBase, version, config, logger, false);
    }

    static void run(
            List<Path> targets, Path backupBase, String version, ForceBlendConfig config, Logger logger,
            boolean analysisOnly) throws IOException {
        // An interrupt already pending on the calling thread aborts before any process is started.
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Preparation cancelled before worker startup");
        }
        // Returns before spawning anything when automatic processing is off.
        if (!config.automaticProcessingEnabled()) {
            logger.info("Automatic preparation is disabled");
            return;
        }
        List<String> command = new ArrayList<>();
        // The budget sets both the -Xmx value passed to the child and the thread count the child
        // is told to use.
        WorkerBudget budget = WorkerBudget.configured(config.processingThreads(), Runtime.getRuntime().availableProcessors());
        logger.info("Worker resources: heap=" + budget.heapMiB() + " MiB; processing threads=" + budget.threads());
        // Launches the java binary of the JVM already running this code, so the worker uses the
        // same runtime.
        String executable = System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java";
        command.add(Path.of(System.getProperty("java.home"), "bin", executable).toString());
        command.addAll(List.of("-Xms32m", "-Xmx" + budget.heapMiB() + "m",
                "-Dfile.encoding=UTF-8", "-cp"));
        // Build the worker classpath from the code sources of the worker and its bundled libraries.
        List<String> roots = new ArrayList<>();
        try {
            // The listed classes may come from different jars or directories; duplicates are
            // dropped, so classes packed in one jar yield a single classpath entry.
            for (Class<?> type : List.of(OfflinePreparationWorker.class, NBTDeserializer.class, LZ4Factory.class)) {
                String location = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
                if (!roots.contains(location)) {
                    roots.add(location);
                }
            }
        } catch (Exception exception) {
            // Any failure while resolving a code source, such as a location that is not a file
            // URI, becomes one IOException.
            throw new IOException("Cannot locate worker dependencies", exception);
        }
        command.add(String.join(File.pathSeparator, roots));
        // The worker reads these by position: 0 backup base, 1 version, 2 chunk limit, 3 threads,
        // 4 run mode, 5 detailed logging and 6 analysis flag, with every later argument a target.
        // Any reordering here must be matched in OfflinePreparationWorker.
        command.addAll(List.of(
                OfflinePreparationWorker.class.getName(),
                backupBase.toAbsolutePath().toString(),
                version,
                Long.toString(config.maximumChunksPerRun()),
                Integer.toString(budget.threads()),
                config.runMode().name(),
                Boolean.toString(config.detailedLoggingEnabled()),
                Boolean.toString(analysisOnly)));
        targets.forEach(target -> command.add(target.toString()));
        // Merging standard error into standard output lets the single reader thread in supervise
        // drain everything, so neither pipe can fill up and stall the worker.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removing these variables keeps inherited JVM options from adding to or overriding the
        // heap and encoding flags set above.
        for (String key : List.of("_JAVA_OPTIONS", "JAVA_TOOL_OPTIONS", "JDK_JAVA_OPTIONS")) {
            builder.environment().remove(key);
        }
        Process worker = builder.start();
        // The worker's standard input is left open and unwritten during supervision; the worker
        // halts itself once that pipe reaches end of stream.
        supervise(worker, logger::info);
    }

    /**
     * Waits for the worker while a daemon thread forwards each output line to log, then kills and
     * reaps the process if needed and closes its pipes. The first failure is rethrown, and a
     * cleanup failure is either thrown on its own or attached to that failure as suppressed.
     */
    static void supervise(Process worker, Consumer<String> log) throws IOException {
        AtomicReference<IOException> outputFailure = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader output = worker.inputReader(StandardCharsets.UTF_8)) {
                String line;
                while ((line = output.readLine()) != null) {
                    log.accept(line);
                }
            } catch (IOException | RuntimeException exception) {
                // The read failure is recorded for the waiting thread, and the worker is killed so
                // that waitFor returns.
                outputFailure.set(new IOException("Cannot read preparation worker output", exception));
                worker.destroyForcibly();
            }
        }, "forceblend-worker-output");
        // Daemon status keeps a stuck reader from holding the JVM open.
        reader.setDaemon(true);
        Throwable failure = null;
        try {
            reader.start();
            worker.waitFor();
            // After the worker exits, its output should reach end of stream; the reader gets five
            // seconds to drain the rest before this counts as a failure.
            reader.join(5_000);
            if (reader.isAlive()) {
                throw new IOException("Preparation worker output did not close");
            }
            if (outputFailure.get() != null) {
                throw outputFailure.get();
            }
            // The exit value is checked last, so an output problem is reported in preference to a
            // nonzero status.
            if (worker.exitValue() != 0) {
                throw new IOException("Offline preparation worker failed; retain backups for recovery");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            IOException interrupted = new IOException("Offline preparation was interrupted", exception);
            failure = interrupted;
            throw interrupted;
        } catch (IOException | RuntimeException | Error exception) {
            // failure is kept so the finally block can attach cleanup problems to it instead of
            // hiding the original exception.
            failure = exception;
            throw exception;
        } finally {
            // Clears the interrupt flag so the timed waits below are not cut short at once; the
            // inner finally sets it again.
            boolean interrupted = Thread.interrupted();
            IOException cleanupFailure = null;
            try {
                // Normally the worker has already exited; it is still alive only when an exception
                // left waitFor early.
                if (worker.isAlive()) {
                    worker.destroyForcibly();
                }
                // Polls in 100 ms steps for up to five seconds. An interrupt during a wait is
                // remembered rather than propagated, so the loop keeps waiting until the deadline.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                while (worker.isAlive() && System.nanoTime() < deadline) {
                    try {
                        worker.waitFor(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException exception) {
                        interrupted = true;
                    }
                }
                if (worker.isAlive()) {
                    cleanupFailure = new IOException("Preparation worker did not exit");
                }
                // All three pipe streams are closed even if one close fails; the first close error
                // becomes the cleanup failure, and later ones are suppressed on it.
                for (Closeable stream : List.of(
                        worker.getOutputStream(), worker.getInputStream(), worker.getErrorStream())) {
                    try {
                        stream.close();
                    } catch (IOException exception) {
                        if (cleanupFailure == null) {
                            cleanupFailure = exception;
                        } else {
                            cleanupFailure.addSuppressed(exception);
                        }
                    }
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            // A cleanup failure is thrown only when the body succeeded; otherwise it is attached
            // to the exception already propagating.
            if (cleanupFailure != null) {
                if (failure == null) {
                    throw cleanupFailure;
                }
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    /**
     * Runs inside the worker process. Every target's version is checked before any world is
     * touched, and an exception from a later world propagates after earlier worlds have already
     * been processed.
     */
    static void execute(
            List<Path> targets, Path backupBase, String version, ForceBlendConfig config, Consumer<String> log,
            WorldLeases leases, boolean analysisOnly)
            throws IOException {
        BlendingProfile profile = SupportedMinecraftVersions.profileFor(version);
        for (Path target : targets) {
            validateVersion(target, version);
        }
        // One listener serves all targets. onProgress writes at most one line per five seconds of
        // nanoTime, region and chunk events are logged whenever they arrive, and
        // detailedEventsEnabled returns the detailed logging setting.
        ProcessingProgressListener progress = new ProcessingProgressListener() {
            private long nextLog;

            @Override
            public void onProgress(ProcessingProgress event) {
                long now = System.nanoTime();
                if (now >= nextLog) {
                    log.accept("Preparation progress: " + event.phase()
                            + "; regions=" + event.completedRegions() + "/" + event.totalRegions()
                            + "; chunks=" + event.completedChunks() + "/" + event.totalChunks()
                            + "; active=" + event.activeRegions() + "; remaining milliseconds="
                            + event.estimatedRemaining().map(duration -> Long.toString(duration.toMillis())).orElse("unknown"));
                    nextLog = now + 5_000_000_000L;
                }
            }

            @Override
            public boolean detailedEventsEnabled() {
                return config.detailedLoggingEnabled();
            }

            @Override
            public void onRegionEvent(ProcessingRegionEvent event) {
                log.accept("Region: " + event);
            }

            @Override
            public void onChunkEvent(ChunkProcessingEvent event) {
                log.accept("Chunk: " + event);
            }
        };
        for (Path target : targets) {
            // In once mode, a world already marked complete is skipped entirely, without analysis
            // or backup.
            if (config.runMode() == RunMode.ONCE && WorldPreparationState.isComplete(target)) {
                log.accept("Once mode skipped completed world: " + target.getFileName());
                continue;
            }
            Path terrain = WorldTargets.terrainDirectory(target);
            int maximum = config.hasChunkLimit()
                    ? (int) Math.min(Integer.MAX_VALUE, config.maximumChunksPerRun()) : ProcessingOptions.UNLIMITED_CHUNKS;
            // Threads are recomputed from this worker's own maximum heap in MiB, and the count
            // from the parent's budget is passed in as the configured value; for example, a 2 GiB
            // heap gives 2048.
            ProcessingPlan plan = WorldProcessor.analyze(
                    target.getFileName().toString(), terrain, profile,
                    new ProcessingOptions(WorkerBudget.forHeap(
                    config.processingThreads(), Runtime.getRuntime().availableProcessors(),
                    (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024))).threads(), maximum),
                    progress);
            // A world with no discovered chunks gets no backup and is never marked complete, so
            // once mode analyzes it again on the next run.
            if (plan.summary().discoveredChunks() == 0) {
                log.accept("No terrain found; completion was not recorded: " + target.getFileName());
                continue;
            }
            log.accept("Analysis completed: affected=" + plan.summary().affectedChunks()
                    + "; selected=" + plan.summary().selectedChunks()
                    + "; deferred=" + plan.summary().deferredChunks()
                    + "; regions=" + plan.summary().selectedRegions() + "/" + plan.summary().regionFiles()
                    + "; estimated apply milliseconds="
                    + plan.estimatedApplyDuration().map(duration -> Long.toString(duration.toMillis())).orElse("unknown")
                    + " (backup excluded)");
            // Analysis-only runs stop here for each world, so nothing below touches backups,
            // terrain or the completion marker.
            if (analysisOnly) {
                continue;
            }
            // Leases are checked before the backup, between backup and apply, and after apply, so
            // a lost lease stops the run before the next step.
            leases.validate();
            long[] nextBackupLog = {0};
            // The backup is never cancelled from here, and it must finish before apply starts.
            BackupResult backup = new WorldBackupService().createBackup(
                    target, WorldBackupService.defaultBackupRoot(backupBase),
                    target.getFileName().toString(), BackupCancellationToken.NEVER_CANCELLED, event -> {
                long now = System.nanoTime();
                // Logs at most once per five seconds, but the event with all files done is always
                // logged, so the final count appears.
                if (now >= nextBackupLog[0] || event.completedFiles() == event.totalFiles()) {
                    log.accept("Backup progress: files=" + event.completedFiles() + "/" + event.totalFiles()
                            + "; bytes=" + event.completedBytes() + "/" + event.totalBytes());
                    nextBackupLog[0] = now + TimeUnit.SECONDS.toNanos(5);
                }
            });
            log.accept("Mandatory backup completed: " + backup.archive().getFileName());
            leases.validate();
            ProcessingReport report = WorldProcessor.apply(plan, progress);
            leases.validate();
            // Completion is recorded only when nothing was deferred, so a chunk-limited run leaves
            // the world to be continued on a later run.
            if (config.runMode() == RunMode.ONCE && plan.summary().deferredChunks() == 0) {
                WorldPreparationState.markComplete(target);
            }
            log.accept("Offline preparation completed: prepared=" + report.preparedChunks()
                    + "; repaired=" + report.repairedChunks()
                    + "; deferred=" + plan.summary().deferredChunks());
        }
    }

    /**
     * Reads level.dat and requires Data.Version to exist and match. A missing Data compound also
     * leaves recorded null, so data is never dereferenced when it is null.
     */
    private static void validateVersion(Path world, String version) throws IOException {
        try (InputStream input = Files.newInputStream(world.resolve("level.dat"))) {
            NamedTag named = new NBTDeserializer(true).fromStream(input);
            if (!(named.getTag() instanceof CompoundTag root)) {
                throw new IOException("Invalid level metadata");
            }
            CompoundTag data = root.getCompoundTag("Data");
            CompoundTag recorded = data == null ? null : data.getCompoundTag("Version");
            if (recorded == null || !matchesVersion(version, recorded, data.getInt("DataVersion"))) {
                throw new IOException("Offline world must match the running Minecraft version exactly: " + world);
            }
        }
    }

    /**
     * Returns true on an exact Name match. Otherwise only the case below passes; it also requires
     * DataVersion and Id to equal 4671, the series to be main, and a Snapshot tag that is present
     * as a byte and false.
     */
    static boolean matchesVersion(String expected, CompoundTag recorded, int dataVersion) {
        if (expected.equals(recorded.getString("Name"))) {
            return true;
        }
        // The unobfuscated 1.21.11 release records a different name but is otherwise the same release.
        return "1.21.11".equals(expected)
                && "1.21.11 Unobfuscated".equals(recorded.getString("Name"))
                && dataVersion == 4671
                && recorded.getInt("Id") == 4671
                && "main".equals(recorded.getString("Series"))
                && recorded.get("Snapshot") instanceof ByteTag
                && !recorded.getBoolean("Snapshot");
    }
}
