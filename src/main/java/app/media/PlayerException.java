/*
 * Checked base exception for player errors, built from a byte type code.
 */
package app.media;

public class PlayerException extends Exception {
	public static final byte ILLEGAL_ARG = 0;
	
	public PlayerException(byte type) {
		super();
	}
}
