/*
 * Discovers network printers over SNMP. multicastThread sends three rounds, one second apart, of a
 * request for OID 1.3.6.1.2.1.1.5.0 through the sender threads. run() then drains receivedPackets
 * and starts one ProbeThread per replying address. Each probe queries that host over its own
 * socket to build a name and model, and then either tries three fixed ports or walks the host's
 * printer and port tables. Each candidate transport is checked, and a Printer2 is added to
 * printers and reported through callback. All these threads share the stopped flag, read and
 * written only under its own lock; cancel() sets it and interrupts every thread so blocked calls
 * return.
 */
package app.printer.discovery;

import android.content.Context;

import com.torrofen.printservice.snmp.SNMPBadValueException;

import app.printer.job.Printer2;
import app.log.AnalyticsTracker;
import app.printer.details.UserInfo;
import app.print.PrintingPreferences;
import app.print.StatusCallback;
import snmp.BerCodec;
import snmp.BerParser;
import snmp.SnmpMessage;
import snmp.SnmpNull;
import snmp.SnmpOid;
import snmp.SnmpVarBind;
import snmp.SnmpVarBindList;
import app.printer.transport.IppPrinter;
import app.printer.transport.LpdPrinter;
import app.printer.transport.ConnectionHolder;
import app.printer.transport.RawPrinter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SnmpPrinterScanner extends MulticastDnsResponder {

	/**
	 * Every ProbeThread started by run(), kept so cancel() can interrupt them; it is only added to
	 * while stopped is held and false.
	 */
	private ArrayList<ProbeThread> probeThreads;
	/**
	 * A one-element array that is both the request counter and its lock, so the multicast thread
	 * and every probe thread draw distinct ids from it.
	 */
	private final int[] requestCounter;
	/**
	 * Handed to every LpdPrinter, IppPrinter and RawPrinter this scanner builds.
	 */
	private final PrintingPreferences serviceRegistry;
	
	/**
	 * Only sends requests and reads nothing. It checks stopped before each round, each sender and
	 * each address, so cancel() ends it within one send or the one-second sleep.
	 */
	private Thread multicastThread = new Thread() {
		@Override
		public void run() {
			try {
				Vector<InetAddress> myIPs = MulticastDnsResponder.getQueryAddresses();
				// The IPv6 all-nodes link-local multicast group.
				InetAddress address_v6 = InetAddress.getByName("FF02::1");

				// Three rounds at one-second spacing; an address missed in one round can still
				// answer a later one. Each send gets a new request id, but replies here are parsed
				// later with the id check switched off.
				for (int i = 0; i < 3; i++) {
					synchronized (SnmpPrinterScanner.this.stopped) {
						if (SnmpPrinterScanner.this.stopped[0]) {
							return;
						}
					}
					for (int j = 0; j < SnmpPrinterScanner.this.senders.size(); j++) {
						synchronized (SnmpPrinterScanner.this.stopped) {
							if (SnmpPrinterScanner.this.stopped[0]) {
								return;
							}
						}
						SenderThread senderThread = SnmpPrinterScanner.this.senders
								.get(j);
						// A sender with a bind address sends one request to the IPv6 group; a
						// sender without one sends one request to each address from
						// getQueryAddresses().
						if (senderThread.bindAddress != null) {
							senderThread
									.send(buildRequest(address_v6,
											nextRequestId(),
											"1.3.6.1.2.1.1.5.0"));
						} else {
							for (int k = 0; k < myIPs.size(); k++) {
								synchronized (SnmpPrinterScanner.this.stopped) {
									if (SnmpPrinterScanner.this.stopped[0]) {
										return;
									}
								}
								senderThread
										.send(buildRequest(myIPs.get(k),
												nextRequestId(),
												"1.3.6.1.2.1.1.5.0"));
							}
						}
					}
					// An interrupt during the sleep ends the thread, so the remaining rounds are
					// skipped.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						AnalyticsTracker.logError(e);
						return;
					}
				}

			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}
	};

	public SnmpPrinterScanner(Context context,
			PrintingPreferences serviceRegistry, int timeout,
			StatusCallback callback, Set<String> bookmarkedPrinters) {
		super(context, timeout, callback, bookmarkedPrinters);
		probeThreads = new ArrayList<SnmpPrinterScanner.ProbeThread>();
		requestCounter = new int[1];
		this.serviceRegistry = serviceRegistry;
	}

	/**
	 * Builds one SNMP request carrying a single varbind of the given OID with an SnmpNull value.
	 * The PDU type byte, request id and the two zero fields go into SnmpMessage as given.
	 */
	private DatagramPacket buildRequest(InetAddress address, int reqId,
			String oid) throws SNMPBadValueException {

		SnmpVarBindList varBindList = new SnmpVarBindList();
		SnmpOid varBindOID = new SnmpOid(oid);
		varBindList.add(new SnmpVarBind(varBindOID, new SnmpNull()));
		SnmpMessage requestMessage = new SnmpMessage((byte) (-96), reqId, 0, 0,
				varBindList);

		// Encoded with 0 and the fixed "public" community string, and addressed to UDP port 161,
		// the standard SNMP agent port.
		byte[] bytesToSend = new BerCodec(0, "public", requestMessage).encode();
		return new DatagramPacket(bytesToSend, bytesToSend.length, address,
				161);
	}

	/**
	 * Returns the value of one OID from one host, or null when it is stopped, the socket is
	 * closed, the agent reports no value, or three attempts all time out.
	 */
	private String snmpGet(DatagramSocket socket, InetAddress address,
			String oid) throws SNMPBadValueException, IOException {

		// Each attempt draws a fresh request id, so a late reply to an earlier attempt is skipped
		// as a mismatch rather than taken as the answer.
		for (int i = 0; i < 3; i++) {
			synchronized (this.stopped) {
				if (this.stopped[0]) {
					break;
				}
			}
			int reqId = nextRequestId();
			if (socket.isClosed())
				return null;
			socket.send(buildRequest(address, reqId, oid));
			// The inner loop keeps receiving until a reply with the current id arrives. A timeout
			// leaves it through the break and starts the next attempt.
			while (true) {
				synchronized (this.stopped) {
					if (this.stopped[0]) {
						return null;
					}
				}
				byte[] respData = new byte[2048];
				DatagramPacket datagramPacket = new DatagramPacket(respData,
						respData.length);
				try {
					// With the 3000 ms socket timeout set by ProbeThread, one call can wait up to
					// about 9 s. Replies for other ids do not reset the wait.
					socket.receive(datagramPacket);
					String[] values = parseValue(datagramPacket, reqId, oid);
					if (values == null) {
						// answer to another request
						continue;
					} else {
						return values[0];
					}
				} catch (SocketTimeoutException ste) {
					AnalyticsTracker.logError(ste);
				} catch (IOException ioe) {
					// When cancel() closes the socket through ProbeThread.interrupt(), receive
					// throws. Because stopped is already true, the error is only logged and null
					// is returned. Any other I/O error propagates to ProbeThread.run().
					synchronized (this.stopped) {
						if (!this.stopped[0]) {
							throw ioe;
						}
						AnalyticsTracker.logError(ioe);
					}
				}
				break;
			}
		}

		return null;
	}

	/**
	 * Ids start at 1 and increase by one per call, so the 0 that parseResponse takes as "skip the
	 * id check" is not produced until the int counter wraps.
	 */
	private int nextRequestId() {
		int nextRequestId;
		synchronized (this.requestCounter) {
			int[] iArr = this.requestCounter;
			iArr[0] = iArr[0] + 1;
			nextRequestId = this.requestCounter[0];
		}
		return nextRequestId;
	}

	/**
	 * Used for direct queries: it enforces the request id and turns an empty value into null.
	 */
	private String[] parseValue(DatagramPacket response, int reqId, String oid)
			throws SNMPBadValueException {
		return parseResponse(response, reqId, oid, false);
	}

	/**
	 * Decodes the datagram from offset 0. It returns null only for a nonzero reqId that differs
	 * from the reply's id. It returns {value} for the varbind whose OID text equals oid, and
	 * {null} when none matches.
	 */
	private String[] parseResponse(DatagramPacket response, int reqId,
			String oid, boolean ignoreSize) throws SNMPBadValueException {
		SnmpMessage responseMessage = new BerCodec(
				BerParser.decode(response.getData(), 0).value).getPdu();
		if (reqId != 0 && responseMessage.getRequestId() != reqId) {
			return null;
		}
		SnmpVarBindList snmpVars = responseMessage.getVarBindList();
		for (int i = 0; i < snmpVars.size(); i++) {
			// Each entry is read as a pair, with element 0 the OID and element 1 the value, both
			// compared as strings.
			SnmpVarBindList varBind = (SnmpVarBindList) snmpVars.get(i);
			String objID = varBind.get(0).toString();
			String objDesc = varBind.get(1).toString();
			// Text "null" in any letter case always means no value. An empty string also means no
			// value unless ignoreSize is set, which lets ProbeThread tell an empty name from a
			// missing one.
			if ((objDesc.equalsIgnoreCase("null"))
					|| ((!ignoreSize) && (objDesc.length() == 0))) {
				objDesc = null;
			}
			if (oid.equals(objID)) {
				return new String[] { objDesc };
			}
		}
		return new String[] { null };
	}

	/**
	 * Sets stopped first, under the same lock run() holds while creating threads. Every probe or
	 * sender thread created after this point therefore never starts, and every one created before
	 * it is interrupted here. The final interrupt() wakes run() out of its wait on
	 * receivedPackets.
	 */
	@Override
	public void cancel() {
		synchronized (this.stopped) {
			this.stopped[0] = true;
		}
		for (int i = 0; i < this.probeThreads.size(); i++) {
			ProbeThread probeThread = (ProbeThread) this.probeThreads.get(i);
			if (probeThread.isAlive()) {
				probeThread.interrupt();
			}
		}
		for (int i = 0; i < this.senders.size(); i++) {
			SenderThread senderThread = (SenderThread) this.senders.get(i);
			senderThread.interrupt();
		}
		interrupt();
	}

	@Override
	public void run() {
		// super.run() runs first, before any sender exists.
		super.run();
		this.callback.onStatus(getClass().getName());
		String errMessage = null;
		// Senders are created while holding stopped. cancel() has to take the same lock to set
		// the flag, so its loop over senders sees every sender created here.
		synchronized (this.stopped) {
			try {
				SenderThread thread;
				int i;
				NetworkEntry entry;
				InetAddress address;
				Vector<NetworkEntry> interfaces = MulticastDnsResponder.getNetworks();
				// A non-null empty interface list reports a warning and returns at once. This path
				// does not set stopped and does not reach the closing onWarning. A null list still
				// goes on with the single default sender.
				if (interfaces != null && interfaces.size() == 0) {
					this.callback.onWarning(getClass().getName());
					return;
				}
				// One sender with no address is always created first. The rest come one per active
				// interface that has an extraAddress; a failure on one interface is logged and
				// skips only that interface.
				thread = new SenderThread(null, null);
				thread.start();
				this.senders.add(thread);
				if (interfaces != null) {
					for (i = 0; i < interfaces.size(); i++) {
						entry = interfaces.get(i);
						if (entry.active) {
							address = entry.extraAddress;
							if (address != null) {
								try {
									thread = new SenderThread(
											address, null);
									thread.start();
									this.senders.add(thread);
								} catch (Exception e) {
									AnalyticsTracker.logError(e);
								}
							}

						}
					}
				}
			} catch (Exception e2) {
				AnalyticsTracker.logError(e2);
				errMessage = e2.getMessage();
			}
		}
		// Any exception while creating senders skips the whole receive loop, and run() goes
		// straight to setting stopped.
		if (errMessage == null) {
			this.multicastThread.start();

			// Holds every source address already given a probe, so a host answering all three
			// rounds, or over several senders, is probed once.
			Set<InetAddress> addresses = new HashSet<InetAddress>();

			while (true) {
				synchronized (this.stopped) {
					if (this.stopped[0]) {
						break;
					}
				}
				Object[] packets;
				while (true) {
					// With no packets queued, the loop waits only while every sender is alive. If
					// some have ended, it yields and polls. If none is alive, it takes the empty
					// queue, which ends the outer loop.
					synchronized (this.receivedPackets) {
						if (this.receivedPackets.size() == 0) {
							int activeSenders = 0;
							for (int i2 = 0; i2 < this.senders.size(); i2++) {
								if (this.senders.get(i2).isAlive()) {
									activeSenders++;
								}
							}
							// The wait returns when receivedPackets is notified or this thread is
							// interrupted. If the queue is still empty afterwards, packets is
							// empty and the scan ends; this is how cancel() stops it.
							if (activeSenders == this.senders.size()) {
								try {
									this.receivedPackets.wait();
								} catch (InterruptedException ie) {
									AnalyticsTracker.logError(ie);
								}
							} else {
								if (activeSenders > 0) {
									Thread.yield();
									continue;
								}
							}
						}
						// The batch is copied and the queue cleared under the lock, so packets
						// arriving during probing wait for the next pass.
						packets = this.receivedPackets.toArray();
						this.receivedPackets.clear();
					}
					break;
				}
				if (packets.length == 0) {
					// nothing received and no sender left
					break;
				}
				for (int i = 0; i < packets.length; i++) {
					synchronized (this.stopped) {
						if (this.stopped[0]) {
							break;
						}
					}
					DatagramPacket packet = (DatagramPacket) packets[i];
					InetAddress fromAddr = packet.getAddress();
					
					// The address is recorded before the thread starts, so a reply arriving while
					// cancellation races still does not create a second probe.
					if (!addresses.contains(fromAddr)) {
						addresses.add(fromAddr);
						ProbeThread thread = new ProbeThread(packet);

						// Adding and starting under stopped means cancel() either finds this
						// thread in probeThreads or it is never started.
						synchronized (this.stopped) {
							if (this.stopped[0]) {
								break;
							}
							this.probeThreads.add(thread);
							thread.start();
						}
					}
				}
			}

		}
		// Setting stopped ends the multicast thread and makes running probes return at their next
		// check; onWarning is then called once at the end of every scan that got past sender
		// creation.
		synchronized (this.stopped) {
			this.stopped[0] = true;
		}
		this.callback.onWarning(getClass().getName());
	}

	/**
	 * Probes one replying host. socket is created only after the first reply proves a name, and it
	 * is closed in finally or by interrupt().
	 */
	class ProbeThread extends Thread {

		DatagramSocket socket;
		DatagramPacket packet;

		ProbeThread(DatagramPacket packet) {
			this.packet = packet;
		}

		/**
		 * Closing the socket makes a blocked receive in snmpGet throw, so interrupting unblocks a
		 * probe that would otherwise wait out the socket timeout.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			if (socket != null) {
				socket.close();
			}
		}

		@Override
		public void run() {
			try {
				InetAddress address = packet.getAddress();
				String ip = address.getHostAddress();
				// Any address that is not 4 bytes, meaning IPv6, is bracketed so it can be placed
				// before ":port" in the URLs built below.
				if (address.getAddress().length != 4) {
					ip = "[" + ip + "]";
				}
				// The multicast reply is parsed with reqId 0, since its id is not tracked, and
				// with ignoreSize, so an empty name comes back as "" and a missing one as null.
				String[] strRes = parseResponse(packet, 0,
						"1.3.6.1.2.1.1.5.0", true);
				if (strRes != null && strRes[0] != null) {
					synchronized (stopped) {
						if (stopped[0]) {
							return;
						}
					}
					// Bound to any local address and an ephemeral port.
					socket = new DatagramSocket(new InetSocketAddress((InetAddress) null, 0));
					socket.setSoTimeout(3000);
					String sysName = strRes[0];
					if (sysName.length() == 0) {
						// build a name from the last three bytes of the interface address
						String macAddress = snmpGet(socket, address,
								"1.3.6.1.2.1.2.2.1.6.2");
						if (macAddress != null) {
							char[] charArray = macAddress.toCharArray();
							if (charArray.length > 2) {
								// Each of the last three characters plus 256 gives three hex
								// digits, and substring(1) keeps two zero-padded ones. For
								// example, characters 0x12, 0xAB, 0x05 give "NPI12AB05".
								sysName = "NPI"
										+ Integer
												.toHexString(
														charArray[charArray.length - 3] + 256)
												.toUpperCase().substring(1)
										+ Integer
												.toHexString(
														charArray[charArray.length - 2] + 256)
												.toUpperCase().substring(1)
										+ Integer
												.toHexString(
														charArray[charArray.length - 1] + 256)
												.toUpperCase().substring(1);

							}
						}
					}
					// when ids are requested, only probe printers whose id matches one of them
					boolean ignore = false;
					// With bookmarks given, a host is probed further only if some bookmark starts
					// with "snmp_" plus its name. For example, "snmp_lab1._ipp._tcp.local."
					// matches the name "lab1".
					if (bookmarkedPrinters != null) {
						ignore = true;
						Iterator<String> i = bookmarkedPrinters.iterator();
						while (i.hasNext()) {
							if (i.next().startsWith("snmp_" + sysName)) {
								ignore = false;
								break;
							}
						}
					}
					if (ignore) {
						return;
					}
					boolean mdnsExist = false;
					// Hosts already present in printers under an id starting with sysName are
					// not probed again.
					for (int i = 0; i < printers.size(); i++) {
						for (String name : printers.get(i).ids) {
							if (name.startsWith(sysName)) {
								mdnsExist = true;
								break;
							}
						}
					}
					if (mdnsExist) {
						return;
					}
					// When no name could be built at all, the descriptive text becomes the name.
					String sysDescr = snmpGet(socket, address,
							"1.3.6.1.2.1.1.1.0");
					if (sysName.length() == 0 && sysDescr != null) {
						sysName = sysDescr;
					}
					String productName = null;
					String vendorName = null, modelName = null, commandSet = null, description = null, urf = null;
					// The reply is a device-id string of "KEY:value;" pairs. For example,
					// "MFG:Maker;MDL:M1;CMD:PCL,PS;" gives vendorName "Maker", modelName "M1" and
					// commandSet "PCL,PS". Keys are matched case-sensitively, and a value
					// containing ":" keeps only its part before that colon.
					String deviceId = snmpGet(socket, address,
							"1.3.6.1.4.1.11.2.3.9.1.1.7.0");
					if (deviceId != null) {
						String[] pairs = deviceId.split(";");
						for (int i = 0; i < pairs.length; i++) {
							String[] kv = pairs[i].split(":");
							if (kv.length >= 2) {
								if ("MFG".equals(kv[0]) || "MFR".equals(kv[0])
										|| "MANUFACTURER".equals(kv[0])) {
									vendorName = kv[1];
								} else {
									if ("MDL".equals(kv[0])
											|| "MODEL".equals(kv[0])) {
										modelName = kv[1];
									} else {
										if ("CMD".equals(kv[0])
												|| "COMMAND SET"
														.equals(kv[0])) {
											commandSet = kv[1];
										} else {
											if ("DES".equals(kv[0])
													|| "DESCRIPTION"
															.equals(kv[0])) {
												description = kv[1];
											} else {
												if ("URF".equals(kv[0])) {
													urf = kv[1];
												}
											}
										}
									}
								}
							}
						}
					}
					String hrDeviceDescr = snmpGet(socket, address,
							"1.3.6.1.2.1.25.3.2.1.3.1");

					// prodName is the name up to its first dot; for example, "lab1.office.local"
					// gives "lab1". A leading dot or no dot keeps the whole name.
					int firstDot = sysName.indexOf(".");
					String prodName = sysName;
					if (firstDot > 0) {
						prodName = sysName.substring(0, firstDot);
					}
					if (hrDeviceDescr != null) {
						if (sysDescr != null) {
							// keep the words both descriptions start with
							String[] hrDescrParts = hrDeviceDescr.split(" ");
							String[] sysDescrParts = sysDescr.split(" ");
							// Counts the leading words both strings share. For example, "Maker M1
							// Series" and "Maker M1 rev 2" share two, giving "Maker M1". With one
							// or no shared word, the hardware description is used alone.
							int index = 0;
							while (index < hrDescrParts.length
									&& index < sysDescrParts.length) {
								if (!hrDescrParts[index]
										.equals(sysDescrParts[index])) {
									break;
								}
								index++;
							}
							if (index > 1) {
								sysDescr = "";
								for (int k = 0; k < index; k++) {
									sysDescr += " " + hrDescrParts[k];
								}
								sysDescr = sysDescr.trim();
							} else {
								sysDescr = hrDeviceDescr;
							}
						} else {
							sysDescr = hrDeviceDescr;
						}
					}
					// Trims the description to a model string. It keeps what follows "PID:", cuts
					// at the first ";" or ",", then cuts before " rev.", " version" or " v ",
					// matched case-insensitively.
					if (sysDescr != null) {
						int pid = sysDescr.indexOf("PID:");
						if (pid >= 0) {
							sysDescr = sysDescr.substring(pid + 4).trim();
						}
						int semi = sysDescr.indexOf(";");
						if (semi >= 0) {
							sysDescr = sysDescr.substring(0, semi).trim();
						}
						int comma = sysDescr.indexOf(",");
						if (comma >= 0) {
							sysDescr = sysDescr.substring(0, comma).trim();
						}
						int rev = sysDescr.toLowerCase().indexOf(" rev.");
						if (rev >= 0) {
							sysDescr = sysDescr.substring(0, rev).trim();
						}
						rev = sysDescr.toLowerCase().indexOf(" version");
						if (rev >= 0) {
							sysDescr = sysDescr.substring(0, rev).trim();
						}
						rev = sysDescr.toLowerCase().indexOf(" v ");
						if (rev >= 0) {
							sysDescr = sysDescr.substring(0, rev).trim();
						}
						// The 21 characters dropped are exactly the length of the company prefix
						// tested, and the brand word is put in front when the rest does not
						// already start with it.
						if (sysDescr.startsWith("Eastman Kodak Company")) {
							sysDescr = sysDescr.substring(21).trim();
							if (!sysDescr.startsWith("KODAK")) {
								sysDescr = "KODAK " + sysDescr;
							}
						}
					}
					// A null here sends the probe to the fixed-port path. Any reply, even one that
					// does not parse as a number, takes the table path, where an unparsable count
					// gives zero printers.
					String printerCountValue = snmpGet(socket, address,
							"1.3.6.1.4.1.2699.1.2.1.1.2.0");
					if (printerCountValue == null) {
						// no port table: try the usual ports directly
						if (description == null || description.indexOf(" ") <= 0) {
							description = sysDescr;
						}
						// A repeated first word is removed. For example, "Maker Maker M1" has t
						// "maker m1" and m "maker", so it becomes "Maker M1".
						if (description != null) {
							int firstWhiteSpacePosition = description.indexOf(" ");
							if (firstWhiteSpacePosition >= 0) {
								String t = description.substring(
										firstWhiteSpacePosition + 1).toLowerCase();
								String m = description.substring(0,
										firstWhiteSpacePosition).toLowerCase();
								if (t.startsWith(m)) {
									description = description.substring(
											firstWhiteSpacePosition).trim();
								}
							}
						} else {
							description = "Network Printer";
						}
						// The normalized name becomes the printer title; it also replaces a
						// generic network-module description, falling back to "Network Printer"
						// when it is empty.
						String normalized_hp = toModelName(vendorName, modelName);
						if (description.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT")
								|| description.toUpperCase().startsWith(
										"ETHERNET MULTI_ENVIRONMENT")) {
							if (normalized_hp.length() > 0) {
								description = normalized_hp;
							} else {
								description = "Network Printer";
							}
						}
						// Each port is tried separately, so one host can yield up to three
						// printers, each with its own service name suffix.
						int[] ports = { 515, 631, 9100 };
						for (int k = 0; k < ports.length; k++) {
							synchronized (stopped) {
								if (stopped[0]) {
									return;
								}
							}
							// The suffixes follow DNS-SD service type naming, so the id says which
							// transport it uses.
							String serviceName = "snmp_" + sysName;
							String url;
							String path;
							ConnectionHolder connection;
							if (ports[k] == 515) {
								if (isExcluded("lpd", description, normalized_hp, prodName)) {
									continue;
								}
								url = "lpd://" + ip + ":515/lp";
								serviceName = serviceName + "._printer._tcp.local.";
								connection = new LpdPrinter(serviceName, url, serviceRegistry);
							} else {
								url = null;
								connection = null;
							}
							if (ports[k] == 631) {
								if (isExcluded("ipp", description, normalized_hp, prodName)) {
									continue;
								}
								serviceName = serviceName + "._ipp._tcp.local.";
								url = "ipp://" + ip + ":631";
								path = "/ipp";
								connection = new IppPrinter(serviceName, url + "/ipp", serviceRegistry);
							} else {
								path = "/";
							}
							if (ports[k] == 9100) {
								if (isExcluded("raw", description, normalized_hp, prodName)) {
									continue;
								}
								url = "pdl://" + ip + ":9100";
								serviceName = serviceName + "._pdl-datastream._tcp.local.";
								connection = new RawPrinter(serviceName, url, serviceRegistry);
							}
							// A plain TCP connect with a 5 s timeout. A refusal or timeout clears
							// url, so this port adds no printer.
							try {
								Socket probe = new Socket();
								probe.connect(new InetSocketAddress(address, ports[k]), 5000);
								probe.close();
							} catch (Exception e) {
								AnalyticsTracker.logError(e);
								url = null;
							}
							// checkStatus() must succeed before a printer is added. A failed LPD
							// or raw check drops the port; a failed IPP check tries other paths.
							if (url != null) {
								try {
									connection.getTransport().checkStatus();
								} catch (Exception e) {
									AnalyticsTracker.logError(e);
									// IPP printers may listen on another path
									ConnectionHolder working = null;
									// Here path is "/ipp", so that entry is skipped and
									// "/printers/ipp" is tried last. The first path whose check
									// succeeds is kept, and if none succeeds connection becomes
									// null.
									if (connection instanceof IppPrinter) {
										String[] paths = { "/ipp/port1", "/ipp/printer",
												"/ipp", "/", "/printers" + path };
										for (int n = 0; n < paths.length; n++) {
											if (paths[n].equals(path)) {
												continue;
											}
											connection = new IppPrinter(serviceName, url + paths[n], serviceRegistry);
											try {
												connection.getTransport().checkStatus();
												working = connection;
												break;
											} catch (Exception e1) {
												AnalyticsTracker.logError(e1);
											}
										}
									}
									connection = working;
								}
								if (connection != null) {
									Printer2 printer = new Printer2(0);
									printer.addTransport(connection);
									printer.owner = new UserInfo();
									printer.owner.name = prodName;
									printer.ids.add(serviceName);
									printer.online = true;
									printer.model = description;
									printer.title = normalized_hp;
									printer.description = ip;
									printer.capabilities = new Hashtable<>();
									if (vendorName != null) {
										printer.capabilities.put("usb_MFG", vendorName);
									}
									if (modelName != null) {
										printer.capabilities.put("usb_MDL", modelName);
									}
									if (commandSet != null) {
										printer.capabilities.put("usb_CMD", commandSet);
									}
									if (urf != null) {
										printer.capabilities.put("URF", urf);
									}
									// In this branch bookmarks need an exact match on the full
									// service name; the prefix test above only decided whether to
									// probe the host at all.
									if (bookmarkedPrinters == null || bookmarkedPrinters.contains(serviceName)) {
										synchronized (printers) {
											printers.add(printer);
										}
										callback.onPrinter(printer);
									}
								}
							}
						}
					} else {
						// Printer entries are numbered from 1, which is why k is incremented
						// before it is used in the OIDs.
						int printerCount = 0;
						try {
							printerCount = Integer.parseInt(printerCountValue);
						} catch (NumberFormatException e) {
							AnalyticsTracker.logError(e);
						}
						int k = 0;
						// vendorName, modelName, commandSet, description, urf and sysDescr are not
						// reset between entries, so an entry lacking a value keeps the one from
						// the previous entry or from the host-level query.
						while (k < printerCount) {
							synchronized (stopped) {
								if (stopped[0]) {
									return;
								}
							}
							k++;
							productName = snmpGet(socket, address,
								"1.3.6.1.4.1.2699.1.2.1.2.1.1.2." + k);
							if (productName != null) {
								// A product name with this vendor prefix and exactly 11 characters
								// becomes the owner name instead of the description.
								if (productName.startsWith("Canon")
										&& productName.length() == 11) {
									prodName = productName;
								} else {
									// Other product names replace the description unless they
									// repeat prodName or are the placeholder text.
									if (!productName.startsWith(prodName)
											&& !productName.equalsIgnoreCase("TO BE DETERMINED")) {
										sysDescr = productName;
									}
								}
							}

							String printerDeviceId = snmpGet(socket, address,
								"1.3.6.1.4.1.2699.1.2.1.2.1.1.3." + k);
							if (printerDeviceId != null) {
								String[] pairs = printerDeviceId.split(";");
								for (int i = 0; i < pairs.length; i++) {
									String[] kv = pairs[i].split(":");
									if (kv.length >= 2) {
										if ("MFG".equals(kv[0]) || "MFR".equals(kv[0])
												|| "MANUFACTURER".equals(kv[0])) {
											vendorName = kv[1];
										} else {
											if ("MDL".equals(kv[0])
													|| "MODEL".equals(kv[0])) {
												modelName = kv[1];
											} else {
												if ("CMD".equals(kv[0])
														|| "COMMAND SET".equals(kv[0])) {
													commandSet = kv[1];
												} else {
													if ("DES".equals(kv[0])
															|| "DESCRIPTION".equals(kv[0])) {
														description = kv[1];
													} else {
														if ("URF".equals(kv[0])) {
															urf = kv[1];
														}
													}
												}
											}
										}
									}
								}
							}
							// The device-id description fills in only when no other description
							// was found; the same repeated-word trim as the fixed-port path then
							// applies.
							if (sysDescr == null) {
								sysDescr = description;
							}
							if (sysDescr != null) {
								int firstWhiteSpacePosition = sysDescr.indexOf(" ");
								if (firstWhiteSpacePosition >= 0) {
									String t = sysDescr.substring(
											firstWhiteSpacePosition + 1).toLowerCase();
									String m = sysDescr.substring(0,
											firstWhiteSpacePosition).toLowerCase();
									if (t.startsWith(m)) {
										sysDescr = sysDescr.substring(
												firstWhiteSpacePosition).trim();
									}
								}
							} else {
								sysDescr = "Network Printer";
							}
							String normalized_hp = toModelName(vendorName, modelName);
							if (sysDescr.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT")
									|| sysDescr.toUpperCase().startsWith(
											"ETHERNET MULTI_ENVIRONMENT")) {
								if (normalized_hp.length() > 0) {
									sysDescr = normalized_hp;
								} else {
									sysDescr = "Network Printer";
								}
							}
							// Ports of entry k are indexed k.1, k.2 and so on; a missing or
							// unparsable count yields no ports.
							String portCountValue = snmpGet(socket, address,
									"1.3.6.1.4.1.2699.1.2.1.2.1.1.4." + k);
							int portCount = 0;
							if (portCountValue != null) {
								try {
									portCount = Integer.parseInt(portCountValue);
								} catch (NumberFormatException e) {
									AnalyticsTracker.logError(e);
								}
							}
							int portIndex = 0;
							while (portIndex < portCount) {
								synchronized (stopped) {
									if (stopped[0]) {
										return;
									}
								}
								portIndex++;
								// An entry reporting "0" here is skipped before its path, protocol
								// and number are fetched.
								if ("0".equals(snmpGet(socket, address,
										"1.3.6.1.4.1.2699.1.2.1.3.1.1.2." + k + "." + portIndex))) {
									continue;
								}
								String path = snmpGet(socket, address,
										"1.3.6.1.4.1.2699.1.2.1.3.1.1.4." + k + "." + portIndex);
								String protocol = snmpGet(socket, address,
										"1.3.6.1.4.1.2699.1.2.1.3.1.1.5." + k + "." + portIndex);
								String portNumber = snmpGet(socket, address,
										"1.3.6.1.4.1.2699.1.2.1.3.1.1.6." + k + "." + portIndex);
								// split the port URI into scheme, port and queue path
								String scheme = null;
								int port = 0;
								if (path != null) {
									int schemeEnd = path.indexOf("://");
									// Without a scheme, the value is kept as a path only if it has
									// no spaces and is all lower or all upper case; mixed-case
									// free text becomes null.
									if (schemeEnd < 0) {
										if (path.indexOf(" ") >= 0
												|| !(path.equals(path.toLowerCase())
														|| path.equals(path.toUpperCase()))) {
											path = null;
										}
									} else {
										scheme = path.substring(0, schemeEnd);
										path = path.substring(schemeEnd + 3);
										int colon = path.indexOf(":");
										if (colon >= 0) {
											String portPart = path.substring(colon + 1);
											int slash = portPart.indexOf("/");
											if (slash >= 0) {
												path = portPart.substring(slash + 1);
												portPart = portPart.substring(0, slash);
											} else {
												path = null;
											}
											try {
												port = Integer.parseInt(portPart);
											} catch (NumberFormatException e) {
												AnalyticsTracker.logError(e);
											}
										} else {
											// Without a port, a leading host part is removed when
											// it equals sysName, prodName or the IP. For example,
											// "lab1/ipp/print" becomes "ipp/print" after the
											// leading slash is stripped.
											if (path.equals(sysName) || path.startsWith(sysName + "/")) {
												path = path.substring(sysName.length());
											} else if (path.equals(prodName) || path.startsWith(prodName + "/")) {
												path = path.substring(prodName.length());
											} else if (path.equals(ip) || path.startsWith(ip + "/")) {
												path = path.substring(ip.length());
											} else if (path.indexOf(".") > 0) {
												// A dotted first segment is treated as a host only
												// if InetAddress.getByName accepts it, which may
												// block on a name lookup. If it is not accepted, the
												// path is left whole.
												int slash = path.indexOf("/");
												try {
													InetAddress.getByName(slash < 0 ? path
															: path.substring(0, slash));
													if (slash < 0) {
														path = "";
													} else {
														path = path.substring(slash + 1);
													}
												} catch (UnknownHostException e) {
													AnalyticsTracker.logError(e);
												}
											}
											if (path.startsWith("/")) {
												path = path.substring(1);
											}
										}
									}
								}
								// The port comes from the URI first, then from the separate port
								// value, and last from the scheme's default.
								if (port == 0) {
									try {
										port = Integer.parseInt(portNumber);
									} catch (NumberFormatException e) {
										AnalyticsTracker.logError(e);
									}
								}
								if (port == 0) {
									if ("socket".equals(scheme)) {
										port = 9100;
									}
									if ("lpr".equals(scheme)) {
										port = 515;
									}
									if ("ipp".equals(scheme)) {
										port = 631;
									}
								}
								// Several printers on one host get distinct ids because
								// productName is appended when it differs from sysName.
								String serviceName = "snmp_" + sysName
										+ (!sysName.equals(productName) ? "_" + productName : "");
								String url;
								ConnectionHolder connection;
								// The three protocol tests run in order and a later match
								// overwrites an earlier one. For example, protocol "8" with port
								// 631 ends as IPP, because the port alone selects IPP. An
								// exclusion skips the whole port entry.
								if (!"8".equals(protocol) && port != 515) {
									url = null;
									connection = null;
								} else {
									if (isExcluded("lpd", sysDescr, normalized_hp, prodName)) {
										continue;
									}
									if (port == 0) {
										port = 515;
									}
									// A null path means queue "lp". An empty path means no queue
									// segment at all.
									url = "lpd://" + ip + ":" + port;
									if (path != null) {
										if (path.length() > 0) {
											url = url + "/" + path;
										}
									} else {
										url = url + "/lp";
									}
									serviceName = serviceName + "._printer._tcp.local.";
									connection = new LpdPrinter(serviceName, url, serviceRegistry);
								}
								if ("11".equals(protocol) || port == 9100) {
									if (isExcluded("raw", sysDescr, normalized_hp, prodName)) {
										continue;
									}
									if (port == 0) {
										port = 9100;
									}
									url = "pdl://" + ip + ":" + port;
									serviceName = serviceName + "._pdl-datastream._tcp.local.";
									connection = new RawPrinter(serviceName, url, serviceRegistry);
								}
								if ("44".equals(protocol) || port == 631) {
									if (isExcluded("ipp", sysDescr, normalized_hp, prodName)) {
										continue;
									}
									if (port == 0) {
										port = 631;
									}
									url = "ipp://" + ip + ":" + port;
									// A null path defaults to "/ipp". That same value is later
									// skipped in the fallback list and appended to "/printers".
									path = path != null ? "/" + path : "/ipp";
									serviceName = serviceName + "._ipp._tcp.local.";
									connection = new IppPrinter(serviceName, url + path, serviceRegistry);
								}
								// Same check and IPP path fallback as the fixed-port path; only a
								// connection that passed checkStatus() produces a printer.
								if (url != null) {
									try {
										connection.getTransport().checkStatus();
									} catch (Exception e) {
										AnalyticsTracker.logError(e);
										// IPP printers may listen on another path
										ConnectionHolder working = null;
										if (connection instanceof IppPrinter) {
											String[] paths = { "/ipp/port1", "/ipp/printer",
													"/ipp", "/", "/printers" + path };
											for (int n = 0; n < paths.length; n++) {
												if (paths[n].equals(path)) {
													continue;
												}
												connection = new IppPrinter(serviceName, url + paths[n], serviceRegistry);
												try {
													connection.getTransport().checkStatus();
													working = connection;
													break;
												} catch (Exception e1) {
													AnalyticsTracker.logError(e1);
												}
											}
										}
										connection = working;
									}
									if (connection != null) {
										Printer2 printer = new Printer2(0);
										printer.addTransport(connection);
										printer.owner = new UserInfo();
										printer.owner.name = prodName;
										printer.ids.add(serviceName);
										printer.online = true;
										printer.model = sysDescr;
										printer.title = normalized_hp;
										printer.description = ip;
										printer.capabilities = new Hashtable<>();
										if (vendorName != null) {
											printer.capabilities.put("usb_MFG", vendorName);
										}
										if (modelName != null) {
											printer.capabilities.put("usb_MDL", modelName);
										}
										if (commandSet != null) {
											printer.capabilities.put("usb_CMD", commandSet);
										}
										if (urf != null) {
											printer.capabilities.put("URF", urf);
										}
										// The continue moves on to the next port entry of this
										// printer, so bookmarks need an exact service-name match
										// here too.
										if (bookmarkedPrinters != null && !bookmarkedPrinters.contains(serviceName)) {
											continue;
										}
										synchronized (printers) {
											printers.add(printer);
										}
										callback.onPrinter(printer);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			} finally {
				// Runs on every exit, including the early returns for stopped, so the probe's
				// socket never outlives the thread.
				if (socket != null) {
					socket.close();
				}
			}
		}
	}
}
