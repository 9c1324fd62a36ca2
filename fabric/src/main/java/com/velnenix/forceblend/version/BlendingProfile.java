package com.velnenix.forceblend.version;

/**
 * Persistence layout for blending data in one supported Minecraft family.
 *
 * @param supportedVersions human-readable version range
 * @param minimumDirectDataVersion lowest accepted {@code DataVersion}
 * @param minimumSection lowest blending section
 * @param maximumSection highest blending section
 * @param format persisted blending data form
 */
public record BlendingProfile(
        String supportedVersions,
        int minimumDirectDataVersion,
        int minimumSection,
        int maximumSection,
        BlendingDataFormat format
) {
    /**
     * The section range must be non-empty: equal bounds are rejected, while -4 to 20 passes.
     */
    public BlendingProfile {
        if (supportedVersions == null || supportedVersions.isBlank()) {
            throw new IllegalArgumentException("Supported Minecraft versions must not be blank");
        }
        if (minimumDirectDataVersion < 0) {
            throw new IllegalArgumentException("Minimum DataVersion must not be negative");
        }
        if (minimumSection >= maximumSection) {
            throw new IllegalArgumentException("Minimum section must be lower than maximum section");
        }
        // Every profile needs a format so callers can select the persisted layout without a null
        // check.
        if (format == null) {
            throw new IllegalArgumentException("Blending data format must not be null");
        }
    }
}
