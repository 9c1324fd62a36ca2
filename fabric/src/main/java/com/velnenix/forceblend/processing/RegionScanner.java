/*
 * Prepares Anvil region files for Force Blend by decoding selected chunks with ChunkProcessor and
 * writing back only the chunks that change. The process path reads every region once to collect
 * complete-terrain chunks and unsafe markers, derives a frontier from them, then checks each
 * region in a dry run and rewrites it only when a chunk would change. The analyze and apply path
 * splits that work: analyze reads regions on worker threads, records per-chunk modifications and a
 * file snapshot, and picks chunks under a limit; apply checks the snapshots and rewrites the
 * chosen chunks. Every rewrite packs a new copy into a temporary file in the region directory,
 * moves staged external payloads, then replaces the region file. Chunks are addressed by header
 * index x + 32 * z throughout.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.version.BlendingProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.querz.nbt.io.NBTSerializer;

/**
 * Reads Anvil regions sequentially and writes a replacement only for regions
 * that Force Blend must modify. Unchanged bytes, compressed payloads, and
 * timestamps are copied byte-for-byte.
 */
public final class RegionScanner {

    /**
     * Passed to selectSquareFrontier by both inspectTopology and analyze, so both paths take their
     * frontier from complete-terrain chunks with the same radius; changing it changes which chunks
     * either path decodes.
     */
    static final int FRONTIER_RADIUS_CHUNKS = 7;

    private static final int CHUNKS_PER_REGION_AXIS = 32;
    /**
     * 32 * 32 = 1024, the number of location entries and timestamp entries in a header, so valid
     * chunk indexes run from 0 to 1023.
     */
    private static final int CHUNKS_PER_REGION = CHUNKS_PER_REGION_AXIS * CHUNKS_PER_REGION_AXIS;
    private static final int SECTOR_BYTES = 4096;
    private static final int HEADER_SECTORS = 2;
    /**
     * 8192 bytes: a 4096-byte table of location entries followed by a 4096-byte table of
     * timestamps, both read by RegionHeader and written by writeHeaderEntry.
     */
    private static final int HEADER_BYTES = HEADER_SECTORS * SECTOR_BYTES;
    /**
     * Set in the stored compression byte when the payload lives in a separate c.<x>.<z>.mcc file;
     * the low bits still name the compression type.
     */
    private static final int EXTERNAL_STREAM_FLAG = 0x80;
    // 255 internal sectors, less the four payload length bytes and compression byte.
    private static final int MAX_INTERNAL_PAYLOAD_BYTES = (255 * SECTOR_BYTES) - 5;
    /**
     * Only names with signed integer coordinates are accepted. Any other file in the directory is
     * ignored.
     */
    private static final Pattern REGION_FILE_PATTERN = Pattern.compile("^r\\.(-?[0-9]+)\\.(-?[0-9]+)\\.mca$");

    /**
     * Only static methods are exposed, so no instance is ever created.
     */
    private RegionScanner() {
    }

    /**
     * Runs the whole job in one call: reads every region for topology, then processes each region
     * in sorted file order and sums the per-region reports. A failure in a later region leaves
     * regions already replaced as they were written, because each region is replaced on its own.
     */
    public static ProcessingReport process(
            String levelId,
            Path regionDirectory,
            BlendingProfile profile) throws IOException {
        // Unlike analyze, no directory check comes first, so a missing region directory makes
        // Files.list throw instead of giving an empty report.
        List<Path> regionFiles = listRegionFiles(regionDirectory);

        // Every region is read before any is rewritten, because a chunk's frontier status can
        // depend on chunks in other region files.
        ScanPlan plan = inspectTopology(levelId, regionDirectory, regionFiles, profile);
        // The fold starts from EMPTY and adds each region's report, so a directory with no region
        // files gives EMPTY.
        ProcessingReport total = ProcessingReport.EMPTY;
        for (Path regionFile : regionFiles) {
            total = total.add(processRegionFile(
                    levelId,
                    regionDirectory,
                    regionFile,
                    profile,
                    plan.frontierChunks(),
                    plan.unsafeMarkers()));
        }
        // Returns the sum built above; a region with nothing to change still contributes its
        // counts from the dry run.
        return total;
    }

    /**
     * Reads every region without writing and plans the changes that {@link #process} would make.
     * Up to the options' thread count of regions are read at once; listeners are called from this
     * thread only.
     */
    static ProcessingPlan analyze(
            String levelId,
            Path overworldDirectory,
            Path regionDirectory,
            BlendingProfile profile,
            ProcessingOptions options,
            ProcessingProgressListener listener) throws IOException {
        // Shared with analyzeRegionFiles, so every elapsed time reported during analysis,
        // including the final ANALYSIS_COMPLETE event, counts from this moment.
        long startNanos = System.nanoTime();
        // With NOFOLLOW_LINKS a symbolic link to a directory counts as not a directory, so a
        // linked or missing region directory yields an empty plan rather than an exception.
        List<Path> regionFiles = Files.isDirectory(regionDirectory, LinkOption.NOFOLLOW_LINKS)
                ? listRegionFiles(regionDirectory)
                : List.of();
        if (regionFiles.isEmpty()) {
            return ProcessingPlan.empty(levelId, overworldDirectory, regionDirectory, profile, options);
        }
        // Results come back in the same sorted order as regionFiles, so the loops below line up
        // region by region with the candidate list they build.
        List<RegionAnalysis> analyses =
                analyzeRegionFiles(levelId, regionDirectory, regionFiles, profile, options, listener, startNanos);

        // As in process, the frontier is derived from the complete chunks of every region.
        ChunkPositionIndex completeChunks = new ChunkPositionIndex();
        // Turns each local index back into absolute chunk coordinates. For example, region (-1, 2)
        // with index 37 gives chunk (-32 + 5, 64 + 1) = (-27, 65).
        for (RegionAnalysis analysis : analyses) {
            analysis.complete().stream().forEach(index -> completeChunks.add(
                    analysis.regionX() * CHUNKS_PER_REGION_AXIS + (index & 0x1f),
                    analysis.regionZ() * CHUNKS_PER_REGION_AXIS + (index >>> 5)));
        }
        // Computed once over the complete chunks of every region, so a chunk near a region border
        // sees complete terrain in neighbouring files.
        ChunkPositionIndex frontierChunks = completeChunks.selectSquareFrontier(FRONTIER_RADIUS_CHUNKS);

        // affected counts changed candidates over all regions; alreadyPrepared counts frontier
        // chunks that need no work.
        int affected = 0;
        int alreadyPrepared = 0;
        List<BitSet> candidates = new ArrayList<>();
        for (RegionAnalysis analysis : analyses) {
            // One bit per chunk index, set when the chunk's final modification reports changed().
            BitSet regionCandidates = new BitSet(CHUNKS_PER_REGION);
            ChunkModification[] modifications = analysis.modifications();
            for (int index = 0; index < CHUNKS_PER_REGION; index++) {
                // A null entry means the header had no location for that index, so the chunk is
                // absent and is neither counted nor selected.
                if (modifications[index] == null) {
                    continue;
                }
                boolean frontier = frontierChunks.contains(
                        analysis.regionX() * CHUNKS_PER_REGION_AXIS + (index & 0x1f),
                        analysis.regionZ() * CHUNKS_PER_REGION_AXIS + (index >>> 5));
                // A chunk that is neither in the frontier nor unsafe-marked is demoted in place.
                // The same array goes into the PlannedRegion, so apply compares against the
                // demoted value. An unsafe-marked chunk outside the frontier keeps its own
                // modification but is not counted as already prepared.
                if (!frontier && !analysis.unsafe().get(index)) {
                    modifications[index] = ChunkModification.SKIPPED_NOT_SELECTED;
                } else if (frontier && modifications[index] == ChunkModification.ALREADY_PREPARED) {
                    alreadyPrepared++;
                }
                // The candidate bit mirrors changed() of the modification left after the demotion
                // above, so only chunks that would really be rewritten become candidates.
                regionCandidates.set(index, modifications[index].changed());
            }
            affected += regionCandidates.cardinality();
            candidates.add(regionCandidates);
        }

        // The chunk limit keeps the first candidates in file, then chunk, order.
        int selectedChunks = options.selectedChunkCount(affected);
        int remaining = selectedChunks;
        int discovered = 0;
        int affectedRegions = 0;
        int selectedRegions = 0;
        long analyzedBytes = 0L;
        long selectedBytes = 0L;
        List<PlannedRegion> regions = new ArrayList<>();
        // Walks regions in sorted file order and takes candidates in index order until the budget
        // is spent. For example, with a budget of 5, a first region with 3 candidates and a second
        // with 4, all 3 of the first and the lowest 2 indexes of the second are selected; later
        // regions get an empty selection.
        for (int region = 0; region < analyses.size(); region++) {
            RegionAnalysis analysis = analyses.get(region);
            BitSet regionCandidates = candidates.get(region);
            BitSet selected = new BitSet(CHUNKS_PER_REGION);
            for (int index = regionCandidates.nextSetBit(0); index >= 0 && remaining > 0;
                    index = regionCandidates.nextSetBit(index + 1)) {
                selected.set(index);
                remaining--;
            }
            // Discovered chunks and analysed bytes add up for every region, while selected bytes
            // only count regions that received at least one selected chunk.
            discovered += analysis.discovered();
            analyzedBytes += analysis.snapshot().size();
            affectedRegions += regionCandidates.isEmpty() ? 0 : 1;
            if (!selected.isEmpty()) {
                selectedRegions++;
                selectedBytes += analysis.snapshot().size();
            }
            // The candidates, the selection and the modifications array are stored without
            // copying, so the PlannedRegion sees the in-place demotions made above.
            regions.add(new PlannedRegion(
                    analysis.regionFile(),
                    analysis.regionX(),
                    analysis.regionZ(),
                    analysis.snapshot(),
                    analysis.discovered(),
                    regionCandidates,
                    selected,
                    analysis.modifications()));
        }
        // The unselected figure is affected minus selected; it is zero when the limit covers every
        // candidate.
        ProcessingPlanSummary summary = new ProcessingPlanSummary(
                analyses.size(),
                discovered,
                frontierChunks.size(),
                affected,
                selectedChunks,
                affected - selectedChunks,
                affectedRegions,
                selectedRegions,
                analyzedBytes,
                selectedBytes);
        Duration analysisDuration = elapsedSince(startNanos);
        // Reports the finished state with completed equal to total for both regions and chunks,
        // and no active regions.
        listener.onProgress(new ProcessingProgress(
                ProcessingPhase.ANALYSIS_COMPLETE,
                analyses.size(),
                analyses.size(),
                discovered,
                discovered,
                affected,
                List.of(),
                analysisDuration));
        // The alreadyPrepared count is carried in the plan so apply can build its final report
        // without reading the regions again.
        return new ProcessingPlan(
                levelId,
                overworldDirectory,
                regionDirectory,
                profile,
                options,
                summary,
                analysisDuration,
                regions,
                alreadyPrepared);
    }

