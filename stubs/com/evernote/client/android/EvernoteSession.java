/*
 * Stand-in for the Evernote Android SDK's EvernoteSession (sign-in, not served). There is no
 * OAuth screen: authenticate() opens nothing, and a session exists only when an auth token and
 * note store URL have been stored in the "evernote_session" preferences. The note store client
 * is the real one from com.evernote:evernote-api.
 */
package com.evernote.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

public class EvernoteSession {

	public enum EvernoteService {
		SANDBOX,
		PRODUCTION
	}

	private final SharedPreferences prefs;

	private EvernoteSession(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("evernote_session", Context.MODE_PRIVATE);
	}

	public static EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
		return new EvernoteSession(context);
	}

	public void authenticate(Context context, Fragment fragment) {
		Log.w("EvernoteSession", "Evernote sign-in is not available in this build");
	}

	public boolean isLoggedIn() {
		return getAuthToken() != null && prefs.getString("note_store_url", null) != null;
	}

	public String getAuthToken() {
		return prefs.getString("auth_token", null);
	}

	public void logOut(Context context) throws InvalidAuthenticationException {
		if (!isLoggedIn()) {
			throw new InvalidAuthenticationException("Tried to call logout with not logged in");
		}
		prefs.edit().clear().apply();
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory();
	}

	public class ClientFactory {
		public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
			THttpClient transport = new THttpClient(prefs.getString("note_store_url", null));
			return new AsyncNoteStoreClient(new NoteStore.Client(new TBinaryProtocol(transport)));
		}
	}

	public static class AsyncNoteStoreClient {
		private final NoteStore.Client client;

		AsyncNoteStoreClient(NoteStore.Client client) {
			this.client = client;
		}

		public NoteStore.Client getClient() {
			return client;
		}
	}
}
