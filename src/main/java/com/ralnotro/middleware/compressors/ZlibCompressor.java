/*
 * Wraps java.util.zip so that each compress call writes one whole zlib stream, with header,
 * deflate data and checksum, and each decompress call reads one whole stream. The Deflater and
 * Inflater are made lazily and reset at the start of each call, so an instance carries no data
 * between calls, but it must not be used from two threads at once.
 */
package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compressor on java.util.zip. Each compress call writes one complete zlib stream and each
 * decompress call reads one.
 */
public class ZlibCompressor implements ICompressor {
    // Made on first use and reset between calls.
    private Deflater deflater;
    private Inflater inflater;

    @Override
    public StatusCode compress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength) {
        if (deflater == null) {
            deflater = new Deflater();
        }
        else {
            // reset drops the previous stream's state so this call starts a new stream.
            deflater.reset();
        }
        deflater.setInput(source, sourceOffset, sourceLength);
        // finish is called before deflate so that a single call may emit everything, including the
        // end of the stream.
        deflater.finish();
        int length = deflater.deflate(target, targetOffset, targetSize);
        // Not finished means target filled up before the end of the stream was written.
        // targetLength is then left unset.
        if (!deflater.finished()) {
            return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
        }
        targetLength[0] = length;
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    @Override
    public StatusCode decompress(byte[] target, int targetOffset, int targetSize, byte[] source, int sourceOffset, int sourceLength, int[] targetLength) {
        if (inflater == null) {
            inflater = new Inflater();
        }
        else {
            inflater.reset();
        }
        inflater.setInput(source, sourceOffset, sourceLength);
        try {
            // Writes at most targetSize bytes. One call is enough because all input has already
            // been set.
            int length = inflater.inflate(target, targetOffset, targetSize);
            if (inflater.finished()) {
                targetLength[0] = length;
                return StatusCode.STATUS_CODE_SUCCESS;
            }
            // Input left over with the target full means more output is due; otherwise the
            // stream ended early.
            return inflater.needsInput() ? StatusCode.STATUS_CODE_INVALID_FORMAT : StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
        }
        catch (DataFormatException e) {
            return StatusCode.STATUS_CODE_INVALID_FORMAT;
        }
    }
}
