package dns;

/**
 * One question of a DNS query: a name ("printer.local." or "_ipp._tcp.local."), a record type and a
 * class (1 = IN).
 */
public class DnsQuestion {
	final String name;
	final int type;
	final int cls;

	public DnsQuestion(String name, int type, int cls) {
		this.name = name;
		this.type = type;
		this.cls = cls;
	}
}
