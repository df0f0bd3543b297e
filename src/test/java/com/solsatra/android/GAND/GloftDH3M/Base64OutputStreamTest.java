/*
 * Drives Base64OutputStream into a byte buffer: by these tests, option bit 1 encodes, 0 decodes
 * and bit 8 adds line breaks. stream writes the whole input in one call and then closes, so the
 * last partial group is padded or checked.
 */
package com.solsatra.android.GAND.GloftDH3M;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64OutputStreamTest {
	private static String stream(int options, String input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Base64OutputStream base64 = new Base64OutputStream(out, options);
		base64.write(input.getBytes(StandardCharsets.US_ASCII));
		base64.close();
		return out.toString("US-ASCII");
	}

	@Test
	public void encodePadsTheLastGroupAndBreaksLinesAt76() throws IOException {
		// Five bytes give one full group of four characters, and the two leftover bytes give three
		// characters plus one "=".
		assertEquals("TWFuYWI=", stream(1, "Manab"));
		// Sixty bytes make 80 characters; the newline falls after 76 of them, which is 19 groups,
		// and no newline ends the output.
		assertEquals("YWFh".repeat(19) + "\nYWFh", stream(1 | 8, "a".repeat(60)));
	}

	@Test
	public void decodeSkipsWhitespaceAndRejectsBadOrUnpaddedInput() throws IOException {
		// The carriage return, line feed and space are skipped while decoding.
		assertEquals("Manab", stream(0, "TWFu\r\n YWI="));
		assertThrows(IOException.class, () -> stream(0, "TW*u"));
		// Five characters are not a whole group of four, so the stream throws.
		assertThrows(IOException.class, () -> stream(0, "TWFuY"));
	}
}
