/*
 * Hands the fetched messages to the conversation adapter on the handler's thread, passing along
 * the loader's knownCount.
 */
package com.torrofen.printhand.ui;

import http.MailMessage;

class ConversationLoaderUpdate implements Runnable {
	
	final ConversationLoader loader;
	final MailMessage[] messages;
	
	ConversationLoaderUpdate(ConversationLoader loader, MailMessage[] messages) {
		this.loader = loader;
		this.messages = messages;
	}
	
	public void run() {
		loader.fragment.conversationAdapter.addMessages(messages, loader.knownCount);
	}

}
