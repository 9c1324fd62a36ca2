/*
 * Turns one decompressed chunk payload into a decoded compound and runs ChunkModifier on it, in
 * one of three modes: modify, inspect only, or inspect then modify. Each entry point decodes the
 * stream into a NamedTag once, rejects a non-compound root, and checks that the stored xPos and
 * zPos match the coordinates the caller expects before ChunkModifier sees the tag.
 * IllegalArgumentException from ChunkModifier is rethrown as IOException with the same message and
 * cause, so callers deal with a single checked failure type. All mutations happen on the decoded
 * tag held by the returned NamedTag; nothing is written back to any stream here.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.internal.querz.nbt.io.NBTDeserializer;
import com.velnenix.forceblend.internal.querz.nbt.io.NamedTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.CompoundTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.IntTag;
import com.velnenix.forceblend.internal.querz.nbt.tag.Tag;
import com.velnenix.forceblend.version.BlendingProfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/** Strictly decodes, validates, and modifies one Anvil NBT payload. */
final class ChunkProcessor {

    private ChunkProcessor() {
    }

    /**
     * Decodes exactly one uncompressed Anvil payload stream and applies the required mutations to the
     * decoded tag.
     */
    static ProcessedChunk readAndProcess(
            InputStream decompressedInput,
            int expectedX,
            int expectedZ,
            BlendingProfile profile) throws IOException {
        Objects.requireNonNull(decompressedInput, "decompressedInput");
        // The false argument is passed as-is; the stream is read for a single named tag.
        NamedTag namedTag = new NBTDeserializer(false).fromStream(decompressedInput);
        if (!(namedTag.getTag() instanceof CompoundTag chunkTag)) {
            throw new IOException("Chunk NBT root is not a compound tag");
        }
        // The position check runs before any mutation, so a misplaced chunk fails with the tag
        // still unchanged.
        validateStoredPosition(chunkTag, expectedX, expectedZ);
        ChunkModification modification;
        try {
            // apply mutates chunkTag, the same object held by namedTag, so the NamedTag returned
            // below carries the changes.
            modification = ChunkModifier.apply(chunkTag, profile);
        } catch (IllegalArgumentException exception) {
            // Malformed chunk data surfaces as IOException, just like a decode failure.
            throw new IOException(exception.getMessage(), exception);
        }
        return new ProcessedChunk(namedTag, modification);
    }

    /** Strictly decodes one payload and inspects it without changing it. */
    static ChunkModifier.ChunkInspection readAndInspect(
            InputStream decompressedInput,
            int expectedX,
            int expectedZ,
            BlendingProfile profile) throws IOException {
        Objects.requireNonNull(decompressedInput, "decompressedInput");
        NamedTag namedTag = new NBTDeserializer(false).fromStream(decompressedInput);
        if (!(namedTag.getTag() instanceof CompoundTag chunkTag)) {
            throw new IOException("Chunk NBT root is not a compound tag");
        }
        // Same position check as the other entry points; a mismatch fails before inspect runs.
        validateStoredPosition(chunkTag, expectedX, expectedZ);
        try {
            return ChunkModifier.inspect(chunkTag, profile);
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
    }

    /** Validates and inspects a decoded chunk, then applies the modifications to the same decoded tag. */
    static AnalyzedChunk readAndAnalyze(
            InputStream decompressedInput,
            int expectedX,
            int expectedZ,
            BlendingProfile profile) throws IOException {
        Objects.requireNonNull(decompressedInput, "decompressedInput");
        NamedTag namedTag = new NBTDeserializer(false).fromStream(decompressedInput);
        if (!(namedTag.getTag() instanceof CompoundTag chunkTag)) {
            throw new IOException("Chunk NBT root is not a compound tag");
        }
        validateStoredPosition(chunkTag, expectedX, expectedZ);
        try {
            // inspect must run before apply, because apply may remove blending_data, after which
            // the unsafe marker could no longer be seen.
            ChunkModifier.ChunkInspection inspection = ChunkModifier.inspect(chunkTag, profile);
            ChunkModification modification = ChunkModifier.apply(chunkTag, profile);
            return new AnalyzedChunk(inspection, modification);
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
    }

    private static void validateStoredPosition(
            CompoundTag chunkTag,
            int expectedX,
            int expectedZ) throws IOException {
        // Both coordinates must be IntTag; any other numeric tag type is treated as missing.
        Tag<?> rawXPos = chunkTag.get("xPos");
        Tag<?> rawZPos = chunkTag.get("zPos");
        if (!(rawXPos instanceof IntTag xPos) || !(rawZPos instanceof IntTag zPos)) {
            throw new IOException("Chunk is missing integer xPos/zPos coordinates");
        }
        // For example, expecting [3, -2] but finding [3, 5] throws with both pairs in the message.
        if (xPos.asInt() != expectedX || zPos.asInt() != expectedZ) {
            throw new IOException("Chunk is stored at the wrong position: expected ["
                    + expectedX + ", " + expectedZ + "], found ["
                    + xPos.asInt() + ", " + zPos.asInt() + "]");
        }
    }

    /** Decoded chunk NBT and its exact outcome. */
    record ProcessedChunk(NamedTag namedTag, ChunkModification modification) {
        /**
         * Delegates to the outcome, so what counts as a change is decided by ChunkModification.
         */
        boolean changed() {
            return modification.changed();
        }
    }

    /** Inspection and processing outcome derived from one decoded copy of a payload. */
    record AnalyzedChunk(ChunkModifier.ChunkInspection inspection, ChunkModification modification) {
    }
}
