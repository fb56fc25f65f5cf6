/*
 * Finds network printers over multicast DNS (Bonjour) and reports each one it can reach. run
 * starts one sender thread per usable local address, then starts queryThread, which asks for every
 * service type in SERVICE_TYPES by multicast and by unicast. The receive loop drains the shared
 * receivedPackets queue and sorts the pointer, service, text and address records into tables keyed
 * by name. It also starts one-shot threads to ask for records that are still missing, using
 * discoveredNames so that each request is sent only once. Services whose target host has a known
 * address become Printer2 entries, which are added to printers and passed to callback.onPrinter.
 * cancel sets the shared stopped flag, which the loops check.
 */
package app.printer.discovery;

import android.content.Context;

import app.printer.details.UserInfo;
import app.printer.details.XmlUtils;
import dns.DnsAddressRecord;
import dns.DnsMessage;
import dns.DnsPointerRecord;
import dns.DnsQuery;
import dns.DnsQuestion;
import dns.DnsRecord;
import dns.DnsServiceRecord;
import dns.DnsTextRecord;
import app.printer.job.Printer2;
import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;
import app.print.StatusCallback;
import app.printer.transport.ConnectionHolder;
import app.printer.transport.BjnpPrinter;
import app.printer.transport.IppPrinter;
import app.printer.transport.LpdPrinter;
import app.printer.transport.PtpPrinter;
import app.printer.transport.RawPrinter;

import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * stopped is a one-element array that is both the stop flag and the lock that guards it. Every
 * read and write of stopped[0] in this class happens inside synchronized (stopped).
 */
