/*
 * Holds the preflight result for one region file: its path, region coordinates, a snapshot, a
 * count of discovered chunks, and per-offset data for chunk offsets within the region. Candidate
 * and selected offsets are kept as bit sets, and the modification computed for each offset sits in
 * an array indexed the same way. The constructor copies both bit sets and the array, so later
 * changes by the caller do not alter the plan. presentChunks and selectedChunkCount are recomputed
 * from that state on every call.
 */
package com.velnenix.forceblend.processing;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.Objects;

/** Immutable preflight plan for one region file. */
final class PlannedRegion {

    private final Path regionFile;
    private final int regionX;
    private final int regionZ;
    private final RegionFileSnapshot snapshot;
    private final int discoveredChunks;
    /**
     * Indexed by the same chunk offset as selectedChunks and modifications.
     */
    private final BitSet candidateChunks;
    private final BitSet selectedChunks;
    /**
     * A null entry means no modification was recorded for that offset.
     */
    private final ChunkModification[] modifications;

    PlannedRegion(
            Path regionFile,
            int regionX,
            int regionZ,
            RegionFileSnapshot snapshot,
            int discoveredChunks,
            BitSet candidateChunks,
            BitSet selectedChunks,
            ChunkModification[] modifications) {
        // Null checks name only regionFile and snapshot; null bit sets or a null array fail at the
        // clone calls with an unnamed NullPointerException.
        this.regionFile = Objects.requireNonNull(regionFile, "regionFile");
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        this.discoveredChunks = discoveredChunks;
        // The clones decouple the plan from sets the caller keeps building.
        this.candidateChunks = (BitSet) candidateChunks.clone();
        this.selectedChunks = (BitSet) selectedChunks.clone();
        this.modifications = modifications.clone();
    }

    Path regionFile() {
        return regionFile;
    }

    int regionX() {
        return regionX;
    }

    int regionZ() {
        return regionZ;
    }

    RegionFileSnapshot snapshot() {
        return snapshot;
    }

    int discoveredChunks() {
        return discoveredChunks;
    }

    int selectedChunkCount() {
        // Counted on every call rather than cached.
        return selectedChunks.cardinality();
    }

    /** Returns whether the chunk offset is selected. */
    boolean isSelected(int index) {
        // A negative index throws, while an index past the set's size returns false.
        return selectedChunks.get(index);
    }

    /** Returns whether the chunk offset is a candidate. */
    boolean isCandidate(int index) {
        return candidateChunks.get(index);
    }

    /** Returns the offsets that have a recorded modification. */
    BitSet presentChunks() {
        // The size is only a capacity hint; which bits can be set is governed by the modifications
        // array's length.
        BitSet present = new BitSet(ChunkPositionIndex.CHUNKS_PER_REGION);
        for (int index = 0; index < modifications.length; index++) {
            if (modifications[index] != null) {
                present.set(index);
            }
        }
        // A new set each call, so the caller may change it freely.
        return present;
    }

    /** Returns the preflight-calculated change for a chunk offset, or null if none was recorded. */
    ChunkModification modification(int index) {
        // Unlike isSelected, an index outside the array throws ArrayIndexOutOfBoundsException
        // instead of returning a default.
        return modifications[index];
    }
}
