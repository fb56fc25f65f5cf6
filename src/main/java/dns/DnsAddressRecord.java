package dns;

import java.net.InetAddress;

/** An A (type 1) or AAAA (type 28) record. */
public class DnsAddressRecord extends DnsRecord {
	private final InetAddress address;

	DnsAddressRecord(String name, int type, InetAddress address) {
		super(name, type);
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}
}
