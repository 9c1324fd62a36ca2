package com.velnenix.forceblend.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allowlist of Minecraft releases whose blending persistence layout is
 * represented by ForceBlend.
 */
public final class SupportedMinecraftVersions {
    public static final String SUPPORTED_RANGE = "1.18-1.21.11 and 26.1-26.3";
    /**
     * All profiles share this DataVersion floor and section bounds; only the format differs.
     */
    private static final int MINIMUM_DIRECT_DATA_VERSION = 2844;
    private static final int MINIMUM_SECTION = -4;
    private static final int MAXIMUM_SECTION = 20;
    /**
     * Only plain numeric releases match, so "1.20.4-pre1" or a snapshot name is rejected as
     * unsupported.
     */
    private static final Pattern STABLE_VERSION = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?$");
    private static final BlendingProfile MINECRAFT_1_18_PROFILE =
            profile("1.18-1.18.2", BlendingDataFormat.LEGACY_OLD_NOISE);
    private static final BlendingProfile SECTION_RANGE_PROFILE =
            profile("1.19-1.21.11 and 26.1-26.3", BlendingDataFormat.SECTION_RANGE);

    public enum ReleaseFamily {
        MINECRAFT_1_18(MINECRAFT_1_18_PROFILE),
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

    private SupportedMinecraftVersions() {
    }

    /**
     * Never returns null: a null, malformed or unlisted version throws IllegalArgumentException.
     */
    public static ReleaseFamily familyFor(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Minecraft version must not be null");
        }

        Matcher matcher = STABLE_VERSION.matcher(version);
        if (!matcher.matches()) {
            throw unsupported(version);
        }

        // An over-long number throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        // A missing patch counts as 0, so "1.20" is handled like "1.20.0".
        int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));

        if (major == 1 && minor == 18 && patch <= 2) return ReleaseFamily.MINECRAFT_1_18;
        // Checks run top-down, so 1.20.3 fails the patch <= 2 test here and reaches the next
        // family; reordering these checks would misclassify releases.
        if (major == 1 && ((minor == 19 && patch <= 4) || (minor == 20 && patch <= 2))) {
            return ReleaseFamily.MINECRAFT_1_19_TO_1_20_2;
        }
        if (major == 1 && minor == 20 && patch <= 4) return ReleaseFamily.MINECRAFT_1_20_3_TO_1_20_4;
        if (major == 1 && ((minor == 20 && patch <= 6) || (minor == 21 && patch <= 11))) {
            return ReleaseFamily.MINECRAFT_1_20_5_TO_1_21_11;
        }
        // Any 26.1.x is accepted; 26.2 and 26.3 only without a patch number.
        if (major == 26 && (minor == 1 || (minor == 2 && patch == 0) || (minor == 3 && patch == 0))) {
            return ReleaseFamily.MINECRAFT_26_1_TO_26_3;
        }

        throw unsupported(version);
    }

    public static BlendingProfile profileFor(String version) {
        return familyFor(version).profile();
    }

    private static BlendingProfile profile(String versions, BlendingDataFormat format) {
        return new BlendingProfile(versions, MINIMUM_DIRECT_DATA_VERSION,
                MINIMUM_SECTION, MAXIMUM_SECTION, format);
    }

    private static IllegalArgumentException unsupported(String version) {
        return new IllegalArgumentException("ForceBlend does not support Minecraft " + version);
    }
}
