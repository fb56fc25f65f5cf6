package dns;

/**
 * A resource record of a DNS answer; records of the types read here are DnsAddressRecord (1, 28),
 * DnsPointerRecord (12), DnsTextRecord (16) and DnsServiceRecord (33).
 */
public class DnsRecord {
	private final String name;
	private final int type;

	DnsRecord(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/** The owner name with a trailing dot, e.g. "Office._ipp._tcp.local.". */
	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
