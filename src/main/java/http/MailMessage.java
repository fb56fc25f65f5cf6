/*
 * Wraps one JavaMail message for the app. The read methods pass straight to the underlying Message
 * and turn most JavaMail failures into null or false. The MailPart base shows the same message as
 * a Connection whose node holds the fetched body. copy swaps in an in-memory copy and must update
 * both the field here and the base's part, so that both views read the copy.
 */
package http;

import com.torrofen.printhand.mail.MessagingException;

import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * A message in a MailFolder. getBody is null until the folder has fetched the body.
 */
public class MailMessage extends MailPart {

	/**
	 * Maps the app's recipient kinds one to one onto JavaMail's, so callers need not import
	 * javax.mail.
	 */
	public enum RecipientType {
		TO(Message.RecipientType.TO),
		CC(Message.RecipientType.CC),
		BCC(Message.RecipientType.BCC);

		final Message.RecipientType type;

		RecipientType(Message.RecipientType type) {
			this.type = type;
		}
	}

	Message message;
	private final String uid;

	MailMessage(Message message, String uid) {
		super(message);
		this.message = message;
		this.uid = uid;
	}

	/**
	 * Reads the whole message into memory and goes on with the copy, which keeps the flags.
	 */
	void copy() throws javax.mail.MessagingException {
		// The MimeMessage copy constructor needs a MimeMessage, so any other Message type fails
		// here with ClassCastException.
		message = new MimeMessage((MimeMessage) message);
		// Without this, the MailPart header and content methods would keep reading the old
		// message.
		part = message;
	}

	public String getUid() {
		return uid;
	}

	public String getSubject() {
		try {
			return message.getSubject();
		} catch (javax.mail.MessagingException e) {
			return null;
		}
	}

	public boolean isSet(Flag flag) {
		try {
			return message.isSet(flag.flag);
		} catch (javax.mail.MessagingException e) {
			return false;
		}
	}

	public Address[] getFrom() {
		try {
			return message.getFrom();
		} catch (javax.mail.MessagingException e) {
			return null;
		}
	}

	public Address[] getRecipients(RecipientType type) throws MessagingException {
		try {
			return message.getRecipients(type.type);
		} catch (javax.mail.MessagingException e) {
			// Unlike the other getters, a failure here is rethrown as the app's exception, with
			// the cause kept.
			throw new MessagingException(e.getMessage(), e);
		}
	}

	public Date getSentDate() {
		try {
			return message.getSentDate();
		} catch (javax.mail.MessagingException e) {
			return null;
		}
	}

	public Element2 getBody() {
		return getNode();
	}
}
