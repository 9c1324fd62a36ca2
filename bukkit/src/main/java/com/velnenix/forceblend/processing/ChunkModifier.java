/*
 * Decides, for one decoded chunk compound, whether to write a blending_data marker, and reports
 * the outcome as a ChunkModification. apply runs its checks in a fixed order: DataVersion against
 * the profile's minimum, then the Status gate in ChunkStatusPolicy, then a section range built
 * from the chunk's section Y values widened by the profile's bounds, then an exact comparison with
 * any existing marker. inspect reports the same facts without changing anything, and the public
 * hasExpectedBlendingData repeats apply's final test for a caller. The marker's layout depends on
 * the profile format: a legacy old_noise flag, or min_section and max_section integers.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.internal.querz.nbt.tag.ByteTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.CompoundTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.IntTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.ListTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.NumberTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.Tag;
import com.velnenix.forceblend.version.BlendingDataFormat;
import com.velnenix.forceblend.version.BlendingProfile;

import java.util.Objects;

/** Applies the exact terrain-state mutations required by a selected blending profile. */
public final class ChunkModifier {

    public static final String DATA_VERSION_KEY = "DataVersion";
    /**
     * Key of the compound that apply writes, replaces or removes; both marker layouts sit under
     * it.
     */
    public static final String BLENDING_DATA_KEY = "blending_data";
    public static final String MIN_SECTION_KEY = "min_section";
    public static final String MAX_SECTION_KEY = "max_section";

    private ChunkModifier() {
    }

    /**
     * Mutates the supplied decoded chunk in place.
     *
     * <p>The method is intentionally idempotent. Incomplete chunks are ignored entirely, while complete
     * chunks receive a precise blending marker and stale height/light metadata is removed. Any invalid or
     * malicious NBT is converted into an {@link IllegalArgumentException} rather than being trusted.</p>
     *
     * @param chunkTag decoded chunk NBT
     * @param profile resolved version semantics
     * @return the precise observable modification state
     */
    public static ChunkModification apply(CompoundTag chunkTag, BlendingProfile profile) {
        Objects.requireNonNull(chunkTag, "chunkTag");
        Objects.requireNonNull(profile, "profile");

        // A missing, non-integer or negative DataVersion throws here, before anything is removed
        // or written, so a rejected chunk is left unchanged.
        int dataVersion = requireDataVersion(chunkTag);
        // Chunks older than the profile's minimum are left completely untouched, including any
        // blending_data they already carry.
        if (dataVersion < profile.minimumDirectDataVersion()) {
            return ChunkModification.SKIPPED_NATIVE_MIGRATION;
        }
        if (!ChunkStatusPolicy.isEligibleForBlending(chunkTag)) {
            // An incomplete chunk never keeps a marker; a null result from remove is read as no
            // marker having been present, so the return value separates a plain skip from a
            // repair.
            return chunkTag.remove(BLENDING_DATA_KEY) == null
                    ? ChunkModification.SKIPPED_INCOMPLETE
                    : ChunkModification.REPAIRED_UNSAFE_MARKER;
        }

        SectionRange range = findSectionRange(chunkTag, profile);
        // Null here means the chunk has no sections list at all.
        if (range == null) {
            return ChunkModification.SKIPPED_INCOMPLETE;
        }

        // An exact match returns early, so a second call writes nothing and leaves Heightmaps and
        // isLightOn alone.
        if (hasExpectedBlendingData(chunkTag, profile, range)) {
            return ChunkModification.ALREADY_PREPARED;
        }

        // A fresh compound replaces any existing marker as a whole, so stray or differently typed
        // keys inside the old one are dropped.
        CompoundTag blendingData = new CompoundTag();
        if (profile.format() == BlendingDataFormat.LEGACY_OLD_NOISE) {
            blendingData.putBoolean("old_noise", true);
        } else {
            blendingData.putInt(MIN_SECTION_KEY, range.minimum());
            blendingData.putInt(MAX_SECTION_KEY, range.maximum());
        }
        chunkTag.put(BLENDING_DATA_KEY, blendingData);
        // Height and light metadata are removed only on the PREPARED path, never on the
        // early-return paths.
        chunkTag.remove("Heightmaps");
        chunkTag.remove("isLightOn");
        return ChunkModification.PREPARED;
    }

