/*
 * Shows one mail message in a WebView and lets the user open its attachments or print it.
 * onActivityCreated starts a background thread that opens the folder, fetches the message with its
 * flags, body, structure and needed parts, then passes it to buildHtml; showHtml loads the
 * resulting page on the UI thread. buildHtml lists each attachment as a link to a file URL under
 * the external cache directory, with the attachment index, MIME type and size in the query string.
 * When such a link is followed, shouldOverrideUrlLoading starts a second thread that fetches that
 * part, writes it to the cache file while reporting percent progress, and opens a preview activity
 * chosen by MIME type. Both threads share the account, message and loadThread fields.
 */
package com.torrofen.printhand.ui;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.log.AnalyticsTracker;
import http.CacheUtils;
import http.Connection;
import http.Element2;
import http.EventLogger;
import http.FetchProfile;
import http.Flag;
import http.MailAccount;
import http.MailFolder;
import http.MailMessage;

import search.SearchListener;

public class FragmentEmailConversation extends Fragment {

	/**
	 * Owning activity cast to BaseActivity; used for the progress display, runOnUiThread and the
	 * package manager, and set again in onActivityCreated.
	 */
	BaseActivity host;
	private WebView webView;
	private String cacheBaseUrl;
	private View rootView;
	private MailAccount account;
	/**
	 * Set by the load thread before buildHtml runs; the attachment download thread reuses it to
	 * look up a part by its index.
	 */
	private MailMessage message;
	/**
	 * Holds the background thread that is running, and each thread sets it back to null when it
	 * finishes.
	 */
	private Thread loadThread;
	
	/**
	 * US symbols keep the month abbreviation and the AM/PM marker in English whatever the device
	 * locale: month, day, year, then 12-hour time.
	 */
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm a", new DateFormatSymbols(Locale.US));
	
