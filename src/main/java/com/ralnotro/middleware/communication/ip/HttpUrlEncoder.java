/*
 * Splits a byte range into GET URL strings of the form prefix + sequence number + "@" + Base64
 * chunk, keeping each near a 2047-character limit. The sequence counter lives in the instance, so
 * numbering continues across calls.
 */
package com.ralnotro.middleware.communication.ip;

import com.ralnotro.middleware.misc.Base64Converter;

import java.util.List;

public class HttpUrlEncoder {

	static final String HTTP_PARAMETERS_SEPARATOR = "@";
	private static final int URI_LENGTH_LIMIT = 2047;
	private int sequenceNumber = 0;
	
	/**
	 * An empty range (length 0) leaves the list empty.
	 */
	public void buildRequestUrls(List<String> requestUrls, String urlPrefix, byte[] data, int offset, int length) {
		requestUrls.clear();
		while (length > 0) {
			int sequenceNumber = getNextSequenceNumber();
			String sequenceNumberString = Integer.toString(sequenceNumber);
			// The room left for Base64 text is the limit minus the prefix, the number and the
			// separator. A 100-character prefix with number "7" leaves 2047-100-1-1 = 1945
			// characters, and the chunk is the smaller of the bytes left and the length that
			// Base64Converter maps from that room.
			int binaryChunkLength = Math.min(
					length,
					Base64Converter.originalMaxLengthFromBase64Length(
							URI_LENGTH_LIMIT - urlPrefix.length() - sequenceNumberString.length()
							- HTTP_PARAMETERS_SEPARATOR.length())
					);
			String base64EncodedChunk = Base64Converter.encode(data, offset, binaryChunkLength); 
			offset += binaryChunkLength;
			length -= binaryChunkLength;
			
			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(urlPrefix);
			sbUrl.append(sequenceNumberString);
			sbUrl.append(HTTP_PARAMETERS_SEPARATOR);
			sbUrl.append(base64EncodedChunk);
			requestUrls.add(sbUrl.toString());
		}
	}
	
	/**
	 * Counts 1 to 99999 and then wraps back to 1, so 0 is never returned.
	 */
	private int getNextSequenceNumber() {
		if (sequenceNumber == 99999) {
			sequenceNumber = 0;
		}
		sequenceNumber++;
		return sequenceNumber;
	}
}
