package dns;

/** A PTR (type 12) record: a service type pointing to a service instance name. */
public class DnsPointerRecord extends DnsRecord {
	private final String pointerName;

	DnsPointerRecord(String name, String pointerName) {
		super(name, 12);
		this.pointerName = pointerName;
	}

	public String getPointerName() {
		return pointerName;
	}
}
