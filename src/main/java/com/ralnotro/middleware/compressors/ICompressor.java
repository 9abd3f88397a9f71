package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;

/**
 * Compresses and decompresses a buffer in one call.
 */
public interface ICompressor {
    /**
     * Compresses source into target.
     *
     * @param target Target buffer
     * @param targetOffset Offset in target to write at
     * @param targetSize Number of bytes available in target from targetOffset
     * @param source Source buffer
     * @param sourceOffset Offset of the data in source
     * @param sourceLength Length of the data in source
     * @param targetLength Receives the number of bytes written to target
     *
     * @return STATUS_CODE_SUCCESS, or STATUS_CODE_BUFFER_OVERFLOW when the target is too small
     */
    StatusCode compress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength);

    /**
     * Decompresses source into target.
     *
     * @param target Target buffer
     * @param targetOffset Offset in target to write at
     * @param targetSize Number of bytes available in target from targetOffset
     * @param source Source buffer
     * @param sourceOffset Offset of the compressed data in source
     * @param sourceLength Length of the compressed data in source
     * @param targetLength Receives the number of bytes written to target
     *
     * @return STATUS_CODE_SUCCESS, STATUS_CODE_BUFFER_OVERFLOW when the target is too small, or
     *         STATUS_CODE_INVALID_FORMAT when the source is not valid compressed data
     */
    StatusCode decompress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength);
}
