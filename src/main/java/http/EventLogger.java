package http;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Address lists as text. A missing list gives an empty string.
 */
public final class EventLogger {

	private EventLogger() {
	}

	/**
	 * Names where the address has one, otherwise the address, separated by commas.
	 */
	public static String toFriendlyString(Address[] addresses) {
		List<String> parts = new ArrayList<>();
		if (addresses != null) {
			for (Address address : addresses) {
				String personal = address instanceof InternetAddress ? ((InternetAddress) address).getPersonal() : null;
				parts.add(personal != null && personal.length() > 0 ? personal : toPlain(address));
			}
		}
		return String.join(", ", parts);
	}

	public static String toPlainString(Address[] addresses) {
		List<String> parts = new ArrayList<>();
		if (addresses != null) {
			for (Address address : addresses) {
				parts.add(toPlain(address));
			}
		}
		return String.join(", ", parts);
	}

	private static String toPlain(Address address) {
		return address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString();
	}
}
