/*
 * Background thread that checks a remote mail folder for messages beyond knownCount, fetches up to
 * five of them with bodies, and flags when supported, then posts the results to the fragment's
 * handler. The update, finish and error runnables then run on the handler's thread, and every exit
 * clears fragment.loader.
 */
package com.torrofen.printhand.ui;

import app.log.AnalyticsTracker;
import http.FetchProfile;
import http.MailFolder;
import http.MailMessage;

import java.util.Arrays;
import java.util.Date;

class ConversationLoader extends FragmentDetailsEmails.LoaderThread {
	
	final FragmentDetailsEmails fragment;
	final int knownCount;
	final String folder;
	
	ConversationLoader(FragmentDetailsEmails fragment, boolean cancelled, String folderName, int knownCount) {
		fragment.super(cancelled);
		this.fragment = fragment;
		this.folder = folderName;
		this.knownCount = knownCount;
	}
	
	public void run() {
		// A pending conversation open, or a skip request set by stopLoader, ends the run at once;
		// clearing the flag means only one run is skipped.
		if (fragment.openingConversation || fragment.skipNextLoad) {
			fragment.skipNextLoad = false;
			return;
		}
		MailFolder remoteFolder = null;
		boolean received = false;
		try {
			remoteFolder = fragment.account.getStore().getFolder(folder);
			remoteFolder.open(MailFolder.OpenMode.READ_WRITE);
			int count = remoteFolder.getMessageCount();
			// upToDate is stored on the fragment so ConversationLoaderFinish can drop the loading
			// footer.
			if (count == knownCount) {
				received = true;
			}
			fragment.upToDate = received;
			if (!received) {
				int todo = count - knownCount;				
				MailMessage[] messages = remoteFolder.getMessages(todo - (todo < 5 ? todo : 5) + 1, todo, new Date(0), null);
				// UidComparator parses UIDs as numbers and sorts descending, so the newest come
				// first.
				Arrays.sort(messages, fragment.new UidComparator());
				FetchProfile fp2 = new FetchProfile();
				if (remoteFolder.supportsFetchingFlags()) {
					fp2.add(http.FetchProfile.Item.FLAGS);
				}
				fp2.add(http.FetchProfile.Item.BODY_SANE);
				remoteFolder.fetch(messages, fp2, null);
				fragment.handler.post(new ConversationLoaderUpdate(this, messages));
			} else {
				remoteFolder.close();
			}
			// Posted after the update, so the list visibility check sees the newly added messages.
			fragment.handler.post(new ConversationLoaderFinish(this));
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
			if (remoteFolder != null) {
				remoteFolder.close();
			}
			fragment.handler.post(new ConversationLoaderError(this, e));
		} finally {
			// Both branches clear loader, but only a cancelled run also closes the folder here.
			if (fragment.loader != null && fragment.loader.cancelled) {
				if (remoteFolder != null) {
					remoteFolder.close();
				}
				fragment.loader = null;
			} else {
				fragment.loader = null;
			}
		}
	}

}
