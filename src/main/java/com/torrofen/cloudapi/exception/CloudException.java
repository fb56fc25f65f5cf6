package com.torrofen.cloudapi.exception;

/**
 * A failed cloud storage operation, reported to the callbacks' onError.
 */
public class CloudException extends Exception {

	public CloudException(String message) {
		super(message);
	}

	public CloudException(Throwable cause) {
		super(cause);
	}
}
