/*
 * Decides and applies blending metadata on one chunk's NBT tag. apply checks the DataVersion, then
 * the status, then the sections list. Depending on the result it leaves the tag alone, strips
 * blending_data from an unfinished chunk, or writes blending_data in the profile's format. inspect
 * and the public hasExpectedBlendingData run the same checks without changing anything. The
 * expected section range is recomputed from the tag on every call, and a stored range counts as
 * prepared only when it matches exactly.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.version.BlendingDataFormat;
import com.velnenix.forceblend.version.BlendingProfile;

import java.util.Objects;

import net.querz.nbt.tag.ByteTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.IntTag;
import net.querz.nbt.tag.ListTag;
import net.querz.nbt.tag.NumberTag;
import net.querz.nbt.tag.Tag;

/**
 * Applies the minimum blending metadata needed for a fully generated chunk while validating the
 * DataVersion first.
 */
public final class ChunkModifier {
	public static final String DATA_VERSION_KEY = "DataVersion";
	public static final String BLENDING_DATA_KEY = "blending_data";
	public static final String MIN_SECTION_KEY = "min_section";
	public static final String MAX_SECTION_KEY = "max_section";

	private ChunkModifier() {}

	public static ChunkModification apply(CompoundTag chunkTag, BlendingProfile profile) {
		Objects.requireNonNull(chunkTag, "chunkTag");
		Objects.requireNonNull(profile, "profile");
		// Throws before anything else, so a chunk with a bad DataVersion is never modified.
		int dataVersion = requireDataVersion(chunkTag);
		// Chunks below the profile's direct version are left untouched, even if they already carry
		// blending_data.
		if (dataVersion < profile.minimumDirectDataVersion()) {
			return ChunkModification.SKIPPED_NATIVE_MIGRATION;
		}
		if (!ChunkStatusPolicy.isEligibleForBlending(chunkTag)) {
			// An unfinished chunk must not keep blending data; a non-null removal means a marker
			// was present and has now been stripped.
			return chunkTag.remove(BLENDING_DATA_KEY) == null
					? ChunkModification.SKIPPED_INCOMPLETE
					: ChunkModification.REPAIRED_UNSAFE_MARKER;
		}

		SectionRange range = findSectionRange(chunkTag, profile);
		// A missing sections list counts as incomplete, not as an empty range.
		if (range == null) {
			return ChunkModification.SKIPPED_INCOMPLETE;
		}
		// A matching marker is left as is, so repeated runs do not drop Heightmaps again.
		if (hasExpectedBlendingData(chunkTag, profile, range)) {
			return ChunkModification.ALREADY_PREPARED;
		}

		CompoundTag blendingData = new CompoundTag();
		if (profile.format() == BlendingDataFormat.LEGACY_OLD_NOISE) {
			// putBoolean stores the flag as a byte, which the check below accepts when it is
			// nonzero.
			blendingData.putBoolean("old_noise", true);
		} else {
			blendingData.putInt(MIN_SECTION_KEY, range.minimum());
			blendingData.putInt(MAX_SECTION_KEY, range.maximum());
		}
		chunkTag.put(BLENDING_DATA_KEY, blendingData);

		// Drop cached heightmaps and the lighting flag so they are recomputed when the chunk loads.
		chunkTag.remove("Heightmaps");
		chunkTag.remove("isLightOn");
		return ChunkModification.PREPARED;
	}

	static ChunkInspection inspect(CompoundTag chunkTag, BlendingProfile profile) {
		Objects.requireNonNull(chunkTag, "chunkTag");
		Objects.requireNonNull(profile, "profile");
		int dataVersion = requireDataVersion(chunkTag);
		boolean completeTerrain = ChunkStatusPolicy.isEligibleForBlending(chunkTag);
		// True in exactly the case where apply would return REPAIRED_UNSAFE_MARKER: recent enough,
		// not full, and carrying blending_data.
		boolean unsafeMarker = dataVersion >= profile.minimumDirectDataVersion()
				&& !completeTerrain
				&& chunkTag.containsKey(BLENDING_DATA_KEY);
		return new ChunkInspection(completeTerrain, unsafeMarker);
	}

	public static boolean hasExpectedBlendingData(CompoundTag chunkTag, BlendingProfile profile) {
		Objects.requireNonNull(chunkTag, "chunkTag");
		Objects.requireNonNull(profile, "profile");
		// Unlike apply, this never reads DataVersion, so it does not throw when it is missing and
		// ignores the native-migration cutoff.
		if (!ChunkStatusPolicy.isEligibleForBlending(chunkTag)) {
			return false;
		}
		SectionRange range = findSectionRange(chunkTag, profile);
		return range != null && hasExpectedBlendingData(chunkTag, profile, range);
	}

	private static boolean hasExpectedBlendingData(
			CompoundTag chunkTag, BlendingProfile profile, SectionRange range) {
		CompoundTag blendingData = chunkTag.getCompoundTag(BLENDING_DATA_KEY);
		if (blendingData == null) {
			return false;
		}
		if (profile.format() == BlendingDataFormat.LEGACY_OLD_NOISE) {
			Tag<?> rawOldNoise = blendingData.get("old_noise");
			// A tag of any other type, or a zero byte, counts as absent.
			return rawOldNoise instanceof ByteTag oldNoise && oldNoise.asByte() != 0;
		}

		Tag<?> rawMinimum = blendingData.get(MIN_SECTION_KEY);
		Tag<?> rawMaximum = blendingData.get(MAX_SECTION_KEY);
		// Both bounds must be IntTags equal to the recomputed range; a stored range that is wider
		// or narrower makes apply overwrite it.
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
		// Cover every present section, widened to at least the profile's section range.
		int minimum = 0;
		// Starting both bounds at zero keeps section 0 inside the range. For example, a profile of
		// -4..19 with sections spanning -5..10 gives -5..19.
		int maximum = 0;
		for (CompoundTag section : sections.asCompoundTagList()) {
			Tag<?> rawY = section.get("Y");
			// Any numeric tag type is accepted for Y; sections without a numeric Y are ignored.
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
		// Only an IntTag qualifies; another numeric type or a negative value is rejected.
		if (!(rawDataVersion instanceof IntTag dataVersionTag) || dataVersionTag.asInt() < 0) {
			throw new IllegalArgumentException("Chunk is missing a valid integer DataVersion");
		}
		return dataVersionTag.asInt();
	}

	/**
	 * Read-only result for package callers; completeTerrain reflects the status alone, not the
	 * sections list.
	 */
	record ChunkInspection(boolean completeTerrain, boolean unsafeMarker) {}

	private record SectionRange(int minimum, int maximum) {}
}
