/*
 * Builds a printable transcript of the conversation threads passed in the intent's "data" extra. A
 * worker thread walks each ConversationThread and queries the combined SMS and MMS provider for
 * that thread. It turns every SMS and MMS row into a Message2 with a display name, then appends
 * the thread's SMS draft and its first MMS draft. Each thread becomes one Conversation, and the
 * finished list goes to MessagesPrintContent on the UI thread. A failure on a single message is
 * logged and that message is skipped.
 */
package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony.Sms;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.ConversationThread;
import com.torrofen.utils.mms.MmsReader;
import com.torrofen.utils.mms.MmsReader.MmsMessage;

import java.util.ArrayList;
import java.util.List;

import app.log.AnalyticsTracker;
import app.print2.MessagesPrintContent;
import app.print2.MessagesPrintContent.Conversation;
import app.print2.MessagesPrintContent.Message2;
import app.print.ContentType;
import util.ContactNameResolver;

public class ActivityPreviewMessages extends PrintPreviewActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		printCallback = ContentType.DEFAULT;
		fileIconRes = R.drawable.icon_message;

		showProgress(getResources().getString(R.string.processing));

		new Thread() {

			@Override
			public void run() {
				
				// One resolver is shared by every thread and message in this run.
				ContactNameResolver nameResolver = new ContactNameResolver(ActivityPreviewMessages.this);
				
				Cursor cursor;
				final List<Conversation> conversations = new ArrayList<Conversation>();

				Intent intent = getIntent();
				
				// Null when the extra is missing; then no conversations are built, and the output
				// shows a count of 0.
				Parcelable[] threads = intent.getParcelableArrayExtra("data");
				
				if (threads != null) {
					for (Parcelable p : threads) {
						// Entries of any other type are skipped without notice.
						if (p instanceof ConversationThread) {
							ConversationThread thread = (ConversationThread) p;
							
							List<Message2> messages2 = new ArrayList<Message2>();
							
	    					// The projection order fixes the indexes read below: 0 transport_type,
	    					// 1 _id, 3 address, 4 body, 5 date, 7 type, 9 sub, 10 sub_cs and 13
	    					// m_type.
	    					cursor = getContentResolver().query(
	    							ContentUris.withAppendedId(Uri.parse("content://mms-sms/conversations"), thread.threadId),
	    							new String[] { "transport_type", 
	    									"_id", "thread_id", "address", "body", "date", "read", "type", "status", 
	    									"sub", 
	    									"sub_cs", 
	    									"date", 
	    									"read", 
	    									"m_type",
	    									"msg_box",
	    									"d_rpt",
	    									"rr",
											"err_type",
	    							}, 
	    							
	    							null, 
	    							null, 
	    							null);

							if (cursor != null) {
								try {
		    					// Messages are added in the order the provider returns the rows,
		    					// and the inner try keeps one failing row from stopping the rest.
		    					while (cursor.moveToNext()) {
		    						try {
		    						// A null transport type makes this switch throw, which the
		    						// catch below logs; types other than sms and mms are ignored.
		    						switch (cursor.getString(0)) {
		    						case "sms":
		    	    					String name;
		    	    					String address = cursor.getString(3);
		    	    					int type = cursor.getInt(7);
		    	    					
		    	    					// Outgoing types (outbox, sent, failed, queued) get the
		    	    					// app's "me" label, and all others, such as inbox, are
		    	    					// looked up by address.
		    	    					switch (type) {
										case Sms.MESSAGE_TYPE_OUTBOX:
										case Sms.MESSAGE_TYPE_SENT:
										case Sms.MESSAGE_TYPE_FAILED:
										case Sms.MESSAGE_TYPE_QUEUED:
											name = getResources().getString(R.string.me);
											break;
										default:
			    	    					name = nameResolver.resolveName(address);
											break;
										}
		    	    					
		    	    					String text = cursor.getString(4);
		    	    					long messageDate = cursor.getLong(5);
		    	    					
		    	    					messages2.add(new Message2(name, null, text, null, messageDate));
		    							break;
		    						case "mms":
		    	    					long mmsId = cursor.getLong(1);
		    	    					String subject = cursor.getString(9);
		    	    					int charset = cursor.getInt(10);
		    	    					// Index 13 is the m_type column, and it is passed as the
		    	    					// messageBox argument.
		    	    					int messageBox = cursor.getInt(13);
		    	    					
		    						    MmsMessage mmsMessage = MmsReader.loadMessage(ActivityPreviewMessages.this, mmsId, subject, charset, messageBox);
		    						    
		    						    // A load error is only logged; the message is still added
		    						    // with whatever MmsReader returned.
		    						    if (mmsMessage.error != null) {
											AnalyticsTracker.logError(mmsMessage.error);
		    						    }

		    	    					if (mmsMessage.sender == null) {
		    	    						name = getString(R.string.anonymous);
			    	    				} else if (mmsMessage.sender.equals("__!!M_E!!__")) {
			    	    					name = getString(R.string.me);
		    	    					} else {
		    	    						name = nameResolver.resolveName(mmsMessage.sender);
		    	    					}
		    	    					
		    	    					// The MMS date is read as seconds and turned into
		    	    					// milliseconds, widened to long before the multiply, so 5
		    	    					// becomes 5000.
		    	    					long messageDate2 = (long) mmsMessage.date * 1000L;

		    	    					// A text equal to the DRM marker is replaced by the
		    	    					// localized DRM notice.
		    	    					Message2 message2 = new Message2(name, mmsMessage.subject, "__!!D_R_M!!__".equals(mmsMessage.text) ? getString(R.string.drm_protected_text) : mmsMessage.text, mmsMessage.attachments, messageDate2);

		  	    						messages2.add(message2);
		    							break;
									}
		    						} catch (Exception e) {
		    							AnalyticsTracker.logError(e);
		    						}
								}
								} finally {
	    						cursor.close();
								}
		        			}
	    					
	    					// Type 3 is Sms.MESSAGE_TYPE_DRAFT. Only the first matching row is
	    					// used, labelled as a draft and dated with the thread's own date,
	    					// since no date column is read.
	    					cursor = getContentResolver().query(
	    							ContentUris.withAppendedId(Uri.parse("content://sms/conversations"), thread.threadId),
	    							new String[] { "body" }, 
	    							"type=3", 
	    							null, 
	    							null);
	    					
	    					if (cursor != null) {
	    						try {
		    						if (cursor.moveToFirst()) {
		            					String text = cursor.getString(0);
		    							messages2.add(new Message2(getString(R.string.draft), null, text, null, thread.date));
		    						}
	    						} finally {
	    							cursor.close();
	    						}
	    					}

	    					// MMS drafts are found by a thread_id selection rather than through
	    					// the conversation URI; the indexes here are 0 _id, 1 sub, 2 sub_cs
	    					// and 3 m_type.
	    					cursor = getContentResolver().query(
	    							Uri.parse("content://mms/drafts"),
	    							new String[] { "_id",
	    									"sub",
	    									"sub_cs",
	    									"m_type",
	    							}, 
	    							
	    							"thread_id = " + thread.threadId, 
	    							null, 
	    							null);

							if (cursor != null) {
		    					try {
		    						// only the first draft of the thread is used

									try {
										if (cursor.moveToFirst()) {
											long mmsId = cursor.getLong(0);
			    	    					String subject = cursor.getString(1);
			    	    					int charset = cursor.getInt(2);
			    	    					int messageBox = cursor.getInt(3);
			    	    					
			    						    MmsMessage mmsMessage = MmsReader.loadMessage(ActivityPreviewMessages.this, mmsId, subject, charset, messageBox);
			    						    
			    						    if (mmsMessage.error != null) {
												AnalyticsTracker.logError(mmsMessage.error);
			    						    }
			
			    	    					Message2 message2 = new Message2(getString(R.string.draft), mmsMessage.subject, "__!!D_R_M!!__".equals(mmsMessage.text) ? getString(R.string.drm_protected_text) : mmsMessage.text, mmsMessage.attachments, thread.date);
			
			  	    						messages2.add(message2);
										}
									} catch (Exception e) {
										AnalyticsTracker.logError(e);
									}
		    					} finally {
									cursor.close();
		    					}
		        			}

							// Added even when messages2 is empty, so every thread passed in
							// appears in the output, in input order.
							conversations.add(new Conversation(thread.names, thread.numbers, messages2));
						}
					}
				}
				
				
				runOnUiThread(() -> {
					hideProgress();

					// The document name counts conversations, not messages: two threads format
					// __messages with 2.
					documentName = String.format(getResources().getString(R.string.__messages), conversations.size());
					onPagesReadyDefault(new MessagesPrintContent(ActivityPreviewMessages.this, conversations));
				});
				
			}
		}.start();
		
	}
	
}