public class BonjourPrinterDiscovery extends MulticastDnsResponder {
	/**
	 * Runs three rounds. Each round asks for every service type by multicast through each sender,
	 * then by unicast to each query address, then sleeps one second. It is started once, from run,
	 * after the senders exist, because it reads senders.get(0).
	 */
	final private Thread queryThread=new Thread() {
		@Override
		public void run() {
			// Three rounds of six types gives at most 18 multicast query bursts and 18 unicast
			// bursts per discovery.
			for (int i=0; i<3; i++) {
				for (int i2=0; i2<SERVICE_TYPES.length; i2++) {
					// Checked before each type, so a cancel takes effect within one service type
					// and does not wait for the whole round.
					synchronized (stopped) {
						if (stopped[0]) return;
					}
					try {
						// Query every service type, or with bookmarks only the types they use
						boolean bookmarked=false;
						// A type is queried only if some bookmark string contains it. For example,
						// a bookmark "Office._ipp._tcp.local." selects "_ipp._tcp.local." but not
						// "_ipps._tcp.local.". With an empty bookmark set, no type is queried.
						if (bookmarkedPrinters!=null) {
							for (String value : bookmarkedPrinters) {
								if (value.indexOf(SERVICE_TYPES[i2])>=0) {
									bookmarked=true;
									break;
								}
							}
						}
						if (bookmarkedPrinters==null || bookmarked) {
							int i3;
							DatagramPacket dataPacket;
							DnsQuery query=new DnsQuery(0, false);
							// Type 12 is a DNS PTR question and class 1 is IN, so the question
							// asks which instances offer this service type.
							query.addQuestion(new DnsQuestion(SERVICE_TYPES[i2], 12, 1));
							// Send via every interface, skipping the first sender when there are others
							for (i3 = senders.size() > 1 ? 1 : 0; i3 < senders.size(); i3++) {
								synchronized (stopped) {
									if (stopped[0]) return;
								}
								SenderThread sender=senders.get(i3);
								// Senders with a null bindAddress are skipped here. If the network
								// list was non-null but had no active entries, only sender 0
								// exists, its bindAddress is null, and no multicast query is sent
								// at all.
								if (sender.bindAddress!=null) {
									if (sender.bindAddress.getAddress().length!=4) {
										// A new packet is built for every send because setAddress
										// changes the packet and the sender may still hold the
										// previous one.
										dataPacket=query.toPacket();
										dataPacket.setAddress(InetAddress.getByName("FF02::FB"));
										dataPacket.setPort(5353);
										sender.send(dataPacket);
									} else {
										dataPacket=query.toPacket();
										dataPacket.setAddress(InetAddress.getByName("224.0.0.251"));
										dataPacket.setPort(5353);
										sender.send(dataPacket);
									}
								}
							}
						}
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				}
				// The unicast addresses are fetched again each round, so the list can change
				// between rounds.
				Vector<InetAddress> addresses=getQueryAddresses();
				for (int i2=0; i2<SERVICE_TYPES.length; i2++) {
					synchronized (stopped) {
						if (stopped[0]) return;
					}
					try {
						// Query every service type, or with bookmarks only the types they use
						boolean bookmarked=false;
						if (bookmarkedPrinters!=null) {
							for (String value : bookmarkedPrinters) {
								if (value.indexOf(SERVICE_TYPES[i2])>=0) {
									bookmarked=true;
									break;
								}
							}
						}
						if (bookmarkedPrinters==null || bookmarked) {
							int i3;
							DnsQuery query=new DnsQuery(0, false);
							query.addQuestion(new DnsQuestion(SERVICE_TYPES[i2], 12, 1));
							// Send directly to each query address through the first sender
							SenderThread sender=senders.get(0);
							DatagramPacket dataPacket;
							for (i3 = 0; i3 < addresses.size(); i3++) {
								synchronized (stopped) {
									if (stopped[0]) return;
								}
								dataPacket=query.toPacket();
								dataPacket.setAddress(addresses.get(i3));
								dataPacket.setPort(5353);
								sender.send(dataPacket);
							}
						}
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				}
				try {
					// An interrupt from cancel cuts the pause short. It is logged, and the stop
					// check at the top of the next type loop ends the thread.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					AnalyticsTracker.logError(e);
				}
			}
		}
	};
	/**
	 * Incoming record names are matched against these types with endsWith. Printers are later
	 * built from the "._ipp", "._pdl", "._printer" and "._canon-bjnp1" substrings of the instance
	 * names.
	 */
	final static private String[] SERVICE_TYPES={"_pdl-datastream._tcp.local.", "_canon-bjnp1._tcp.local.", "_printer._tcp.local.", "_ipp._tcp.local.", "_ipps._tcp.local.", "_printhand._tcp.local."};

	/**
	 * One client is reused for every HTTP printer-list request made in the printhand branch.
	 */
	final private OkHttpClient httpClient=new OkHttpClient();
	final private PrintingPreferences printerListener;

	/**
	 * printerListener is handed to every IPP, raw, LPD and BJNP transport this class creates.
	 */
	public BonjourPrinterDiscovery(final Context context, PrintingPreferences printerListener, int transportFeatures, final StatusCallback statusCallback, final Set<String> bookmarkedPrinters) {
		super(context, transportFeatures, statusCallback, bookmarkedPrinters);
		this.localPort=8972;
		this.printerListener=printerListener;
	}

	@Override
	public void cancel() {
		synchronized (stopped) {
			stopped[0]=true;
		}
		for (int i=0; i<senders.size(); i++) {
			Thread transmitter=senders.get(i);
			transmitter.interrupt();
		}
		this.interrupt();
	}

	@Override
	public void run() {
		super.run();
		callback.onStatus(getClass().getName());
		String error=null;
		// Start a sender thread for each usable local address
		synchronized (stopped) {
			try {
				boolean nullNetworks=false;
				Vector<NetworkEntry> networks=getNetworks();
				// An empty network list returns straight out of run. This also skips the final
				// stopped flag and the closing onWarning at the end of the method.
				if (networks!=null && networks.size()==0) {
					callback.onWarning(getClass().getName());
					return;
				}
				if (networks==null) nullNetworks=true;
				// Sender 0 is always created. When networks is null it is bound to an IPv4-length
				// address built from a new byte[4]; otherwise its bind address is null. The query
				// loops treat it as the unicast sender.
				SenderThread newSender=new SenderThread(nullNetworks ? InetAddress.getByAddress(new byte[4]) : null, null);
				newSender.start();
				senders.add(newSender);

				if (networks!=null) {
					int i2;
					InetAddress bindAddress=null;
					NetworkEntry entry;
					for (int i=0; i<networks.size(); i++) {
						entry=networks.get(i);
						// Only active entries get senders: one per listed address plus one for
						// extraAddress. A sender that fails to start is logged and skipped, so the
						// rest still start.
						if (entry.active) {
							if (entry.addresses!=null) {
								for (i2=0; i2<entry.addresses.size(); i2++) {
									try {
										bindAddress=entry.addresses.get(i2);
										newSender=new SenderThread(bindAddress, entry.networkInterface);
										newSender.start();
										senders.add(newSender);
									} catch (Exception e) {
										AnalyticsTracker.logError(e);
									}
								}
							}

							if (entry.extraAddress!=null) {
								try {
									bindAddress=entry.extraAddress;
									newSender=new SenderThread(bindAddress, entry.networkInterface);
									newSender.start();
									senders.add(newSender);
								} catch (Exception e) {
									AnalyticsTracker.logError(e);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				// A setup failure leaves error non-null, which skips discovery entirely and goes
				// straight to the end of the method.
				error=e.getMessage();
			}
		}
		if (error==null) {
			// pointers maps a PTR target name to its record. services and textRecords map an
			// instance name to its SRV and TXT records. The ipv4 and ipv6 tables map a host name
			// to its distinct addresses. discoveredNames holds "srv:", "txt:", "adl4:" and "adl6:"
			// keys for requests that have already been sent.
			final Hashtable pointers=new Hashtable();
			final Hashtable services=new Hashtable();
			final Hashtable textRecords=new Hashtable();
			final Hashtable ipv4Addresses=new Hashtable();
			final Hashtable ipv6Addresses=new Hashtable();
			final HashSet<String> discoveredNames=new HashSet<>();
			// Started only after the senders list is filled, because the query loops index into
			// it.
			queryThread.start();
			boolean newRecord;
			InetAddress address;
			// Labelled so that the drain logic can leave both loops when nothing more can arrive.
			receiving:
			while (true) {
				synchronized (stopped) {
					if (stopped[0]) break;
				}
				while (true) {
					Object[] packets;
					synchronized (receivedPackets) {
						// With an empty queue and all senders alive, the thread waits until
						// notified or interrupted. If only some senders are alive, it yields and
						// checks again. If none are alive, or the wait ended with nothing queued,
						// packets is empty and the receive loop ends.
						if (receivedPackets.size()==0) {
							// Wait while all senders are alive, give way while only some are
							int aliveThreads=0;
							for (int i=0; i<senders.size(); i++) {
								Thread sender=senders.get(i);
								if (sender.isAlive()) aliveThreads++;
							}
							if (aliveThreads==senders.size()) {
								try {
									receivedPackets.wait();
								} catch (InterruptedException e) {
									AnalyticsTracker.logError(e);
								}
							} else if (aliveThreads>0) {
								Thread.yield();
								continue;
							}
						}
						// The queue is copied and cleared under its lock, so senders can keep
						// adding packets while this batch is parsed.
						packets=receivedPackets.toArray();
						receivedPackets.clear();
					}
					if (packets.length==0) break receiving;
					for (int i=0; i<packets.length; i++) {
						synchronized (stopped) {
							// This break leaves only the per-packet loop. The services built so
							// far are still turned into printers before the outer loop sees the
							// flag.
							if (stopped[0]) break;
						}
						try {
							// The packet's source address decides below whether A or AAAA records
							// are accepted and which address family is requested.
							address=((DatagramPacket)packets[i]).getAddress();
							DnsMessage message=new DnsMessage(((DatagramPacket)packets[i]));
							// An invalid message skips both record parsing and the pointer
							// follow-up for this packet.
							if (!message.isValid()) continue;
							List<DnsRecord> records=message.getRecords();
							for (DnsRecord record : records) {
								// 28 is AAAA, 1 is A, 12 is PTR, 33 is SRV and 16 is TXT,
								// following the DNS record type numbers. Other types are ignored.
								switch (record.getType()) {
									case 28:
										String domainName=((DnsAddressRecord)record).getName();
										InetAddress nextIP=((DnsAddressRecord)record).getAddress();
										// Here continue moves to the next record. An AAAA record
										// is kept only when the packet itself came over IPv6,
										// because both addresses must be 16 bytes long.
										if (address.getAddress().length!=nextIP.getAddress().length) continue;
										// Link-local addresses need the scope of the interface they arrived on
										if (nextIP.isLinkLocalAddress()) {
											// The address is given the scope id of the packet's
											// sender, so a link-local fe80:: address can later be
											// reached on the right interface. address is an
											// Inet6Address here because its length matched.
											nextIP=Inet6Address.getByAddress(null, nextIP.getAddress(), ((Inet6Address)address).getScopeId());
										}
										Vector<InetAddress> current=(Vector<InetAddress>)ipv6Addresses.get(domainName);
										boolean addIP=false;
										if (current==null) {
											current=new Vector<>();
											ipv6Addresses.put(domainName, current);
										}
										addIP=true;
										// Duplicates are detected by comparing raw bytes, so the
										// same address seen with a different scope id is still
										// added only once.
										for (int i2=0; i2<current.size(); i2++) {
											if (Arrays.equals(nextIP.getAddress(), current.get(i2).getAddress())) {
												addIP=false;
												break;
											}
										}
										if (addIP) current.add(nextIP);
										break;
									case 1:
										String domainName2=((DnsAddressRecord)record).getName();
										InetAddress nextIP2=((DnsAddressRecord)record).getAddress();
										// An A record is kept only if the packet arrived over
										// IPv4, since both addresses must be 4 bytes long.
										if (address.getAddress().length!=nextIP2.getAddress().length) continue;
										Vector<InetAddress> current2=(Vector<InetAddress>)ipv4Addresses.get(domainName2);
										// Add new result if unique
										boolean addIP2=false;
										if (current2==null) {
											current2=new Vector<>();
											ipv4Addresses.put(domainName2, current2);
										}
										addIP2=true;
										for (int i2=0; i2<current2.size(); i2++) {
											if (Arrays.equals(nextIP2.getAddress(), current2.get(i2).getAddress())) {
												addIP2=false;
												break;
											}
										}
										if (addIP2) current2.add(nextIP2);
										break;
									case 12:
										String recordName = ((DnsPointerRecord)record).getPointerName();
										for (String serviceType : SERVICE_TYPES) {
											if (recordName.endsWith(serviceType)) {
												// With bookmarks, the pointer must appear inside
												// some bookmark string; this match is
												// case-sensitive. Storing the pointer clears its
												// "srv:" and "txt:" markers, so a re-announced
												// pointer triggers new SRV and TXT requests.
												if(bookmarkedPrinters==null) newRecord=true;
												else {
													newRecord=false;
													for (String bookmarkedPrinters_ : bookmarkedPrinters) {
														if (bookmarkedPrinters_.contains(recordName)) {
															newRecord=true;
															break;
														}
													}
												}
												if (newRecord) {
													pointers.put(recordName, (DnsPointerRecord)record);
													discoveredNames.remove("srv:"+recordName);
													discoveredNames.remove("txt:"+recordName);
												}
											}
										}
										break;
									case 33:
										DnsServiceRecord serviceRecord=((DnsServiceRecord)record);
										String recordName2=serviceRecord.getName();
										for (String serviceType : SERVICE_TYPES) {
											if (recordName2.endsWith(serviceType)) {
												if(bookmarkedPrinters==null) newRecord=true;
												else {
													newRecord=false;
													for (String bookmarkedPrinters_ : bookmarkedPrinters) {
														if (bookmarkedPrinters_.contains(recordName2)) {
															newRecord=true;
															break;
														}
													}
												}
												if (newRecord) {
													// A later SRV record for the same name replaces the
													// earlier one. The address-request marker for its
													// target host is cleared for the packet's address
													// family, so that address can be asked for again.
													services.put(recordName2, (DnsServiceRecord)record);
													if (address.getAddress().length==4) discoveredNames.remove("adl4:"+serviceRecord.getTarget());
													else discoveredNames.remove("adl6:"+serviceRecord.getTarget());
												}
												break;
											}
										}
										break;
									case 16:
										DnsTextRecord txtRecord=(DnsTextRecord)record;
										String recordName3=txtRecord.getName();
										for (String serviceType : SERVICE_TYPES) {
											if (recordName3.endsWith(serviceType)) {
												if(bookmarkedPrinters==null) newRecord=true;
												else {
													newRecord=false;
													for (String bookmarkedPrinters_ : bookmarkedPrinters) {
														// Unlike the PTR and SRV filters, this bookmark
														// match ignores case.
														if (bookmarkedPrinters_.toLowerCase().contains(recordName3.toLowerCase())) {
															newRecord=true;
															break;
														}
													}
												}
												if (newRecord) {
													// Only the first TXT record seen for a name is kept;
													// later ones are ignored.
													if (textRecords.get(recordName3)==null) textRecords.put(recordName3, txtRecord);
												}
												break;
											}
										}
										break;
								}
							}
						} catch (Exception e) {
							AnalyticsTracker.logError(e);
						}

						// Ask once for the missing service, text and address records of each pointer
						Enumeration en=pointers.keys();
						while (en.hasMoreElements()) {
							synchronized (stopped) {
								if (stopped[0]) break;
							}
							try {
								address=((DatagramPacket)packets[i]).getAddress();
								String pointerName=(String)en.nextElement();
								DnsServiceRecord value=(DnsServiceRecord)services.get(pointerName);

								// The marker is added before the thread starts, so each pointer
								// gets one SRV request until a new PTR record clears the marker.
								if (value==null && !discoveredNames.contains("srv:"+pointerName)) {
									discoveredNames.add("srv:"+pointerName);
									// Send service request
									new Thread() {
										@Override
										public void run() {
											try {
												int i2;
												int i3;
												DnsQuery query=new DnsQuery(0, false);
												query.addQuestion(new DnsQuestion(pointerName, 33, 1));
												DatagramPacket data;
												// Send data via multiple interfaces
												for (i3 = senders.size() > 1 ? 1 : 0; i3 < senders.size(); i3++) {
													synchronized (stopped) {
														if (stopped[0]) return;
													}
													SenderThread sender=senders.get(i3);
													if (sender.bindAddress!=null && sender.bindAddress.getAddress().length!=4) {
														data=query.toPacket();
														data.setAddress(InetAddress.getByName("FF02::FB"));
														data.setPort(5353);
														sender.send(data);
													} else {
														data=query.toPacket();
														data.setAddress(InetAddress.getByName("224.0.0.251"));
														data.setPort(5353);
														sender.send(data);
													}
												}
												Vector<InetAddress> addresses=getQueryAddresses();
												SenderThread sender=senders.get(0);
												for (i2=0; i2<addresses.size(); i2++) {
													synchronized (stopped) {
														if (stopped[0]) return;
													}
													data=query.toPacket();
													data.setAddress(addresses.get(i2));
													data.setPort(5353);
													sender.send(data);
												}
											} catch (Exception e) {
												AnalyticsTracker.logError(e);
											}
										}
									}.start();
								}

								DnsTextRecord textRecord=(DnsTextRecord)textRecords.get(pointerName);
								if (textRecord==null && !discoveredNames.contains("txt:"+pointerName)) {
									discoveredNames.add("txt:"+pointerName);
									// Send text request
									new Thread() {
										@Override
										public void run() {
											try {
												int i2;
												int i3;
												DnsQuery query=new DnsQuery(0, false);
												// Type 16 asks for the TXT record, which holds the
												// key=value pairs parsed later into capabilities.
												query.addQuestion(new DnsQuestion(pointerName, 16, 1));
												DatagramPacket data;
												// Send data via multiple interfaces
												for (i3 = senders.size() > 1 ? 1 : 0; i3 < senders.size(); i3++) {
													synchronized (stopped) {
														if (stopped[0]) return;
													}
													SenderThread sender=senders.get(i3);
													if (sender.bindAddress!=null && sender.bindAddress.getAddress().length!=4) {
														data=query.toPacket();
														data.setAddress(InetAddress.getByName("FF02::FB"));
														data.setPort(5353);
														sender.send(data);
													} else {
														data=query.toPacket();
														data.setAddress(InetAddress.getByName("224.0.0.251"));
														data.setPort(5353);
														sender.send(data);
													}
												}
												Vector<InetAddress> addresses=getQueryAddresses();
												SenderThread sender=senders.get(0);
												for (i2=0; i2<addresses.size(); i2++) {
													synchronized (stopped) {
														if (stopped[0]) return;
													}
													data=query.toPacket();
													data.setAddress(addresses.get(i2));
													data.setPort(5353);
													sender.send(data);
												}
											} catch (Exception e) {
												AnalyticsTracker.logError(e);
											}
										}
									}.start();
								}

								// Send IP request for the service's target host
								if (value!=null) {
									String targetHost=value.getTarget();
									if (address.getAddress().length==4) {
										Vector<InetAddress> addresses=(Vector<InetAddress>)ipv4Addresses.get(targetHost);
										if ((addresses==null) && !discoveredNames.contains("adl4:"+targetHost)) {
											discoveredNames.add("adl4:"+targetHost);
											// Send IPv4 address request
											new Thread() {
												@Override
												public void run() {
													try {
														int i2;
														int i3;
														DnsQuery query=new DnsQuery(0, false);
														query.addQuestion(new DnsQuestion(targetHost, 1, 1));
														DatagramPacket data;
														// Send data via multiple interfaces
														for (i3 = senders.size() > 1 ? 1 : 0; i3 < senders.size(); i3++) {
															synchronized (stopped) {
																if (stopped[0]) return;
															}
															SenderThread sender=senders.get(i3);
															// The A question (type 1) goes only through
															// IPv4-bound senders or senders with a null bind
															// address.
															if (sender.bindAddress==null || sender.bindAddress.getAddress().length==4) {
																data=query.toPacket();
																data.setAddress(InetAddress.getByName("224.0.0.251"));
																data.setPort(5353);
																sender.send(data);
															}
														}
														Vector<InetAddress> addresses=getQueryAddresses();
														SenderThread sender=senders.get(0);
														for (i2=0; i2<addresses.size(); i2++) {
															synchronized (stopped) {
																if (stopped[0]) return;
															}
															data=query.toPacket();
															data.setAddress(addresses.get(i2));
															data.setPort(5353);
															sender.send(data);
														}
													} catch (Exception e) {
														AnalyticsTracker.logError(e);
													}
												}
											}.start();
										}
									} else {
										Vector<InetAddress> addresses=(Vector<InetAddress>)ipv6Addresses.get(targetHost);
										if ((addresses==null) && !discoveredNames.contains("adl6:"+targetHost)) {
											discoveredNames.add("adl6:"+targetHost);
											// Send IPv6 address request
											new Thread() {
												@Override
												public void run() {
													try {
														int i2;
														int i3;
														DnsQuery query=new DnsQuery(0, false);
														query.addQuestion(new DnsQuestion(targetHost, 28, 1));
														DatagramPacket data;
														// Send data via multiple interfaces
														for (i3 = senders.size() > 1 ? 1 : 0; i3 < senders.size(); i3++) {
															synchronized (stopped) {
																if (stopped[0]) return;
															}
															SenderThread sender=senders.get(i3);
															// The AAAA question (type 28) goes only through
															// IPv6-bound senders.
															if (sender.bindAddress!=null && sender.bindAddress.getAddress().length!=4) {
																data=query.toPacket();
																data.setAddress(InetAddress.getByName("FF02::FB"));
																data.setPort(5353);
																sender.send(data);
															}
														}
														Vector<InetAddress> addresses=getQueryAddresses();
														SenderThread sender=senders.get(0);
														for (i2=0; i2<addresses.size(); i2++) {
															synchronized (stopped) {
																if (stopped[0]) return;
															}
															data=query.toPacket();
															data.setAddress(addresses.get(i2));
															data.setPort(5353);
															sender.send(data);
														}
													} catch (Exception e) {
														AnalyticsTracker.logError(e);
													}
												}
											}.start();
										}
									}
								}
							} catch (Exception e) {
								AnalyticsTracker.logError(e);
							}
						}
					}

					// Turn services with known host addresses into printers
					Enumeration en=services.keys();
					while (en.hasMoreElements()) {
						synchronized (stopped) {
							if (stopped[0]) break;
						}
						String domainName=(String)en.nextElement();
						DnsServiceRecord serviceRecord=(DnsServiceRecord)services.get(domainName);
						DnsTextRecord textRecord=(DnsTextRecord)textRecords.get(domainName);
						// IPv4 candidates first, then IPv6
						Vector candidates=new Vector();
						Vector<InetAddress> ipv4Vector=(Vector<InetAddress>)ipv4Addresses.get(serviceRecord.getTarget());
						if (ipv4Vector!=null) candidates.addAll(ipv4Vector);
						Vector<InetAddress> ipv6Vector=(Vector<InetAddress>)ipv6Addresses.get(serviceRecord.getTarget());
						if (ipv6Vector!=null) candidates.addAll(ipv6Vector);
						// No candidate - printer has not responded
						if (candidates.size()==0) continue;
						for (int i=0; i<candidates.size(); i++) {
							try {
								String name=serviceRecord.getName();
								String address_=serviceRecord.getTarget();
								int port=serviceRecord.getPort();
								InetAddress serviceIP=(InetAddress)candidates.get(i);
								String description=serviceIP.getHostAddress();
								boolean alreadyFound=false;
								// Built the same way as the title at 673. For example, target
								// "printer1.local." and name "Office._ipp._tcp.local." give
								// "bonjour_printer1_Office._ipp._tcp.local.".
								String foundTitle="bonjour_"+(address_.indexOf(".")>0 ? address_.substring(0, address_.indexOf(".")) : address_)+"_"+name;
								for (int i4=0; i4<printers.size(); i4++) {
									if (alreadyFound) break;
									for (String id : printers.get(i4).ids) {
										if (id.equals(name) || id.equals(foundTitle)) {
											alreadyFound=true;
											break;
										}
									}
								}
								if (alreadyFound) continue;
								// IPv6 literals are bracketed so they can be placed in a URL
								// before the port, as in "[fe80::1]:631".
								if (serviceIP.getAddress().length!=4) description="["+description+"]";
								// Keep only the first label of the host name
								int dotIndex=address_.indexOf(".");
								if (dotIndex>0) address_=address_.substring(0, dotIndex);

								// printhand services list their printers over HTTP. All other
								// types are built from the SRV and TXT data here.
								if (!name.endsWith("_printhand._tcp.local.")) {
									String rp="";
									String ty="";
									String product="";
									Hashtable<String, String> capabilities=new Hashtable<>();
									byte[] textBytes=textRecord != null ? textRecord.getData() : null;
									if (textBytes!=null) {
										// TXT data is a sequence of length-prefixed key=value strings
										int offset = 0;
										// Each TXT entry is one unsigned length byte followed by
										// that many bytes. A length that runs past the end is
										// clipped to the remaining bytes. For example, bytes
										// {5,'r','p','=','a','b'} give rp = "ab", and offset moves
										// to 6, which ends the loop.
										while (offset+1 < textBytes.length) {
											int next2 = (int)(short)(textBytes[offset] & 0xFF);
											offset++;
											if (offset + next2 > textBytes.length) next2=textBytes.length - offset;
											String parameter=new String(textBytes, offset, next2, "UTF-8");
											int offset2=parameter.indexOf("=");
											String parameterName;
											// An entry without "=" becomes a key with an empty
											// value.
											if(offset2<0) parameterName=parameter; else parameterName=parameter.substring(0, offset2);
											String parameterValue;
											if(offset2<0) parameterValue=""; else parameterValue=parameter.substring(offset2+1);
											if ("rp".equals(parameterName)) rp = parameterValue.trim();
											else if ("ty".equals(parameterName)) ty = parameterValue.trim();
											else if ("note".equals(parameterName)) parameterValue.trim();
											else if ("product".equals(parameterName)) product = parameterValue.trim();
											// Every pair is stored in capabilities; a repeated key
											// keeps the last value.
											capabilities.put(parameterName, parameterValue);
											offset += next2;
										}
									}

									// Ignore generic driver product names
									String productLower = product.toLowerCase();
									// Generic driver names are matched ignoring case. Clearing
									// product makes the model name fall back to ty or to the
									// instance name.
									if (productLower.indexOf("gpl")>=0 || productLower.indexOf("cups")>=0 ||
											productLower.indexOf("generic")>=0 || productLower.indexOf("gutenprint")>=0 ||
											productLower.indexOf("foomatic")>=0 || productLower.indexOf("ghostscript")>=0) {
										product = "";
									}

									ConnectionHolder connection;
									String title = "bonjour_" + address_ + "_" + name;
									// The resource path always starts with "/": "ipp/print"
									// becomes "/ipp/print", and an empty rp becomes "/".
									if(!rp.startsWith("/")) rp="/"+rp;
									if(name.indexOf("._ipp")>0) {
										if(isExcluded("ipp", ty, product, name)) continue;
										if(port==0) port=631;
										connection = new IppPrinter(title, "ipp://"+description+":"+port+rp, printerListener);
									} else if(name.indexOf("._pdl")>0) {
										if(isExcluded("raw", ty, product, name)) continue;
										if(port==0) port=9100;
										connection = new RawPrinter(title, "pdl://"+description+":"+port, printerListener);
									} else if(name.indexOf("._printer")>0) {
										if(isExcluded("lpd", ty, product, name)) continue;
										if(port==0) port=515;
										connection = new LpdPrinter(title, "lpd://"+description+":"+port+rp, printerListener);
									} else {
										if(name.indexOf("._canon-bjnp1")<=0) continue;
										if(isExcluded("bjnp", ty, product, name)) continue;
										connection = new BjnpPrinter(title, "bjnp://"+description+":"+port, printerListener);
									}

									// Check that the printer answers
									try {
										// A failed check on an IPP printer retries the fallback
										// paths in order until one answers. Any other failure, or
										// no fallback answering, sets connection to null. That
										// drops the printer only at 759, after its metadata has
										// been worked out.
										connection.getTransport().checkStatus();
									} catch (Exception e) {
										AnalyticsTracker.logError(e);
										boolean reachable=false;
										// Retry IPP on common resource paths
										if (connection instanceof IppPrinter) {
											// The last path nests rp under "/printers"; for
											// example, rp "/" gives "/printers/".
											String[] defaultSSPaths = new String[]{"/ipp/port1", "/ipp/printer", "/ipp", "/", "/printers"+rp};
											for (String value : defaultSSPaths) {
												// Skip the path already tried
												if (value.equals(rp)) continue;
												connection = new IppPrinter(title, "ipp://" + description + ":" + port + value, printerListener);
												try {
													connection.getTransport().checkStatus();
													reachable=true;
													break;
												} catch (Exception ex) {
													AnalyticsTracker.logError(ex);
												}
											}
										}
										if (!reachable) connection=null;
									}

									// The instance name is the part before the service type. For
									// example, "Office Printer._ipp._tcp.local." gives "Office
									// Printer". A name with none of these types is skipped.
									int typeIndex=name.indexOf("._ipps");
									if (typeIndex<0) typeIndex=name.indexOf("._ipp");
									if (typeIndex<0) typeIndex=name.indexOf("._pdl");
									if (typeIndex<0) typeIndex=name.indexOf("._printer");
									if (typeIndex<0) typeIndex=name.indexOf("._canon-bjnp1");
									if (typeIndex<0) continue;
									String serviceName = name.substring(0, typeIndex).trim();

									// An instance name of the form "type@host" gives both the type and the host
									if(serviceName.indexOf("@")>0) {
										ty = serviceName.substring(0, serviceName.indexOf("@")).trim();
										address_ = serviceName.substring(serviceName.indexOf("@") + 1).trim();
										serviceName = address_;
									} else {
										String inetName=capabilities.get("inetname");
										if(inetName!=null) {
											address_=inetName;
										}
									}
									// The model source is chosen in order: ty from TXT or "@",
									// then product, then the instance name.
									if ("".equals(ty)) ty = product;
									if (!"".equals(ty)) serviceName = ty;
									String model=toModelName(serviceName);

									// product is replaced by the model when product is empty or is
									// a suffix of the model, and driverModel is derived from the
									// result.
									if ("".equals(product) || model.endsWith(product)) product=model;
									String driverModel=toModelName(product);

									// Reduce a full device id to its CMD field
									String USB_CMD = capabilities.get("usb_CMD");
									if(USB_CMD!=null && USB_CMD.startsWith("MFG:")) {
										try {
											int value2=USB_CMD.indexOf("CMD:");
											int value3=USB_CMD.indexOf(";", value2+1);
											if(value3<0) value3 = USB_CMD.length();
											if(value2 > 0) {
												capabilities.put("usb_CMD", USB_CMD.substring(value2 + 4, value3));
											}
										} catch (Exception e) {
											AnalyticsTracker.logError(e);
										}
									}

									if(connection==null) continue;
									final Printer2 p = new Printer2(0);
									p.addTransport(connection);
									p.owner=new UserInfo();
									// This title is what the duplicate check at 621 compares
									// against foundTitle.
									p.ids.add(title);
									p.online=true;
									p.owner.name=address_;
									p.model=model;
									p.title=driverModel;
									p.capabilities=capabilities;
									p.description=description;
									// The add is done under the list's own lock. The printer is
									// then reported through the callback.
									synchronized(printers) {
										printers.add(p);
									}
									callback.onPrinter(p);
								} else {
									// Printers shared by a printhand service are listed over HTTP, IPv4 only
									if (serviceIP.getAddress().length!=4) continue;
									if (port==25654) port=13924;
									String url="http://"+description+":"+port+"/printers";
									Response response=null;
									try {
										response=httpClient.newCall(new Request.Builder().url(url).header("Connection", "close").build()).execute();
										if (response.isSuccessful() && response.body()!=null) {
											Element root=XmlUtils.findElement(XmlUtils.parse(response.body().byteStream()).getDocumentElement(), "printers");
											if (printers!=null) {
												NodeList printerNodes=root.getElementsByTagName("printer");
												for (int i3=0; i3<printerNodes.getLength(); i3++) {
													Element next=(Element)printerNodes.item(i3);
													// Add new entry
													final Printer2 p;
													p = new Printer2(5);
													String id=p.parseDetails(next, name);
													p.addTransport(new PtpPrinter(id, "ptp://"+description+":"+port, next));
													p.online=true;
													p.owner=new UserInfo();
													// For example, "host1.local." becomes "host1" as the
													// owner name.
													if (address_.indexOf(".local")>0) address_=address_.substring(0, address_.indexOf(".local")).trim();
													p.owner.name=address_;
													p.description=description;
													if (bookmarkedPrinters==null || (bookmarkedPrinters.contains(id) || bookmarkedPrinters.contains(id.replace("bonjour_", "")))) {
														synchronized(printers) {
															printers.add(p);
														}
														callback.onPrinter(p);
													}
												}
											}
										}
									} catch (Exception e) {
										AnalyticsTracker.logError(e);
									} finally {
										// The response is closed in finally, so it is also
										// released when parsing fails.
										if(response!=null) response.close();
									}
								}
							} catch (Exception e) {
								AnalyticsTracker.logError(e);
							}
						}
					}
					// Leaves the drain loop, so the outer loop checks the stop flag before waiting
					// for the next batch.
					break;
				}
			}
		}
		synchronized (stopped) {
			// Setting the flag here also stops queryThread and any request threads still sending.
			stopped[0]=true;
		}
		callback.onWarning(getClass().getName());
	}
}
