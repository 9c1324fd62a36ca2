package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.version.BlendingProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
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

    static final int FRONTIER_RADIUS_CHUNKS = 7;

    private static final int CHUNKS_PER_REGION_AXIS = 32;
    private static final int CHUNKS_PER_REGION = CHUNKS_PER_REGION_AXIS * CHUNKS_PER_REGION_AXIS;
    private static final int SECTOR_BYTES = 4096;
    private static final int HEADER_SECTORS = 2;
    private static final int HEADER_BYTES = HEADER_SECTORS * SECTOR_BYTES;
    private static final int EXTERNAL_STREAM_FLAG = 0x80;
    // 255 internal sectors, less the four payload length bytes and compression byte.
    private static final int MAX_INTERNAL_PAYLOAD_BYTES = (255 * SECTOR_BYTES) - 5;
    /**
     * Only names with signed integer coordinates are accepted. Any other file in the directory is
     * ignored.
     */
    private static final Pattern REGION_FILE_PATTERN = Pattern.compile("^r\\.(-?[0-9]+)\\.(-?[0-9]+)\\.mca$");

    private RegionScanner() {
    }

    public static ProcessingReport process(
            String levelId,
            Path regionDirectory,
            BlendingProfile profile) throws IOException {
        List<Path> regionFiles;
        try (Stream<Path> paths = Files.list(regionDirectory)) {
            // NOFOLLOW_LINKS excludes symlinked region files. Sorting by name makes the processing
            // order repeatable.
            regionFiles = paths
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> REGION_FILE_PATTERN.matcher(path.getFileName().toString()).matches())
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }

        // Every region is read before any is rewritten, because a chunk's frontier status can
        // depend on chunks in other region files.
        ScanPlan plan = inspectTopology(levelId, regionDirectory, regionFiles, profile);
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
        return total;
    }

    private static ProcessingReport processRegionFile(
            String levelId,
            Path regionDirectory,
            Path regionFile,
            BlendingProfile profile,
            ChunkPositionIndex frontierChunks,
            ChunkPositionIndex unsafeMarkers)
            throws IOException {
        Matcher fileName = REGION_FILE_PATTERN.matcher(regionFile.getFileName().toString());
        if (!fileName.matches()) {
            return ProcessingReport.EMPTY;
        }

        int regionX = parseRegionCoordinate(fileName.group(1), regionFile);
        int regionZ = parseRegionCoordinate(fileName.group(2), regionFile);
        final int chunkXOffset;
        final int chunkZOffset;
        try {
            // multiplyExact rejects coordinates whose chunk offset would overflow. For example,
            // region -2 gives chunk offset -64.
            chunkXOffset = Math.multiplyExact(regionX, CHUNKS_PER_REGION_AXIS);
            chunkZOffset = Math.multiplyExact(regionZ, CHUNKS_PER_REGION_AXIS);
        } catch (ArithmeticException exception) {
            throw new IOException("Region coordinates exceed the supported chunk range: " + regionFile, exception);
        }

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
        if (inspectionOnly != null) {
            return inspectionOnly;
        }

        // The temporary file lives in the region directory, so the final move stays on one
        // filesystem and can be atomic.
        Path temporaryRegion = Files.createTempFile(
                regionDirectory,
                regionFile.getFileName().toString() + ".forceblend-",
                ".tmp");
        List<PendingExternalChunk> pendingExternalChunks = new ArrayList<>();
        int discovered = 0;
        int inSelectedArea = 0;
        int prepared = 0;
        int repaired = 0;
        int skipped = 0;
        int alreadyPrepared = 0;
        try {
            try (
                    RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r");
                    RandomAccessFile destination = new RandomAccessFile(temporaryRegion.toFile(), "rw")) {
                RegionHeader header = RegionHeader.readAndValidate(source, regionFile);
                // Reserves the two header sectors so payloads start at sector 2. Each header entry
                // is filled in as its chunk is written.
                destination.setLength(HEADER_BYTES);

                // Chunks are repacked contiguously in index order, so the output has no gaps
                // whatever the source layout was.
                int destinationSector = HEADER_SECTORS;
                for (int chunkIndex = 0; chunkIndex < CHUNKS_PER_REGION; chunkIndex++) {
                    RegionLocation location = header.locations()[chunkIndex];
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
                    if (frontier) {
                        inSelectedArea++;
                    }

                    final ChunkRecord source_chunk;
                    try {
                        source_chunk = readChunkRecord(source, regionDirectory, location, chunkX, chunkZ);
                    } catch (IOException exception) {
                        throw withChunkContext("read", levelId, regionFile, chunkX, chunkZ, exception);
                    }
                    ChunkProcessor.ProcessedChunk processed = null;
                    ChunkModification modification = ChunkModification.SKIPPED_NOT_SELECTED;
                    // Only frontier and unsafe-marker chunks are decoded. Every other chunk keeps
                    // its original bytes.
                    if (frontier || unsafeMarker) {
                        try (
                                InputStream payload = new ByteArrayInputStream(source_chunk.payload());
                                InputStream decompressed = source_chunk.compression().decompress(payload)) {
                            processed = ChunkProcessor.readAndProcess(decompressed, chunkX, chunkZ, profile);
                            modification = processed.modification();
                        } catch (IOException | RuntimeException exception) {
                            throw withChunkContext("process", levelId, regionFile, chunkX, chunkZ, exception);
                        }
                    }

                    // Unchanged chunks keep their original compressed bytes even when decoded, so
                    // they are never recompressed.
                    byte[] outputPayload = source_chunk.payload();
                    boolean changed = processed != null && processed.changed();
                    if (changed) {
                        // Re-encoding uses the chunk's own compression type, so the compression
                        // byte written below still matches the payload.
                        outputPayload = encodeChunk(processed, source_chunk.compression());
                    }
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
                    boolean writeExternal = source_chunk.external()
                            || outputPayload.length > MAX_INTERNAL_PAYLOAD_BYTES;
                    int outputSectors = writeExternal
                            ? 1
                            : sectorsFor(Integer.BYTES + 1 + outputPayload.length);
                    // 255 is the largest count that fits the 8-bit sector count field of a header
                    // entry.
                    if (outputSectors > Byte.MAX_VALUE * 2 + 1) {
                        throw withChunkContext(
                                "write",
                                levelId,
                                regionFile,
                                chunkX,
                                chunkZ,
                                new IOException("Chunk requires more than 255 internal sectors"));
                    }

                    destination.seek(destinationSector * (long) SECTOR_BYTES);
                    if (writeExternal) {
                        // Length 1 covers only the compression byte. readChunkRecord requires
                        // exactly 1 for flagged entries.
                        destination.writeInt(1);
                        destination.writeByte(source_chunk.compression().id() | EXTERNAL_STREAM_FLAG);
                        // Unchanged external payload files are left in place. Only changed
                        // payloads are staged for replacement.
                        if (changed) {
                            pendingExternalChunks.add(stageExternalChunk(
                                    regionDirectory,
                                    chunkX,
                                    chunkZ,
                                    outputPayload));
                        }
                    } else {
                        // The stored length counts the compression byte plus the payload.
                        destination.writeInt(outputPayload.length + 1);
                        destination.writeByte(source_chunk.compression().id());
                        destination.write(outputPayload);
                    }
                    writeHeaderEntry(
                            destination,
                            chunkIndex,
                            destinationSector,
                            outputSectors,
                            changed ? currentTimestamp() : header.timestamps()[chunkIndex]);
                    destinationSector += outputSectors;
                }

                // Truncates the file to end at the last written sector.
                destination.setLength(destinationSector * (long) SECTOR_BYTES);
                // Forced to disk before the move, so the file that replaces the region is fully
                // written.
                destination.getChannel().force(true);
            }

            if (prepared == 0 && repaired == 0) {
                Files.deleteIfExists(temporaryRegion);
            } else {
                // External payloads are moved first; the region file is replaced last.
                for (PendingExternalChunk external : pendingExternalChunks) {
                    moveReplacing(external.temporary(), external.target());
                }
                moveReplacing(temporaryRegion, regionFile);
            }
        } catch (IOException | RuntimeException exception) {
            // Removes every staged temporary file. Runtime exceptions are wrapped so callers only
            // see IOException.
            Files.deleteIfExists(temporaryRegion);
            for (PendingExternalChunk external : pendingExternalChunks) {
                Files.deleteIfExists(external.temporary());
            }
            if (exception instanceof IOException ioException) {
                throw ioException;
            }
            throw new IOException("Failed to process region file " + regionFile, exception);
        }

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
        int discovered = 0;
        int inSelectedArea = 0;
        int skipped = 0;
        int alreadyPrepared = 0;

        try (RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r")) {
            RegionHeader header = RegionHeader.readAndValidate(source, regionFile);

            for (int chunkIndex = 0; chunkIndex < CHUNKS_PER_REGION; chunkIndex++) {
                RegionLocation location = header.locations()[chunkIndex];
                if (location == null) {
                    continue;
                }
                discovered++;
                int chunkX = chunkXOffset + (chunkIndex & 0x1f);
                int chunkZ = chunkZOffset + (chunkIndex >>> 5);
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
                    record = readChunkRecord(source, regionDirectory, location, chunkX, chunkZ);
                } catch (IOException exception) {
                    throw withChunkContext("read", levelId, regionFile, chunkX, chunkZ, exception);
                }
                final ChunkProcessor.ProcessedChunk processed;
                try (
                        InputStream payload = new ByteArrayInputStream(record.payload());
                        InputStream decompressed = record.compression().decompress(payload)) {
                    processed = ChunkProcessor.readAndProcess(decompressed, chunkX, chunkZ, profile);
                } catch (IOException | RuntimeException exception) {
                    throw withChunkContext("process", levelId, regionFile, chunkX, chunkZ, exception);
                }

                if (processed.changed()) {
                    // The first changed chunk ends the dry run. The counts so far are discarded
                    // because the rewrite pass recounts every chunk.
                    return null;
                }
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
        ChunkPositionIndex completeChunks = new ChunkPositionIndex();
        ChunkPositionIndex unsafeMarkers = new ChunkPositionIndex();

        for (Path regionFile : regionFiles) {
            Matcher fileName = REGION_FILE_PATTERN.matcher(regionFile.getFileName().toString());
            if (!fileName.matches()) {
                continue;
            }
            int regionX = parseRegionCoordinate(fileName.group(1), regionFile);
            int regionZ = parseRegionCoordinate(fileName.group(2), regionFile);
            final int chunkXOffset;
            final int chunkZOffset;
            try {
                chunkXOffset = Math.multiplyExact(regionX, CHUNKS_PER_REGION_AXIS);
                chunkZOffset = Math.multiplyExact(regionZ, CHUNKS_PER_REGION_AXIS);
            } catch (ArithmeticException exception) {
                throw new IOException("Region coordinates exceed the supported chunk range: " + regionFile, exception);
            }

            try (RandomAccessFile source = new RandomAccessFile(regionFile.toFile(), "r")) {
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
                        record = readChunkRecord(source, regionDirectory, location, chunkX, chunkZ);
                    } catch (IOException exception) {
                        throw withChunkContext("read", levelId, regionFile, chunkX, chunkZ, exception);
                    }

                    final ChunkModifier.ChunkInspection inspection;
                    try (
                            InputStream payload = new ByteArrayInputStream(record.payload());
                            InputStream decompressed = record.compression().decompress(payload)) {
                        inspection = ChunkProcessor.readAndInspect(decompressed, chunkX, chunkZ, profile);
                    } catch (IOException | RuntimeException exception) {
                        throw withChunkContext("inspect", levelId, regionFile, chunkX, chunkZ, exception);
                    }
                    if (inspection.completeTerrain()) {
                        completeChunks.add(chunkX, chunkZ);
                    }
                    if (inspection.unsafeMarker()) {
                        unsafeMarkers.add(chunkX, chunkZ);
                    }
                }
            }
        }

        return new ScanPlan(
                completeChunks.selectSquareFrontier(FRONTIER_RADIUS_CHUNKS),
                unsafeMarkers);
    }

    private static ChunkRecord readChunkRecord(
            RandomAccessFile source,
            Path regionDirectory,
            RegionLocation location,
            int chunkX,
            int chunkZ) throws IOException {
        source.seek(location.sectorOffset() * (long) SECTOR_BYTES);
        int storedLength = source.readInt();
        // The length must fit the allocated sectors minus the 4-byte length field. For example,
        // one sector allows at most 4092.
        if (storedLength < 1 || storedLength > location.sectorCount() * SECTOR_BYTES - Integer.BYTES) {
            throw new IOException("Invalid chunk stream length " + storedLength);
        }

        int storedCompression = source.readUnsignedByte();
        // fromStoredByte ignores the external bit, which is tested separately below.
        RegionCompression compression = RegionCompression.fromStoredByte(storedCompression);
        boolean external = (storedCompression & EXTERNAL_STREAM_FLAG) != 0;
        if (external) {
            if (storedLength != 1) {
                throw new IOException("External chunk marker has an invalid length " + storedLength);
            }
            Path externalPath = externalChunkPath(regionDirectory, chunkX, chunkZ);
            // Links are rejected so external payload reads stay within the region directory.
            if (Files.isSymbolicLink(externalPath)
                    || !Files.isRegularFile(externalPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("External chunk payload is missing or unsafe: " + externalPath);
            }
            return new ChunkRecord(compression, true, Files.readAllBytes(externalPath));
        }

        byte[] payload = new byte[storedLength - 1];
        source.readFully(payload);
        return new ChunkRecord(compression, false, payload);
    }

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
        return encoded.toByteArray();
    }

    private static PendingExternalChunk stageExternalChunk(
            Path regionDirectory,
            int chunkX,
            int chunkZ,
            byte[] payload) throws IOException {
        Path target = externalChunkPath(regionDirectory, chunkX, chunkZ);
        // Checked before staging, so the later move never replaces a link.
        if (Files.isSymbolicLink(target)) {
            throw new IOException("Refusing to replace symbolic link for external chunk: " + target);
        }
        Path temporary = Files.createTempFile(regionDirectory, "c." + chunkX + "." + chunkZ + ".forceblend-", ".tmp");
        Files.write(temporary, payload);
        return new PendingExternalChunk(temporary, target);
    }

    private static Path externalChunkPath(Path regionDirectory, int chunkX, int chunkZ) {
        return regionDirectory.resolve("c." + chunkX + "." + chunkZ + ".mcc");
    }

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
        destination.writeInt((firstSector << 8) | sectorCount);
        destination.seek((long) SECTOR_BYTES + chunkIndex * (long) Integer.BYTES);
        destination.writeInt(timestamp);
    }

    private static int parseRegionCoordinate(String value, Path regionFile) throws IOException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid coordinates in region file " + regionFile, exception);
        }
    }

    private static int sectorsFor(int byteLength) {
        return (byteLength + SECTOR_BYTES - 1) / SECTOR_BYTES;
    }

    private static int currentTimestamp() {
        // toIntExact throws once epoch seconds exceed the int range instead of wrapping.
        return Math.toIntExact(Instant.now().getEpochSecond());
    }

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

    private record ScanPlan(
            ChunkPositionIndex frontierChunks,
            ChunkPositionIndex unsafeMarkers) {
    }

    private record RegionLocation(int sectorOffset, int sectorCount) {
    }

    private record ChunkRecord(RegionCompression compression, boolean external, byte[] payload) {
    }

    private record PendingExternalChunk(Path temporary, Path target) {
    }

    private record RegionHeader(RegionLocation[] locations, int[] timestamps) {

        private static RegionHeader readAndValidate(
                RandomAccessFile source,
                Path regionFile) throws IOException {
            long fileLength = source.length();
            if (fileLength < HEADER_BYTES) {
                throw new EOFException("Region file is shorter than the 8 KiB Anvil header: " + regionFile);
            }
            // A partial final sector is rounded up. For example, 8193 bytes counts as 3 sectors.
            long totalSectorsLong = (fileLength + SECTOR_BYTES - 1L) / SECTOR_BYTES;
            if (totalSectorsLong > Integer.MAX_VALUE) {
                throw new IOException("Region file is too large to validate: " + regionFile);
            }
            int totalSectors = (int) totalSectorsLong;
            BitSet occupiedSectors = new BitSet(totalSectors);
            // Header sectors are marked occupied, so no entry may overlap them.
            occupiedSectors.set(0, HEADER_SECTORS);

            RegionLocation[] locations = new RegionLocation[CHUNKS_PER_REGION];
            int[] timestamps = new int[CHUNKS_PER_REGION];
            source.seek(0);
            for (int entry = 0; entry < CHUNKS_PER_REGION; entry++) {
                int encoded = source.readInt();
                int sectorOffset = encoded >>> 8;
                int sectorCount = encoded & 0xff;
                // An all-zero entry means the chunk is absent, and its location stays null.
                if (sectorOffset == 0 && sectorCount == 0) {
                    continue;
                }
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
                if (previouslyOccupied >= 0 && previouslyOccupied < sectorOffset + sectorCount) {
                    throw new IOException(
                            "Overlapping chunk sectors at entry " + entry + " in " + regionFile);
                }
                occupiedSectors.set(sectorOffset, sectorOffset + sectorCount);
                locations[entry] = new RegionLocation(sectorOffset, sectorCount);
            }
            // Timestamps follow the 1024 location entries, starting at byte 4096.
            for (int entry = 0; entry < CHUNKS_PER_REGION; entry++) {
                timestamps[entry] = source.readInt();
            }
            return new RegionHeader(locations, timestamps);
        }
    }
}