    /**
     * Rewrites every region with a selected chunk, after checking that none of them changed since
     * the analysis. A selected chunk that no longer gives its planned modification fails the run.
     */
    static ProcessingReport apply(ProcessingPlan plan, ProcessingProgressListener listener) throws IOException {
        // Elapsed times in every event of this run count from here, separately from the analysis
        // timer.
        long startNanos = System.nanoTime();
        ProcessingPlanSummary summary = plan.summary();
        // Regions with no selected chunk are neither validated nor opened, so their files are left
        // as they are.
        List<PlannedRegion> selectedRegions =
                plan.regions().stream().filter(region -> region.selectedChunkCount() > 0).toList();
        int totalRegions = selectedRegions.size();
        listener.onProgress(new ProcessingProgress(ProcessingPhase.VALIDATING, 0, totalRegions, 0,
                summary.selectedChunks(), summary.affectedChunks(), List.of(), elapsedSince(startNanos)));
        // All selected regions are checked before the first write, so a file changed since
        // analysis stops the run before any region is replaced.
        for (PlannedRegion region : selectedRegions) {
            validateSnapshot(plan.regionDirectory(), region);
        }

        boolean detailed = listener.detailedEventsEnabled();
        // The counter is updated inside the observer lambda, which can only capture effectively
        // final variables; the lambda runs on this thread during rewriteRegionFile.
        AtomicInteger appliedChunks = new AtomicInteger();
        int completedRegions = 0;
        int prepared = 0;
        int repaired = 0;
        for (PlannedRegion region : selectedRegions) {
            String label = region.regionFile().getFileName().toString();
            // A copy of completedRegions, because the lambda below cannot capture the loop's
            // changing counter.
            int regionsDone = completedRegions;
            long regionStartNanos = System.nanoTime();
            listener.onProgress(new ProcessingProgress(ProcessingPhase.APPLYING, regionsDone, totalRegions,
                    appliedChunks.get(), summary.selectedChunks(), summary.affectedChunks(), List.of(label),
                    elapsedSince(startNanos)));
            regionEvent(listener, detailed, ProcessingPhase.APPLYING, RegionEventState.STARTED, label, 0,
                    regionStartNanos);
            // Absolute chunk coordinates of the region's first chunk, used to turn selected
            // indexes into positions.
            int chunkXOffset = region.regionX() * CHUNKS_PER_REGION_AXIS;
            int chunkZOffset = region.regionZ() * CHUNKS_PER_REGION_AXIS;
            // Only selected chunks go into this index. It is passed as the frontier with an empty
            // unsafe-marker index, so the rewrite decodes exactly the selected chunks and copies
            // every other chunk unchanged.
            ChunkPositionIndex selected = new ChunkPositionIndex();
            for (int index = 0; index < CHUNKS_PER_REGION; index++) {
                if (region.isSelected(index)) {
                    selected.add(chunkXOffset + (index & 0x1f), chunkZOffset + (index >>> 5));
                }
            }
            ProcessingReport written;
            try {
                // The inSelectedArea count of this report equals the selected chunks here; only
                // its prepared and repaired counts are used below, the rest comes from the plan
                // summary.
                written = rewriteRegionFile(
                        plan.levelId(),
                        plan.regionDirectory(),
                        region.regionFile(),
                        plan.profile(),
                        selected,
                        new ChunkPositionIndex(),
                        chunkXOffset,
                        chunkZOffset,
                        (chunkIndex, chunkX, chunkZ, modification) -> {
                            // Enum values are compared by identity. A mismatch throws inside the
                            // rewrite, which deletes its temporary files, so this region stays as
                            // it was while earlier regions stay replaced.
                            if (modification != region.modification(chunkIndex)) {
                                throw new IOException("Chunk [" + chunkX + ", " + chunkZ + "] in " + region.regionFile()
                                        + " changed after analysis: planned " + region.modification(chunkIndex)
                                        + ", found " + modification);
                            }
                            // Counts only selected chunks that matched their plan, so the progress
                            // total reaches selectedChunks when every region succeeds.
                            appliedChunks.incrementAndGet();
                            if (detailed) {
                                listener.onChunkEvent(new ChunkProcessingEvent(ProcessingPhase.APPLYING, label,
                                        chunkX, chunkZ, modification, true, elapsedSince(startNanos)));
                            }
                            // Sends progress after every applied chunk, with the current region as
                            // the only active label.
                            listener.onProgress(new ProcessingProgress(ProcessingPhase.APPLYING, regionsDone,
                                    totalRegions, appliedChunks.get(), summary.selectedChunks(),
                                    summary.affectedChunks(), List.of(label), elapsedSince(startNanos)));
                        });
            } catch (IOException | RuntimeException exception) {
                // Emits a FAILED event for this region before the exception leaves apply; no later
                // region is attempted.
                regionEvent(listener, detailed, ProcessingPhase.APPLYING, RegionEventState.FAILED, label, 0,
                        regionStartNanos);
                throw exception;
            }
            // The COMPLETED event reports the planned selected count, not a count read back from
            // the file.
            regionEvent(listener, detailed, ProcessingPhase.APPLYING, RegionEventState.COMPLETED, label,
                    region.selectedChunkCount(), regionStartNanos);
            // Prepared and repaired totals come from what the rewrites actually did.
            prepared += written.preparedChunks();
            repaired += written.repairedChunks();
            completedRegions++;
        }
        // The final COMPLETE event reports all regions done when no exception was thrown.
        listener.onProgress(new ProcessingProgress(ProcessingPhase.COMPLETE, completedRegions, totalRegions,
                appliedChunks.get(), summary.selectedChunks(), summary.affectedChunks(), List.of(),
                elapsedSince(startNanos)));

        // The unchanged figure is derived by subtraction. For example, 100 discovered chunks with
        // 10 prepared, 2 repaired and 5 already prepared report 83.
        int alreadyPrepared = plan.alreadyPreparedChunks();
        return new ProcessingReport(
                summary.regionFiles(),
                summary.discoveredChunks(),
                summary.frontierChunks(),
                prepared,
                repaired,
                summary.discoveredChunks() - prepared - repaired - alreadyPrepared,
                alreadyPrepared);
    }

