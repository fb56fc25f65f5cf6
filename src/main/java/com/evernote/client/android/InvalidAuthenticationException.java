/*
 * Checked exception that carries only a reason message.
 */
package com.evernote.client.android;

public class InvalidAuthenticationException
		extends Exception {
	public InvalidAuthenticationException(final String reason) {
		super(reason);
	}
}
