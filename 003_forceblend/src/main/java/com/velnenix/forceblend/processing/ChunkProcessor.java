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

final class ChunkProcessor {
	private ChunkProcessor() {}

	/**
	 * The stream must already be decompressed; the false argument makes the deserializer read
	 * uncompressed NBT.
	 */
	static ProcessedChunk readAndProcess(
			InputStream decompressedInput, int expectedX, int expectedZ, BlendingProfile profile)
			throws IOException {
		Objects.requireNonNull(decompressedInput, "decompressedInput");
		NamedTag namedTag =
				new NBTDeserializer(false).fromStream(decompressedInput);
		if (!(namedTag.getTag() instanceof CompoundTag chunkTag)) {
			throw new IOException("Chunk NBT root is not a compound tag");
		}
		// Position is checked before any change, so a chunk stored in the wrong slot fails rather
		// than being modified.
		validateStoredPosition(chunkTag, expectedX, expectedZ);
		ChunkModification modification;
		try {
			modification = ChunkModifier.apply(chunkTag, profile);
		} catch (IllegalArgumentException exception) {
			throw new IOException(exception.getMessage(), exception);
		}
		return new ProcessedChunk(namedTag, modification);
	}

	/**
	 * Performs the same parsing and position check as readAndProcess but leaves the tag
	 * unmodified.
	 */
	static ChunkModifier.ChunkInspection readAndInspect(
			InputStream decompressedInput, int expectedX, int expectedZ, BlendingProfile profile)
			throws IOException {
		Objects.requireNonNull(decompressedInput, "decompressedInput");
		NamedTag namedTag =
				new NBTDeserializer(false).fromStream(decompressedInput);
		if (!(namedTag.getTag() instanceof CompoundTag chunkTag)) {
			throw new IOException("Chunk NBT root is not a compound tag");
		}
		validateStoredPosition(chunkTag, expectedX, expectedZ);
		try {
			return ChunkModifier.inspect(chunkTag, profile);
		} catch (IllegalArgumentException exception) {
			throw new IOException(exception.getMessage(), exception);
		}
	}

	private static void validateStoredPosition(
			CompoundTag chunkTag, int expectedX, int expectedZ) throws IOException {
		Tag<?> rawXPos = chunkTag.get("xPos");
		Tag<?> rawZPos = chunkTag.get("zPos");
		// Both coordinates must be IntTag; other numeric tag types are rejected.
		if (!(rawXPos instanceof IntTag xPos) || !(rawZPos instanceof IntTag zPos)) {
			throw new IOException("Chunk is missing integer xPos/zPos coordinates");
		}
		if (xPos.asInt() != expectedX || zPos.asInt() != expectedZ) {
			throw new IOException("Chunk is stored at the wrong position: expected ["
					+ expectedX + ", " + expectedZ + "], found ["
					+ xPos.asInt() + ", " + zPos.asInt() + "]");
		}
	}

	record ProcessedChunk(NamedTag namedTag, ChunkModification modification) {
		boolean changed() {
			return modification.changed();
		}
	}
}