    /**
     * Reads the regions on a pool of worker threads. Workers hand their listener calls to this
     * thread through a queue, and the first failure stops the others.
     */
    private static List<RegionAnalysis> analyzeRegionFiles(
            String levelId,
            Path regionDirectory,
            List<Path> regionFiles,
            BlendingProfile profile,
            ProcessingOptions options,
            ProcessingProgressListener listener,
            long startNanos) throws IOException {
        // Read once so every worker and the drain loop agree on whether chunk and region events
        // are built at all.
        boolean detailed = listener.detailedEventsEnabled();
        // Workers only add Runnables to this queue; the calling thread runs them, so the listener
        // is never called from a worker thread.
        BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
        // Labels of regions being read right now; the progress event lists them sorted so the
        // display order does not depend on thread timing.
        Set<String> activeRegions = ConcurrentHashMap.newKeySet();
        // Incremented by every worker for every chunk read, and compared with reportedChunks to
        // decide when to publish progress.
        AtomicInteger chunksRead = new AtomicInteger();
        // analyze returns early on an empty file list, so the region count here is at least one;
        // the pool never has more threads than regions.
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.min(options.effectiveThreadCount(), regionFiles.size()),
                runnable -> {
                    Thread thread = new Thread(runnable, "forceblend-analysis");
                    // Daemon threads do not keep the JVM alive if analysis is abandoned.
                    thread.setDaemon(true);
                    return thread;
                });
        // The completion service hands back futures as tasks finish, while the futures list keeps
        // submission order for collecting the results.
        CompletionService<RegionAnalysis> completion = new ExecutorCompletionService<>(executor);
        List<Future<RegionAnalysis>> futures = new ArrayList<>();
        try {
            for (Path regionFile : regionFiles) {
                String label = regionFile.getFileName().toString();
                futures.add(completion.submit(() -> {
                    long regionStartNanos = System.nanoTime();
                    activeRegions.add(label);
                    events.add(() -> regionEvent(listener, detailed, ProcessingPhase.ANALYZING,
                            RegionEventState.STARTED, label, 0, regionStartNanos));
                    try {
                        RegionAnalysis analysis = analyzeRegionFile(levelId, regionDirectory, regionFile, profile,
                                (chunkIndex, chunkX, chunkZ, modification) -> {
                                    chunksRead.incrementAndGet();
                                    if (detailed) {
                                        Duration elapsed = elapsedSince(startNanos);
                                        events.add(() -> listener.onChunkEvent(new ChunkProcessingEvent(
                                                ProcessingPhase.ANALYZING, label, chunkX, chunkZ, modification,
                                                false, elapsed)));
                                    }
                                });
                        // The COMPLETED event is queued before the result is returned, so it
                        // reaches the queue before the main thread can see this future as done.
                        events.add(() -> regionEvent(listener, detailed, ProcessingPhase.ANALYZING,
                                RegionEventState.COMPLETED, label, analysis.discovered(), regionStartNanos));
                        return analysis;
                    } catch (IOException | RuntimeException exception) {
                        // The FAILED event is queued before rethrowing; the exception then
                        // surfaces through the future as an ExecutionException.
                        events.add(() -> regionEvent(listener, detailed, ProcessingPhase.ANALYZING,
                                RegionEventState.FAILED, label, 0, regionStartNanos));
                        throw exception;
                    } finally {
                        // Runs on success and failure, so a finished region never stays in the
                        // active list.
                        activeRegions.remove(label);
                    }
                }));
            }

            int completedRegions = 0;
            // Starts at -1 so the first pass always publishes progress, even when no chunk has
            // been read yet.
            int reportedChunks = -1;
            while (completedRegions < regionFiles.size()) {
                // The 100 ms timeout wakes the loop regularly, so queued events and chunk progress
                // are flushed while long regions are still being read.
                Future<RegionAnalysis> done = completion.poll(100, TimeUnit.MILLISECONDS);
                // Queued events run before the finished future is inspected, so a region's events
                // reach the listener before its result or failure is handled.
                for (Runnable event = events.poll(); event != null; event = events.poll()) {
                    event.run();
                }
                if (done != null) {
                    // get() rethrows a worker failure as ExecutionException, which leaves this
                    // loop at once and is handled below.
                    done.get();
                    completedRegions++;
                }
                // Progress is published only when a region finished or the chunk count moved, so
                // idle timeouts send nothing.
                if (done != null || reportedChunks != chunksRead.get()) {
                    reportedChunks = chunksRead.get();
                    listener.onProgress(new ProcessingProgress(ProcessingPhase.ANALYZING, completedRegions,
                            regionFiles.size(), reportedChunks, ProcessingProgress.UNKNOWN_TOTAL, 0,
                            activeRegions.stream().sorted().toList(), elapsedSince(startNanos)));
                }
            }
            List<RegionAnalysis> analyses = new ArrayList<>();
            // Every future has completed by now, so get() does not block; the list comes back in
            // sorted file order.
            for (Future<RegionAnalysis> future : futures) {
                analyses.add(future.get());
            }
            return analyses;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting to InterruptedIOException, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            InterruptedIOException interrupted = new InterruptedIOException("World analysis was interrupted");
            interrupted.initCause(exception);
            throw interrupted;
        } catch (ExecutionException exception) {
            // Runs the events already queued, including the failing region's FAILED event, before
            // the exception leaves this method.
            for (Runnable event = events.poll(); event != null; event = events.poll()) {
                event.run();
            }
            // An IOException from the worker, such as one built by withChunkContext, is rethrown
            // as is; any other cause is wrapped with the world id.
            if (exception.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw new IOException("Failed to analyze world '" + levelId + "'", exception.getCause());
        } finally {
            // Interrupts any workers still reading after a failure; after success every task has
            // already finished.
            executor.shutdownNow();
        }
    }

