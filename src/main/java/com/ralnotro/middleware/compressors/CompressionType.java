/*
 * Names the compression kinds by the small integer id that travels in the compression layer
 * header, and maps an id back to its kind.
 */
package com.ralnotro.middleware.compressors;

/**
 * Compression types. The id is carried in 2 bits of the BMS compression layer header.
 */
public enum CompressionType {
    /** Data copied as it is */
    COMPRESSION_TYPE_NULL(0),
    /** zlib (deflate) compression */
    COMPRESSION_TYPE_ZLIB(1),
    /** Ross Data Compression */
    COMPRESSION_TYPE_RDC(2),
    /** Number of compression types; also stands for any id that names none */
    NUM_COMPRESSION_TYPES(3);

    private final int id;

    private CompressionType(int id) {
        this.id = id;
    }

    /**
     * Returns the id of the compression type.
     *
     * @return Id of the compression type
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the compression type with the given id.
     *
     * @param id Id of the compression type
     *
     * @return The compression type, or NUM_COMPRESSION_TYPES when no type has that id
     */
    public static CompressionType idToCompressionType(int id) {
        // A linear search over the four constants. Id 3 matches NUM_COMPRESSION_TYPES itself, and
        // any other unmatched id, such as 7 or -1, reaches the fallback below, so a caller cannot
        // tell 3 from an unknown id.
        for (CompressionType compressionType : values()) {
            if (compressionType.id == id) {
                return compressionType;
            }
        }
        return NUM_COMPRESSION_TYPES;
    }
}
