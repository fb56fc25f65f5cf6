/*
 * Holds one mail account's settings and moves them between SharedPreferences, a Parcel and a live
 * store connection. Each field is stored under uuid + "." + field name. save writes all seven
 * fields, remove deletes the same seven keys, and the uuid constructor reads them back with
 * defaults of protocol "imap", port -1 and ssl false. getStore connects through javax.mail using
 * the protocol, with "s" appended when ssl is on. writeToParcel and the Parcel constructor must
 * use one field order.
 */
package http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.EventLogger;
import com.torrofen.printhand.mail.store.Pop3Store;

import java.util.Properties;
import java.util.UUID;

import javax.mail.Session;
import javax.mail.Store;

/**
 * A POP3 or IMAP account the user added: server, port, TLS and login. Accounts are kept in the
 * "mail_accounts" preferences under their uuid.
 */
public class MailAccount implements Parcelable {

	/**
	 * Fixed for the account's life; every preference key starts with it.
	 */
	private final String uuid;
	private String name;
	private String protocol;
	private String host;
	private int port;
	private boolean ssl;
	private String username;
	private String password;

	/**
	 * A new account; protocol is "imap" or "pop3".
	 */
	public MailAccount(String name, String protocol, String host, int port, boolean ssl, String username, String password) {
		// A random uuid makes the new account's preference keys distinct from every saved
		// account's.
		this.uuid = UUID.randomUUID().toString();
		this.name = name;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		this.username = username;
		this.password = password;
	}

	/**
	 * The saved account with this uuid.
	 */
	public MailAccount(Context context, String uuid) {
		SharedPreferences prefs = prefs(context);
		this.uuid = uuid;
		name = prefs.getString(uuid + ".name", null);
		protocol = prefs.getString(uuid + ".protocol", "imap");
		host = prefs.getString(uuid + ".host", null);
		// JavaMail treats port -1 as the protocol's default port.
		port = prefs.getInt(uuid + ".port", -1);
		ssl = prefs.getBoolean(uuid + ".ssl", false);
		username = prefs.getString(uuid + ".username", null);
		password = prefs.getString(uuid + ".password", null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("mail_accounts", Context.MODE_PRIVATE);
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	/**
	 * apply writes asynchronously, so a reader in the same process sees the values at once but the
	 * disk write may still be pending.
	 */
	public void save(Context context) {
		prefs(context).edit()
				.putString(uuid + ".name", name)
				.putString(uuid + ".protocol", protocol)
				.putString(uuid + ".host", host)
				.putInt(uuid + ".port", port)
				.putBoolean(uuid + ".ssl", ssl)
				.putString(uuid + ".username", username)
				.putString(uuid + ".password", password)
				.apply();
	}

	public static void remove(Context context, String uuid) {
		SharedPreferences.Editor editor = prefs(context).edit();
		// These names must match the keys written by save, or fields stay behind after removal.
		for (String key : new String[] {"name", "protocol", "host", "port", "ssl", "username", "password"}) {
			editor.remove(uuid + "." + key);
		}
		editor.apply();
	}

	/**
	 * Connects to the server; the store's folders close the connection when closed.
	 */
	public EventLogger getStore() throws MessagingException {
		// IMAP with ssl gives "imaps" and POP3 gives "pop3s"; the scheme also forms the property
		// names below.
		String scheme = ssl ? protocol + "s" : protocol;
		Properties props = new Properties();
		// Connect and read timeouts are both 30000 ms, so a silent server fails instead of
		// blocking.
		props.setProperty("mail." + scheme + ".connectiontimeout", "30000");
		props.setProperty("mail." + scheme + ".timeout", "30000");
		try {
			Store store = Session.getInstance(props).getStore(scheme);
			store.connect(host, port, username, password);
			// "pop3" gets Pop3Store; any other protocol, including "imap", gets the general store
			// wrapper.
			return "pop3".equals(protocol) ? new Pop3Store(store) : new EventLogger(store);
		} catch (javax.mail.MessagingException e) {
			// JavaMail errors are rewrapped in the app's MessagingException, keeping the cause.
			throw new MessagingException(e.getMessage(), e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uuid);
		out.writeString(name);
		out.writeString(protocol);
		out.writeString(host);
		out.writeInt(port);
		// The boolean goes into the Parcel as 1 or 0.
		out.writeInt(ssl ? 1 : 0);
		out.writeString(username);
		out.writeString(password);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them.
	 */
	private MailAccount(Parcel in) {
		uuid = in.readString();
		name = in.readString();
		protocol = in.readString();
		host = in.readString();
		port = in.readInt();
		ssl = in.readInt() != 0;
		username = in.readString();
		password = in.readString();
	}

	public static final Parcelable.Creator<MailAccount> CREATOR = new Parcelable.Creator<MailAccount>() {
		@Override
		public MailAccount createFromParcel(Parcel in) {
			return new MailAccount(in);
		}

		@Override
		public MailAccount[] newArray(int size) {
			return new MailAccount[size];
		}
	};
}
