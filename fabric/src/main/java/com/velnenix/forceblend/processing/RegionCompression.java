/*
 * Maps the compression type byte stored with a region chunk to a codec, and wraps raw streams in
 * the matching decoder or encoder. Callers resolve a type with fromStoredByte, then call
 * decompress or compress on that constant. Every stream is buffered first, and NONE and
 * UNCOMPRESSED return that buffer unwrapped.
 */
package com.velnenix.forceblend.processing;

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

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.xxhash.XXHashFactory;

enum RegionCompression {
    NONE(0),
    GZIP(1),
    ZLIB(2),
    UNCOMPRESSED(3),
    LZ4(4);

    private static final int LZ4_BLOCK_SIZE = 64 * 1024;
    private static final int LZ4_CHECKSUM_SEED = 0x9747b28c;

    private static final LZ4Factory SAFE_JAVA_LZ4 = LZ4Factory.safeInstance();
    private static final XXHashFactory SAFE_JAVA_XXHASH = XXHashFactory.safeInstance();

    private final int id;

    RegionCompression(int id) {
        this.id = id;
    }

    /**
     * The high bit is masked off before lookup, so a stored byte of 0x82 resolves to id 2, ZLIB;
     * an id with no matching constant raises IOException.
     */
    static RegionCompression fromStoredByte(int value) throws IOException {
        int id = value & 0x7f;
        for (RegionCompression compression : values()) {
            if (compression.id == id) {
                return compression;
            }
        }
        throw new IOException("Unsupported Anvil compression type " + id);
    }

    /**
     * A new hash is built for each stream because a streaming hash keeps running state; reading
     * and writing use the same seed so their checksums agree.
     */
    private static Checksum newLz4Checksum() {
        return SAFE_JAVA_XXHASH.newStreamingHash32(LZ4_CHECKSUM_SEED).asChecksum();
    }

    int id() {
        return id;
    }

    InputStream decompress(InputStream input) throws IOException {
        InputStream buffered = new BufferedInputStream(input);
        return switch (this) {
            case NONE, UNCOMPRESSED -> buffered;
            case GZIP -> new GZIPInputStream(buffered);
            case ZLIB -> new InflaterInputStream(buffered);
            // The final true makes the reader end the stream at the first empty block.
            case LZ4 ->
                    new LZ4BlockInputStream(buffered, SAFE_JAVA_LZ4.fastDecompressor(), newLz4Checksum(), true);
        };
    }

    OutputStream compress(OutputStream output) throws IOException {
        OutputStream buffered = new BufferedOutputStream(output);
        return switch (this) {
            case NONE, UNCOMPRESSED -> buffered;
            case GZIP -> new GZIPOutputStream(buffered);
            case ZLIB -> new DeflaterOutputStream(buffered);
            // Data is written in 64 KiB blocks, each with a checksum; false means flush() does not
            // force out a partly filled block.
            case LZ4 -> new LZ4BlockOutputStream(
                    buffered,
                    LZ4_BLOCK_SIZE,
                    SAFE_JAVA_LZ4.fastCompressor(),
                    newLz4Checksum(),
                    false);
        };
    }
}
