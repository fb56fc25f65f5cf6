package app.printer.discovery;

import android.content.Context;

import app.log.AnalyticsTracker;
import app.print.StatusCallback;
import app.printer.details.UserInfo;
import app.printer.job.Printer2;
import app.printer.transport.ConnectionHolder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Common base of the UDP searches (mDNS and SNMP): one sender thread per local address sends the
 * queries and collects every answer in receivedPackets until the timeout ends it.
 */
public abstract class MulticastDnsResponder extends BaseDiscovery {

	protected final StatusCallback callback;
	/** Ids the search is limited to, or null for every printer. */
	protected final Set<String> bookmarkedPrinters;
	/** One-element array used as the monitor and as the stop flag. */
	protected final boolean[] stopped = new boolean[1];
	protected final Vector<SenderThread> senders = new Vector<SenderThread>();
	/** Answers from all senders; senders notify on it for each packet and when they end. */
	protected final Vector<DatagramPacket> receivedPackets = new Vector<DatagramPacket>();
	protected final Vector<Printer2> printers = new Vector<Printer2>();
	/** Local port of the senders; 0 for any free port. */
	protected int localPort = 0;

	public MulticastDnsResponder(Context context, int timeout, StatusCallback callback, Set<String> bookmarkedPrinters) {
		super(context, timeout, bookmarkedPrinters);
		this.callback = callback;
		this.bookmarkedPrinters = bookmarkedPrinters;
	}