    /** Determines the structural facts of an unmodified chunk without changing it. */
    static ChunkInspection inspect(CompoundTag chunkTag, BlendingProfile profile) {
        Objects.requireNonNull(chunkTag, "chunkTag");
        Objects.requireNonNull(profile, "profile");

        // Unlike apply, this does not stop at the version check; it evaluates every field so both
        // facts are always filled in.
        int dataVersion = requireDataVersion(chunkTag);
        boolean completeTerrain = ChunkStatusPolicy.isEligibleForBlending(chunkTag);
        // Mirrors the REPAIRED_UNSAFE_MARKER condition in apply, so calling this before apply
        // records a marker that apply is about to remove.
        boolean unsafeMarker = dataVersion >= profile.minimumDirectDataVersion()
                && !completeTerrain
                && chunkTag.containsKey(BLENDING_DATA_KEY);
        return new ChunkInspection(completeTerrain, unsafeMarker);
    }

    /**
     * Checks whether a decoded chunk already carries exactly the required prepared state.
     *
     * <p>Modern metadata is compared exactly so stale or differently shaped generation metadata is replaced.</p>
     */
    public static boolean hasExpectedBlendingData(CompoundTag chunkTag, BlendingProfile profile) {
        Objects.requireNonNull(chunkTag, "chunkTag");
        Objects.requireNonNull(profile, "profile");
        // No DataVersion check is made here; an incomplete chunk or one with no sections list
        // returns false even when a marker is present.
        if (!ChunkStatusPolicy.isEligibleForBlending(chunkTag)) {
            return false;
        }
        SectionRange range = findSectionRange(chunkTag, profile);
        return range != null && hasExpectedBlendingData(chunkTag, profile, range);
    }

    private static boolean hasExpectedBlendingData(CompoundTag chunkTag, BlendingProfile profile, SectionRange range) {
        CompoundTag blendingData = chunkTag.getCompoundTag(BLENDING_DATA_KEY);
        if (blendingData == null) {
            return false;
        }
        if (profile.format() == BlendingDataFormat.LEGACY_OLD_NOISE) {
            Tag<?> rawOldNoise = blendingData.get("old_noise");
            // Only a nonzero ByteTag counts; an IntTag or a string under old_noise fails, so apply
            // rewrites the marker.
            return rawOldNoise instanceof ByteTag oldNoise && oldNoise.asByte() != 0;
        }

        Tag<?> rawMinimum = blendingData.get(MIN_SECTION_KEY);
        Tag<?> rawMaximum = blendingData.get(MAX_SECTION_KEY);
        // Both bounds must be IntTag and equal the derived range; a ShortTag, a LongTag or an
        // off-by-one value fails and triggers a rewrite.
        return rawMinimum instanceof IntTag minimum
                && rawMaximum instanceof IntTag maximum
                && minimum.asInt() == range.minimum()
                && maximum.asInt() == range.maximum();
    }

    private static SectionRange findSectionRange(CompoundTag chunkTag, BlendingProfile profile) {
        ListTag<?> sections = chunkTag.getListTag("sections");
        if (sections == null) {
            return null;
        }
        // Starting both bounds at 0 means the range always includes section 0. For example,
        // section Y values 2 to 5 with profile bounds -4 and 19 give (-4, 19), while a stray Y of
        // 25 gives (-4, 25).
        int minimum = 0;
        int maximum = 0;
        for (CompoundTag section : sections.asCompoundTagList()) {
            Tag<?> rawY = section.get("Y");
            // Sections without a numeric Y are skipped rather than rejected; an empty list yields
            // just the profile bounds widened to include 0.
            if (rawY instanceof NumberTag<?> y) {
                minimum = Math.min(minimum, y.asInt());
                maximum = Math.max(maximum, y.asInt());
            }
        }
        return new SectionRange(
                Math.min(minimum, profile.minimumSection()),
                Math.max(maximum, profile.maximumSection()));
    }

    private static int requireDataVersion(CompoundTag chunkTag) {
        Tag<?> rawDataVersion = chunkTag.get(DATA_VERSION_KEY);
        // Zero is accepted; a DataVersion stored as any other numeric tag type is rejected like a
        // missing one.
        if (rawDataVersion instanceof IntTag dataVersionTag && dataVersionTag.asInt() >= 0) {
            return dataVersionTag.asInt();
        }
        throw new IllegalArgumentException("Chunk is missing a valid integer DataVersion");
    }

    /** Structural facts discovered from an unmodified decoded chunk. */
    record ChunkInspection(boolean completeTerrain, boolean unsafeMarker) {
    }

    private record SectionRange(int minimum, int maximum) {
    }
}
