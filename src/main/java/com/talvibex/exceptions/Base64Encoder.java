package com.talvibex.exceptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the Base64 encoding of all of an input stream to an output stream, broken into lines.
 */
public class Base64Encoder {
	private OutputStream fOut;
	private InputStream fIn;
	private int fLineLength = 76;

	public Base64Encoder(OutputStream out, InputStream in) {
		fOut = out;
		fIn = in;
	}

	/**
	 * Characters per line; Base64 lines are cut on whole four-character groups.
	 */
	public void setLineLength(int length) {
		fLineLength = length;
	}

	public void process() throws IOException {
		OutputStream encoder = Base64.getMimeEncoder(fLineLength, new byte[] { '\n' }).wrap(fOut);
		fIn.transferTo(encoder);
		encoder.close();
	}
}
