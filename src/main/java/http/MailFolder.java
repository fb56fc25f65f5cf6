package http;

import com.sun.mail.pop3.POP3Folder;
import com.torrofen.printhand.mail.MessagingException;

import java.io.IOException;
import java.util.Date;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.UIDFolder;

/**
 * A mailbox folder. Messages are numbered from 1 to getMessageCount(); uids are the IMAP UID or
 * the POP3 UIDL. close() also disconnects the store the folder came from.
 */
public class MailFolder {

	public enum OpenMode {
		READ_WRITE,
		READ_ONLY
	}

	/**
	 * Told about each message once fetch has loaded it.
	 */
	public interface Listener {
		void messageFinished(MailMessage message);
	}

	private final Folder folder;

	public MailFolder(Folder folder) {
		this.folder = folder;
	}

	private static MessagingException wrap(Exception e) {
		return new MessagingException(e.getMessage(), e);
	}

	public String getName() {
		return folder.getFullName();
	}

	public void open(OpenMode mode) throws MessagingException {
		try {
			folder.open(mode == OpenMode.READ_WRITE ? Folder.READ_WRITE : Folder.READ_ONLY);
		} catch (javax.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	public int getMessageCount() throws MessagingException {
		try {
			return folder.getMessageCount();
		} catch (javax.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/**
	 * POP3 keeps no flags on the server.
	 */
	public boolean supportsFetchingFlags() {
		return !(folder instanceof POP3Folder);
	}

	private String uidOf(Message message) throws javax.mail.MessagingException {
		if (folder instanceof UIDFolder) {
			return Long.toString(((UIDFolder) folder).getUID(message));
		}
		return ((POP3Folder) folder).getUID(message);
	}

	private MailMessage[] wrapAll(Message[] messages) throws javax.mail.MessagingException {
		javax.mail.FetchProfile uids = new javax.mail.FetchProfile();
		uids.add(UIDFolder.FetchProfileItem.UID);
		folder.fetch(messages, uids);
		MailMessage[] result = new MailMessage[messages.length];
		for (int i = 0; i < messages.length; i++) {
			result[i] = new MailMessage(messages[i], uidOf(messages[i]));
		}
		return result;
	}

	/**
	 * Messages start to end (1-based, both included). Messages sent before earliestDate are left
	 * out.
	 */
	public MailMessage[] getMessages(int start, int end, Date earliestDate, Listener listener) throws MessagingException {
		try {
			MailMessage[] messages = wrapAll(folder.getMessages(start, end));
			java.util.List<MailMessage> result = new java.util.ArrayList<>();
			for (MailMessage message : messages) {
				Date sent = message.getSentDate();
				if (earliestDate == null || sent == null || !sent.before(earliestDate)) {
					result.add(message);
					if (listener != null) {
						listener.messageFinished(message);
					}
				}
			}
			return result.toArray(new MailMessage[0]);
		} catch (javax.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/**
	 * The message with this uid, or null when the folder has none.
	 */
	public MailMessage getMessage(String uid) throws MessagingException {
		try {
			if (folder instanceof UIDFolder) {
				Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
				return message != null ? new MailMessage(message, uid) : null;
			}
			for (MailMessage message : wrapAll(folder.getMessages())) {
				if (uid.equals(message.getUid())) {
					return message;
				}
			}
			return null;
		} catch (javax.mail.MessagingException | NumberFormatException e) {
			throw wrap(e);
		}
	}

	/**
	 * Loads what the profile names. With BODY or STRUCTURE the whole message is copied, so that its
	 * parts can still be read once this folder is closed; BODY_SANE alone is read from the server
	 * when the message content is opened.
	 */
	public void fetch(MailMessage[] messages, FetchProfile profile, Listener listener) throws MessagingException {
		javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
		fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
		if (profile.contains(FetchProfile.Item.FLAGS)) {
			fp.add(javax.mail.FetchProfile.Item.FLAGS);
		}
		if (profile.contains(FetchProfile.Item.STRUCTURE) || profile.contains(FetchProfile.Item.BODY_SANE)) {
			fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
		}
		Message[] raw = new Message[messages.length];
		for (int i = 0; i < messages.length; i++) {
			raw[i] = messages[i].message;
		}
		try {
			folder.fetch(raw, fp);
		} catch (javax.mail.MessagingException e) {
			throw wrap(e);
		}
		boolean body = profile.contains(FetchProfile.Item.BODY) || profile.contains(FetchProfile.Item.BODY_SANE)
				|| profile.contains(FetchProfile.Item.STRUCTURE);
		boolean copy = profile.contains(FetchProfile.Item.BODY) || profile.contains(FetchProfile.Item.STRUCTURE);
		for (MailMessage message : messages) {
			if (copy) {
				try {
					message.copy();
				} catch (javax.mail.MessagingException e) {
					throw wrap(e);
				}
			}
			if (body) {
				message.setNode(message.streamingBody());
			}
			if (listener != null) {
				listener.messageFinished(message);
			}
		}
	}

	/**
	 * Downloads one part of the message into the cache directory; it becomes the part's node.
	 */
	public void fetchPart(MailMessage message, Connection part, Listener listener) throws MessagingException {
		try {
			part.setNode(new CacheUtils(((MailPart) part).part.getInputStream()));
		} catch (javax.mail.MessagingException | IOException e) {
			throw wrap(e);
		}
		if (listener != null) {
			listener.messageFinished(message);
		}
	}

	/**
	 * Closes the folder without expunging, then the store connection. Errors are ignored.
	 */
	public void close() {
		try {
			if (folder.isOpen()) {
				folder.close(false);
			}
		} catch (javax.mail.MessagingException e) {
			// already closed
		}
		try {
			folder.getStore().close();
		} catch (javax.mail.MessagingException e) {
			// already closed
		}
	}
}
