package com.torrofen.cloudapi.exception;

/**
 * The service refused the stored credentials; the user has to sign in again.
 */
public class CloudAuthException extends CloudException {

	public CloudAuthException(String message) {
		super(message);
	}
}
