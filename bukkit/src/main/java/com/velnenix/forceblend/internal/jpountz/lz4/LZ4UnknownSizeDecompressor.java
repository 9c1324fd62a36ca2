package com.velnenix.forceblend.internal.jpountz.lz4;

/** Relocated LZ4 decompressor for compressed data with an unknown original size. */
@Deprecated
public interface LZ4UnknownSizeDecompressor {

    /**
     * maxDestLen caps output, since the original size is unknown.
     */
    int decompress(byte[] src, int srcOff, int srcLen, byte[] dest, int destOff, int maxDestLen);

    int decompress(byte[] src, int srcOff, int srcLen, byte[] dest, int destOff);
}
