package com.torrofen.printhand.mail.store;

import javax.mail.Store;

/**
 * A POP3 mailbox: only INBOX, no server-side flags, and a message is fetched whole.
 */
public class Pop3Store extends EventLogger {

	public Pop3Store(Store store) {
		super(store);
	}
}
