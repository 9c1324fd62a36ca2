package com.velnenix.forceblend.processing;

import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.StringTag;
import net.querz.nbt.tag.Tag;

/**
 * Determines whether a chunk may receive ForceBlend blending metadata.
 *
 * <p>Only chunks whose status is {@code minecraft:full} are eligible; a status without a namespace
 * is treated as belonging to {@code minecraft}.
 */
final class ChunkStatusPolicy {
	private static final String STATUS_KEY = "Status";
	private static final String FULL_STATUS = "minecraft:full";

	private ChunkStatusPolicy() {}

	/**
	 * A missing, non-string or blank status is ineligible. "full" and "minecraft:full" pass, while
	 * "full" under any other namespace does not.
	 */
	static boolean isEligibleForBlending(CompoundTag chunkTag) {
		Tag<?> rawStatus = chunkTag.get(STATUS_KEY);
		if (!(rawStatus instanceof StringTag statusTag) || statusTag.getValue().isBlank()) {
			return false;
		}
		return FULL_STATUS.equals(ensureNamespaced(statusTag.getValue()));
	}

	private static String ensureNamespaced(String status) {
		// Any colon counts as a namespace separator.
		return status.indexOf(':') < 0 ? "minecraft:" + status : status;
	}
}
