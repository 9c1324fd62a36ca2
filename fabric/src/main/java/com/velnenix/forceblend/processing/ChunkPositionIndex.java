/*
 * Stores a set of chunk coordinates as one 1024-bit BitSet per 32 by 32 region, keyed by the
 * region coordinates packed into a long. add and contains both split a chunk position into a
 * region key and a local bit index. forEach reverses that split to replay every stored chunk.
 * selectSquareFrontier walks the index through forEach and collects the chunks that have a gap
 * within the radius into a separate index.
 */
package com.velnenix.forceblend.processing;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Compact exact index using a region-sized bitset per Anvil region, avoiding one tuple object per
 * chunk.
 */
final class ChunkPositionIndex {
	static final int CHUNKS_PER_REGION_AXIS = 32;
	static final int CHUNKS_PER_REGION = CHUNKS_PER_REGION_AXIS * CHUNKS_PER_REGION_AXIS;

	private final Map<Long, BitSet> chunksByRegion = new HashMap<>();
	/**
	 * Counts distinct chunks only, because add returns early for positions already set.
	 */
	private int size;

	private static int localIndex(int chunkX, int chunkZ) {
		// floorMod keeps negative coordinates in 0..31. For example, chunk (-1, 33) lands in
		// region (-1, 1) at bit 31 + 1*32 = 63.
		return Math.floorMod(chunkX, CHUNKS_PER_REGION_AXIS)
				+ Math.floorMod(chunkZ, CHUNKS_PER_REGION_AXIS) * CHUNKS_PER_REGION_AXIS;
	}

	private static long pack(int x, int z) {
		// z is masked to its low 32 bits so that a negative z does not sign-extend over x.
		return ((long) x << 32) | (z & 0xffff_ffffL);
	}

	private static int unpackX(long packed) {
		// The arithmetic shift restores a negative x.
		return (int) (packed >> 32);
	}

	private static int unpackZ(long packed) {
		return (int) packed;
	}

	void add(int chunkX, int chunkZ) {
		int regionX = Math.floorDiv(chunkX, CHUNKS_PER_REGION_AXIS);
		int regionZ = Math.floorDiv(chunkZ, CHUNKS_PER_REGION_AXIS);
		BitSet chunks = chunksByRegion.computeIfAbsent(
				pack(regionX, regionZ), ignored -> new BitSet(CHUNKS_PER_REGION));
		int index = localIndex(chunkX, chunkZ);
		if (chunks.get(index)) {
			return;
		}
		chunks.set(index);
		size++;
	}

	boolean contains(int chunkX, int chunkZ) {
		int regionX = Math.floorDiv(chunkX, CHUNKS_PER_REGION_AXIS);
		int regionZ = Math.floorDiv(chunkZ, CHUNKS_PER_REGION_AXIS);
		BitSet chunks = chunksByRegion.get(pack(regionX, regionZ));
		return chunks != null && chunks.get(localIndex(chunkX, chunkZ));
	}

	boolean contains(long chunkX, long chunkZ) {
		// Neighbour positions summed in long can leave the int range; those count as absent
		// instead of wrapping onto another chunk.
		return chunkX >= Integer.MIN_VALUE
				&& chunkX <= Integer.MAX_VALUE
				&& chunkZ >= Integer.MIN_VALUE
				&& chunkZ <= Integer.MAX_VALUE
				&& contains((int) chunkX, (int) chunkZ);
	}

	int size() {
		return size;
	}

	/**
	 * Selects chunks that have at least one position within the given square radius absent from this
	 * index. The scan only reads this index, so selections never influence one another.
	 */
	ChunkPositionIndex selectSquareFrontier(int radius) {
		if (radius < 1) {
			throw new IllegalArgumentException("Frontier radius must be positive");
		}
		ChunkPositionIndex frontier = new ChunkPositionIndex();
		// Additions go to the new index, never to this one, so the map being iterated is not
		// modified.
		forEach((chunkX, chunkZ) -> {
			if (hasMissingNeighbor(chunkX, chunkZ, radius)) {
				frontier.add(chunkX, chunkZ);
			}
		});
		return frontier;
	}

	void forEach(ChunkConsumer consumer) {
		for (Map.Entry<Long, BitSet> entry : chunksByRegion.entrySet()) {
			int regionX = unpackX(entry.getKey());
			int regionZ = unpackZ(entry.getKey());
			int chunkXOffset = regionX * CHUNKS_PER_REGION_AXIS;
			int chunkZOffset = regionZ * CHUNKS_PER_REGION_AXIS;
			BitSet chunks = entry.getValue();
			for (int index = chunks.nextSetBit(0); index >= 0; index = chunks.nextSetBit(index + 1)) {
				consumer.accept(
						chunkXOffset + (index & 31),
						chunkZOffset + (index >>> 5));
			}
		}
	}

	private boolean hasMissingNeighbor(int chunkX, int chunkZ, int radius) {
		// Checks (2r+1)^2 positions, the chunk itself included. For a filled 3 by 3 block with
		// radius 1, only the centre has no gap, so the other 8 are selected.
		for (int offsetZ = -radius; offsetZ <= radius; offsetZ++) {
			for (int offsetX = -radius; offsetX <= radius; offsetX++) {
				if (!contains((long) chunkX + offsetX, (long) chunkZ + offsetZ)) {
					return true;
				}
			}
		}
		return false;
	}

	@FunctionalInterface
	interface ChunkConsumer {
		void accept(int chunkX, int chunkZ);
	}
}
