/*
 * Base for cloud storage backends that holds the context, a Handler bound to the main looper for
 * posting results, and a private SharedPreferences store named CLOUD. create maps a service key to
 * a concrete backend, and startAuth opens the auth activity with that key and a request code
 * derived from it. Listing, download, logout, cancellation and handling of activity results are
 * left to subclasses.
 */
package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import box.BoxCloudService;

import com.torrofen.cloudapi.AuthActivity;

import java.io.File;

import cloud.melsatia.ProgressCallback;
import cloud.melsatia.ResultCallback;
import app.cloud.dropbox.DropboxProvider;
import onedrive.OneDriveService;

/**
 * Common base for all cloud providers.
 */
public abstract class CloudService {

	protected Context context;
	protected SharedPreferences prefs;
	protected Handler handler;

	protected String serviceName;

	/**
	 * The handler targets the main looper, so work posted through it from background threads runs
	 * on the UI thread.
	 */
	protected CloudService(Context context, String serviceName) {
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
		this.prefs = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		this.serviceName = serviceName;
	}

	/**
	 * Returns null for any key not in the switch, so callers must check the result; a null key
	 * throws NullPointerException from the string switch.
	 */
	public static CloudService create(String service, Context context) {
		switch (service) {
		case "box":
			return new BoxCloudService(context);
		case "dropbox":
			return new DropboxProvider(context);
		case "onedrive":
			return new OneDriveService(context);
		default:
			return null;
		}
	}

	public abstract boolean isLoggedIn();

	public abstract void logout();

	public abstract CloudItem getRootItem();

	public abstract String getRootId();

	public abstract void listFolder(CloudItem item, ResultCallback callback);

	public abstract void download(CloudItem item, File file, ProgressCallback callback);

	public abstract void cancelAll();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);

	public void startAuth(Fragment f) {
		Intent i = new Intent(f.getActivity(), AuthActivity.class);
		i.putExtra("service", serviceName);
		// Android delivers the auth activity's result to this fragment's onActivityResult, tagged
		// with the code from getAuthRequestCode.
		f.startActivityForResult(i, getAuthRequestCode());
	}

	/**
	 * Each known key gets its own nonzero code; any other service name yields 0.
	 */
	private int getAuthRequestCode() {
		switch (serviceName) {
		case "box":
			return 14;
		case "dropbox":
			return 11;
		case "onedrive":
			return 13;
		default:
			return 0;
		}
	}

}
