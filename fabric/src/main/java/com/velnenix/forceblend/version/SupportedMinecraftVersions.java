package com.velnenix.forceblend.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Canonical ForceBlend support policy for stable Minecraft chunk payloads.
 */
public final class SupportedMinecraftVersions {
    /** User-facing supported version range. */
    public static final String SUPPORTED_RANGE = "1.18-1.21.11 and 26.1-26.3";

    private static final int MINIMUM_DIRECT_DATA_VERSION = 2844;
    private static final int MINIMUM_SECTION = -4;
    private static final int MAXIMUM_SECTION = 20;

    /**
     * Anchored and limited to two or three numeric parts, so suffixed or pre-release strings are
     * rejected.
     */
    private static final Pattern STABLE_VERSION =
        Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?$");

    private static final BlendingProfile MINECRAFT_1_18_PROFILE =
        profile("1.18-1.18.2", BlendingDataFormat.LEGACY_OLD_NOISE);

    private static final BlendingProfile SECTION_RANGE_PROFILE =
        profile("1.19-1.21.11 and 26.1-26.3", BlendingDataFormat.SECTION_RANGE);

    private SupportedMinecraftVersions() {
    }

    /**
     * Maps a normalized stable Minecraft version to the blending payload family used by Vanilla.
     *
     * @param version normalized stable version, such as {@code 26.1.2}
     * @return supported release family
     * @throws IllegalArgumentException if the version is not part of ForceBlend support
     */
    public static ReleaseFamily familyFor(String version) {
        if (version == null) throw new IllegalArgumentException("Minecraft version must not be null");
        Matcher matcher = STABLE_VERSION.matcher(version);
        if (!matcher.matches()) throw unsupported(version);

        // Digits too large for an int throw NumberFormatException, which is still an
        // IllegalArgumentException.
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        // A missing patch counts as zero, so "1.21" resolves like "1.21.0".
        int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));

        // Order matters: a 1.20 version is tested against patch 2, then 4, then 6, so each later
        // 1.20 check only sees what earlier ones rejected. "1.20.3" fails here and lands on the
        // next check.
        if (major == 1 && minor == 18 && patch <= 2) {
            return ReleaseFamily.MINECRAFT_1_18;
        }
        if (major == 1 && ((minor == 19 && patch <= 4) || (minor == 20 && patch <= 2))) {
            return ReleaseFamily.MINECRAFT_1_19_TO_1_20_2;
        }
        if (major == 1 && minor == 20 && patch <= 4) {
            return ReleaseFamily.MINECRAFT_1_20_3_TO_1_20_4;
        }
        if (major == 1 && ((minor == 20 && patch <= 6) || (minor == 21 && patch <= 11))) {
            return ReleaseFamily.MINECRAFT_1_20_5_TO_1_21_11;
        }
        // Any 26.1 patch is accepted, but 26.2 and 26.3 only without a patch or with patch 0.
        if (major == 26 && (minor == 1 || (minor == 2 && patch == 0) || (minor == 3 && patch == 0))) {
            return ReleaseFamily.MINECRAFT_26_1_TO_26_3;
        }
        throw unsupported(version);
    }

    /** Resolves and validates the complete profile for a stable Minecraft version. */
    public static BlendingProfile profileFor(String version) {
        return familyFor(version).profile();
    }

    private static BlendingProfile profile(String versions, BlendingDataFormat dataFormat) {
        // Every profile shares the same data version and section bounds; only the data format
        // differs.
        return new BlendingProfile(
            versions,
            MINIMUM_DIRECT_DATA_VERSION,
            MINIMUM_SECTION,
            MAXIMUM_SECTION,
            dataFormat);
    }

    private static IllegalArgumentException unsupported(String version) {
        return new IllegalArgumentException("ForceBlend does not support Minecraft " + version);
    }

    /** Supported release families and their blending profiles. */
    public enum ReleaseFamily {
        MINECRAFT_1_18(MINECRAFT_1_18_PROFILE),
        /**
         * The four families from 1.19 on share one profile instance.
         */
        MINECRAFT_1_19_TO_1_20_2(SECTION_RANGE_PROFILE),
        MINECRAFT_1_20_3_TO_1_20_4(SECTION_RANGE_PROFILE),
        MINECRAFT_1_20_5_TO_1_21_11(SECTION_RANGE_PROFILE),
        MINECRAFT_26_1_TO_26_3(SECTION_RANGE_PROFILE);

        private final BlendingProfile profile;

        ReleaseFamily(BlendingProfile profile) {
            this.profile = profile;
        }

        public BlendingProfile profile() {
            return profile;
        }
    }
}
