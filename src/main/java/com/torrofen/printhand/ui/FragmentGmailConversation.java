/*
 * Shows one Gmail thread as generated HTML in a WebView. onCreate starts a background thread that
 * fetches the thread's messages, builds the page with buildConversationHtml and appendMessage, and
 * loads it on the UI thread. If every attempt fails, the host activity finishes with
 * RESULT_CANCELED. The WebViewClient intercepts every link. Attachment links under cacheUrl carry
 * a message position and an attachment index, which are parsed back to index into messages; that
 * attachment is downloaded with progress shown on the host and opened in a preview activity chosen
 * by MIME type. Any other link goes to a chooser.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.log.AnalyticsTracker;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FragmentGmailConversation extends Fragment {

	/**
	 * Formats as abbreviated month, day, year, 12-hour time and AM/PM marker, always in US English
	 * whatever the device locale.
	 */
	public static final SimpleDateFormat MESSAGE_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);

	private WebView webView;

	String threadId;
	BaseActivity host;
	/**
	 * Filled by the load thread; appendMessage and the link handler both index into it by
	 * position, so attachment URLs are only meaningful against this array.
	 */
	Gmail.Message[] messages;

	private Gmail gmail;
	/**
	 * Holds whichever worker is running, either the conversation loader or an attachment download;
	 * each worker clears it when it ends.
	 */
	private Thread loadThread;
	private String[] labels;
	private String type;
	private String title;
	/**
	 * File URL of the external cache dir, set in onCreateView; attachment links are built on it as
	 * a prefix and recognised by it.
	 */
	private String cacheUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gmail = new Gmail(requireContext());

		host = (BaseActivity) getActivity();
		Bundle args = getArguments();
		type = args.getString("type");
		threadId = args.getString("thread_id");
		labels = args.getStringArray("labels");
		title = args.getString("title");

		loadThread = new Thread() {

			@Override
			public void run() {
				boolean done = false;

				// Up to three attempts. An auth error refreshes the token and retries at once; any
				// other Gmail error waits one second first. Example: auth failure, then auth
				// failure, then success means done on the third pass.
				for (int i = 0; i < 3; i++) {

					boolean retry = false;

					try {
						messages = gmail.fetchThreadMessages(threadId);

						// The HTML is built on this worker thread; only loading it into the
						// WebView is posted to the UI thread.
						final String html = buildConversationHtml();

						host.runOnUiThread(new Runnable()  {

							@Override
							public void run() {
								webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
							}
						});

						done = true;
						break;
					} catch (Gmail.GmailAuthException e) {
						AnalyticsTracker.logError(e);
						retry = true;
					} catch (Gmail.GmailException e) {
						AnalyticsTracker.logError(e);
					}

					if (retry) {
						try {
							// A NullPointerException from the refresh stops all retries, which
							// leaves done false.
							gmail.refreshAccessToken(host);
						} catch (NullPointerException e) {
							AnalyticsTracker.logError(e);
							break;
						}
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							AnalyticsTracker.logError(e);
						}
					}
				}

				// Reached after three failed attempts or a failed token refresh; the host is
				// closed with RESULT_CANCELED instead of showing an empty page.
				if (!done) {
					host.setResult(Activity.RESULT_CANCELED);
					host.finish();
				}

				loadThread = null;
			}

		};
		loadThread.start();
	}

	/**
	 * Emits one message as a table with id mp_<position>. With small true, the whole table, the
	 * recipient table and the body are hidden and only the snippet div is set visible. With small
	 * false, header, recipients and body show and the snippet is hidden. The mes_<position> ids
	 * are what the toggleHeader onclick names.
	 */
	private void appendMessage(StringBuilder sb, int position, boolean small) {
		Gmail.Message msg = messages[position];

		sb.append("<table id=\"mp_" + position + "\" border=\"0\" " + (small ? "style=\"display:none\" " : "") + "cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");

		sb.append("<tr><td class=\"headerDiv\">");
		sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\">");
		sb.append("<tr>");
		sb.append("<td><img src=\"file:///android_asset/star_" + (msg.starred ? "on" : "off") + ".png\"></td>");
		sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;<a onclick=\"toggleHeader('mes_" + position + "')\">");
		if (msg.from != null) {
			sb.append(TextUtils.htmlEncode(msg.from));
		}
		sb.append("</a></td>");
		if (msg.attachments.size() > 0) {
			sb.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
		}
		sb.append("<td nowrap=\"nowrap\">");

		sb.append(MESSAGE_DATE_FORMAT.format(msg.date));

		sb.append("</td>");
		sb.append("</tr>");
		sb.append("</table>");

		sb.append("<table id=\"mes_" + position + "_hl2\" " + (small ? "style=\"display:none\" " : "") + "border=\"0\" cellpadding=\"0\" width=\"100%\">");
		// The To label goes only in the first row, and later rows get a blank label cell; an empty
		// array adds no rows. The Cc and Bcc loops below follow the same pattern.
		for (int i = 0; i < msg.to.length; i++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">");
			sb.append(i == 0 ? "To:" : " ");
			sb.append("</td>");
			sb.append("<td>");
			sb.append("&nbsp;");
			sb.append(TextUtils.htmlEncode(msg.to[i]));
			sb.append("</td>");
			sb.append("</tr>");
		}
		for (int i = 0; i < msg.cc.length; i++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">");
			sb.append(i == 0 ? "Cc:" : " ");
			sb.append("</td>");
			sb.append("<td>");
			sb.append("&nbsp;");
			sb.append(TextUtils.htmlEncode(msg.cc[i]));
			sb.append("</td>");
			sb.append("</tr>");
		}
		for (int i = 0; i < msg.bcc.length; i++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">");
			sb.append(i == 0 ? "Bcc:" : " ");
			sb.append("</td>");
			sb.append("<td>");
			sb.append("&nbsp;");
			sb.append(TextUtils.htmlEncode(msg.bcc[i]));
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		sb.append("<div id=\"mes_" + position + "_snp\" class=\"snpDiv\"" + (small ? "" : " style=\"display:none\"") + ">");
		if (msg.snippet != null) {
			sb.append(TextUtils.htmlEncode(msg.snippet));
		}
		sb.append("</div>");
		sb.append("</td>");

		sb.append("<tr><td class=\"bodyCell\">");
		sb.append("<div id=\"mes_" + position + "_msg\" " + (small ? "style=\"display:none\" " : "") + "class=\"bodyDiv\">");
		// The body preview is appended without encoding, so it is inserted into the page as
		// markup.
		sb.append(msg.bodyPreview);
		if (msg.attachments.size() > 0) {
			sb.append("<hr>");

			for (int i = 0; i < msg.attachments.size(); i++) {
				Gmail.Attachment attachment = msg.attachments.get(i);

				// Position 2 and attachment 0 give <cacheUrl>/2-0, which shouldOverrideUrlLoading
				// splits back into those two indexes.
				Uri uri = Uri.parse(cacheUrl + "/" + position + "-" + i);

				// the attachment is only clickable when one of our own activities can open its type
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, attachment.mimeType);
				List<ResolveInfo> list = host.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);

				boolean match = false;
				for (int k = 0; k < list.size(); k++) {
					ActivityInfo info = list.get(k).activityInfo;
					// A prefix match on the package name, so activities in any package whose name
					// starts with this app's package also count.
					if (info != null && info.packageName.startsWith(host.getPackageName())) {
						match = true;
						break;
					}
				}

				sb.append("<div class=\"attachmentDiv\">");
				sb.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
				sb.append("&nbsp;&nbsp;&nbsp;");
				// An attachment that no matching activity can open shows only its bold name, with
				// no link.
				if (match) {
					sb.append("<a onclick=\"location='" + uri + "'\">");
				}
				sb.append("<b>");
				// String.valueOf renders a null file name as the text null, so htmlEncode always
				// gets a string.
				sb.append(TextUtils.htmlEncode(String.valueOf(attachment.fileName)));
				sb.append("</b>");
				if (match) {
					sb.append("</a>");
				}
				sb.append("</div>");
			}

		}
		sb.append("</div>");
		sb.append("</td></tr>");

		sb.append("</table>");
	}

	/**
	 * Every unread message and the last message are shown in full. Read messages before them are
	 * hidden and counted, and the run is replaced by one collapsed block placed just before the
	 * next full message. Example: read, read, unread, read (last). At i=2 collapsed is 2, so block
	 * _collapsed0 calls uncollapse with 0 and 1 and reads 2 read messages. Then messages 2 and 3
	 * are shown in full. An empty array writes no header and no messages.
	 */
	private String buildConversationHtml() {
		StringBuilder sb = new StringBuilder();

		sb.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">");
		sb.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">");
		sb.append("<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>");
		sb.append("</head><body>");

		int start = 0;
		int end = messages.length - 1;
		// number of read messages folded into the pending collapsed block
		int collapsed = 0;

		for (int i = start; i <= end; i++) {
			if (i == 0) {
				sb.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
				if (title != null) {
					sb.append(TextUtils.htmlEncode(title));
				}
				sb.append("<br><div id=\"labels\">");
				// The labels argument must be non-null here, since a for-each over null throws
				// NullPointerException.
				for (String label : labels) {
					sb.append("<span class=\"labelsDiv\">");
					sb.append(TextUtils.htmlEncode(label));
					sb.append("</span>&nbsp;");
				}
				sb.append("</div>");
				sb.append("</div>");
			}
			if (messages[i].unread || i == end) {
				if (collapsed > 0) {
					sb.append("<div id=\"_collapsed" + (i - collapsed) + "\">");
					sb.append("<a onClick=\"uncollapse('_collapsed" + (i - collapsed) + "', " + (i - collapsed) + ", " + (i - 1) + ")\">");
					// The size class is 1, 2 or n for three or more, and the label is plural from
					// two messages on.
					sb.append("<div class=\"superCollapsedDiv size"
							+ (collapsed == 1 ? "1" : (collapsed == 2 ? "2" : "n"))
							+ "\"><div class=\"superCollapsedLabel\">"
							+ collapsed
							+ " read message"
							+ (collapsed > 1 ? "s" : "") + "</div></div>");
					sb.append("</a>");
					sb.append("</div>");
				}

				appendMessage(sb, i, false);
				collapsed = 0;
			} else {
				appendMessage(sb, i, true);
				collapsed++;
			}
		}

		sb.append("</body></html>");

		return sb.toString();
	}

	/**
	 * Stores title, from and date; the print button reads these three back from the arguments.
	 */
	public static FragmentGmailConversation newInstance(String title, String from, String date) {
		FragmentGmailConversation fragment = new FragmentGmailConversation();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("from", from);
		args.putString("date", date);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before the null-container check, so cacheUrl exists even when no view is returned.
		cacheUrl = "file://" + requireContext().getExternalCacheDir();

		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_email_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		host = (BaseActivity) getActivity();

		webView = (WebView) rootView.findViewById(R.id.web_view);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient () {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Attachment link: the last path segment is split on the dash into message
				// position and attachment index.
				if (url.startsWith(cacheUrl)) {
					// attachment links have the form <cacheUrl>/<message>-<attachment>
					String[] strings = url.split("/");
					String[] strs = strings[strings.length - 1].split("-");
					final Gmail.Attachment attachment = messages[Integer.parseInt(strs[0])].attachments.get(Integer.parseInt(strs[1]));

					host.showProgress(getResources().getString(R.string.loading));
					loadThread = new Thread() {

						@Override
						public void run() {
							boolean done = false;

							// Same retry policy as the conversation loader: up to three attempts,
							// token refresh after an auth error, one-second pause after any other
							// error.
							for (int i = 0; i < 3; i++) {

								boolean retry = false;
								try {
									gmail.downloadAttachment(attachment, new Gmail.ProgressListener() {
										
										@Override
										public void onProgress(final int percent) {
											// Progress callbacks arrive on the download thread and
											// are posted to the UI thread.
											host.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													host.updateProgressPercent(percent);
												}
											});
										}
									});

									Intent intent = new Intent();

									intent.putExtra("type", "gmail");
									intent.setData(Uri.parse("file://" + gmail.getAttachmentPath(attachment)));

									// The activity is chosen by MIME prefix: image to image
									// preview, text/html to details, text/plain to text preview,
									// and anything else to the file preview.
									if (attachment.mimeType.startsWith("image/")) {
										intent.setClass(host, ActivityPreviewImages.class);
									} else if (attachment.mimeType.startsWith("text/html")) {
										intent.setClass(host, ActivityDetails.class);
									} else if (attachment.mimeType.startsWith("text/plain")) {
										intent.setClass(host, ActivityPreviewText.class);
									} else {
										intent.setClass(host, ActivityPreviewFiles.class);
									}

									startActivity(intent);

									done = true;
									break;
								} catch (Gmail.GmailAuthException e) {
									AnalyticsTracker.logError(e);
									retry = true;
								} catch (Gmail.GmailException e) {
									AnalyticsTracker.logError(e);
								}

								if (retry) {
									try {
										gmail.refreshAccessToken(host);
									} catch (NullPointerException e) {
										AnalyticsTracker.logError(e);
										break;
									}
								} else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										AnalyticsTracker.logError(e);
									}
								}
							}

							// The progress display is hidden whatever the outcome; the error text
							// is added only when no attempt succeeded.
							host.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									host.hideProgress();
								}
							});

							if (!done) {
								host.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										host.showErrorText(getString(R.string.gmail_error));
									}
								});
							}

							loadThread = null;
						}

					};
					loadThread.start();
				} else {
					// Other links open through a chooser as browsable VIEW intents.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					startActivity(Intent.createChooser(intent, null));
				}

				// Returning true means the WebView itself never navigates away from the generated
				// page.
				return true;
			}

		});

		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityPreviewWebPages.renderWebPagesPreview(requireContext(), webView, type, getArguments().getString("title"), getArguments().getString("from"), getArguments().getString("date"));
			}

		});

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportZoom(false);

		// The page may load file resources, while scripts in file-URL pages are denied access to
		// other file URLs and to other origins.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);

		// A placeholder page that stays until the loader replaces it with the conversation.
		webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.loading) + "</b></body></html>", "text/html", "UTF-8", null);

		return rootView;
	}

}
