/*
 * Wraps the Gmail REST API over OkHttp and turns its JSON replies into Message, Attachment and
 * ThreadSummary objects. Thread listing is paged and stateful: setLabelFilter resets the label
 * filter and page token, listThreadIds walks the pages, fetchThreadSummaries loads metadata for
 * those ids in one multipart batch request, and fetchThreadMessages loads full messages for one
 * thread. Attachments are stored under gmail/<messageId>/ in the external cache directory, and a
 * file at that path counts as downloaded. Every request sends the access token kept in default
 * shared preferences as a bearer token, and an HTTP 401 reply becomes GmailAuthException.
 */
package com.torrofen.printhand.gmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.torrofen.printhand.huawei.R;

import app.files.GoogleAuthHelper;

import app.log.AnalyticsTracker;

import org.apache.james.mime4j.dom.field.DateTimeField;

import org.apache.james.mime4j.field.DefaultFieldParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class to work with Gmail API
 * 
 */
public class Gmail {

	private final Context context;
	private final File cacheDir;
	/**
	 * Label ids sent with each listing request. listThreadIds loops over this array, so
	 * setLabelFilter must set it first.
	 */
	private String[] labelIds;
	/**
	 * nextPageToken from the last listing reply; null means the next listing starts at the first
	 * page.
	 */
	private String pageToken;
	/**
	 * Starts false, so listThreadIds returns nothing until setLabelFilter sets it. It turns false
	 * again once a listing reply has no nextPageToken.
	 */
	public boolean hasNextPage;
	/**
	 * The account's own address, fetched once by fetchThreadSummaries so senders matching it are
	 * shown with the localized "me" string.
	 */
	private String userEmail;
	private final SharedPreferences prefs;

	/**
	 * Content type of each batch part, whose body is a raw HTTP request line rather than JSON.
	 */
	private static final MediaType batchMediaType = MediaType.parse("application/http; charset=utf-8");
	/**
	 * One client per Gmail instance, shared by every request this class makes.
	 */
	private final OkHttpClient httpClient = new OkHttpClient();

