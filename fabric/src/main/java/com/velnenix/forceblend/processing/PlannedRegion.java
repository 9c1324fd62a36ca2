/*
 * Holds one region file's analysis result: its region coordinates, the snapshot of the file, and
 * per-slot bitsets and outcomes indexed by chunk position within the region. The constructor
 * clones the bitsets and the array, so later changes made by the caller do not alter the plan.
 */
package com.velnenix.forceblend.processing;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.Objects;

/** Pre-analysis result for one region file. */
final class PlannedRegion {
	private final Path regionFile;
	private final int regionX;
	private final int regionZ;
	private final RegionFileSnapshot snapshot;
	private final int discoveredChunks;
	private final BitSet candidateChunks;
	private final BitSet selectedChunks;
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
		this.regionFile = Objects.requireNonNull(regionFile, "regionFile");
		this.regionX = regionX;
		this.regionZ = regionZ;
		this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
		this.discoveredChunks = discoveredChunks;
		this.candidateChunks = (BitSet) candidateChunks.clone();
		this.selectedChunks = (BitSet) selectedChunks.clone();
		// A null entry marks a slot with no chunk, and presentChunks relies on this.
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
		return selectedChunks.cardinality();
	}

	boolean isSelected(int index) {
		return selectedChunks.get(index);
	}

	boolean isCandidate(int index) {
		return candidateChunks.get(index);
	}

	BitSet presentChunks() {
		// Walks the whole modifications array and sets bit i exactly where modifications[i] is
		// non-null.
		BitSet present = new BitSet(ChunkPositionIndex.CHUNKS_PER_REGION);
		for (int index = 0; index < modifications.length; index++) {
			if (modifications[index] != null) {
				present.set(index);
			}
		}
		return present;
	}

	/**
	 * Returns null for an empty slot, and the index must lie within the array length.
	 */
	ChunkModification modification(int index) {
		return modifications[index];
	}
}
