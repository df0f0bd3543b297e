/*
 * Player exception whose only constructor passes the illegal-argument type code.
 */
package app.error;

import app.media.PlayerException;

public final class PrepareException extends PlayerException {
	public PrepareException() {
		super(PlayerException.ILLEGAL_ARG);
	}
}