    /**
     * Reads one region as process does, without writing, and records what it found and a snapshot
     * of the file for the later apply.
     */
    private static RegionAnalysis analyzeRegionFile(
            String levelId,
            Path regionDirectory,
            Path regionFile,
            BlendingProfile profile,
            ChunkObserver observer) throws IOException {
        // Unlike processRegionFile, a name that does not match fails here instead of being
        // skipped; listRegionFiles has already filtered the list, so this only triggers for other
        // callers.
        Matcher fileName = REGION_FILE_PATTERN.matcher(regionFile.getFileName().toString());
        if (!fileName.matches()) {
            throw new IOException("Not a region file: " + regionFile);
        }
        int regionX = parseRegionCoordinate(fileName.group(1), regionFile);
        int regionZ = parseRegionCoordinate(fileName.group(2), regionFile);
        // Chunk coordinates of the region's first chunk. For example, region 3 starts at chunk 96.
        int chunkXOffset = chunkOffset(regionX, regionFile);
        int chunkZOffset = chunkOffset(regionZ, regionFile);

        // The modification time is taken before reading, so a write during the analysis shows.
        long lastModifiedMillis = Files.getLastModifiedTime(regionFile, LinkOption.NOFOLLOW_LINKS).toMillis();
        try (RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r")) {
            // Validation fails the whole analysis on out-of-range or overlapping location entries
            // before any chunk is read.
            RegionHeader header = RegionHeader.readAndValidate(source, regionFile);
            // The file length is recorded for the snapshot; validateSnapshot later requires the
            // same length.
            long size = source.length();
            byte[] headerBytes = new byte[HEADER_BYTES];
            // readAndValidate leaves the pointer after the timestamp table, so the file is rewound
            // to capture the raw 8 KiB header for the digest.
            source.seek(0);
            source.readFully(headerBytes);

            // External payloads live outside the region file, so a change to them would not show
            // in its length, time or header; their digests let apply detect such changes.
            Map<Integer, byte[]> externalDigests = new TreeMap<>();
            BitSet complete = new BitSet(CHUNKS_PER_REGION);
            BitSet unsafe = new BitSet(CHUNKS_PER_REGION);
            // Stays null for absent chunks; analyze skips those entries.
            ChunkModification[] modifications = new ChunkModification[CHUNKS_PER_REGION];
            int discovered = 0;
            for (int chunkIndex = 0; chunkIndex < CHUNKS_PER_REGION; chunkIndex++) {
                RegionLocation location = header.locations()[chunkIndex];
                if (location == null) {
                    continue;
                }
                discovered++;
                int chunkX = chunkXOffset + (chunkIndex & 0x1f);
                int chunkZ = chunkZOffset + (chunkIndex >>> 5);
                final ChunkRecord record;
                try {
                    record = readChunkRecord(source, regionDirectory, location, chunkX, chunkZ);
                } catch (IOException exception) {
                    throw withChunkContext("read", levelId, regionFile, chunkX, chunkZ, exception);
                }
                // Digests the external payload exactly as read, before decompression.
                if (record.external()) {
                    externalDigests.put(chunkIndex, digest(record.payload()));
                }
                final ChunkProcessor.AnalyzedChunk analyzed;
                try (
                        InputStream payload = new ByteArrayInputStream(record.payload());
                        InputStream decompressed = record.compression().decompress(payload)) {
                    // Yields both the inspection used for the frontier and the modification this
                    // chunk would receive, in one decode.
                    analyzed = ChunkProcessor.readAndAnalyze(decompressed, chunkX, chunkZ, profile);
                } catch (IOException | RuntimeException exception) {
                    throw withChunkContext("analyze", levelId, regionFile, chunkX, chunkZ, exception);
                }
                // Bits for the frontier input and unsafe markers are kept per index, to be turned
                // into absolute positions by analyze.
                complete.set(chunkIndex, analyzed.inspection().completeTerrain());
                unsafe.set(chunkIndex, analyzed.inspection().unsafeMarker());
                modifications[chunkIndex] = analyzed.modification();
                // The observer runs after the result is stored, once for each present chunk.
                observer.processed(chunkIndex, chunkX, chunkZ, analyzed.modification());
            }
            // The snapshot pairs the modification time taken before reading with the size and
            // header digest taken during the read.
            return new RegionAnalysis(
                    regionFile,
                    regionX,
                    regionZ,
                    new RegionFileSnapshot(size, lastModifiedMillis, digest(headerBytes), externalDigests),
                    discovered,
                    complete,
                    unsafe,
                    modifications);
        }
    }

    /**
     * Throws when a region no longer matches its analysis snapshot; a match lets apply go on to
     * rewrite it.
     */
    private static void validateSnapshot(Path regionDirectory, PlannedRegion region) throws IOException {
        RegionFileSnapshot snapshot = region.snapshot();
        Path regionFile = region.regionFile();
        // Cheap checks run first: the path must still be a regular file, not a link, with the same
        // modification time in milliseconds.
        boolean unchanged = Files.isRegularFile(regionFile, LinkOption.NOFOLLOW_LINKS)
                && Files.getLastModifiedTime(regionFile, LinkOption.NOFOLLOW_LINKS).toMillis()
                        == snapshot.lastModifiedMillis();
        if (unchanged) {
            try (RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r")) {
                byte[] headerBytes = new byte[HEADER_BYTES];
                // Length is compared before the header is read, and the header digest only when
                // the length matches.
                unchanged = source.length() == snapshot.size();
                if (unchanged) {
                    // A freshly opened file starts at position 0, so this reads exactly the 8 KiB
                    // header that was digested during analysis.
                    source.readFully(headerBytes);
                    unchanged = snapshot.headerMatches(digest(headerBytes));
                }
            }
        }
        // Each external payload recorded at analysis is read and digested again; the && chain
        // stops reading once any check has failed.
        for (Map.Entry<Integer, byte[]> external : snapshot.externalChunkDigests().entrySet()) {
            Path externalPath = externalChunkPath(
                    regionDirectory,
                    region.regionX() * CHUNKS_PER_REGION_AXIS + (external.getKey() & 0x1f),
                    region.regionZ() * CHUNKS_PER_REGION_AXIS + (external.getKey() >>> 5));
            // MessageDigest.isEqual compares the stored and current digests byte by byte.
            unchanged = unchanged
                    && Files.isRegularFile(externalPath, LinkOption.NOFOLLOW_LINKS)
                    && MessageDigest.isEqual(external.getValue(), digest(Files.readAllBytes(externalPath)));
        }
        if (!unchanged) {
            throw new IOException("Region file changed after analysis; analyze the world again: " + regionFile);
        }
    }

