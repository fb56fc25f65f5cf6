package snmp;

import com.torrofen.printservice.snmp.SNMPBadValueException;

/** An OBJECT IDENTIFIER, written as dotted numbers ("1.3.6.1.2.1.1.5.0"). */
public class SnmpOid {
	final long[] parts;

	public SnmpOid(String oid) throws SNMPBadValueException {
		String[] items = oid.startsWith(".") ? oid.substring(1).split("\\.") : oid.split("\\.");
		if (items.length < 2) throw new SNMPBadValueException("bad OID " + oid);
		parts = new long[items.length];
		try {
			for (int i = 0; i < items.length; i++) {
				parts[i] = Long.parseLong(items[i]);
				if (parts[i] < 0) throw new SNMPBadValueException("bad OID " + oid);
			}
		} catch (NumberFormatException e) {
			throw new SNMPBadValueException("bad OID " + oid);
		}
	}

	SnmpOid(long[] parts) {
		this.parts = parts;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) text.append('.');
			text.append(parts[i]);
		}
		return text.toString();
	}
}
