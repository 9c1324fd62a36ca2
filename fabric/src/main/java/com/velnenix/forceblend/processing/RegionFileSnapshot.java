/*
 * Records a region file's size, modification time, header digest and digests for externally stored
 * chunks. headerMatches compares a newly computed header digest by content against the stored one.
 */
package com.velnenix.forceblend.processing;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Identifies the region-file contents observed during analysis. */
final class RegionFileSnapshot {
	private final long size;
	private final long lastModifiedMillis;
	private final byte[] headerDigest;
	private final Map<Integer, byte[]> externalChunkDigests;

	RegionFileSnapshot(
		long size,
		long lastModifiedMillis,
		byte[] headerDigest,
		Map<Integer, byte[]> externalChunkDigests) {
		this.size = size;
		this.lastModifiedMillis = lastModifiedMillis;
		this.headerDigest = headerDigest.clone();

		Map<Integer, byte[]> copiedDigests = new TreeMap<>();
		// Each digest is cloned and the map is frozen with Map.copyOf, so later changes to the
		// caller's map do not reach this snapshot.
		externalChunkDigests.forEach((index, digest) -> copiedDigests.put(index, digest.clone()));
		this.externalChunkDigests = Map.copyOf(copiedDigests);
	}

	long size() {
		return size;
	}

	long lastModifiedMillis() {
		return lastModifiedMillis;
	}

	boolean headerMatches(byte[] digest) {
		return Arrays.equals(headerDigest, digest);
	}

	Map<Integer, byte[]> externalChunkDigests() {
		return externalChunkDigests;
	}
}
