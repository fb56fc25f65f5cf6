/*
 * Finds SMB printers, either by checking a fixed set of printer URIs or by letting the user browse
 * servers and shares level by level. start() chooses: with ids it calls the base start(); run()
 * then confirms that each URI's printer is listed among its parent's children. Otherwise browse()
 * lists the item on top of a path stack on a new thread, splitting printers from other items and
 * retrying on authentication failures. Credentials that work are saved in default shared
 * preferences and reused for later listings and URI checks. Each printer becomes a Printer2 whose
 * SmbConnection URL embeds domain, login and password.
 */
package app.printer.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.printservice.smbv2.SmbAuthException;
import com.torrofen.printservice.smbv2.SmbException;

import app.printer.transport.ConnectionHolder;
import app.printer.transport.SmbConnection;
import app.log.AnalyticsTracker;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.print.ResultCode;
import app.print.SmbDiscoveryListener;
import app.printer.details.UserInfo;
import app.printer.job.Printer2;
import app.smb.model.Credentials;
import app.smb.model.SmbBrowser;
import app.smb.model.SmbItem;
import app.transfer.SmbTransport;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class SmbDiscovery extends BaseDiscovery {

	private SmbDiscoveryListener listener = null;
	/**
	 * Browse history: the bottom is the root and the top is the item being listed; getPathNames
	 * skips the bottom.
	 */
	private Stack<SmbItem> pathStack = new Stack<SmbItem>();
	private List<SmbItem> smbItems = new Vector<SmbItem>();
	private List<PrinterDriver> printers = new Vector<PrinterDriver>();
	private SmbBrowser smbClient;
	private SharedPreferences prefs;

	public SmbDiscovery(Context context, int parsableBy, SmbDiscoveryListener listener, Set<String> plainURIs) {
		super(context, parsableBy, plainURIs);

		this.listener = listener;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		smbClient = new SmbBrowser();
	}

	@Override
	public synchronized void run() {
		super.run();
		listener.start();

		OperationStatus operationStatus = OperationStatus.OK;

		printers.clear();
		smbItems.clear();
		try {
			// ids comes from the base class, built from the plain URIs given to the constructor.
			for (String uri : ids) {
				URI uriObj = null;
				try {
					uriObj = new URI(uri);
				} catch (URISyntaxException e) {
					// Encode the last path segment and retry
					AnalyticsTracker.logError(e);
					int pos = uri.lastIndexOf('/', uri.length() - 2);
					String replaceFrom = uri.substring(pos + 1, uri.length() - 1);
					String replaceTo = URLEncoder.encode(replaceFrom, "UTF-8");
					uri = uri.substring(0, pos) + "/" + replaceTo + "/";
					uriObj = new URI(uri);
				}

				String server = uriObj.getHost();
				String path = uriObj.getRawPath();
				if (path.startsWith("/"))
					path = path.substring(1);
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);
				// Decoding restores the plain share name, e.g. My+Printer back to My Printer.
				String name = URLDecoder.decode(path, "UTF-8");
				String auth_login = prefs.getString("smb_login", null);
				String auth_password = prefs.getString("smb_password", null);
				String auth_domain = prefs.getString("smb_domain", null);
				// Saved credentials are used only when a non-empty login is stored; otherwise the
				// printer is looked up anonymously.
				Credentials cred = (auth_login != null) && ("".equals(auth_login) == false) ? new Credentials(auth_domain,
						auth_login, auth_password) : Credentials.EMPTY;

				Printer2 printer = null;
				SmbItem item = smbClient.createPrinter(server, name, cred);
				// A printer counts as found only if listing its parent returns an equal item; any
				// exception stops the remaining URIs and reports ERROR_SMB.
				for (SmbItem sitem : smbClient.listChildren(item.getParent())) {
					if (sitem.equals(item)) {
						printer = toPrinterEntry(item);
						printers.add(printer);
						break;
					}
				}
				// Called after each URI with the list so far, so listeners receive the printers
				// cumulatively.
				listener.printerFound(printers);
			}
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
			operationStatus = OperationStatus.DISCOVER_ERROR;
			ResultCode.ERROR_SMB.setMessage(e.getMessage());
			operationStatus.setResultCode(ResultCode.ERROR_SMB);
		}
		listener.onResult(operationStatus);
	}

	@Override
	public synchronized void start() {
		
		pathStack.clear();
		
		if ((ids != null) && (ids.size() > 0)) {
			super.start();
		} else {
			browse(smbClient.createRoot());
		}

	}

	/**
	 * A null item means go up: the top is popped unless only the root remains, and an empty stack
	 * is seeded with the root. A non-null item is pushed unless it is already the top (identity
	 * compare).
	 */
	private void browse(final SmbItem smbItem) {
		if (smbItem == null) {
			if (pathStack.size() > 1)
				pathStack.pop();
			else if (pathStack.empty())
				pathStack.add(smbClient.createRoot());
		} else {
			if ((pathStack.size() == 0) || (smbItem != pathStack.lastElement())) {
				pathStack.add(smbItem);
			}
		}
		
		printers.clear();
		smbItems.clear();
		
		new Thread() {
			@Override
			public void run() {
				OperationStatus operationStatus = OperationStatus.OK;

				SmbItem smbItem = pathStack.lastElement();

				listener.start();

				// 1: saved credentials, 2: credentials from the user, 3: server name as domain
				int attempt = 1;
				// Retry order: a failure with a saved login sets those credentials and retries;
				// without one it goes straight to prompting the user; a further failure tries the
				// server name as domain; any failure after that is reported.
				while (true) {
					List<SmbItem> _smbItems;
					try {
						_smbItems = smbClient.listChildren(smbItem);
						// Credentials are stored only after a successful listing with a non-empty
						// login, so failed ones are never saved.
						if ("".equals(smbItem.getAuth().getLogin()) == false) {
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("smb_login", smbItem.getAuth().getLogin());
							edit.putString("smb_password", smbItem.getAuth().getPassword());
							edit.putString("smb_domain", smbItem.getAuth().getAccountName());
							edit.apply();
						}
					} catch (SmbAuthException e) {

                        AnalyticsTracker.logError(e);
						if (attempt == 1) {
							String auth_login = prefs.getString("smb_login", null);
							String auth_password = prefs.getString("smb_password", null);
							String auth_domain = prefs.getString("smb_domain", null);

							if ((auth_login != null) && ("".equals(auth_login) == false)) {
								smbItem.setAuth(new Credentials(auth_domain, auth_login, auth_password));
							} else {
								attempt++;
							}
						}

						if (attempt == 2) {
							String domainLoginPassword = listener.authRequired();
							// A null reply means the user cancelled; the item is popped so the
							// stack returns to the previous level.
							if (domainLoginPassword == null) {
								pathStack.pop();
								listener.onResult(OperationStatus.CANCEL);
								return;
							}

							// Expected reply is login:password with an optional domain prefix
							// split by a backslash or slash, e.g. WORK\bob:pw gives domain WORK,
							// login bob and password pw.
							int pos = domainLoginPassword.indexOf(':');
							String loginDomain = domainLoginPassword.substring(0, pos);
							String password = domainLoginPassword.substring(pos + 1);

							String domain = null;
							String login = null;

							int pos1 = loginDomain.indexOf('\\');
							if (pos1 == -1)
								pos1 = loginDomain.indexOf('/');

							if (pos1 != -1) {
								domain = loginDomain.substring(0, pos1);
								login = loginDomain.substring(pos1 + 1);
							} else {
								login = loginDomain;
							}

							smbItem.setAuth(new Credentials(domain, login, password));
						}

						if (attempt == 3) {
							// use the server name as domain
							String login = smbItem.getAuth().getLogin();
							String password = smbItem.getAuth().getPassword();

							String domain = smbItem.getAuth().getAccountName();
							// The server-name fallback applies only when no domain was given;
							// otherwise this failure is final.
							if (domain != null) {
								AnalyticsTracker.logError(e);
								operationStatus = OperationStatus.DISCOVER_ERROR;
								ResultCode.ERROR_SMB.setMessage(e.getMessage());
								operationStatus.setResultCode(ResultCode.ERROR_SMB);
								pathStack.pop();
								listener.onResult(operationStatus);
								return;
							}
							domain = smbItem.getName();
							smbItem.setAuth(new Credentials(domain, login, password));
						}

						if (attempt > 3) {
							AnalyticsTracker.logError(e);
							operationStatus = OperationStatus.DISCOVER_ERROR;
							ResultCode.ERROR_SMB.setMessage(e.getMessage());
							operationStatus.setResultCode(ResultCode.ERROR_SMB);
							pathStack.pop();
							listener.onResult(operationStatus);
							return;
						}
						attempt++;
						continue;
					} catch (SmbException e) {
                        AnalyticsTracker.logError(e);
						operationStatus = OperationStatus.DISCOVER_ERROR;
						ResultCode.ERROR_SMB.setMessage(e.getMessage());
						operationStatus.setResultCode(ResultCode.ERROR_SMB);
						pathStack.pop();
						listener.onResult(operationStatus);
						return;
					}

					// Items of type printer become printer entries; every other item stays
					// browsable.
					for (SmbItem pmb : _smbItems) {
						if ("printer".equals(pmb.getType())) {

							printers.add(toPrinterEntry(pmb));
						} else {
							smbItems.add(pmb);
						}
					}
					listener.smbItemsFound(smbItems);
					listener.printerFound(printers);
					listener.onResult(operationStatus);
					return;
				}
			}
		}.start();

	}

	private static Printer2 toPrinterEntry(SmbItem smbItem) {
		String address = smbItem.getUri();
        Printer2 printerEntry = new Printer2(3);
        UserInfo owner = new UserInfo();
        owner.name = smbItem.getParent().getName();
        printerEntry.owner = owner;
        printerEntry.capabilities = new Hashtable();
        printerEntry.online = true;
        printerEntry.ids.add(address);
        printerEntry.title = smbItem.getName();
        printerEntry.description = smbItem.getComment();
        printerEntry.model = smbItem.getName();

        String domain = smbItem.getAuth().getAccountName();
        String login = smbItem.getAuth().getLogin();
        String password = smbItem.getAuth().getPassword();

        StringBuilder userInfo = new StringBuilder();
        if (domain != null) {
            userInfo.append(domain);
            userInfo.append(';');
        }
        if (login != null) {
            userInfo.append(login);
            userInfo.append(':');
        }
        if (password != null)
            userInfo.append(password);

        try {
            SmbConnection connection = new SmbConnection(address, "smb://" + URLEncoder.encode(userInfo.toString(), "UTF-8") + "@" + address.substring(6));
            printerEntry.addTransport(connection);
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.logError(e);
        }

        return printerEntry;
	}

	@Override
	public void onCancel() {

	}

	public void browseTo(SmbItem item) {
		if (item != null)
			browse(item);
	}

	public void goUp() {
		browse(null);
	}

	public void connect(String smbRoot, String login, String password, String domain) {
		// An empty or null login connects with Credentials.EMPTY, ignoring password and domain.
		browse(new SmbBrowser().createServer(smbRoot, login == null || "".equals(login) ? Credentials.EMPTY : new Credentials(domain,
				login, password)));
	}

	public List<String> getPathNames() {
		List<String> pathNames = new ArrayList<String>();
		if (pathStack.size() > 1) {
			for (int i = 1; i < pathStack.size(); i++) {
				pathNames.add(pathStack.get(i).getName());
			}
		}
		return pathNames;
	}

	public void resolvePrinterName(Printer2 printer) {
		try {

			// Reads the transport of the printer's first package; any failure is only logged and
			// the model keeps its current value.
			SmbTransport transport = (SmbTransport) ((ConnectionHolder) printer.getPackages().get(0)).getTransport();
			SmbItem item = transport.parseSmbLocation();
			String name = smbClient.getPrinterName(item);
			if (name != null)
				printer.model = name;
		} catch (Exception e) {
            AnalyticsTracker.logError(e);
		}
	}
}
