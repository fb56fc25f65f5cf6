package app.printer.discovery;

import android.content.Context;

import java.util.Set;

/**
 * A search that runs on its own thread for at most timeout milliseconds. ids, when not null,
 * limits the search to the printers (or URIs) it names.
 */
public abstract class BaseDiscovery extends Thread {

	protected final Context context;
	protected final int timeout;
	protected final Set<String> ids;

	public BaseDiscovery(Context context, int timeout, Set<String> ids) {
		this.context = context;
		this.timeout = timeout;
		this.ids = ids;
	}

	public void cancel() {
		onCancel();
	}

	public void onCancel() {
	}
}
