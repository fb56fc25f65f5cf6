/*
 * Writes a mail message or a URL, each with a size argument and a seek argument.
 */
package http;

public interface StorageDevice {
	public void write(MailMessage m, int size, int seekPenalty);
	public void write(String url, int requestSizeOverride, int seekOverride);
}
