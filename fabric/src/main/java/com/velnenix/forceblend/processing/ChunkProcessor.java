/*
 * Parses one decompressed chunk stream as NBT, checks that its stored xPos and zPos match the slot
 * it was read from, then passes the root compound to ChunkModifier. The three entry points differ
 * only in whether they inspect, apply, or do both. Each one turns ChunkModifier's
 * IllegalArgumentException into IOException, so callers handle a single failure type. A root that
 * is not a compound, or a wrong or missing position, throws IOException before ChunkModifier is
 * called.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.version.BlendingProfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import net.querz.nbt.io.NBTDeserializer;
import net.querz.nbt.io.NamedTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.IntTag;
import net.querz.nbt.tag.Tag;

/** Parses a decompressed chunk stream, checks its stored position and inspects or modifies it. */
final class ChunkProcessor {
	private ChunkProcessor() {
	}

	static ProcessedChunk readAndProcess(
		InputStream decompressedInput,
		int expectedX,
		int expectedZ,
		BlendingProfile profile) throws IOException {
		Objects.requireNonNull(decompressedInput, "decompressedInput");

		// The false argument makes the Querz deserializer read uncompressed NBT, so the caller
		// must already have decompressed the stream.
		NamedTag namedTag = new NBTDeserializer(false).fromStream(decompressedInput);
		if (namedTag.getTag() instanceof CompoundTag chunkTag) {
			validateStoredPosition(chunkTag, expectedX, expectedZ);
			final ChunkModification modification;
			try {
				modification = ChunkModifier.apply(chunkTag, profile);
			} catch (IllegalArgumentException exception) {
				throw new IOException(exception.getMessage(), exception);
			}
			// Returns the same namedTag whose root was passed to ChunkModifier, together with its
			// outcome.
			return new ProcessedChunk(namedTag, modification);
		}

		throw new IOException("Chunk NBT root is not a compound tag");
	}

	static ChunkModifier.ChunkInspection readAndInspect(
		InputStream decompressedInput,
		int expectedX,
		int expectedZ,
		BlendingProfile profile) throws IOException {
		Objects.requireNonNull(decompressedInput, "decompressedInput");

		NamedTag namedTag = new NBTDeserializer(false).fromStream(decompressedInput);
		if (namedTag.getTag() instanceof CompoundTag chunkTag) {
			validateStoredPosition(chunkTag, expectedX, expectedZ);
			try {
				return ChunkModifier.inspect(chunkTag, profile);
			} catch (IllegalArgumentException exception) {
				throw new IOException(exception.getMessage(), exception);
			}
		}

		throw new IOException("Chunk NBT root is not a compound tag");
	}

	static AnalyzedChunk readAndAnalyze(
		InputStream decompressedInput,
		int expectedX,
		int expectedZ,
		BlendingProfile profile) throws IOException {
		Objects.requireNonNull(decompressedInput, "decompressedInput");

		NamedTag namedTag = new NBTDeserializer(false).fromStream(decompressedInput);
		if (namedTag.getTag() instanceof CompoundTag chunkTag) {
			validateStoredPosition(chunkTag, expectedX, expectedZ);
			try {
				// Inspection is taken before apply is called on the same tag, so it reflects the
				// chunk before any change apply makes.
				ChunkModifier.ChunkInspection inspection = ChunkModifier.inspect(chunkTag, profile);
				ChunkModification modification = ChunkModifier.apply(chunkTag, profile);
				return new AnalyzedChunk(inspection, modification);
			} catch (IllegalArgumentException exception) {
				throw new IOException(exception.getMessage(), exception);
			}
		}

		throw new IOException("Chunk NBT root is not a compound tag");
	}

	private static void validateStoredPosition(CompoundTag chunkTag, int expectedX, int expectedZ)
		throws IOException {
		Tag<?> rawXPos = chunkTag.get("xPos");
		Tag<?> rawZPos = chunkTag.get("zPos");
		// Both keys must be present and stored as IntTag. A missing key or any other tag type
		// falls through to the missing-coordinates error.
		if (rawXPos instanceof IntTag xPos && rawZPos instanceof IntTag zPos) {
			// Example: reading slot [3, -2] but finding xPos 3 and zPos 5 throws with expected [3,
			// -2], found [3, 5].
			if (xPos.asInt() != expectedX || zPos.asInt() != expectedZ) {
				throw new IOException(
					"Chunk is stored at the wrong position: expected [" + expectedX + ", " + expectedZ
						+ "], found [" + xPos.asInt() + ", " + zPos.asInt() + "]");
			}
			return;
		}

		throw new IOException("Chunk is missing integer xPos/zPos coordinates");
	}

	/**
	 * changed() delegates to the modification, so callers can test for a change without unpacking
	 * the outcome.
	 */
	record ProcessedChunk(NamedTag namedTag, ChunkModification modification) {
		boolean changed() {
			return modification.changed();
		}
	}

	record AnalyzedChunk(ChunkModifier.ChunkInspection inspection, ChunkModification modification) {
	}
}
