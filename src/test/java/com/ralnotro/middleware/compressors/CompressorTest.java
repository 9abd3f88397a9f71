/*
 * Tests every compressor made by CompressorFactory on the same 4 kB sample. Each one must compress
 * and decompress at nonzero offsets and report BUFFER_OVERFLOW when the target is one byte too
 * small. ZLIB and RDC must fit random data within the worst-case length from CompressorHelper.
 * Malformed input must be rejected with INVALID_FORMAT. Ids outside the two bits used on the wire
 * must map to NUM_COMPRESSION_TYPES. Every call reports its output length through a one-element
 * int array and returns a StatusCode.
 */
package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class CompressorTest {

    /** 4 kB of text with repeats near and far, short and long runs, and a random stretch. */
    static byte[] sample() {
        byte[] data = new byte[4096];
        byte[] text = "the quick brown fox jumps over the lazy dog; the quick brown cat ".getBytes();
        Random random = new Random(7);
        for (int i = 0; i < data.length; i++) {
            // Stepping through the text at i * 7 / 5 repeats or skips characters, so repeats come
            // at several distances and lengths instead of one fixed period.
            data[i] = text[(i * 7 / 5) % text.length];
        }
        // These lines add a 10-byte run, a 400-byte zero run and 200 random bytes that cannot be
        // shortened.
        Arrays.fill(data, 500, 510, (byte) 'x');
        Arrays.fill(data, 1000, 1400, (byte) 0);
        for (int i = 3000; i < 3200; i++) {
            data[i] = (byte) random.nextInt(256);
        }
        // 200 bytes from position 100 copied to 2000 give a match 1900 bytes back.
        System.arraycopy(data, 100, data, 2000, 200);
        return data;
    }

    @ParameterizedTest
    @EnumSource(value = CompressionType.class, names = "NUM_COMPRESSION_TYPES", mode = EnumSource.Mode.EXCLUDE)
    void compressesAndDecompresses4kBackAndReportsOverflow(CompressionType type) {
        ICompressor compressor = CompressorFactory.getInstance().create(type);
        byte[] source = sample();
        // Three spare bytes before the output check that compress writes at the given offset and
        // stays within the given length.
        byte[] compressed = new byte[3 + CompressorHelper.ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(source.length)];
        int[] length = new int[1];
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, compressor.compress(compressed, 3, compressed.length - 3, source, 0, source.length, length));
        int compressedLength = length[0];
        if (type != CompressionType.COMPRESSION_TYPE_NULL) {
            // Every type but the null compressor must reach below half of the 4096 bytes, 2048.
            assertTrue(compressedLength < source.length / 2, type + " gave " + compressedLength);
        }

        // The target holds exactly the original, at an offset
        byte[] target = new byte[source.length + 5];
        // The capacity is exactly the original length, so a decompressor that needs any slack
        // fails here.
        assertEquals(StatusCode.STATUS_CODE_SUCCESS, compressor.decompress(target, 5, source.length, compressed, 3, compressedLength, length));
        assertEquals(source.length, length[0]);
        assertArrayEquals(source, Arrays.copyOfRange(target, 5, target.length));

        // One byte less than the known compressed length must be refused as overflow, not
        // truncated.
        assertEquals(StatusCode.STATUS_CODE_BUFFER_OVERFLOW, compressor.compress(new byte[compressedLength - 1], 0, compressedLength - 1, source, 0, source.length, length));
        // Decompressing into one byte less than the original must also report overflow.
        assertEquals(StatusCode.STATUS_CODE_BUFFER_OVERFLOW, compressor.decompress(target, 0, source.length - 1, compressed, 3, compressedLength, length));
    }

    @Test
    void incompressibleDataFitsTheWorstCaseLength() {
        byte[] source = new byte[5000];
        // Seed 3 makes the 5000 random bytes the same each run, and random data gives the
        // compressor nothing to exploit.
        new Random(3).nextBytes(source);
        for (CompressionType type : new CompressionType[] {CompressionType.COMPRESSION_TYPE_ZLIB, CompressionType.COMPRESSION_TYPE_RDC}) {
            int size = CompressorHelper.ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(source.length);
            int[] length = new int[1];
            ICompressor compressor = CompressorFactory.getInstance().create(type);
            assertEquals(StatusCode.STATUS_CODE_SUCCESS, compressor.compress(new byte[size], 0, size, source, 0, source.length, length), type.toString());
            // Output longer than the input shows this is the worst case, and success shows the
            // computed size still holds it.
            assertTrue(length[0] > source.length);
        }
    }

    @Test
    void malformedInputIsRejected() {
        int[] length = new int[1];
        byte[] target = new byte[100];
        // RDC: a pattern item reaching back before the start of the output
        byte[] rdc = {0x00, (byte) 0x80, 0x30, 0x00};
        assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, new RdcCompressor().decompress(target, 0, target.length, rdc, 0, rdc.length, length));
        // RDC: a long run item cut short
        assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, new RdcCompressor().decompress(target, 0, target.length, new byte[] {0x00, (byte) 0x80, 0x10, 0x01}, 0, 4, length));
        byte[] zlib = "not zlib".getBytes();
        // Text with no zlib header must fail as INVALID_FORMAT rather than as an exception.
        assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, new ZlibCompressor().decompress(target, 0, target.length, zlib, 0, zlib.length, length));
    }

    @Test
    void idsOutsideTheTwoWireBitsNameNoType() {
        assertEquals(CompressionType.COMPRESSION_TYPE_RDC, CompressionType.idToCompressionType(2));
        // Both 3 and -1 lie outside the known ids and map to the NUM_COMPRESSION_TYPES sentinel.
        assertEquals(CompressionType.NUM_COMPRESSION_TYPES, CompressionType.idToCompressionType(3));
        assertEquals(CompressionType.NUM_COMPRESSION_TYPES, CompressionType.idToCompressionType(-1));
    }
}
