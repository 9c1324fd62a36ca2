/*
 * Maps the compression type byte stored with an Anvil chunk to a constant and wraps streams with
 * the matching decompressor or compressor. fromStoredByte masks the stored byte to its low seven
 * bits and looks the result up among the five ids, throwing IOException for an unknown id.
 * decompress and compress both add a buffering layer first and then apply GZIP, zlib, LZ4 block
 * streams, or nothing. LZ4 streams in both directions use pure-Java factories and a checksum built
 * from one fixed seed, so data written here verifies when read back here.
 */
package com.velnenix.forceblend.processing;

import com.velnenix.forceblend.internal.jpountz.lz4.LZ4BlockInputStream;
import com.velnenix.forceblend.internal.jpountz.lz4.LZ4BlockOutputStream;
import com.velnenix.forceblend.internal.jpountz.lz4.LZ4Factory;
import com.velnenix.forceblend.internal.jpountz.xxhash.XXHashFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Checksum;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/** Strict Anvil region chunk compression identifiers. */
enum RegionCompression {
    /**
     * NONE and UNCOMPRESSED have different ids but both pass data through unchanged in either
     * direction.
     */
    NONE(0),
    GZIP(1),
    ZLIB(2),
    UNCOMPRESSED(3),
    LZ4(4);

    private static final int LZ4_BLOCK_SIZE = 65_536;

    private static final LZ4Factory SAFE_JAVA_LZ4 = LZ4Factory.safeInstance();
    private static final XXHashFactory SAFE_JAVA_XXHASH = XXHashFactory.safeInstance();
    /**
     * Shared by reading and writing so that checksums agree; its value is used as given.
     */
    private static final int LZ4_CHECKSUM_SEED = 0x9747b28c;

    private final int id;

    RegionCompression(int id) {
        this.id = id;
    }

    static RegionCompression fromStoredByte(int storedByte) throws IOException {
        // The high bit is dropped before lookup; for example, a stored 0x82 gives id 2, which maps
        // to ZLIB.
        int id = storedByte & 0x7f;
        for (RegionCompression compression : values()) {
            if (compression.id == id) {
                return compression;
            }
        }
        throw new IOException("Unsupported Anvil compression type " + id);
    }

    private static Checksum newLz4Checksum() {
        // A fresh checksum per stream, because a streaming hash keeps running state that cannot be
        // shared between streams.
        return SAFE_JAVA_XXHASH.newStreamingHash32(LZ4_CHECKSUM_SEED).asChecksum();
    }

    int id() {
        return id;
    }

    /** Wraps a chunk payload stream with the decompressor represented by this marker. */
    InputStream decompress(InputStream input) throws IOException {
        // Buffering sits below any decompressor, so the decompressor reads from the buffer rather
        // than from the raw input.
        BufferedInputStream buffered = new BufferedInputStream(input);
        return switch (this) {
            case NONE, UNCOMPRESSED -> buffered;
            case GZIP -> new GZIPInputStream(buffered);
            case ZLIB -> new InflaterInputStream(buffered);
            case LZ4 -> new LZ4BlockInputStream(
                    buffered,
                    SAFE_JAVA_LZ4.fastDecompressor(),
                    newLz4Checksum(),
                    true);
        };
    }

    /** Wraps an output stream with the exact compressor represented by this marker. */
    OutputStream compress(OutputStream output) throws IOException {
        // The returned stream must be closed for the buffered bytes, and any trailer the
        // compressor writes on finish, to reach the output.
        BufferedOutputStream buffered = new BufferedOutputStream(output);
        return switch (this) {
            case NONE, UNCOMPRESSED -> buffered;
            case GZIP -> new GZIPOutputStream(buffered);
            case ZLIB -> new DeflaterOutputStream(buffered);
            // The block size and the final flag are passed as-is; reading uses the same factory
            // and checksum seed, so the two directions match.
            case LZ4 -> new LZ4BlockOutputStream(
                    buffered,
                    LZ4_BLOCK_SIZE,
                    SAFE_JAVA_LZ4.fastCompressor(),
                    newLz4Checksum(),
                    false);
        };
    }
}
