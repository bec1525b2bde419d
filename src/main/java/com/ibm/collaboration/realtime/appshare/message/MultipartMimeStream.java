/*
 * Wraps a message's XML in one form-data part between boundary lines. Reading takes the text that
 * lies between the first blank line after the opening boundary and the closing boundary.
 */
package com.ibm.collaboration.realtime.appshare.message;

import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Carries a message as the one part of a multipart/form-data body, as XML from the MessageCodec.
 */
public class MultipartMimeStream {
	/**
	 * The blank line that ends a part's headers; the XML starts right after it.
	 */
	private static final String HEADER_END = "\r\n\r\n";

	public static String createBoundary() {
		return "AppShareBoundary" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * @return the bytes written
	 */
	public long write(Message message, OutputStream out, String boundary) throws IOException {
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\"\r\nContent-Type: text/xml" + HEADER_END
				+ MessageCodec.getXmlCodec().encode(message) + "\r\n--" + boundary + "--\r\n";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(bytes);
		// The count is of UTF-8 bytes, not characters.
		return bytes.length;
	}

	public Message read(InputStream in, String boundary) throws IOException, MessageFormatException {
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		int partStart = body.indexOf("--" + boundary);
		// A missing boundary or header end leaves -1, which the next search passes on, so any
		// missing marker ends in the one exception.
		int xmlStart = (partStart < 0) ? -1 : body.indexOf(HEADER_END, partStart);
		int xmlEnd = (xmlStart < 0) ? -1 : body.indexOf("\r\n--" + boundary, xmlStart);
		if (xmlEnd < 0) {
			throw new MessageFormatException("No message part in the body");
		}
		return MessageCodec.getXmlCodec().decode(body.substring(xmlStart + HEADER_END.length(), xmlEnd).getBytes(StandardCharsets.UTF_8));
	}
}
