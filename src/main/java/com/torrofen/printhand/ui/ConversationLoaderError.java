/*
 * Shows the loading failure in the fragment's footer, appending the exception message to the
 * localized error text; ConversationLoader's catch block posts it.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printhand.huawei.R;

class ConversationLoaderError implements Runnable {
	
	final ConversationLoader loader;
	final Exception error;
	
	ConversationLoaderError(ConversationLoader loader, Exception error) {
		this.loader = loader;
		this.error = error;
	}
	
	public void run() {
		loader.fragment.footerView.setText(loader.fragment.activity.getResources().getString(R.string.error_loading_conversations) 
				+ " " + error.getMessage());
	}

}
