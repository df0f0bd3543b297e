/*
 * Player exception whose only constructor passes the illegal-argument type code.
 */
package app.error;

import app.media.PlayerException;

public final class ReleaseException extends PlayerException {
	public ReleaseException() {
		super(PlayerException.ILLEGAL_ARG);
	}
}
