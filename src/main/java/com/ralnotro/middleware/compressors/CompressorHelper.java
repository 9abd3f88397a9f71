/*
 * Sizes target buffers for compression so that one allocation fits the output of any compressor
 * the factory makes.
 */
package com.ralnotro.middleware.compressors;

/**
 * Sizes shared by the compressors.
 */
public class CompressorHelper {
    /**
     * Returns a target length that holds the compressed form of sourceLength bytes whatever the
     * compressor: the zlib bound (a byte per 8 and per 64, plus block and stream overhead), which
     * also covers RDC's 2 control bytes per 16 items and the copy made by the null compressor.
     *
     * @param sourceLength Length of the data to compress
     *
     * @return Worst case compressed length
     */
    public static int ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(int sourceLength) {
        // For 100 bytes the result is 100 + 13 + 2 + 11 = 126. For 0 bytes it is 11.
        return sourceLength + ((sourceLength + 7) >> 3) + ((sourceLength + 63) >> 6) + 11;
    }
}
