/*
 * Tests HttpUrlEncoder, which turns a payload into request URLs. Each URL is a caller's prefix,
 * then a sequence number, HTTP_PARAMETERS_SEPARATOR and a Base64 chunk, and no URL is longer than
 * 2047 characters. One encoder keeps its sequence counter across calls, and the counter wraps
 * after 99999.
 */
package com.ralnotro.middleware.communication.ip;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class HttpUrlEncoderTest {
    private static final String PREFIX = "/s?c=client&n=";

    @Test
    void payloadIsSplitIntoNumberedUrlsWhoseChunksDecodeBack() {
        byte[] payload = new byte[10 * 1024];
        // Seed 1 gives the same random 10 KiB every run, and random bytes give the encoder nothing
        // to shorten.
        new Random(1).nextBytes(payload);
        HttpUrlEncoder encoder = new HttpUrlEncoder();
        List<String> urls = new ArrayList<>();
        encoder.buildRequestUrls(urls, PREFIX, payload, 0, payload.length);

        assertTrue(urls.size() > 1);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int expectedNumber = 1;
        for (String url : urls) {
            assertTrue(url.length() <= 2047, url.length() + " characters");
            // The split limit of 2 keeps everything after the first separator as the Base64 part.
            String[] parts = url.substring(PREFIX.length()).split(HttpUrlEncoder.HTTP_PARAMETERS_SEPARATOR, 2);
            // Numbers run 1, 2, 3 and so on, with no gap, so a receiver can put the chunks back in
            // order.
            assertEquals(expectedNumber++, Integer.parseInt(parts[0]));
            decoded.writeBytes(Base64.getDecoder().decode(parts[1]));
        }
        assertArrayEquals(payload, decoded.toByteArray());
    }

    @Test
    void numberingWrapsFrom99999BackTo1() {
        HttpUrlEncoder encoder = new HttpUrlEncoder();
        List<String> urls = new ArrayList<>();
        // Each one-byte payload makes exactly one URL, so 99999 calls use numbers 1 through 99999.
        for (int i = 0; i < 99999; i++) {
            encoder.buildRequestUrls(urls, PREFIX, new byte[1], 0, 1);
        }
        // get(0) holds the newest number, so each call fills the list from the start instead of
        // adding to older URLs.
        assertTrue(urls.get(0).startsWith(PREFIX + "99999@"));
        encoder.buildRequestUrls(urls, PREFIX, new byte[1], 0, 1);
        // The call after 99999 uses 1, not 0 or 100000.
        assertTrue(urls.get(0).startsWith(PREFIX + "1@"));
    }
}