    /**
     * Gets a new MessageDigest for each call, so callers on different threads share no digest
     * state.
     */
    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException exception) {
            // Java platforms are required to provide SHA-256, so this exception is not expected in
            // practice.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Does nothing when detailed events are off, so callers can call it without checking the flag
     * themselves.
     */
    private static void regionEvent(
            ProcessingProgressListener listener,
            boolean detailed,
            ProcessingPhase phase,
            RegionEventState state,
            String regionFile,
            int chunks,
            long startNanos) {
        if (detailed) {
            listener.onRegionEvent(new ProcessingRegionEvent(phase, state, regionFile, chunks, elapsedSince(startNanos)));
        }
    }

    private static Duration elapsedSince(long startNanos) {
        // nanoTime is monotonic; the clamp keeps the duration from ever being negative.
        return Duration.ofNanos(Math.max(0L, System.nanoTime() - startNanos));
    }

    private static List<Path> listRegionFiles(Path regionDirectory) throws IOException {
        // Files.list is not recursive, and the try block closes the directory stream once the list
        // is built.
        try (Stream<Path> paths = Files.list(regionDirectory)) {
            // NOFOLLOW_LINKS excludes symlinked region files. Sorting by name makes the processing
            // order repeatable.
            return paths
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> REGION_FILE_PATTERN.matcher(path.getFileName().toString()).matches())
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }

    /**
     * Used only by process; it needs the frontier and unsafe-marker indexes that inspectTopology
     * builds from all regions.
     */
    private static ProcessingReport processRegionFile(
            String levelId,
            Path regionDirectory,
            Path regionFile,
            BlendingProfile profile,
            ChunkPositionIndex frontierChunks,
            ChunkPositionIndex unsafeMarkers)
            throws IOException {
        // A name that does not match counts as nothing at all, not even as one region in the
        // report.
        Matcher fileName = REGION_FILE_PATTERN.matcher(regionFile.getFileName().toString());
        if (!fileName.matches()) {
            return ProcessingReport.EMPTY;
        }

        int regionX = parseRegionCoordinate(fileName.group(1), regionFile);
        int regionZ = parseRegionCoordinate(fileName.group(2), regionFile);
        // multiplyExact in chunkOffset turns an out-of-range region coordinate into an IOException
        // before any file is opened.
        int chunkXOffset = chunkOffset(regionX, regionFile);
        int chunkZOffset = chunkOffset(regionZ, regionFile);

        // A region with no changed chunk returns here. Its file stays untouched and no temporary
        // file is created.
        ProcessingReport inspectionOnly = inspectWithoutWriting(
                levelId,
                regionDirectory,
                regionFile,
                profile,
                frontierChunks,
                unsafeMarkers,
                chunkXOffset,
                chunkZOffset);
        // A non-null result is the dry run's full report for a region with nothing to change.
        if (inspectionOnly != null) {
            return inspectionOnly;
        }
        // Passes the same two indexes as the dry run; NONE means nothing can veto the rewrite.
        return rewriteRegionFile(
                levelId,
                regionDirectory,
                regionFile,
                profile,
                frontierChunks,
                unsafeMarkers,
                chunkXOffset,
                chunkZOffset,
                ChunkObserver.NONE);
    }

    /**
     * Rewrites one region, decoding only the chunks in either index. The observer sees each decoded
     * chunk's modification and may fail the rewrite before the region is replaced.
     */
    private static ProcessingReport rewriteRegionFile(
            String levelId,
            Path regionDirectory,
            Path regionFile,
            BlendingProfile profile,
            ChunkPositionIndex frontierChunks,
            ChunkPositionIndex unsafeMarkers,
            int chunkXOffset,
            int chunkZOffset,
            ChunkObserver observer)
            throws IOException {
        // The temporary file lives in the region directory, so the final move stays on one
        // filesystem and can be atomic.
        Path temporaryRegion = Files.createTempFile(
                regionDirectory,
                regionFile.getFileName().toString() + ".forceblend-",
                ".tmp");
        // Keeps every staged external payload so the final moves and the cleanup after a failure
        // can both reach them.
        List<PendingExternalChunk> pendingExternalChunks = new ArrayList<>();
        // Recounted from scratch for every chunk; the dry run's partial counts are not reused.
        int discovered = 0;
        int inSelectedArea = 0;
        int prepared = 0;
        int repaired = 0;
        int skipped = 0;
        int alreadyPrepared = 0;
        // Any exception from here on deletes the temporary region and every staged payload before
        // leaving.
        try {
            // The source is only read; all writes go to the temporary file until the final move.
            try (
                    RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r");
                    RandomAccessFile destination = new RandomAccessFile(temporaryRegion.toFile(), "rw")) {
                // The source header is validated again, so a region changed since the topology
                // pass still cannot point outside the file or overlap.
                RegionHeader header = RegionHeader.readAndValidate(source, regionFile);
                // Reserves the two header sectors so payloads start at sector 2. Each header entry
                // is filled in as its chunk is written.
                destination.setLength(HEADER_BYTES);

                // Chunks are repacked contiguously in index order, so the output has no gaps
                // whatever the source layout was.
                int destinationSector = HEADER_SECTORS;
                // Index order decides the output layout: each present chunk takes the next free
                // sectors after the one before it.
                for (int chunkIndex = 0; chunkIndex < CHUNKS_PER_REGION; chunkIndex++) {
                    RegionLocation location = header.locations()[chunkIndex];
                    // Absent chunks keep an all-zero header entry in the output because setLength
                    // fills the reserved header with zeros.
                    if (location == null) {
                        continue;
                    }
                    discovered++;

                    // Index layout is x + 32 * z. For example, index 37 is local (5, 1).
                    int localX = chunkIndex & 0x1f;
                    int localZ = chunkIndex >>> 5;
                    int chunkX = chunkXOffset + localX;
                    int chunkZ = chunkZOffset + localZ;
                    boolean frontier = frontierChunks.contains(chunkX, chunkZ);
                    boolean unsafeMarker = unsafeMarkers.contains(chunkX, chunkZ);
                    // Counts frontier chunks only; unsafe-marked chunks outside the frontier are
                    // decoded but not counted here.
                    if (frontier) {
                        inSelectedArea++;
                    }

                    final ChunkRecord sourceChunk;
                    try {
                        // Reads the raw payload of every present chunk, decoded or not, because
                        // every chunk is copied into the new file.
                        sourceChunk = readChunkRecord(source, regionDirectory, location, chunkX, chunkZ);
                    } catch (IOException exception) {
                        throw withChunkContext("read", levelId, regionFile, chunkX, chunkZ, exception);
                    }
                    // Chunks that are not decoded keep processed null and the SKIPPED_NOT_SELECTED
                    // value, matching the dry run's count for them.
                    ChunkProcessor.ProcessedChunk processed = null;
                    ChunkModification modification = ChunkModification.SKIPPED_NOT_SELECTED;
                    // Only frontier and unsafe-marker chunks are decoded. Every other chunk keeps
                    // its original bytes.
                    if (frontier || unsafeMarker) {
                        try (
                                InputStream payload = new ByteArrayInputStream(sourceChunk.payload());
                                InputStream decompressed = sourceChunk.compression().decompress(payload)) {
                            processed = ChunkProcessor.readAndProcess(decompressed, chunkX, chunkZ, profile);
                            modification = processed.modification();
                        } catch (IOException | RuntimeException exception) {
                            throw withChunkContext("process", levelId, regionFile, chunkX, chunkZ, exception);
                        }
                        // Runs after decoding and before anything for this chunk is written, so a
                        // throwing observer aborts the rewrite and the cleanup below removes the
                        // temporary file.
                        observer.processed(chunkIndex, chunkX, chunkZ, modification);
                    }

                    // Unchanged chunks keep their original compressed bytes even when decoded, so
                    // they are never recompressed.
                    byte[] outputPayload = sourceChunk.payload();
                    // Only a decoded chunk can count as changed; a chunk that is copied through is
                    // never re-encoded.
                    boolean changed = processed != null && processed.changed();
                    if (changed) {
                        // Re-encoding uses the chunk's own compression type, so the compression
                        // byte written below still matches the payload.
                        outputPayload = encodeChunk(processed, sourceChunk.compression());
                    }
                    // Each present chunk adds to exactly one of the listed counters.
                    switch (modification) {
                        case PREPARED -> prepared++;
                        case REPAIRED_UNSAFE_MARKER -> repaired++;
                        case ALREADY_PREPARED -> alreadyPrepared++;
                        case SKIPPED_INCOMPLETE,
                                SKIPPED_NOT_SELECTED,
                                SKIPPED_NATIVE_MIGRATION -> skipped++;
                    }

                    // External chunks stay external, and any new payload too large for 255 sectors
                    // becomes external. An external entry takes one sector.
                    boolean writeExternal = sourceChunk.external()
                            || outputPayload.length > MAX_INTERNAL_PAYLOAD_BYTES;
                    // An internal chunk needs its 4-byte length, the compression byte and the
                    // payload, rounded up to whole sectors. For example, a 5000-byte payload needs
                    // 5005 bytes and so 2 sectors.
                    int outputSectors = writeExternal
                            ? 1
                            : sectorsFor(Integer.BYTES + 1 + outputPayload.length);
                    // 255 is the largest count that fits the 8-bit sector count field of a header
                    // entry.
                    if (outputSectors > 0xff) {
                        throw withChunkContext(
                                "write",
                                levelId,
                                regionFile,
                                chunkX,
                                chunkZ,
                                new IOException("Chunk requires more than 255 internal sectors"));
                    }

                    // The long cast keeps the byte offset from overflowing int once sector numbers
                    // grow large.
                    destination.seek(destinationSector * (long) SECTOR_BYTES);
                    if (writeExternal) {
                        // Length 1 covers only the compression byte. readChunkRecord requires
                        // exactly 1 for flagged entries.
                        destination.writeInt(1);
                        // The written byte carries the compression id with the external flag set,
                        // matching what readChunkRecord checks.
                        destination.writeByte(sourceChunk.compression().id() | EXTERNAL_STREAM_FLAG);
                        // Unchanged external payload files are left in place. Only changed
                        // payloads are staged for replacement.
                        if (changed) {
                            // The new payload is written to a temporary file now; the existing
                            // .mcc file is only replaced after the region is fully written.
                            pendingExternalChunks.add(stageExternalChunk(
                                    regionDirectory,
                                    chunkX,
                                    chunkZ,
                                    outputPayload));
                        }
                    } else {
                        // The stored length counts the compression byte plus the payload.
                        destination.writeInt(outputPayload.length + 1);
                        // The internal layout is length, compression byte and payload, the same
                        // order readChunkRecord reads back.
                        destination.writeByte(sourceChunk.compression().id());
                        destination.write(outputPayload);
                    }
                    // Changed chunks get the current time in epoch seconds; every other chunk
                    // keeps its source timestamp.
                    writeHeaderEntry(
                            destination,
                            chunkIndex,
                            destinationSector,
                            outputSectors,
                            changed ? currentTimestamp() : header.timestamps()[chunkIndex]);
                    // Advances by the sectors just used, so the next chunk starts right after this
                    // one.
                    destinationSector += outputSectors;
                }

                // Truncates the file to end at the last written sector.
                destination.setLength(destinationSector * (long) SECTOR_BYTES);
                // Forced to disk before the move, so the file that replaces the region is fully
                // written.
                destination.getChannel().force(true);
            }

            // Without a prepared or repaired chunk the new file is thrown away, so the region file
            // and its modification time stay as they were.
            if (prepared == 0 && repaired == 0) {
                Files.deleteIfExists(temporaryRegion);
            } else {
                // External payloads are moved first; the region file is replaced last.
                for (PendingExternalChunk external : pendingExternalChunks) {
                    // Moving the payloads first means that by the time the new region file is in
                    // place, the external payloads it refers to have already been replaced.
                    moveReplacing(external.temporary(), external.target());
                }
                // Replaces the region last; moveReplacing tries an atomic move first.
                moveReplacing(temporaryRegion, regionFile);
            }
        } catch (IOException | RuntimeException exception) {
            // Removes every staged temporary file. Runtime exceptions are wrapped so callers only
            // see IOException.
            Files.deleteIfExists(temporaryRegion);
            // Temporary payloads that were already moved no longer exist, so deleteIfExists skips
            // them.
            for (PendingExternalChunk external : pendingExternalChunks) {
                Files.deleteIfExists(external.temporary());
            }
            if (exception instanceof IOException ioException) {
                throw ioException;
            }
            // Wraps runtime failures such as IllegalStateException, so callers only have to handle
            // IOException.
            throw new IOException("Failed to process region file " + regionFile, exception);
        }

        // One region per call; the counts cover every present chunk of this file.
        return new ProcessingReport(
                1,
                discovered,
                inSelectedArea,
                prepared,
                repaired,
                skipped,
                alreadyPrepared);
    }

    /**
     * Runs the same read and process path without creating temporary files.
     * Returning {@code null} means the region contains at least one changed chunk
     * and the full rewrite path must run.
     */
    private static ProcessingReport inspectWithoutWriting(
            String levelId,
            Path regionDirectory,
            Path regionFile,
            BlendingProfile profile,
            ChunkPositionIndex frontierChunks,
            ChunkPositionIndex unsafeMarkers,
            int chunkXOffset,
            int chunkZOffset)
            throws IOException {
        // Counters that become the report when no chunk changes; prepared and repaired are always
        // zero in that case.
        int discovered = 0;
        int inSelectedArea = 0;
        int skipped = 0;
        int alreadyPrepared = 0;

        // Opened read-only; this dry run never writes or creates a file.
        try (RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r")) {
            // Fails on the same malformed headers as the rewrite, so a bad region fails before any
            // temporary file exists.
            RegionHeader header = RegionHeader.readAndValidate(source, regionFile);

            for (int chunkIndex = 0; chunkIndex < CHUNKS_PER_REGION; chunkIndex++) {
                RegionLocation location = header.locations()[chunkIndex];
                if (location == null) {
                    continue;
                }
                discovered++;
                int chunkX = chunkXOffset + (chunkIndex & 0x1f);
                int chunkZ = chunkZOffset + (chunkIndex >>> 5);
                // Uses the same index lookups as rewriteRegionFile, so both passes choose the same
                // chunks to decode.
                boolean frontier = frontierChunks.contains(chunkX, chunkZ);
                boolean unsafeMarker = unsafeMarkers.contains(chunkX, chunkZ);
                if (frontier) {
                    inSelectedArea++;
                }
                // Chunks in neither set are counted as skipped without being read, matching
                // SKIPPED_NOT_SELECTED in the rewrite pass.
                if (!frontier && !unsafeMarker) {
                    skipped++;
                    continue;
                }

                final ChunkRecord record;
                try {
                    // Only chunks in the frontier or marked unsafe are read from disk here.
                    record = readChunkRecord(source, regionDirectory, location, chunkX, chunkZ);
                } catch (IOException exception) {
                    throw withChunkContext("read", levelId, regionFile, chunkX, chunkZ, exception);
                }
                final ChunkProcessor.ProcessedChunk processed;
                try (
                        InputStream payload = new ByteArrayInputStream(record.payload());
                        InputStream decompressed = record.compression().decompress(payload)) {
                    // Decodes with the same call as the rewrite pass, so a chunk found unchanged
                    // here is also unchanged there, provided the file stays the same.
                    processed = ChunkProcessor.readAndProcess(decompressed, chunkX, chunkZ, profile);
                } catch (IOException | RuntimeException exception) {
                    throw withChunkContext("process", levelId, regionFile, chunkX, chunkZ, exception);
                }

                if (processed.changed()) {
                    // The first changed chunk ends the dry run. The counts so far are discarded
                    // because the rewrite pass recounts every chunk.
                    return null;
                }
                // Only unchanged outcomes remain, and each adds to one counter.
                switch (processed.modification()) {
                    case ALREADY_PREPARED -> alreadyPrepared++;
                    case SKIPPED_INCOMPLETE,
                            SKIPPED_NOT_SELECTED,
                            SKIPPED_NATIVE_MIGRATION -> skipped++;
                    // Changed chunks have already returned above, so reaching these values means
                    // changed() and modification() disagree.
                    case PREPARED, REPAIRED_UNSAFE_MARKER -> {
                        throw new IllegalStateException("Changed chunk was not detected before report aggregation");
                    }
                }
            }
        }

        // Produced only when every decoded chunk was unchanged, so the region file is never opened
        // for writing.
        return new ProcessingReport(
                1,
                discovered,
                inSelectedArea,
                0,
                0,
                skipped,
                alreadyPrepared);
    }

    /**
     * Reads every present chunk of every region. It collects complete-terrain chunks and unsafe
     * markers across the whole directory, then derives the frontier from the complete set. A chunk
     * that cannot be read or inspected fails the run before any file is written.
     */
    private static ScanPlan inspectTopology(
            String levelId,
            Path regionDirectory,
            List<Path> regionFiles,
            BlendingProfile profile)
            throws IOException {
        // Filled with absolute chunk positions from every region, so neighbours in other files
        // count toward the frontier.
        ChunkPositionIndex completeChunks = new ChunkPositionIndex();
        ChunkPositionIndex unsafeMarkers = new ChunkPositionIndex();

        for (Path regionFile : regionFiles) {
            // listRegionFiles has already filtered by the same pattern, so this skip only matters
            // for lists built elsewhere.
            Matcher fileName = REGION_FILE_PATTERN.matcher(regionFile.getFileName().toString());
            if (!fileName.matches()) {
                continue;
            }
            int regionX = parseRegionCoordinate(fileName.group(1), regionFile);
            int regionZ = parseRegionCoordinate(fileName.group(2), regionFile);
            // Offsets are checked for overflow here, before any chunk is read.
            int chunkXOffset = chunkOffset(regionX, regionFile);
            int chunkZOffset = chunkOffset(regionZ, regionFile);

            try (RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r")) {
                // A malformed header fails the whole process run here, before any region is
                // written.
                RegionHeader header = RegionHeader.readAndValidate(source, regionFile);
                for (int chunkIndex = 0; chunkIndex < CHUNKS_PER_REGION; chunkIndex++) {
                    RegionLocation location = header.locations()[chunkIndex];
                    if (location == null) {
                        continue;
                    }

                    int chunkX = chunkXOffset + (chunkIndex & 0x1f);
                    int chunkZ = chunkZOffset + (chunkIndex >>> 5);
                    final ChunkRecord record;
                    try {
                        // External payloads are read too, so every present chunk is inspected
                        // wherever its bytes live.
                        record = readChunkRecord(source, regionDirectory, location, chunkX, chunkZ);
                    } catch (IOException exception) {
                        throw withChunkContext("read", levelId, regionFile, chunkX, chunkZ, exception);
                    }

                    final ChunkModifier.ChunkInspection inspection;
                    try (
                            InputStream payload = new ByteArrayInputStream(record.payload());
                            InputStream decompressed = record.compression().decompress(payload)) {
                        // Only inspects the chunk; no modification is produced in this pass.
                        inspection = ChunkProcessor.readAndInspect(decompressed, chunkX, chunkZ, profile);
                    } catch (IOException | RuntimeException exception) {
                        throw withChunkContext("inspect", levelId, regionFile, chunkX, chunkZ, exception);
                    }
                    // Complete terrain feeds the frontier; unsafe markers are kept separately and
                    // passed unchanged to the rewrite pass.
                    if (inspection.completeTerrain()) {
                        completeChunks.add(chunkX, chunkZ);
                    }
                    if (inspection.unsafeMarker()) {
                        unsafeMarkers.add(chunkX, chunkZ);
                    }
                }
            }
        }

        // The frontier is derived once for the whole directory and shared by every region
        // processed afterwards.
        return new ScanPlan(
                completeChunks.selectSquareFrontier(FRONTIER_RADIUS_CHUNKS),
                unsafeMarkers);
    }

    /**
     * Reads one chunk's compression type and payload, either from its sectors or from its external
     * file; the location has already been validated by RegionHeader.
     */
    private static ChunkRecord readChunkRecord(
            RandomAccessFile source,
            Path regionDirectory,
            RegionLocation location,
            int chunkX,
            int chunkZ) throws IOException {
        // The sector offset is at least 2 and inside the file after validation, so the seek lands
        // on a real chunk stream.
        source.seek(location.sectorOffset() * (long) SECTOR_BYTES);
        // RandomAccessFile reads the 4-byte length big-endian, which is how the header and chunk
        // fields are stored.
        int storedLength = source.readInt();
        // The length must fit the allocated sectors minus the 4-byte length field. For example,
        // one sector allows at most 4092.
        if (storedLength < 1 || storedLength > location.sectorCount() * SECTOR_BYTES - Integer.BYTES) {
            // The message is wrapped with chunk coordinates by each caller's withChunkContext.
            throw new IOException("Invalid chunk stream length " + storedLength);
        }

        // Read unsigned, so the flag bit arrives as 0x80 and is not mistaken for a negative value.
        int storedCompression = source.readUnsignedByte();
        // fromStoredByte ignores the external bit, which is tested separately below.
        RegionCompression compression = RegionCompression.fromStoredByte(storedCompression);
        boolean external = (storedCompression & EXTERNAL_STREAM_FLAG) != 0;
        if (external) {
            // A flagged entry must have only the compression byte in the region file; anything
            // else is rejected as inconsistent.
            if (storedLength != 1) {
                throw new IOException("External chunk marker has an invalid length " + storedLength);
            }
            // The external file name comes from the chunk's absolute coordinates, so every region
            // resolves it in the same directory.
            Path externalPath = externalChunkPath(regionDirectory, chunkX, chunkZ);
            // Links are rejected so external payload reads stay within the region directory.
            if (Files.isSymbolicLink(externalPath)
                    || !Files.isRegularFile(externalPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("External chunk payload is missing or unsafe: " + externalPath);
            }
            // The whole external file is loaded into memory as the payload.
            return new ChunkRecord(compression, true, Files.readAllBytes(externalPath));
        }

        // The stored length includes the compression byte, so the payload is one shorter. For
        // example, a stored length of 4092 reads 4091 payload bytes.
        byte[] payload = new byte[storedLength - 1];
        source.readFully(payload);
        return new ChunkRecord(compression, false, payload);
    }

    /**
     * Serialises the processed chunk's tag and compresses it with the given type, returning the
     * compressed bytes ready to be stored.
     */
    private static byte[] encodeChunk(
            ChunkProcessor.ProcessedChunk processed,
            RegionCompression compression) throws IOException {
        // The argument is only the initial buffer capacity.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(HEADER_BYTES);
        try (OutputStream compressed = compression.compress(encoded)) {
            // The serializer writes raw NBT; the wrapping stream applies the chunk's compression.
            // Closing it finishes compression before toByteArray.
            new NBTSerializer(false).toStream(processed.namedTag(), compressed);
        }
        // Called after the compressing stream is closed, so the array holds the complete
        // compressed stream.
        return encoded.toByteArray();
    }

    /**
     * Writes a changed external payload to a temporary file next to its target and returns both
     * paths; the move happens later in rewriteRegionFile.
     */
    private static PendingExternalChunk stageExternalChunk(
            Path regionDirectory,
            int chunkX,
            int chunkZ,
            byte[] payload) throws IOException {
        // The target is the same path readChunkRecord reads from for this chunk.
        Path target = externalChunkPath(regionDirectory, chunkX, chunkZ);
        // Checked before staging, so the later move never replaces a link.
        if (Files.isSymbolicLink(target)) {
            throw new IOException("Refusing to replace symbolic link for external chunk: " + target);
        }
        // Created in the region directory, so the later move stays on one filesystem; the prefix
        // names the chunk for easier identification.
        Path temporary = Files.createTempFile(regionDirectory, "c." + chunkX + "." + chunkZ + ".forceblend-", ".tmp");
        Files.write(temporary, payload);
        return new PendingExternalChunk(temporary, target);
    }

    /**
     * Uses absolute chunk coordinates. For example, chunk (-27, 65) maps to c.-27.65.mcc.
     */
    private static Path externalChunkPath(Path regionDirectory, int chunkX, int chunkZ) {
        return regionDirectory.resolve("c." + chunkX + "." + chunkZ + ".mcc");
    }

    /**
     * Fills both header tables for one chunk in the destination file, then returns; the caller
     * seeks again before writing the next chunk's data.
     */
    private static void writeHeaderEntry(
            RandomAccessFile destination,
            int chunkIndex,
            int firstSector,
            int sectorCount,
            int timestamp) throws IOException {
        // The offset occupies the upper 24 bits and the count the low 8. For example, offset 2
        // with 3 sectors encodes as 0x00000203.
        if (firstSector > 0xffffff) {
            throw new IOException("Region file exceeds the maximum Anvil sector offset");
        }
        // Location entries start at byte 0 and timestamps at byte 4096, 4 bytes per entry.
        destination.seek(chunkIndex * (long) Integer.BYTES);
        // sectorCount is at most 255 after the caller's check, so it fits the low byte without
        // spilling into the offset.
        destination.writeInt((firstSector << 8) | sectorCount);
        // The timestamp entry for index i lies exactly 4096 bytes after its location entry.
        destination.seek((long) SECTOR_BYTES + chunkIndex * (long) Integer.BYTES);
        destination.writeInt(timestamp);
    }

    /**
     * The pattern allows any number of digits, so an oversized name such as r.99999999999.0.mca
     * fails parseInt and becomes an IOException.
     */
    private static int parseRegionCoordinate(String value, Path regionFile) throws IOException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid coordinates in region file " + regionFile, exception);
        }
    }

    /**
     * Gives the absolute coordinate of a region's first chunk on one axis.
     */
    private static int chunkOffset(int regionCoordinate, Path regionFile) throws IOException {
        try {
            // multiplyExact rejects coordinates whose chunk offset would overflow. For example,
            // region -2 gives chunk offset -64.
            return Math.multiplyExact(regionCoordinate, CHUNKS_PER_REGION_AXIS);
        } catch (ArithmeticException exception) {
            throw new IOException("Region coordinates exceed the supported chunk range: " + regionFile, exception);
        }
    }

    /**
     * Ceiling division by 4096. For example, 4097 bytes need 2 sectors and 4096 bytes need 1.
     */
    private static int sectorsFor(int byteLength) {
        return (byteLength + SECTOR_BYTES - 1) / SECTOR_BYTES;
    }

    /**
     * Seconds since the epoch, the unit stored in the timestamp table.
     */
    private static int currentTimestamp() {
        // toIntExact throws once epoch seconds exceed the int range instead of wrapping.
        return Math.toIntExact(Instant.now().getEpochSecond());
    }

    /**
     * Replaces any existing target; the fallback is used only when the filesystem reports that
     * atomic moves are unsupported.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // Falls back to a plain replacing move where the filesystem cannot move atomically.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds rather than throws the exception, so callers can write throw withChunkContext(...)
     * and keep the original cause.
     */
    private static IOException withChunkContext(
            String operation,
            String levelId,
            Path regionFile,
            int chunkX,
            int chunkZ,
            Exception cause) {
        return new IOException(
                "Failed to " + operation + " chunk [" + chunkX + ", " + chunkZ + "] in "
                        + regionFile + " for world '" + levelId + "'",
                cause);
    }

    /**
     * Callback for each decoded chunk; analyze uses it for counting and events, apply uses it to
     * check chunks against the plan.
     */
    @FunctionalInterface
    private interface ChunkObserver {
        /**
         * A no-op used by process, where no chunk is checked against a plan.
         */
        ChunkObserver NONE = (chunkIndex, chunkX, chunkZ, modification) -> {
        };

        /**
         * Declared to throw IOException so an observer can abort the surrounding read or rewrite.
         */
        void processed(int chunkIndex, int chunkX, int chunkZ, ChunkModification modification) throws IOException;
    }

    /**
     * The per-region result of analysis; the bit sets and the modifications array are indexed by
     * chunk index 0 to 1023.
     */
    private record RegionAnalysis(
            Path regionFile,
            int regionX,
            int regionZ,
            RegionFileSnapshot snapshot,
            int discovered,
            BitSet complete,
            BitSet unsafe,
            ChunkModification[] modifications) {
    }

    /**
     * What inspectTopology hands to the per-region pass of process: the derived frontier and the
     * unsafe markers, both as absolute chunk positions.
     */
    private record ScanPlan(
            ChunkPositionIndex frontierChunks,
            ChunkPositionIndex unsafeMarkers) {
    }

    /**
     * Both values are in 4096-byte sectors, taken from one header entry.
     */
    private record RegionLocation(int sectorOffset, int sectorCount) {
    }

    /**
     * The payload holds neither the length field nor the compression byte; for an external chunk
     * it is the whole .mcc file.
     */
    private record ChunkRecord(RegionCompression compression, boolean external, byte[] payload) {
    }

    /**
     * The staged temporary file and the .mcc path it will replace.
     */
    private record PendingExternalChunk(Path temporary, Path target) {
    }

    /**
     * locations holds null for absent chunks; timestamps holds all 1024 raw values, including
     * those of absent chunks.
     */
    private record RegionHeader(RegionLocation[] locations, int[] timestamps) {

        /**
         * Parses and checks both header tables; on return the file pointer sits at byte 8192, just
         * past the timestamps.
         */
        private static RegionHeader readAndValidate(
                RandomAccessFile source,
                Path regionFile) throws IOException {
            long fileLength = source.length();
            if (fileLength < HEADER_BYTES) {
                // EOFException is an IOException, so callers handle a short file like any other
                // malformed region.
                throw new EOFException("Region file is shorter than the 8 KiB Anvil header: " + regionFile);
            }
            // A partial final sector is rounded up. For example, 8193 bytes counts as 3 sectors.
            long totalSectorsLong = (fileLength + SECTOR_BYTES - 1L) / SECTOR_BYTES;
            // Guards the int cast below, which sizes the BitSet.
            if (totalSectorsLong > Integer.MAX_VALUE) {
                throw new IOException("Region file is too large to validate: " + regionFile);
            }
            int totalSectors = (int) totalSectorsLong;
            // One bit per sector in the file, used to detect chunks sharing sectors.
            BitSet occupiedSectors = new BitSet(totalSectors);
            // Header sectors are marked occupied, so no entry may overlap them.
            occupiedSectors.set(0, HEADER_SECTORS);

            RegionLocation[] locations = new RegionLocation[CHUNKS_PER_REGION];
            int[] timestamps = new int[CHUNKS_PER_REGION];
            // Rewinds, because the source may already have been read from elsewhere.
            source.seek(0);
            for (int entry = 0; entry < CHUNKS_PER_REGION; entry++) {
                int encoded = source.readInt();
                // The unsigned shift keeps a large offset positive instead of sign-extending it.
                int sectorOffset = encoded >>> 8;
                int sectorCount = encoded & 0xff;
                // An all-zero entry means the chunk is absent, and its location stays null.
                if (sectorOffset == 0 && sectorCount == 0) {
                    continue;
                }
                // Rejects offsets inside the header, zero-length ranges and ranges past the end of
                // the file. For example, a 12288-byte file has 3 sectors, so offset 2 with count 2
                // ends at sector 4 and is rejected.
                if (sectorOffset < HEADER_SECTORS
                        || sectorCount == 0
                        || (long) sectorOffset + sectorCount > totalSectors) {
                    throw new IOException(
                            "Invalid region location entry " + entry + " in " + regionFile);
                }
                // The first occupied sector at or after the start lies inside the new range only
                // if the ranges overlap. Earlier ranges reaching into this one would have set bits
                // inside it.
                int previouslyOccupied = occupiedSectors.nextSetBit(sectorOffset);
                // For example, if an earlier entry took sectors 2 to 4 and this one starts at 4
                // with count 1, nextSetBit(4) returns 4, which is below 5, so the overlap is
                // reported.
                if (previouslyOccupied >= 0 && previouslyOccupied < sectorOffset + sectorCount) {
                    throw new IOException(
                            "Overlapping chunk sectors at entry " + entry + " in " + regionFile);
                }
                // Marks this range so later entries are checked against it.
                occupiedSectors.set(sectorOffset, sectorOffset + sectorCount);
                locations[entry] = new RegionLocation(sectorOffset, sectorCount);
            }
            // Timestamps follow the 1024 location entries, starting at byte 4096.
            for (int entry = 0; entry < CHUNKS_PER_REGION; entry++) {
                // Read straight after the 1024 location ints, with no seek, so this relies on the
                // loop above having read all of them.
                timestamps[entry] = source.readInt();
            }
            // Only returned after every entry has passed the range and overlap checks.
            return new RegionHeader(locations, timestamps);
        }
    }
}
