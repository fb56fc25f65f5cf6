package dns;

/** A TXT (type 16) record; the data is its raw sequence of length-prefixed strings. */
public class DnsTextRecord extends DnsRecord {
	private final byte[] data;

	DnsTextRecord(String name, byte[] data) {
		super(name, 16);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
