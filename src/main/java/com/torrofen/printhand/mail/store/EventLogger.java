package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.MessagingException;

import http.MailFolder;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * A connected mail store (IMAP here; Pop3Store for POP3). Listing folders closes the connection
 * afterwards; a folder from getFolder closes it when the folder is closed.
 */
public class EventLogger {

	protected final Store store;

	public EventLogger(Store store) {
		this.store = store;
	}

	/**
	 * The folders that hold messages. With listAll false only the subscribed ones are listed.
	 */
	public List<MailFolder> getFolders(boolean listAll) throws MessagingException {
		List<MailFolder> folders = new ArrayList<>();
		try {
			Folder root = store.getDefaultFolder();
			for (Folder folder : listAll ? root.list("*") : root.listSubscribed("*")) {
				if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
					folders.add(new MailFolder(folder));
				}
			}
		} catch (javax.mail.MessagingException e) {
			throw new MessagingException(e.getMessage(), e);
		} finally {
			try {
				store.close();
			} catch (javax.mail.MessagingException e) {
				// already disconnected
			}
		}
		return folders;
	}

	public MailFolder getFolder(String name) throws MessagingException {
		try {
			return new MailFolder(store.getFolder(name));
		} catch (javax.mail.MessagingException e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}
}