	/**
	 * Builds the full page as one string: a subject header, a from/date line with star and
	 * paperclip icons, To/Cc/Bcc rows, the display body, then one row per attachment, and finally
	 * swaps inline "cid:" references for local file URLs.
	 */
	private String buildHtml(MailMessage msg) {
		try {
			StringBuilder result = new StringBuilder();
			
			// The stylesheet and script load from the app's assets, so file access must stay
			// enabled on the WebView.
			result.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\"><link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\"><script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script></head><body>");
			
			result.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
			result.append(TextUtils.htmlEncode(String.valueOf(msg.getSubject())));
			result.append("</div>");
			
			result.append("<table id=\"mp_" + msg.getUid() + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");
			result.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
			
			// The star image name follows the FLAGGED flag: star_on.png or star_off.png.
			result.append("<td><img src=\"file:///android_asset/star_" + (msg.isSet(Flag.FLAGGED) ? "on" : "off") + ".png\"></td>");
			result.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
			result.append(TextUtils.htmlEncode(EventLogger.toFriendlyString(msg.getFrom())));
			result.append("</td>");
			
			// Fetched once and reused for the paperclip icon and the attachment rows; a part's
			// position in this list becomes its att_id in the link.
			List<Connection> attList = SearchListener.getAttachments(msg);
			
			if (attList.size() > 0) {
				result.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
			}
			
			result.append("<td nowrap=\"nowrap\">");
			Date dateSent = msg.getSentDate();
			if (dateSent != null) {
				result.append(DATE_FORMAT.format(dateSent));
			}
			result.append("</td>");
			
			result.append("</tr></table>");
			
			result.append("<table id=\"" + msg.getUid() + "_hl2\" border=\"0\" cellpadding=\"0\" width=\"100%\">");
			
			// To uses toFriendlyString while Cc and Bcc use toPlainString; each row is written
			// only when its encoded text is non-empty.
			String to = TextUtils.htmlEncode(EventLogger.toFriendlyString(msg.getRecipients(MailMessage.RecipientType.TO)));
			if (to != null && to.length() > 0) {
				result.append("<tr>");
				result.append("<td width=\"30px\" align=\"right\">To:</td>");
				result.append("<td>&nbsp;");
				result.append(to);
				result.append("</td>");
				result.append("</tr>");
			}
			
			String cc = TextUtils.htmlEncode(EventLogger.toPlainString(msg.getRecipients(MailMessage.RecipientType.CC)));
			if (cc != null && cc.length() > 0) {
				result.append("<tr>");
				result.append("<td width=\"30px\" align=\"right\">Cc:</td>");
				result.append("<td>&nbsp;");
				result.append(cc);
				result.append("</td>");
				result.append("</tr>");
			}
			
			String bcc = TextUtils.htmlEncode(EventLogger.toPlainString(msg.getRecipients(MailMessage.RecipientType.BCC)));
			if (bcc != null && bcc.length() > 0) {
				result.append("<tr>");
				result.append("<td width=\"30px\" align=\"right\">Bcc:</td>");
				result.append("<td>&nbsp;");
				result.append(bcc);
				result.append("</td>");
				result.append("</tr>");
			}
			
			result.append("</table>");
			
			result.append("</td><tr><td class=\"bodyCell\">");
			
			
			// Show the message parts as HTML
			result.append("<div id=\"" + msg.getUid() + "_msg\" class=\"bodyDiv\">");
			// The display HTML is appended as is, unlike the header fields, which pass through
			// htmlEncode.
			result.append(SearchListener.getDisplayContent(host, msg).html);
			
			// content id -> local file URL, used to resolve inline "cid:" references
			Hashtable<String, String> cidMap = new Hashtable<String, String>();
			
			if (attList.size() > 0) {
				result.append("<hr>");
				for (int i=0; i<attList.size(); i++) {
					Connection conn = (Connection) attList.get(i);
					// The part's getUrl and getMethod values are decoded and read as its
					// Content-Type and Content-Disposition headers.
					String contentType = conn.getUrl();
					contentType = SearchListener.decodeHeader(contentType);
					String contentDisposition = conn.getMethod();
					contentDisposition = SearchListener.decodeHeader(contentDisposition);
					// The name comes from the Content-Type "name" parameter, else the
					// Content-Disposition "filename"; with neither, it becomes "noname" plus the
					// MIME type's extension, e.g. "noname.pdf", or plain "noname" when no
					// extension is known.
					String name = SearchListener.getHeaderParameter(contentType, "name");
					if (name == null) name = SearchListener.getHeaderParameter(contentDisposition, "filename");
					if (name != null) name = SearchListener.decodeEncodedWords(name, message);
					if (name == null) {
						name = SearchListener.getExtensionForMimeType(contentType);
						name = "noname" + (name != null ? "." + name : "");
					}
					// The type is recomputed from getPath and the chosen name, and this value is
					// what the link and the intent carry.
					contentType = SearchListener.resolveMimeType(conn.getPath(), name);
					
					// For a part named a.pdf at index 2 this gives cacheBaseUrl +
					// "/a.pdf?msg_id=<uid>&att_id=2&content_type=...&size=...", where size is the
					// part's getStatusCode value, parsed later by parseSize.
					Uri uri = Uri.parse(cacheBaseUrl + "/" + name + "?msg_id=" + msg.getUid() + "&att_id=" + Integer.toString(i) + "&content_type=" + contentType + "&size=" + conn.getStatusCode());
					Intent targetIntent = new Intent(Intent.ACTION_VIEW);
					targetIntent.setDataAndType(uri, contentType);
					// The name becomes a link only if some activity whose package name starts with
					// this app's package can view this data and type; otherwise it is shown in
					// bold without a link.
					List<ResolveInfo> resInfo = host.getPackageManager().queryIntentActivities(targetIntent,  PackageManager.GET_META_DATA);
					boolean hasActivity = false;
					for (int j=0; j < resInfo.size(); j++) {
						ResolveInfo ri = (ResolveInfo) resInfo.get(j);
						ActivityInfo ai = ri.activityInfo;
						if (ai != null && ai.packageName.startsWith(host.getPackageName())) {
							hasActivity = true;
							break;
						}
					}
					result.append("<div class=\"attachmentDiv\">");
		 			result.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
		 			result.append("&nbsp;&nbsp;&nbsp;");
					if (hasActivity) {
						// The link navigates by assigning location from an onclick handler, so it
						// depends on JavaScript being enabled.
						result.append("<a onclick=\"location='" + uri + "'\">");
					}
					String host = conn.getHost();
					if (host != null) {
						Element2 body = conn.getNode();
						if (body != null) {
							String cid = host;
							CacheUtils cu = (CacheUtils) body;
							String imgData = "file://" + cu.getFilePath();
							if (imgData != null) {
								cidMap.put(cid, imgData);
							}
						}
					}
					 		
					result.append("<b>" + TextUtils.htmlEncode(name) + "</b>");
					if (hasActivity) {
						result.append("</a>");
					}
					result.append("</div>");
				}
			}
			
			result.append("</div>");
			result.append("</td></tr></table>");
			result.append("</body></html>");
			
			String resultData = result.toString();
			
			// Every "cid:<id>" text is replaced by the mapped file URL, with Pattern.quote so that
			// the id is matched literally; the page always begins with "<html>", so a match can
			// never sit at index 0.
			if (cidMap.size() > 0 && resultData.indexOf("cid:") > 0) {
				Enumeration<String> keys = cidMap.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String data = (String) cidMap.get(key);
					String pattern = Pattern.quote("cid:" + key);
					resultData = resultData.replaceAll(pattern, data);
				}
			}
				
			return resultData;
		} catch (MessagingException e) {
			AnalyticsTracker.logError(e);
		}
		return "";
	}
	
	/**
	 * The three strings are stored under "title", "from" and "date", the same keys the print
	 * button reads.
	 */
	public static FragmentEmailConversation newInstance(String folder, String msgUid, String account) {
		FragmentEmailConversation f = new FragmentEmailConversation();
	
	    Bundle args = new Bundle();
	    args.putString("title", folder);
	    args.putString("from", msgUid);
	    args.putString("date", account);
	    f.setArguments(args);
	
	    return f;
	}
	
	/**
	 * Returns 0 when the text is missing or not a number, since parseInt(null) also throws
	 * NumberFormatException; a size of 0 turns off the percent updates.
	 */
	private int parseSize(String size) {
		try {
			return Integer.parseInt(size);
		} catch (NumberFormatException e) {
			AnalyticsTracker.logError(e);
			return 0;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		// Set before the container check, so it has a value even when no view is created.
		cacheBaseUrl = "file://" + requireContext().getExternalCacheDir();
		
		if (container == null) return null;
		
		rootView = (View) inflater.inflate(R.layout.fragment_email_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		host = (BaseActivity) getActivity();
		
		webView = (WebView) rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				try {
					if (url.startsWith(cacheBaseUrl)) {
						Uri uri = Uri.parse(url);
						// att_id indexes the same getAttachments list that buildHtml walked for
						// this message.
						int att_id = Integer.parseInt(uri.getQueryParameter("att_id"));
						String contentType = uri.getQueryParameter("content_type");
						int size = parseSize(uri.getQueryParameter("size"));
						// The URL without its query string is the cache file that the part gets
						// written to.
						Uri fileUri = Uri.parse(url.substring(0, url.indexOf("?")));
						
						// Shown here and hidden by the download thread once it ends.
						host.showProgress(getResources().getString(R.string.loading));
						
						loadThread = new Thread() {
							@Override
							public void run() {
								MailFolder _folder = null;
								
								try {
									_folder = account.getStore().getFolder(getArguments().getString("folder"));
									_folder.open(MailFolder.OpenMode.READ_ONLY);
									
									List<Connection> attList = SearchListener.getAttachments(message);
									// The part's content is fetched before its node's input stream
									// is read.
									_folder.fetchPart(message, (Connection) attList.get(att_id), null);
									
									FileOutputStream fos = new FileOutputStream(new File(fileUri.getPath()));
									InputStream ins = attList.get(att_id).getNode().getInputStream();

									
									byte[] b = new byte[4096];
									int size_counter = 0;
									int progress = 0;
									int len = 0;
									while ((len = ins.read(b)) != -1) {
										fos.write(b, 0, len);
										size_counter += len;
										
										if (size > 0) {
											// The long cast keeps size_counter * 100 from
											// overflowing an int once more than about 21 MB is
											// read; e.g. 4096 of 10000 bytes gives 409600 / 10000
											// = 40 percent.
											int new_progress = (int) ((long) size_counter * 100 / size);
											// A UI update is posted only when the whole percent
											// changes, so there are at most about a hundred posts
											// per file.
											if (new_progress != progress) {
												progress = new_progress;
												final int _progress = progress;
												host.runOnUiThread(new Runnable () {
													@Override
													public void run() {
														host.updateProgressPercent(_progress);
													}
												});
											}
										}
									}
									fos.close();
									
									Intent intent = new Intent();
									intent.putExtra("type", "emails");
									intent.setDataAndType(fileUri, contentType);
									// The viewer is picked by content-type prefix: image/,
									// text/html and text/plain each have their own activity, and
									// every other type goes to ActivityPreviewFiles; the intent
									// carries "type" = "emails".
									if (contentType != null && contentType.startsWith("image/")) {
										intent.setClass(host, ActivityPreviewImages.class);
									} else if (contentType != null && contentType.startsWith("text/html")) {
										intent.setClass(host, ActivityDetails.class);
									} else if (contentType != null && contentType.startsWith("text/plain")) {
										intent.setClass(host, ActivityPreviewText.class);
									} else {
										intent.setClass(host, ActivityPreviewFiles.class);
									}
									startActivity(intent);
									
								} catch (Exception ex) {
									AnalyticsTracker.logError(ex);
								} finally {
									// The folder is closed whether or not the copy succeeded.
									if (_folder != null) _folder.close();
								}
								// Reached after success and after a caught exception alike, so the
								// progress display is always cleared.
								loadThread = null;
								host.hideProgress();
							}
						};
						loadThread.start();
					} else {
						// Any other URL goes to an app chooser as a browsable ACTION_VIEW intent.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setData(Uri.parse(url));
						startActivity(Intent.createChooser(intent, null));
					}
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
				return true;
			}
		});
		
		View btnPrint = rootView.findViewById(R.id.button_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPreviewWebPages.renderWebPagesPreview(requireContext(), webView, getArguments().getString("type"), getArguments().getString("title"), getArguments().getString("from"), getArguments().getString("date"));
			}
		} );
		
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// JavaScript runs the onclick attachment links and the asset script; file access serves
		// the asset files and the cached inline images, while file URLs get no access to other
		// files or origins.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);
		
		// Placeholder page shown until the load thread calls showHtml.
		webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.loading) + "</b></body></html>", "text/html", "UTF-8", null);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		host = (BaseActivity) getActivity();

		Bundle bundle = getArguments();
		final String folderName = bundle.getString("folder");
		final String messageUid = bundle.getString("mess_uid");
		account = (MailAccount) bundle.getParcelable("account");

		// Hidden in the load thread's finally block, so it is cleared on success and on failure.
		host.showProgress(getString(R.string.loading));
		
		loadThread = new Thread() {
			
			@Override
			public void run() {
				MailFolder folder = null;
				
				try {
					com.torrofen.printhand.mail.store.EventLogger store = account.getStore();
					folder = store.getFolder(folderName);
					// Opened read-write, unlike the read-only open used for attachment downloads.
					folder.open(MailFolder.OpenMode.READ_WRITE);
					
					message = folder.getMessage(messageUid);
					
					// Flags are requested only if the folder supports them; POP3 stores fetch the
					// whole body, while other stores fetch a sane body plus the MIME structure.
					FetchProfile fp = new FetchProfile();
					if (folder.supportsFetchingFlags()) {
						fp.add(FetchProfile.Item.FLAGS);
					}
					if (store instanceof Pop3Store) {
						fp.add(FetchProfile.Item.BODY);
					} else {
						fp.add(FetchProfile.Item.BODY_SANE);
						fp.add(FetchProfile.Item.STRUCTURE);
					}
					
					folder.fetch(new MailMessage[] { message }, fp, null);
					
					// For non-POP3 stores, each viewable part is fetched, along with each
					// attachment that has a content id, so that buildHtml can map those
					// attachments to cached files for "cid:" references.
					if (!(store instanceof Pop3Store)) {
						if (message.getBody() != null) {
							for (Connection conn : SearchListener.getViewables(message)) {
								folder.fetchPart(message, conn, null);
							}
							for (Connection conn : SearchListener.getAttachments(message)) {
								if (conn.getHost() != null) {
									folder.fetchPart(message, conn, null);
								}
							}
						} else {
							// With no body after the first fetch, the message is fetched again
							// with only BODY requested.
							fp.clear();
							fp.add(FetchProfile.Item.BODY);
							folder.fetch(new MailMessage[] { message }, fp, null);
						}
					}
					
					showHtml(buildHtml(message));
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
					// The error page is built only while the fragment is attached, because
					// getResources needs a host.
					if (isAdded()) showHtml("<html><body><b>" + getResources().getString(R.string.error_loading_conversations) + " " + e.getMessage() + "</b></body></html>");
				} finally {
					host.hideProgress();
					if (folder != null) folder.close();
					loadThread = null;
				}
			
			}
			
		};
		loadThread.start();

	}
	
	/**
	 * Posts the load to the UI thread, since callers run on the background threads and a WebView
	 * must be touched on the UI thread.
	 */
	private void  showHtml(final String html) {
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadDataWithBaseURL("http:\\", html, "text/html", "UTF-8",null);
			}
		});
	}
}
