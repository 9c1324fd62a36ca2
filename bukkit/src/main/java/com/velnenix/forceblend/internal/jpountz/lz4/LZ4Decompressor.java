package com.velnenix.forceblend.internal.jpountz.lz4;

/** Relocated LZ4 decompressor for data with a known decompressed length. */
@Deprecated
public interface LZ4Decompressor {

    /**
     * destLen must be the exact decompressed size, known beforehand.
     */
    int decompress(byte[] src, int srcOff, byte[] dest, int destOff, int destLen);
}
