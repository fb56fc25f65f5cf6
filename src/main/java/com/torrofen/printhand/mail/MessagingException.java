package com.torrofen.printhand.mail;

/**
 * A failed mail store operation: connecting, listing folders or reading messages.
 */
public class MessagingException extends Exception {

	public MessagingException(String message) {
		super(message);
	}

	public MessagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