	/**
	 * The local network interfaces with their IPv4 addresses and one IPv6 link-local address; an
	 * interface is active when it is up and can multicast. Null when the interfaces cannot be read.
	 */
	protected static Vector<NetworkEntry> getNetworks() {
		Vector<NetworkEntry> networks = new Vector<NetworkEntry>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				NetworkEntry entry = new NetworkEntry(networkInterface);
				entry.active = networkInterface.isUp() && networkInterface.supportsMulticast();
				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
					InetAddress address = interfaceAddress.getAddress();
					if (address instanceof Inet4Address) {
						entry.addresses.add(address);
					} else if (entry.extraAddress == null && address.isLinkLocalAddress()) {
						entry.extraAddress = address;
					}
				}
				networks.add(entry);
			}
		} catch (SocketException e) {
			AnalyticsTracker.logError(e);
			return null;
		}
		return networks;
	}

	/**
	 * The IPv4 broadcast addresses of the active interfaces, for the queries sent without
	 * multicast.
	 */
	protected static Vector<InetAddress> getQueryAddresses() {
		Vector<InetAddress> addresses = new Vector<InetAddress>();
		Vector<NetworkEntry> networks = getNetworks();
		if (networks != null) {
			for (NetworkEntry entry : networks) {
				if (!entry.active) continue;
				for (InterfaceAddress interfaceAddress : entry.networkInterface.getInterfaceAddresses()) {
					InetAddress broadcast = interfaceAddress.getBroadcast();
					if (broadcast != null && !addresses.contains(broadcast)) addresses.add(broadcast);
				}
			}
		}
		return addresses;
	}

	/**
	 * Whether a printer found over the given protocol ("ipp", "raw", "lpd", "bjnp") is left out;
	 * no protocol is left out for any printer.
	 */
	protected boolean isExcluded(String protocol, String type, String product, String name) {
		return false;
	}

	/** The flag is set before the senders are interrupted, so loops woken by it see it and stop. */
	@Override
	public void onCancel() {
		synchronized (stopped) {
			stopped[0] = true;
		}
		for (int i = 0; i < senders.size(); i++) {
			senders.get(i).interrupt();
		}
		interrupt();
	}

	/**
	 * The answers received since the last call, after waiting up to 200 ms for one; null once
	 * every sender has ended and no answer is left.
	 */
	protected Object[] nextPackets() throws InterruptedException {
		synchronized (receivedPackets) {
			boolean alive = false;
			for (SenderThread sender : senders) {
				alive |= sender.isAlive();
			}
			if (receivedPackets.isEmpty()) {
				if (!alive) return null;
				receivedPackets.wait(200);
			}
			Object[] packets = receivedPackets.toArray();
			receivedPackets.clear();
			return packets;
		}
	}

	/** Keeps and reports a found printer of type 0 with its one connection. */
	protected void report(ConnectionHolder connection, String id, String owner, String model, String title, String address) {
		Printer2 printer = new Printer2(0);
		printer.addTransport(connection);
		printer.ids.add(id);
		printer.online = true;
		printer.owner = new UserInfo();
		printer.owner.name = owner;
		printer.model = model;
		printer.title = title;
		printer.description = address;
		printer.capabilities = new Hashtable<>();
		synchronized (printers) {
			printers.add(printer);
		}
		callback.onPrinter(printer);
	}

	/** A model name with single spaces, and "Hewlett-Packard" shortened to "HP". */
	protected static String toModelName(String name) {
		if (name == null) return "";
		return name.replace('_', ' ').replaceAll("\\s+", " ").trim().replaceFirst("(?i)^hewlett[- ]packard\\b", "HP");
	}

	/** The model name from a device id's vendor and model, the vendor only once; "" for neither. */
	protected static String toModelName(String vendor, String model) {
		String name = toModelName(model);
		String vendorName = toModelName(vendor);
		if (vendorName.length() > 0 && !name.toLowerCase().startsWith(vendorName.toLowerCase())) {
			name = (vendorName + " " + name).trim();
		}
		return name;
	}

	protected static class NetworkEntry {
		public final NetworkInterface networkInterface;
		public boolean active;
		public final Vector<InetAddress> addresses = new Vector<InetAddress>();
		/** An IPv6 link-local address of the interface, or null. */
		public InetAddress extraAddress;

		NetworkEntry(NetworkInterface networkInterface) {
			this.networkInterface = networkInterface;
		}
	}

	/**
	 * Sends queries from bindAddress (any address when null) and receives the answers until the
	 * timeout or the stop flag ends it.
	 */
	protected class SenderThread extends Thread {
		public final InetAddress bindAddress;
		final MulticastSocket socket;

		public SenderThread(InetAddress bindAddress, NetworkInterface networkInterface) throws IOException {
			this.bindAddress = bindAddress;
			socket = new MulticastSocket(null);
			try {
				socket.setReuseAddress(true);
				socket.setBroadcast(true);
				socket.bind(new InetSocketAddress(bindAddress, localPort));
				if (networkInterface == null && bindAddress != null && !bindAddress.isAnyLocalAddress()) {
					networkInterface = NetworkInterface.getByInetAddress(bindAddress);
				}
				if (networkInterface != null) {
					socket.setNetworkInterface(networkInterface);
				}
			} catch (IOException | RuntimeException e) {
				socket.close();
				throw e;
			}
		}

		public void send(DatagramPacket packet) throws IOException {
			socket.send(packet);
		}

		@Override
		public void run() {
			long end = System.currentTimeMillis() + timeout;
			try {
				while (true) {
					synchronized (stopped) {
						if (stopped[0]) break;
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0) break;
					socket.setSoTimeout((int) Math.min(left, 250));
					byte[] buffer = new byte[9000];
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					}
					synchronized (receivedPackets) {
						receivedPackets.add(packet);
						receivedPackets.notifyAll();
					}
				}
			} catch (IOException e) {
				AnalyticsTracker.logError(e);
			} finally {
				socket.close();
				// The end is announced once this thread is no longer alive, so a loop that counts
				// the live senders before it waits cannot miss it.
				final Thread sender = this;
				new Thread() {
					@Override
					public void run() {
						try {
							sender.join();
						} catch (InterruptedException e) {
							AnalyticsTracker.logError(e);
						}
						synchronized (receivedPackets) {
							receivedPackets.notifyAll();
						}
					}
				}.start();
			}
		}
	}
}
