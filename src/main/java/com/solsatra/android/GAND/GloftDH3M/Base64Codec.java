package com.solsatra.android.GAND.GloftDH3M;

import android.util.Base64;

import java.util.Arrays;

/**
 * Base64 of the licence store over android.util.Base64. The access$ members are the calls
 * Base64OutputStream makes (options bit 1 encode, bit 8 line breaks, both handled by the stream).
 */
public final class Base64Codec {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		// NO_WRAP gives one line with no newline; decode with DEFAULT reads it back.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	// Encodes len (1 to 3) bytes of in into the 4 characters of out, padded with '='.
	static byte[] access$000(byte[] out, byte[] in, int len, int options) {
		// One to three bytes always encode to exactly 4 characters with padding, so out needs room
		// for 4. options is not read here.
		System.arraycopy(Base64.encode(in, 0, len, Base64.NO_WRAP), 0, out, 0, 4);
		return out;
	}

	// Decodes the 4 characters at src[srcOff] into dest[destOff]; returns the byte count.
	static int access$100(byte[] src, int srcOff, byte[] dest, int destOff, int options) {
		// A 4-character group gives 1 to 3 bytes, fewer with '=' padding, so dest needs room for 3
		// at destOff. Invalid input throws IllegalArgumentException.
		byte[] bytes = Base64.decode(src, srcOff, 4, Base64.DEFAULT);
		System.arraycopy(bytes, 0, dest, destOff, bytes.length);
		return bytes.length;
	}

	// Value of each 7-bit character: 0-63 data, -1 '=', -5 whitespace, -9 invalid.
	static byte[] access$200(int options) {
		byte[] table = new byte[128];
		Arrays.fill(table, (byte) -9);
		for (int i = 0; i < 64; i++) {
			// Characters outside the alphabet keep -9.
			table[ALPHABET.charAt(i)] = (byte) i;
		}
		table['='] = -1;
		table[' '] = table['\t'] = table['\n'] = table['\r'] = -5;
		return table;
	}
}
