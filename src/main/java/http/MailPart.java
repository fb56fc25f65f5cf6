/*
 * Adapts a JavaMail Part to the Connection interface, so code written for that interface can read
 * MIME parts. The header-like accessors read the part's headers and turn failures into null, -1 or
 * a default type. The body node stays null until setNode stores one, and streamingBody builds a
 * node that reads the part only when asked.
 */
package http;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * One MIME part of a message seen through Connection: getUrl is the Content-Type header,
 * getMethod the Content-Disposition header, getPath the MIME type, getStatusCode the size,
 * getHost the Content-ID without its angle brackets, and getNode the downloaded content.
 */
public class MailPart implements Connection {

	Part part;
	private Element2 body;

	public MailPart(Part part) {
		this.part = part;
	}

	public Part getPart() {
		return part;
	}

	/**
	 * Reads the part's decoded content straight from the server.
	 */
	Element2 streamingBody() {
		return new Element2() {
			@Override
			public InputStream getInputStream() throws IOException {
				// Each call opens a fresh stream from the part, and checked JavaMail errors are
				// wrapped so callers deal only with IOException.
				try {
					return part.getInputStream();
				} catch (javax.mail.MessagingException e) {
					throw new IOException(e);
				}
			}
		};
	}

	private String firstHeader(String name) {
		try {
			String[] values = part.getHeader(name);
			// Only the first value is used; a missing header or an empty array gives null.
			return values != null && values.length > 0 ? values[0] : null;
		} catch (javax.mail.MessagingException e) {
			return null;
		}
	}

	@Override
	public Element2 getNode() {
		return body;
	}

	@Override
	public void setNode(Element2 node) {
		body = node;
	}

	@Override
	public int getStatusCode() {
		try {
			// Part.getSize itself returns -1 when the size is unknown, so -1 stands for both that
			// and a failure.
			return part.getSize();
		} catch (javax.mail.MessagingException e) {
			return -1;
		}
	}

	@Override
	public String getMethod() {
		return firstHeader("Content-Disposition");
	}

	@Override
	public String getPath() {
		try {
			// Parameters are dropped and the case is folded, e.g. "Text/HTML; charset=UTF-8" gives
			// "text/html"; any exception, including a malformed header, falls back to
			// "text/plain".
			return new ContentType(part.getContentType()).getBaseType().toLowerCase();
		} catch (Exception e) {
			return "text/plain";
		}
	}

	@Override
	public String[] getHeaderValues(String headerName) {
		try {
			return part.getHeader(headerName);
		} catch (javax.mail.MessagingException e) {
			return null;
		}
	}

	@Override
	public String getUrl() {
		try {
			return part.getContentType();
		} catch (javax.mail.MessagingException e) {
			return null;
		}
	}

	@Override
	public String getHost() {
		String id = firstHeader("Content-ID");
		// Removes one leading "<" and one trailing ">" with the blanks around them, e.g. "
		// <img1@host> " becomes "img1@host".
		return id != null ? id.replaceAll("^\\s*<|>\\s*$", "") : null;
	}

	@Override
	public void addHeader(String header, String payload) {
		try {
			part.addHeader(header, payload);
		} catch (javax.mail.MessagingException e) {
			// Rethrown unchecked, since this override declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setHeader(String header, String payload) {
		try {
			part.setHeader(header, payload);
		} catch (javax.mail.MessagingException e) {
			throw new IllegalStateException(e);
		}
	}
}
