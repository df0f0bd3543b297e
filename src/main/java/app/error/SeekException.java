/*
 * Player exception whose only constructor passes the illegal-argument type code.
 */
package app.error;

import app.media.PlayerException;

public final class SeekException extends PlayerException {
	public SeekException() {
		super(PlayerException.ILLEGAL_ARG);
	}
}
