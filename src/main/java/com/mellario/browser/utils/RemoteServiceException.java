package com.mellario.browser.utils;

/**
 * Thrown by RemoteService.invoke when the server cannot be reached or does not answer with a
 * 2xx status.
 */
public class RemoteServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteServiceException(String message) {
		super(message);
	}

	public RemoteServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
