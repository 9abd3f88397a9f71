/*
 * Implements the uncompressed kind. Compress and decompress both pass straight to one copy, so the
 * stored form equals the input and targetLength always equals sourceLength on success.
 */
package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;

/**
 * Compressor for COMPRESSION_TYPE_NULL: both directions copy the data as it is.
 */
public class NullCompressor implements ICompressor {

    @Override
    public StatusCode compress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength) {
        return copy(target, targetOffset, targetSize, source, sourceOffset, sourceLength, targetLength);
    }

    @Override
    public StatusCode decompress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength) {
        return copy(target, targetOffset, targetSize, source, sourceOffset, sourceLength, targetLength);
    }

    private static StatusCode copy(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength) {
        // The size is checked before copying, so on overflow neither target nor targetLength is
        // touched. A target exactly as large as the source fits.
        if (sourceLength > targetSize) {
            return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
        }
        System.arraycopy(source, sourceOffset, target, targetOffset, sourceLength);
        // targetLength is set only on success, as with the other compressors.
        targetLength[0] = sourceLength;
        return StatusCode.STATUS_CODE_SUCCESS;
    }
}
