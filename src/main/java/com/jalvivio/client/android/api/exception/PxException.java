package com.jalvivio.client.android.api.exception;

/**
 * An error reply of the server that has no exception of its own; the message is the server's
 * error code (for example invalid_credentials). Methods that may only throw this one also wrap
 * transport failures and the other Px* exceptions in it, keeping their message.
 */
public class PxException extends Exception {

	private static final long serialVersionUID = 5164012593741185921L;

	public PxException(String message) {
		super(message);
	}
}
