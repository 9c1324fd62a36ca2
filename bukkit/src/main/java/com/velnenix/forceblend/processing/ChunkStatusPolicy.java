package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.internal.querz.nbt.tag.CompoundTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.StringTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.Tag;

/** Conservative status gate that only admits fully generated chunks. */
final class ChunkStatusPolicy {

    private static final String STATUS_KEY = "Status";
    private static final String FULL_STATUS = "minecraft:full";

    private ChunkStatusPolicy() {
    }

    /**
     * @return whether the chunk status is already complete enough for terrain blending
     */
    static boolean isEligibleForBlending(CompoundTag chunkTag) {
        Tag<?> rawStatus = chunkTag.get(STATUS_KEY);
        // A missing, non-string or blank status is never eligible.
        if (!(rawStatus instanceof StringTag statusTag) || statusTag.getValue().isBlank()) {
            return false;
        }
        return FULL_STATUS.equals(ensureNamespaced(statusTag.getValue()));
    }

    private static String ensureNamespaced(String status) {
        // "full" is treated as "minecraft:full"; a status in any other namespace never matches.
        return status.indexOf(':') < 0 ? "minecraft:" + status : status;
    }
}
