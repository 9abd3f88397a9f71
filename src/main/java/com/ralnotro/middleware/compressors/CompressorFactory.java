/*
 * Hands out compressors for a CompressionType through one shared factory that is built eagerly.
 * create builds a new object on every call, so the RDC hash table and the zlib Deflater and
 * Inflater that a compressor keeps are never shared between two callers. NUM_COMPRESSION_TYPES,
 * the fallback for unknown ids, yields null, which callers must check.
 */
package com.ralnotro.middleware.compressors;

/**
 * Creates compressors by type.
 */
public class CompressorFactory {
    private static final CompressorFactory instance = new CompressorFactory();

    private CompressorFactory() {
    }

    /**
     * Returns the factory.
     *
     * @return The factory
     */
    public static CompressorFactory getInstance() {
        return instance;
    }

    /**
     * Creates a compressor.
     *
     * @param compressionType Type of compressor to create
     *
     * @return A new compressor, or null for NUM_COMPRESSION_TYPES
     */
    public ICompressor create(CompressionType compressionType) {
        // Switching on a null compressionType throws NullPointerException.
        switch (compressionType) {
        case COMPRESSION_TYPE_NULL:
            return new NullCompressor();
        case COMPRESSION_TYPE_ZLIB:
            return new ZlibCompressor();
        case COMPRESSION_TYPE_RDC:
            return new RdcCompressor();
        default:
            return null;
        }
    }
}
