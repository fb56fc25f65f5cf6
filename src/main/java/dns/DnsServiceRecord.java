package dns;

/** An SRV (type 33) record: the host and port of a service instance. */
public class DnsServiceRecord extends DnsRecord {
	private final String target;
	private final int port;

	DnsServiceRecord(String name, String target, int port) {
		super(name, 33);
		this.target = target;
		this.port = port;
	}

	public String getTarget() {
		return target;
	}

	public int getPort() {
		return port;
	}
}
