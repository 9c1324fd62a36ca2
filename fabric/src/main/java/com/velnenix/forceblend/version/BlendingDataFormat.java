package com.velnenix.forceblend.version;

/**
 * The persisted blending data representations handled by ForceBlend.
 */
public enum BlendingDataFormat {
    /**
     * Blending data layout used by 1.18.
     */
    LEGACY_OLD_NOISE,
    /**
     * Section-range blending data used by 1.19 to 26.3.
     */
    SECTION_RANGE
}
