/*
 * Runs on the handler after a load: it removes the loading footer once the folder is up to date,
 * then hides the list when the adapter holds no messages.
 */
package com.torrofen.printhand.ui;

import android.view.View;

import app.log.AnalyticsTracker;

class ConversationLoaderFinish implements Runnable {
	
	final ConversationLoader loader;
	
	ConversationLoaderFinish(ConversationLoader loader) {
		this.loader = loader;
	}
	
	public void run() {
		// A failed footer removal is only logged, so the visibility step below still runs.
		try {
			if (loader.fragment.upToDate) {
				loader.fragment.listView.removeFooterView(loader.fragment.footerView);
			}
		} catch (Exception ex) {
			AnalyticsTracker.logError(ex);
		}
		if (loader.fragment.conversationAdapter.isEmpty()) {
			loader.fragment.listView.setVisibility(View.GONE);
		} else {
			loader.fragment.listView.setVisibility(View.VISIBLE);
		}
	}

}