	public Gmail(Context context) {
		this.context = context;
		// Root for the gmailTmp download file and the gmail/<messageId> attachment folders.
		this.cacheDir = context.getExternalCacheDir();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Filled by fetchThreadMessages. plainBodies hold text with line breaks turned into <br />,
	 * and bodyPreview is the first HTML body, else the first plain body, else empty.
	 */
	public class Message {
		public String id;
		public String from;
		public String[] to;
		public String[] cc;
		public String[] bcc;
		public String snippet;
		public String bodyPreview;
		public Date date;
		public boolean unread;
		public boolean starred;
		public List<String> plainBodies = new ArrayList<String>();
		public List<String> htmlBodies = new ArrayList<String>();
		public List<Attachment> attachments = new ArrayList<Attachment>();
	}

	/**
	 * Built by parsePart from a message part that has a file name. contentId is the Content-ID
	 * header without its angle brackets, used to match cid: links in the body.
	 */
	public class Attachment {
		public String messageId;
		public String contentId;
		public String attachmentId;
		public String mimeType;
		public String fileName;
		public int size;
	}

	/**
	 * Built by fetchThreadSummaries from metadata headers only, without message bodies.
	 */
	public class ThreadSummary {
		// thread id
		public String threadId;
		// participants (like in Gmail e.g. "John, Adam (3)")
		public String participants;
		// subject of first message
		public String subject;
		// whole number of messages in this thread
		public int messageCount;
		// label ids of this thread
		public String[] labelIds;
		// if this thread contains unread messages
		public boolean unread;
		// if this thread contains starred messages
		public boolean starred;
		// date of the last message
		public Date date;
		// attachments
		public boolean hasAttachments;
	}

	/**
	 * Wraps JSON, I/O and non-2xx HTTP failures so callers handle one checked type.
	 */
	public static class GmailException extends Exception {
		public GmailException(String message) {
			super(message);
		}

		public GmailException(Throwable cause) {
			super(cause);
		}
	}
	/**
	 * Thrown only for HTTP 401 replies; every other HTTP failure uses the base type.
	 */
	public static class GmailAuthException extends GmailException {
		public GmailAuthException(String message) {
			super(message);
		}
	}

	/**
	 * Walks one payload part recursively. A multipart part recurses into each child, and a child
	 * that fails to parse is logged and skipped so its siblings are still read. A leaf with a
	 * non-empty file name becomes an Attachment, even for text types. Other text/html and
	 * text/plain leaves are decoded into bodies, and any other leaf type is ignored.
	 */
	private void parsePart(Message message, JSONObject part) throws JSONException {
		String mimeType = part.getString("mimeType");
		if (mimeType.contains("multipart")) {
			JSONArray parts = part.getJSONArray("parts");
			for (int i = 0; i < parts.length(); i++) {
				try {
					parsePart(message, parts.getJSONObject(i));
				} catch (JSONException e) {
					AnalyticsTracker.logError(e);
				}
			}
		} else {
			// getString throws JSONException when "filename" is absent, and the caller's loop logs
			// it and skips this part.
			String fileName = part.getString("filename");
			if (  (fileName != null && !fileName.equals(""))
					) {
				// text/html may be attachment too. So first check if filename is not null

				// attachment
				Attachment attachment = new Attachment();
				attachment.messageId = message.id;

				// attachment data
				attachment.attachmentId = part.getJSONObject("body").getString("attachmentId");
				attachment.size = part.getJSONObject("body").getInt("size");

				// attachment info
				attachment.mimeType = part.getString("mimeType");
				attachment.fileName = part.getString("filename");

				// attachment content id
				JSONArray headers = part.getJSONArray("headers");
				for (int i = 0; i < headers.length(); i++) {
					JSONObject header = headers.getJSONObject(i);
					String headerName = header.getString("name");
					if ("Content-ID".equalsIgnoreCase(headerName)) {
						attachment.contentId = header.getString("value");
						// Strips the first and last character, e.g. "<img1@x>" becomes "img1@x".
						// Values of two characters or fewer are kept unchanged.
						if (attachment.contentId.length() > 2) {
							attachment.contentId = attachment.contentId.substring(1, attachment.contentId.length() - 1);
						}
						break;
					}
				}
				message.attachments.add(attachment);
				return;
			}
			if (mimeType.equals("text/html")) {
				// Gmail sends body data as URL-safe Base64. The decoded bytes are turned into text
				// with the platform default charset.
				byte[] bytes = Base64.decode(part.getJSONObject("body").getString("data").getBytes(), Base64.URL_SAFE);
				String body = new String(bytes);
				message.htmlBodies.add(body);
			} else if (mimeType.equals("text/plain")) {
				byte[] bytes = Base64.decode(part.getJSONObject("body").getString("data").getBytes(), Base64.URL_SAFE);
				String body = new String(bytes);
				// Turns "a\r\nb" into "a<br />b", so plain bodies can be shown as HTML in the same
				// way as the HTML bodies.
				message.plainBodies.add(body.replaceAll("(\r\n|\n)", "<br />"));
			}
		}
	}

	private String fetchUserEmail() throws GmailException {
		try {
			// The fields parameter trims the reply to the single emailAddress value.
			return new JSONObject(executeGet("https://www.googleapis.com/gmail/v1/users/me/profile?fields=emailAddress")).getString("emailAddress");
		} catch (JSONException e) {
			throw new GmailException(e);
		}
	}

	/**
	 * Sends an authorized GET and returns the reply body as a string. Non-2xx replies are thrown
	 * before the body is read, with 401 mapped to GmailAuthException.
	 */
	private String executeGet(String url) throws GmailException {
		Response response = null;
		String responseString = null;
		try {
			Request request = new Request.Builder()
					.url(url)
					.header("Accept-Encoding", "gzip")
					.header("Authorization", "Bearer " + getAccessToken())
					.get()
					.build();

			response = httpClient.newCall(request)
					.execute();
			if (!response.isSuccessful()) {
				String message = "HTTP error " + response.code() + " " + response.message();
				if (response.code() == 401) {
					throw new GmailAuthException(message);
				} else {
					throw new GmailException(message);
				}
			}
			// Because Accept-Encoding is set by hand, OkHttp does not decompress the body itself,
			// so it is unzipped here. This expects the server to return gzip.
			InputStream is = new GZIPInputStream(response.body().byteStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}
			// Bytes are turned into text with the platform default charset.
			responseString = baos.toString();
		} catch (IOException e) {
			throw new GmailException(e);
		} finally {
			// Runs on every path, including the exceptions thrown above, so the connection is
			// always released.
			if (response != null) {
				response.close();
			}
		}
		return responseString;
	}

	/**
	 * Receives progress values from downloadAttachment on a scale of about 0 to 100.
	 */
	public interface ProgressListener {
		public void onProgress(int value);
	}

	/**
	 * Used in finally blocks so that an error while closing cannot replace the exception already
	 * being thrown.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Returns at once if the file is already present. Otherwise it streams the JSON reply, copies
	 * only the Base64 "data" string into the gmailTmp cache file, then decodes that file into a
	 * .part file and renames it to the attachment path. Progress is reported as about 90% for
	 * downloading and 10% for decoding. Any failure after the HTTP check is wrapped in
	 * GmailException.
	 */
	public void downloadAttachment(Attachment attachment, ProgressListener listener) throws GmailException {

		// Only file existence is checked, so a file at this path is never downloaded again.
		if (isAttachmentDownloaded(attachment)) {
			return;
		}

		Response response = null;
		try {
			try {
				Request request = new Request.Builder()
						.url("https://www.googleapis.com/gmail/v1/users/me/messages/" + attachment.messageId + "/attachments/" + attachment.attachmentId)
						.header("Accept-Encoding", "gzip")
						.header("Authorization", "Bearer " + getAccessToken())
						.get()
						.build();
				response = httpClient.newCall(request)
						.execute();

				if (!response.isSuccessful()) {
					String message = "HTTP error " + response.code() + " " + response.message();
					if (response.code() == 401) {
						throw new GmailAuthException(message);
					} else {
						throw new GmailException(message);
					}
				}
			} catch (IOException e) {
				throw new GmailException(e);
			}
			FileOutputStream cacheOutput = null;
			InputStream cacheInput = null;
			FileOutputStream attachmentOutput = null;
			try {
				InputStream is = new GZIPInputStream(response.body().byteStream());

				// read "size" field from json to predict progress changes
				byte[] buffer = new byte[1024];
				// The first read of up to 50 bytes is expected to hold the start of the JSON, with
				// "size" before "data". Both fields are located inside this one chunk.
				int readCount = is.read(buffer, 0, 50);
				String s = new String(buffer, 0, readCount);
				// The offset 8 skips the text "size": plus its space, and the number runs to the
				// first comma. For example, {"size": 3000, "data": "... gives 3000.
				int sizeIndex = s.indexOf("\"size\": ") + 8;
				int size = Integer.parseInt(s.substring(sizeIndex, s.indexOf(',')));

				// base64 encoded data is about 33% larger than the decoded size
				int encodedSize = (int) (size * 1.33);

				// extract encoded string to tmp file
				File cache = new File(cacheDir, "gmailTmp");
				cacheOutput = new FileOutputStream(cache);
				// The offset 9 also skips the opening quote of the value, so the bytes after
				// dataIndex are the start of the Base64 text.
				int dataIndex = s.indexOf("\"data\": ") + 9;
				int written = readCount - dataIndex;
				cacheOutput.write(buffer, dataIndex, written);
				if (listener != null) {
					// The multiplication is done in long to avoid int overflow. For example, 399
					// written of 3990 reports 9.
					listener.onProgress((int) (written * 90L / encodedSize));
				}
				boolean finish = false;
				int count = 0;
				// URL-safe Base64 never contains a quote, a brace or a newline, so a chunk ending
				// in one of them holds the end of the data string. The trailing JSON is cut off: 4
				// bytes for a quote, newline, brace and newline; 2 bytes for a quote and newline;
				// 1 byte for a lone quote; 3 bytes for a quote, newline and brace. A lone newline
				// chunk writes nothing. The loop stops after the first such chunk.
				while ((count = is.read(buffer)) != -1) {
					int shift = 0;
					if (buffer[count - 1] == '\n') {
						if (count > 1) {
							if (buffer[count - 2] == '}') {
								shift = 4;
							} else {
								shift = 2;
							}
							cacheOutput.write(buffer, 0, count - shift);
							written += count - shift;
						}
						finish = true;
					} else if (buffer[count - 1] == '"') {
						shift = 1;
						cacheOutput.write(buffer, 0, count - shift);
						written += count - shift;
						finish = true;
					} else if (buffer[count - 1] == '}') {
						shift = 3;
						cacheOutput.write(buffer, 0, count - shift);
						written += count - shift;
						finish = true;
					} else {
						cacheOutput.write(buffer, 0, count);
						written += count;
					}
					if (listener != null) {
						// downloading is the first 90% of progress
						listener.onProgress((int) (written * 90L / encodedSize));
					}
					if (finish) {
						break;
					}
				}
				// Closed before reading back so every written byte is in the file.
				cacheOutput.close();

				// open new InputStream to decode file with Base64
				cacheInput = new Base64InputStream(new FileInputStream(cache), Base64.URL_SAFE);

				File attachmentFile = new File(getAttachmentPath(attachment));
				// Creates the gmail/<messageId> folder on first use.
				attachmentFile.getParentFile().mkdirs();
				// decoded into a side file first, so only a complete file ever sits at the attachment path
				File partFile = new File(attachmentFile.getPath() + ".part");
				attachmentOutput = new FileOutputStream(partFile);
				count = 0;
				int decoded = 0;
				while ((count = cacheInput.read(buffer)) != -1) {
					decoded += count;
					attachmentOutput.write(buffer, 0, count);
					if (listener != null) {
						// decoding is the last 10% of progress
						listener.onProgress(decoded * 10 / size + 90);
					}
				}
				cacheInput.close();
				attachmentOutput.close();
				// A failed rename becomes an IOException, which the catch below wraps in
				// GmailException.
				if (!partFile.renameTo(attachmentFile)) {
					throw new IOException("Cannot move " + partFile + " to " + attachmentFile);
				}

				// Every call writes the same gmailTmp path, so downloads are expected to run one
				// at a time. The file is removed only after success.
				cache.delete();
			} catch (Exception e) {
				throw new GmailException(e);
			} finally {
				// Streams already closed on success are closed again here, which has no effect.
				// After a failure this releases them.
				closeQuietly(cacheOutput);
				closeQuietly(cacheInput);
				closeQuietly(attachmentOutput);
			}
		} finally {
			// The outer finally closes the response after all stream work, including when the HTTP
			// status check throws.
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Must be called before the first listThreadIds. It drops the page token and re-enables paging
	 * for the new filter.
	 */
	public void setLabelFilter(String[] ids) {
		pageToken = null;
		labelIds = ids;
		hasNextPage = true;
	}

	/**
	 * Returns label id mapped to name. The CHAT label is left out, and a repeated id keeps the
	 * last name seen.
	 */
	public Map<String, String> fetchLabels() throws GmailException {
		try {
			JSONArray labelsArray = new JSONObject(executeGet("https://www.googleapis.com/gmail/v1/users/me/labels?fields=labels(id%2Cname)")).getJSONArray("labels");
			Map<String, String> labels = new HashMap<String, String>();
			for (int i = 0; i < labelsArray.length(); i++) {
				JSONObject labelObject = labelsArray.getJSONObject(i);
				String id = labelObject.getString("id");
				String name = labelObject.getString("name");
				if (!"CHAT".equals(id)) {
					labels.put(id, name);
				}
			}
			return labels;
		} catch (JSONException e) {
			throw new GmailException(e);
		}
	}

	/**
	 * Loads a thread with format=full in one GET. For each message it sets the star and unread
	 * flags from labelIds, reads the date and address headers, and collects bodies and attachments
	 * from nested parts and from a top-level body. It then builds bodyPreview, downloading inline
	 * images it references. Array order follows the reply.
	 */
	public Message[] fetchThreadMessages(String threadId) throws GmailException {
		try {
			JSONArray messagesArray = new JSONObject(executeGet("https://www.googleapis.com/gmail/v1/users/me/threads/" + threadId + "?fields=messages(id%2ClabelIds%2Cpayload%2Csnippet)&format=full")).getJSONArray("messages");
			Message[] messages = new Message[messagesArray.length()];

			for (int j = 0; j < messagesArray.length(); j++) {

				JSONObject messageObject = messagesArray.getJSONObject(j);
				Message message = new Message();
				message.id = messageObject.getString("id");
				JSONArray labels = messageObject.getJSONArray("labelIds");
				message.starred = false;
				message.unread = false;
				for (int i = 0; i < labels.length(); i++) {
					String labelId = labels.getString(i);
					if ("STARRED".equals(labelId)) {
						message.starred = true;
					}
					if ("UNREAD".equals(labelId)) {
						message.unread = true;
					}
				}
				// Html.fromHtml turns entities in the snippet into plain characters.
				message.snippet = Html.fromHtml(messageObject.getString("snippet")).toString();

				JSONObject payloadObject = messageObject.getJSONObject("payload");
				JSONArray headers = payloadObject.getJSONArray("headers");

				// Defaults keep the recipient arrays non-null when a header is missing.
				message.to = new String[0];
				message.cc = new String[0];
				message.bcc = new String[0];
				for (int i = 0; i < headers.length(); i++) {
					JSONObject headerObject = headers.getJSONObject(i);
					String headerName = headerObject.getString("name");

					// obtain date
					if ("Date".equalsIgnoreCase(headerName)) {
						try {
							String dateString = headerObject.getString("value");
							// The mime4j parser needs a whole header line, hence the "Date: "
							// prefix. A value it cannot parse is logged and gives the epoch.
							// Without a Date header the date stays null.
							message.date = ((DateTimeField) DefaultFieldParser.parse("Date: " + dateString)).getDate();
						} catch (Exception e) {
							AnalyticsTracker.logError(e);
							message.date = new Date(0);
						}
					}

					if ("From".equalsIgnoreCase(headerName)) {
						message.from = headerObject.getString("value");
					}
					if ("To".equalsIgnoreCase(headerName)) {
						message.to = headerObject.getString("value").split(", ");
					}
					if ("Cc".equalsIgnoreCase(headerName)) {
						message.cc = headerObject.getString("value").split(", ");
					}
					if ("Bcc".equalsIgnoreCase(headerName)) {
						message.bcc = headerObject.getString("value").split(", ");
					}
				}

				// obtain body and attachments
				try {
					// A payload without "parts" is logged here. Single-part messages carry their
					// body in payload.body, which is read next.
					JSONArray parts = payloadObject.getJSONArray("parts");
					for (int i = 0; i < parts.length(); i++) {
						try {
							parsePart(message, parts.getJSONObject(i));
						} catch (JSONException e) {
							AnalyticsTracker.logError(e);
						}
					}
				} catch (JSONException e) {
					// no parts
					AnalyticsTracker.logError(e);
				}

				// Reads a body placed directly in the payload. For other types, only a non-zero
				// size is logged.
				try {
					String mimeType = payloadObject.getString("mimeType");
					JSONObject body = payloadObject.getJSONObject("body");
					if (mimeType.equals("text/html")) {
						byte[] bytes = Base64.decode(body.getString("data").getBytes(), Base64.URL_SAFE);
						String bodyString = new String(bytes);
						message.htmlBodies.add(bodyString);
					} else if (mimeType.equals("text/plain")) {
						byte[] bytes = Base64.decode(body.getString("data").getBytes(), Base64.URL_SAFE);
						String bodyString = new String(bytes);
						message.plainBodies.add(bodyString.replaceAll("(\r\n|\n)", "<br />"));
					} else {
						int size = body.getInt("size");
						if (size != 0) {
							Log.d("gmail", "body: " + mimeType + " size: " + size);
						}
					}
				} catch (JSONException e) {
					// there are no body fields within payload
					AnalyticsTracker.logError(e);
				}

				// HTML is preferred for the preview over plain text.
				if (message.htmlBodies.size() != 0) {
					message.bodyPreview = message.htmlBodies.get(0);
				} else if (message.plainBodies.size() != 0) {
					message.bodyPreview = message.plainBodies.get(0);
				} else {
					message.bodyPreview = "";
				}

				// download inline attachments and replace cid with file path
				for (Attachment attachment : message.attachments) {
					String href = "cid:" + attachment.contentId;
					if (message.bodyPreview.contains(href)) {
						downloadAttachment(attachment, null);
						message.bodyPreview = message.bodyPreview.replace("cid:" + attachment.contentId, "file://" + getAttachmentPath(attachment));
					}
				}

				messages[j] = message;
			}
			return messages;
		} catch (JSONException e) {
			throw new GmailException(e);
		} catch (IllegalArgumentException e) {
			throw new GmailException(e);
		}
	}

	/**
	 * Returns up to number thread ids from the next page, or an empty array once paging has ended,
	 * without making a request.
	 */
	public String[] listThreadIds(int number) throws GmailException {
		String [] threadIds = new String[0];

		if (!hasNextPage) {
			return threadIds;
		}

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("https://www.googleapis.com/gmail/v1/users/me/threads?fields=nextPageToken%2Cthreads%2Fid");
		// Sending the saved token makes each call continue where the previous one stopped.
		if (pageToken != null) {
			urlBuilder.append("&pageToken=");
			urlBuilder.append(pageToken);
		}
		// Each label id becomes its own labelIds query parameter.
		for (String labelId : labelIds) {
			urlBuilder.append("&labelIds=");
			urlBuilder.append(labelId);
		}
		urlBuilder.append("&maxResults=");
		urlBuilder.append(number);

		try {
			JSONObject threadsList = new JSONObject(executeGet(urlBuilder.toString()));

			try {
				// A reply without nextPageToken is the last page. The missing key is logged and
				// paging stops, so later calls return empty.
				pageToken = threadsList.getString("nextPageToken");
			} catch (JSONException e) {
				AnalyticsTracker.logError(e);
				pageToken = null;
				hasNextPage = false;
			}

			// "threads" is missing when there are no threads
			JSONArray jsonThreadsArray = threadsList.optJSONArray("threads");
			if (jsonThreadsArray != null) {
				threadIds = new String[jsonThreadsArray.length()];

				for (int i = 0; i < jsonThreadsArray.length(); i++) {
					threadIds[i] = jsonThreadsArray.getJSONObject(i).getString("id");
				}
			}

			return threadIds;
		} catch (JSONException e) {
			// wrong JSON
			throw new GmailException(e);
		}
	}


	/**
	 * Loads summaries of the given threads with one batch request.
	 * @param threadIds
	 */
	public ThreadSummary[] fetchThreadSummaries(String[] threadIds) throws GmailException {

		// The first call costs an extra profile request; later calls reuse the cached address.
		if (userEmail == null) {
			userEmail = fetchUserEmail();
		}

		Response response = null;
		try {
			// This boundary only separates the request parts. The reply is split on the boundary
			// found in its own Content-Type.
			MultipartBody.Builder multipartBuilder = new MultipartBody.Builder("U920kaaslKHkjsad3")
					.setType(MultipartBody.MIXED);

			// Each thread becomes one batch part with a GET line for metadata only: labelIds and
			// the From, Content-Type, Date and Subject headers.
			for (String threadId : threadIds) {
				multipartBuilder.addPart(
						new Headers.Builder()
								.add("Content-ID", "thread" + threadId)
								.build(),
						RequestBody.create(
								batchMediaType,
								"GET /gmail/v1/users/me/threads/" + threadId + "?metadataHeaders=From&metadataHeaders=Content-Type&metadataHeaders=Date&metadataHeaders=Subject&format=metadata&fields=messages(labelIds%2Cpayload%2Fheaders)"));
			}

			Request request = new Request.Builder()
					.url("https://www.googleapis.com/batch/gmail/v1")
					.header("Accept-Encoding", "gzip")
					.header("Authorization", "Bearer " + getAccessToken())
					.post(multipartBuilder.build())
					.build();

			response = httpClient.newCall(request)
					.execute();

			if (!response.isSuccessful()) {
				String message = "HTTP error " + response.code() + " " + response.message();
				if (response.code() == 401) {
					throw new GmailAuthException(message);
				} else {
					throw new GmailException(message);
				}
			}

			InputStream is = new GZIPInputStream(response.body().byteStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}
			// Splitting on the reply boundary gives a preamble, one piece per part and a closing
			// tail. For example, 3 threads give 5 pieces, and pieces 1 to 3 become summaries.
			// Piece i is paired with threadIds[i-1], which relies on the reply parts coming back
			// in request order.
			String[] responseStrings = baos.toString().split(response.body().contentType().toString().split("boundary=")[1]);
			// Fewer than two pieces means the boundary was not found in the body.
			if (responseStrings.length < 2) {
				throw new GmailException("responseStrings.length < 2");
			}
			ThreadSummary[] threadsArray = new ThreadSummary[responseStrings.length - 2];
			for (int i = 1; i < responseStrings.length - 1; i++) {
				int index = i - 1;
				ThreadSummary threadSummary = new ThreadSummary();
				threadSummary.threadId = threadIds[index];

				String resultString = responseStrings[i];
				// responseStrings should contain JSON but unfortunately besides it containes some unneeded information. So extract json string from it
				JSONArray messages = new JSONObject(resultString.substring(resultString.indexOf('{'), resultString.lastIndexOf('}') + 1)).getJSONArray("messages");
				threadSummary.messageCount = messages.length();
				threadSummary.starred = false;
				threadSummary.unread = false;
				threadSummary.subject = "";
				threadSummary.date = new Date(0);
				threadSummary.hasAttachments = false;

				List<String> participants = new ArrayList<String>();
				List<String> labels = new ArrayList<String>();

				// Labels are merged across all messages without duplicates. The thread is starred
				// or unread if any of its messages is.
				for (int j = 0; j < messages.length(); j++) {
					JSONObject message = messages.getJSONObject(j);

					// labels of every message are scanned
					// check for labels
					JSONArray labelIdsArray = message.getJSONArray("labelIds");
					for (int l = 0; l < labelIdsArray.length(); l++) {
						String labelId = labelIdsArray.getString(l);
						if (!labels.contains(labelId)) {
							labels.add(labelId);
						}
						if (labelId.equals("STARRED")) {
							threadSummary.starred = true;
						}
						if (labelId.equals("UNREAD")) {
							threadSummary.unread = true;
						}
					}

					// iterate on messageHeaders
					JSONArray messageHeaders = message.getJSONObject("payload").getJSONArray("headers");
					for (int h = 0; h < messageHeaders.length(); h++) {
						JSONObject messageHeader = messageHeaders.getJSONObject(h);

						String messageHeaderName = messageHeader.getString("name");
						String messageHeaderValue = messageHeader.getString("value");
						// The subject comes from the first message only. continue skips the
						// remaining checks for this header.
						if (j == 0 && "Subject".equalsIgnoreCase(messageHeaderName)) {
							threadSummary.subject = messageHeaderValue;
							continue;
						}

						// The date comes from the last message. If parsing fails, the epoch
						// default set above is kept.
						if (j == threadSummary.messageCount - 1 && "Date".equalsIgnoreCase(messageHeaderName)) {
							// last message in thread
							try {
								threadSummary.date = ((DateTimeField) DefaultFieldParser.parse("Date: " + messageHeaderValue)).getDate();
							} catch (Exception e) {
								AnalyticsTracker.logError(e);
							}
							continue;
						}

						if ("From".equalsIgnoreCase(messageHeaderName)) {
							String from = messageHeaderValue;

							String fromName = "";
							String fromEmail = from;
							int firstSeparatorIndex = fromEmail.indexOf(" <");
							if (firstSeparatorIndex != -1) {
								firstSeparatorIndex += 2;
								int secondSeparatorIndex = fromEmail.indexOf(">");
								if (secondSeparatorIndex != -1 && secondSeparatorIndex >= firstSeparatorIndex) {
									fromName = fromEmail.substring(0, firstSeparatorIndex - 2);
									fromEmail = fromEmail.substring(firstSeparatorIndex, secondSeparatorIndex);
								}
							}

							// if from me
							if (fromEmail.equals(userEmail)) {
								fromEmail = context.getResources().getString(R.string.me);
							} else if (!fromName.equals("")) {
								fromEmail = fromName;
							}

							if (!participants.contains(fromEmail)) {
								participants.add(fromEmail);
							}
						}

						if ("Content-Type".equalsIgnoreCase(messageHeaderName)) {
							// A multipart/mixed content type is taken to mean the thread has
							// attachments.
							if (messageHeaderValue.contains("multipart/mixed")) {
								threadSummary.hasAttachments = true;
							}
						}

					}
				}
				threadSummary.participants = TextUtils.join(", ", participants);
				// The count is added only for threads with more than one message, e.g. "me, Ann
				// Lee (3)".
				if (threadSummary.messageCount > 1) {
					threadSummary.participants += " (" + threadSummary.messageCount + ")";
				}
				threadSummary.labelIds = labels.toArray(new String[0]);
				threadsArray[index] = threadSummary;
			}
			return threadsArray;
		} catch (IOException e) {
			throw new GmailException(e);
		} catch (JSONException e) {
			throw new GmailException(e);
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Stored under fixed preference keys. apply() writes to disk in the background, but
	 * getAccessToken sees the new value at once.
	 */
	public void saveTokens(String refreshToken, String accessToken) {
		prefs.edit()
				.putString("google_mail_refresh_token", refreshToken)
				.putString("google_mail_access_token", accessToken)
				.apply();
	}

	/**
	 * Refreshes only when no access token is stored at all. An expired token is left as it is.
	 */
	public void ensureAccessToken(Context context) {
		if (getAccessToken() == null) {
			refreshAccessToken(context);
		}
	}

	private String getAccessToken() {
		return prefs.getString("google_mail_access_token", null);
	}

	private String getRefreshToken() {
		return prefs.getString("google_mail_refresh_token", null);
	}

	/**
	 * Builds gmail/<messageId>/<fileName> under the cache directory. Names whose canonical path
	 * leaves the message folder, such as "../a.pdf", raise IllegalArgumentException, and so does a
	 * failure to resolve canonical paths. The returned string is the plain, non-canonical path.
	 */
	public String getAttachmentPath(Attachment attachment) {
		String messageDirPath = cacheDir.getAbsolutePath() + "/gmail/" + attachment.messageId;
		File messageDir = new File(messageDirPath);
		File attachmentFile = new File(messageDir, attachment.fileName);
		try {
			if (!attachmentFile.getCanonicalPath().startsWith(messageDir.getCanonicalPath() + File.separator)) {
				throw new IllegalArgumentException("Invalid attachment file name: " + attachment.fileName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return messageDirPath + "/" + attachment.fileName;
	}

	/**
	 * A .part file does not count, because it is renamed to this path only after decoding has
	 * finished.
	 */
	public boolean isAttachmentDownloaded(Attachment attachment) {
		File file = new File(getAttachmentPath(attachment));
		return file.exists();
	}

	public boolean hasRefreshToken() {
		return getRefreshToken() != null;
	}

	/**
	 * Stores the value returned by GoogleAuthHelper for the saved refresh token as the new access
	 * token, replacing the old one.
	 */
	public void refreshAccessToken(Context context) {
		prefs.edit().putString("google_mail_access_token", GoogleAuthHelper.refreshAccessToken(getRefreshToken(), context)).apply();
	}
}
