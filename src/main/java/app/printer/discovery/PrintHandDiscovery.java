/*
 * Logs a user in, registers a new account or lists nearby printers against a SOAP print service,
 * each on its own worker thread chosen by run(). Each worker first fetches the server
 * configuration, which may switch the service URL to HTTPS, and in doing so resolves any pending
 * access code into a server address. It then sends its own request and reports printers and a
 * status through the listener. The service URL is a static field shared by all instances and
 * rewritten by setServerUrl, resolveAccessCode and the workers; the token and printer list are
 * instance state filled by the workers. The token is also saved to shared preferences. The third
 * constructor only loads the configuration and hands it to the listener.
 */
package app.printer.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import app.printer.transport.PrinterConnection;
import app.log.AnalyticsTracker;
import app.print.OperationStatus;
import app.print.PrintManager;
import app.print.PrinterDriver;
import app.print.PrinterEventListener;
import app.print.ResultCode;
import app.printer.details.SoapClient;
import app.printer.details.UserInfo;
import app.printer.details.XmlUtils;
import app.printer.job.Printer2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrintHandDiscovery extends BaseDiscovery {

	PrinterEventListener listener;
	private SharedPreferences prefs;
	/**
	 * Static, so a constructor or worker that rewrites it changes the address every other instance
	 * uses.
	 */
	public static String serviceUrl = "";

	private UserInfo account;
	private Vector<PrinterDriver> printers;

	private String token;

	public String login;
	public String password;
	/**
	 * Filled only by the registration constructor; each key becomes a child element name under
	 * user in the UserRegister request, except groupId, which RegisterThread sends separately.
	 */
	private Map registrationFields;
	/**
	 * Pending access code; while non-null, resolveAccessCode swaps serviceUrl for the address the
	 * server maps it to, then clears it so the exchange happens once.
	 */
	private String accessCode;
	private boolean registering = false;
	/**
	 * Checked first in run(); when true the nearby-printers request is sent instead of login or
	 * registration.
	 */
	private boolean nearbyMode = false;

	/**
	 * Sent as-is in the GetNearbyPrinters request, together with longitude.
	 */
	private String latitude;
	private String longitude;

	/**
	 * Login setup: setServerUrl either sets the service address or, for a value that is not a URL,
	 * keeps it as an access code against the default address.
	 */
	public PrintHandDiscovery(Context context, int parsableBy, SharedPreferences prefs, String login,
	                          String password, String url, boolean https, PrinterEventListener listener) {
		super(context, parsableBy, null);

		this.prefs = prefs;
		this.listener = listener;
		printers = new Vector<>();
		this.login = login;
		this.password = password;
		setServerUrl(url, https);

	}

	/**
	 * When isaccesscode is true the accessCode argument is kept for later resolution against the
	 * default service address; otherwise that same argument is used directly as the service URL,
	 * without the normalisation setServerUrl applies.
	 */
	public PrintHandDiscovery(Context context, int parsableBy, SharedPreferences prefs, String name,
	                          String password, String accessCode, boolean isaccesscode, String email,
	                          String groupId, String nick, String phone, String country, String zip,
	                          String address, String state, String city, PrinterEventListener listener) {
		super(context, parsableBy, null);

		registrationFields = new HashMap();
		registrationFields.put("name", name);
		registrationFields.put("password", password);
		registrationFields.put("nick", nick);
		registrationFields.put("mail", email);
		registrationFields.put("phone", phone);
		registrationFields.put("country", country);
		registrationFields.put("zip", zip);
		registrationFields.put("address", address);
		registrationFields.put("state", state);
		registrationFields.put("city", city);
		registrationFields.put("groupId", groupId);

		registering = true;

		this.prefs = prefs;
		this.listener = listener;
		printers = new Vector<>();
		this.login = email;
		this.password = password;

		if (isaccesscode) {
			this.accessCode = accessCode;
			serviceUrl = "https://server.printservice.example/paService.asmx";
		} else {
			serviceUrl = accessCode;
		}
	}

	/**
	 * Configuration-only setup: ConfigLoader starts at once, so the listener gets settings without
	 * run() being called.
	 */
	public PrintHandDiscovery(Context context, int parsableBy, String url, boolean https, PrinterEventListener listener) {
		super(context, parsableBy, null);

		setServerUrl(url, https);
		this.listener = listener;

		new ConfigLoader().start();
	}

	/**
	 * Outcomes: a configuration failure reports DISCOVER_ERROR and returns early; a login failure
	 * sets errorMessage; success calls printerFound, then onResult with OK.
	 */
	class LoginThread extends Thread {
		@Override
		public void run() {
			String errorMessage = null;
			account = null;
			printers = null;
			OperationStatus operationStatus = OperationStatus.OK;

			try {
				Map settings = fetchServerConfig();
				// parseServerConfig always stores a Boolean under allow-ssl and fetchServerConfig
				// either returns that map or throws, so this cast and unboxing hold here.
				boolean allowSsl = (Boolean) settings.get("allow-ssl");
				if (allowSsl)
					serviceUrl = serviceUrl.replace("http://", "https://");
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				operationStatus = OperationStatus.DISCOVER_ERROR;
				// The message is stored on the shared ERROR_BUSINESS_PRINTERS constant before that
				// code is attached to the status.
				ResultCode.ERROR_BUSINESS_PRINTERS.setMessage(e.getMessage());
				operationStatus.setResultCode(ResultCode.ERROR_BUSINESS_PRINTERS);
				listener.onResult(operationStatus);
				return;
			}

			try {
				// fetchServerConfig has already resolved and cleared any access code, so
				// accessCode is null here and this call does nothing.
				resolveAccessCode();

				Document request = SoapClient.createRequestDocument("Login");
				Element body = SoapClient.getBodyElement(request);

				// Favorite printers
				body.setAttribute("echo", "favorites");

				// User
				XmlUtils.addTextElement(body, "login", login);
				XmlUtils.addTextElement(body, "password", password);

				// Invoke service
				Element responseXml = SoapClient.invokeSoapCall(serviceUrl, request);

				// Parsing section

				if ("true".equals(responseXml.getAttribute("success"))) {
					handleLoginResponse(responseXml);
				} else {
					errorMessage = "Error: " + XmlUtils.findText(responseXml, "message");
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				errorMessage = e.getMessage();
			}

			// A null errorMessage means success; on failure printerFound is skipped but onResult
			// still receives DISCOVER_ERROR.
			if (errorMessage != null) {
				operationStatus = OperationStatus.DISCOVER_ERROR;
				ResultCode.ERROR_BUSINESS_PRINTERS.setMessage(errorMessage);
				operationStatus.setResultCode(ResultCode.ERROR_BUSINESS_PRINTERS);
			} else {
				listener.printerFound(printers);
			}
			listener.onResult(operationStatus);
		}

		/**
		 * Stores the token, builds the account from the user element and keeps only printers
		 * marked online, each given a PrinterConnection keyed by its first id and carrying the
		 * current serviceUrl and token.
		 */
		private void handleLoginResponse(Element response) {

			token = XmlUtils.findText(response, "token");
			// The token is handed to the listener through onError.
			listener.onError(token);

			account = new UserInfo();
			account.readFromXml(XmlUtils.findElement(response, "user"));

			printers = new Vector<>();

			NodeList printersList = response.getElementsByTagName("printer");
			for (int i = 0, l = printersList.getLength(); i < l; i++) {
				Printer2 entry = new Printer2(8);
				Element e = (Element) printersList.item(i);

				entry.readDetails(account, e);
				if (entry.online) {
					entry.addTransport(new PrinterConnection((String) entry.getIds().toArray()[0], serviceUrl, token, e));
					printers.add(entry);
				}
			}

			// Saved with apply(), which writes asynchronously, so later readers of prefs see the
			// new token and login.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("token", token);
			edit.putString("login", account.login);

			edit.apply();
		}
	}

	/**
	 * Unlike login, success here reports OK without calling printerFound.
	 */
	class RegisterThread extends Thread {
		@Override
		public void run() {
			String errorMessage = null;
			account = null;
			printers = null;
			OperationStatus operationStatus = OperationStatus.OK;

			try {
				Map settings = fetchServerConfig();
				boolean allowSsl = (Boolean) settings.get("allow-ssl");
				if (allowSsl)
					serviceUrl = serviceUrl.replace("http://", "https://");
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				operationStatus = OperationStatus.DISCOVER_ERROR;
				ResultCode.ERROR_BUSINESS_PRINTERS.setMessage(e.getMessage());
				operationStatus.setResultCode(ResultCode.ERROR_BUSINESS_PRINTERS);
				listener.onResult(operationStatus);
				return;
			}

			try {
				resolveAccessCode();

				Document request = SoapClient.createRequestDocument("UserRegister");
				Element body = SoapClient.getBodyElement(request);

				// Favorite printers
				body.setAttribute("echo", "favorites");

				// User
				final Element user = XmlUtils.addElement(body, "user");

				// groupId goes in a group element directly under body, and removing it keeps the
				// loop below from also writing it under user; String.valueOf turns a null value
				// into the text "null".
				XmlUtils.addTextElement(body, "group", String.valueOf(registrationFields.get("groupId")));
				registrationFields.remove("groupId");
				// An empty premium-key element is always included.
				XmlUtils.addElement(body, "premium-key");

				// HashMap iteration order is unspecified, so the user child elements come out in
				// no fixed order.
				for (Object key : registrationFields.keySet()) {
					XmlUtils.addTextElement(	user, String.valueOf(key), String.valueOf(registrationFields.get(key)));
				}

				// Invoke service
				Element responseXml = SoapClient.invokeSoapCall(serviceUrl, request);

				// Parsing section

				if (!"true".equals(responseXml.getAttribute("success"))) {
					errorMessage = "Error: " + XmlUtils.findText(responseXml, "message");
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				errorMessage = e.getMessage();
			}

			if (errorMessage != null) {
				operationStatus = OperationStatus.DISCOVER_ERROR;
				ResultCode.ERROR_BUSINESS_PRINTERS.setMessage(errorMessage);
				operationStatus.setResultCode(ResultCode.ERROR_BUSINESS_PRINTERS);
			}
			listener.onResult(operationStatus);
		}
	}

	/**
	 * Gets a token with an empty UserRegister request when none is held, then asks for printers
	 * near latitude and longitude and publishes the online ones.
	 */
	class NearbyPrintersThread extends Thread {
		@Override
		public void run() {
			String errorMessage = null;
			account = null;
			printers = null;
			OperationStatus operationStatus = OperationStatus.OK;

			try {
				Map settings = fetchServerConfig();
				boolean allowSsl = (Boolean) settings.get("allow-ssl");
				if (allowSsl)
					serviceUrl = serviceUrl.replace("http://", "https://");
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				operationStatus = OperationStatus.DISCOVER_ERROR;
				ResultCode.ERROR_BUSINESS_PRINTERS.setMessage(e.getMessage());
				operationStatus.setResultCode(ResultCode.ERROR_BUSINESS_PRINTERS);
				listener.onResult(operationStatus);
				return;
			}

			try {
				resolveAccessCode();

				// If this registration fails, errorMessage is set but the nearby request below
				// still runs, with token still null.
				if (token == null) {
					Document request = SoapClient.createRequestDocument("UserRegister");
					Element responseXml = SoapClient.invokeSoapCall(serviceUrl, request);
					if ("true".equals(responseXml.getAttribute("success"))) {
						token = XmlUtils.findText(responseXml, "token");
						listener.onError(token);
					} else {
						errorMessage = "Error: " + XmlUtils.findText(responseXml, "message");
					}
				}

				try {
					Document request = SoapClient.createRequestDocument("GetNearbyPrinters");
					Element body = SoapClient.getBodyElement(request);

					// User

					XmlUtils.addTextElement(body, "token", token);
					XmlUtils.addTextElement(body, "latitude", latitude);
					XmlUtils.addTextElement(body, "longitude", longitude);
					// Invoke service
					Element responseXml = SoapClient.invokeSoapCall(	serviceUrl, request);

					// Parsing section
					if ("true".equals(responseXml.getAttribute("success"))) {

						// No user element is read here, so the account stays an empty UserInfo for
						// every printer.
						account = new UserInfo();
						printers = new Vector<>();

						NodeList printersList = responseXml	.getElementsByTagName("printer");
						for (int i = 0, l = printersList.getLength(); i < l; i++) {

							Printer2 entry = new Printer2(	8);
							Element e = (Element) printersList.item(i);
							entry.readDetails(account, e);

							if (entry.online) {
								entry.addTransport(new PrinterConnection((String) entry	.getIds()	.toArray()[0],
																		serviceUrl, token, e));
								printers.add(entry);
							}
						}

						// Only the token is saved; no login is known in this flow.
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("token", token);
						edit.apply();
					} else {
						errorMessage = "Error: "
								+ XmlUtils.findText(responseXml, "message");
					}
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
					errorMessage = e.getMessage();
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				errorMessage = e.getMessage();
			}

			if (errorMessage != null) {
				operationStatus = OperationStatus.DISCOVER_ERROR;
				ResultCode.ERROR_BUSINESS_PRINTERS.setMessage(errorMessage);
				operationStatus.setResultCode(ResultCode.ERROR_BUSINESS_PRINTERS);
			} else {
				listener.printerFound(printers);
			}
			listener.onResult(operationStatus);
		}
	}

	/**
	 * Failures are only logged, so in that case the listener gets no onSettingsLoaded call.
	 */
	class ConfigLoader extends Thread {
		@Override
		public void run() {
			try {
				Map settings = fetchServerConfig();
				listener.onSettingsLoaded(settings);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	@SuppressWarnings({ "unchecked" })
	private Map parseServerConfig(Element response) {
		// The two Boolean flags go in first, then each group id maps to its name in document order
		// via LinkedHashMap; a group whose id equals a flag key would overwrite that flag.
		Map settings = new LinkedHashMap();

		NodeList willPrint = response.getElementsByTagName("property");
		boolean allowRegistration = false;
		boolean allowSsl = false;
		for (int i=0;i<willPrint.getLength();i++) {
			Node node = willPrint.item(i);
			// A flag becomes true only if some property with that name has the text true, ignoring
			// case; other values leave it false.
			if (node.getAttributes().getNamedItem("name").getNodeValue().equals("allow-registration") && node.getTextContent().equalsIgnoreCase("true"))
					allowRegistration = true;
			if (node.getAttributes().getNamedItem("name").getNodeValue().equals("allow-ssl") && node.getTextContent().equalsIgnoreCase("true")) allowSsl = true;
		}

		NodeList groups = response.getElementsByTagName("group");

		settings.put("allow-registration", allowRegistration);
		settings.put("allow-ssl", allowSsl);

		for (int i = 0, l = groups.getLength(); i < l; i++) {

			Element el = (Element) groups.item(i);
			settings.put(el.getAttribute("id"), el.getAttribute("name"));
		}
		return settings;
	}

	/**
	 * Resets account and printers, resolves any access code, then sends GetServerConfig; a
	 * response without success="true" becomes an exception carrying the server message.
	 */
	@SuppressWarnings({ "unchecked" })
	private Map fetchServerConfig() throws Exception {
		account = null;
		printers = null;
		Map settings = new LinkedHashMap();

		resolveAccessCode();

		Document request = SoapClient.createRequestDocument("GetServerConfig");
		Element body = SoapClient.getBodyElement(request);

		// Favorite printers
		body.setAttribute("echo", "favorites");

		// Invoke service
		Element responseXml = SoapClient.invokeSoapCall(serviceUrl, request);

		// Parsing section

		if ("true".equals(responseXml.getAttribute("success"))) {
			settings = parseServerConfig(responseXml);
		} else {
			throw new Exception("Error: " + XmlUtils.findText(responseXml, "message"));
		}
		return settings;
	}

	public static boolean isValidUrl(String url) {
		final java.util.regex.Pattern WEB_URL = Patterns.WEB_URL;
		// matches() requires the whole string to fit the pattern, not just a part of it.
		return WEB_URL.matcher(url).matches();
	}

	// Exchanges the access code for the server address
	private void resolveAccessCode() throws Exception {
		if (accessCode != null) {
			Document request = SoapClient.createRequestDocument("GetAccessCode");
			Element body = SoapClient.getBodyElement(request);

			body.setAttribute("echo", "favorites");
			XmlUtils.addTextElement(body, "access-code", accessCode);
			Element responseXml = SoapClient.invokeSoapCall(serviceUrl, request);

			serviceUrl = XmlUtils.findElement(responseXml, "access-code-value").getFirstChild().getNodeValue() + "paService.asmx";

			accessCode = null;
		}
	}

	@Override
	public void onCancel() {

	}

	// A value that is not a URL is taken as an access code
	private void setServerUrl(String url, boolean https) {

		if (url==null) url = "https://server.printservice.example/paService.asmx";
		else url = url.toLowerCase();
		if (url.equals("")) {
			serviceUrl = "https://server.printservice.example/paService.asmx";
		} else if (isValidUrl(url)) {
			if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
				url = "https://" + url;
			}
			if (!url.endsWith("/paservice.asmx")) {
				url += "/paservice.asmx";
			}

			serviceUrl = url;
		} else {
			// A value that is not a URL is kept as an access code and resolved later against the
			// default address.
			accessCode = url;
			serviceUrl = "https://server.printservice.example/paService.asmx";
		}

		if (https) {
			serviceUrl = serviceUrl.replace("http://", "https://");
		}
	}

	@Override
	public void run() {
		super.run();
		// Picks one worker per call, in priority order nearby, registration, login; without
		// network it reports DISCOVER_ERROR with ERROR_ETHERNET on the calling thread.
		if (PrintManager.hasEthernet()) {
			if (nearbyMode) {
				new NearbyPrintersThread().start();
			} else if (registering) {
				new RegisterThread().start();
			} else {
				new LoginThread().start();
			}
		} else {
			OperationStatus operationStatus = OperationStatus.DISCOVER_ERROR;
			operationStatus.setResultCode(ResultCode.ERROR_ETHERNET);
			listener.onResult(operationStatus);
		}
	}
}
