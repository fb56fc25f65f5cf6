package search;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrofen.printhand.mail.MessagingException;

import http.Connection;
import http.MailMessage;
import http.MailPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;

/**
 * MIME helpers for showing a message: which parts are its readable text (viewables) and which are
 * attachments, the text as HTML, and header decoding.
 */
public final class SearchListener {

	/**
	 * The message text as HTML, ready to be placed in a page body.
	 */
	public static class ViewableContent {
		public final String html;

		ViewableContent(String html) {
			this.html = html;
		}
	}

	private SearchListener() {
	}

	private static MessagingException wrap(Exception e) {
		return new MessagingException(e.getMessage(), e);
	}

	private static boolean isAttachment(Part part) throws javax.mail.MessagingException {
		return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null
				|| !(part.isMimeType("text/plain") || part.isMimeType("text/html"));
	}

	/**
	 * Walks the part tree. Of a multipart/alternative only the richest readable branch (the last
	 * one holding text) is taken.
	 */
	private static void collect(Part part, List<Connection> viewables, List<Connection> attachments)
			throws javax.mail.MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			if (part.isMimeType("multipart/alternative")) {
				for (int i = multipart.getCount() - 1; i >= 0; i--) {
					List<Connection> texts = new ArrayList<>();
					collect(multipart.getBodyPart(i), texts, attachments);
					if (!texts.isEmpty()) {
						viewables.addAll(texts);
						break;
					}
				}
			} else {
				for (int i = 0; i < multipart.getCount(); i++) {
					collect(multipart.getBodyPart(i), viewables, attachments);
				}
			}
		} else if (part.isMimeType("message/rfc822") && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			collect((Part) part.getContent(), viewables, attachments);
		} else if (isAttachment(part)) {
			attachments.add(new MailPart(part));
		} else {
			viewables.add(new MailPart(part));
		}
	}

	private static List<Connection> parts(MailMessage message, boolean viewables) throws MessagingException {
		List<Connection> texts = new ArrayList<>();
		List<Connection> attachments = new ArrayList<>();
		try {
			collect(((MailPart) message).getPart(), texts, attachments);
		} catch (javax.mail.MessagingException | IOException e) {
			throw wrap(e);
		}
		return viewables ? texts : attachments;
	}

	public static List<Connection> getViewables(MailMessage message) throws MessagingException {
		return parts(message, true);
	}

	public static List<Connection> getAttachments(MailMessage message) throws MessagingException {
		return parts(message, false);
	}

	/**
	 * HTML parts as they are, plain text escaped with its line breaks kept.
	 */
	public static ViewableContent getDisplayContent(Context context, MailMessage message) throws MessagingException {
		StringBuilder html = new StringBuilder();
		try {
			for (Connection viewable : getViewables(message)) {
				Part part = ((MailPart) viewable).getPart();
				String text = String.valueOf(part.getContent());
				if (part.isMimeType("text/html")) {
					html.append(text);
				} else {
					html.append(TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>"));
				}
			}
		} catch (javax.mail.MessagingException | IOException e) {
			throw wrap(e);
		}
		return new ViewableContent(html.toString());
	}

	/**
	 * Unfolds the header and decodes its encoded words. Null stays null.
	 */
	public static String decodeHeader(String header) {
		if (header == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(MimeUtility.unfold(header));
		} catch (Exception e) {
			return MimeUtility.unfold(header);
		}
	}

	/**
	 * A parameter of a structured header such as Content-Type or Content-Disposition; with a null
	 * name, the header's main value.
	 */
	public static String getHeaderParameter(String header, String name) {
		if (header == null) {
			return null;
		}
		int semicolon = header.indexOf(';');
		if (name == null) {
			return (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
		}
		if (semicolon < 0) {
			return null;
		}
		try {
			return new ParameterList(header.substring(semicolon)).get(name.toLowerCase());
		} catch (Exception e) {
			return null;
		}
	}

	public static String decodeEncodedWords(String text, MailMessage message) {
		return decodeHeader(text);
	}

	/**
	 * The usual file extension for the MIME type of a Content-Type value, or null.
	 */
	public static String getExtensionForMimeType(String contentType) {
		String mimeType = getHeaderParameter(contentType, null);
		return mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase()) : null;
	}

	/**
	 * A generic or missing type is replaced by the one the file name's extension suggests.
	 */
	public static String resolveMimeType(String mimeType, String fileName) {
		if (mimeType == null || mimeType.equalsIgnoreCase("application/octet-stream")) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(fileName != null ? fileName.replace(' ', '_') : "");
			String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			if (guessed != null) {
				return guessed;
			}
		}
		return mimeType != null ? mimeType : "application/octet-stream";
	}
}
