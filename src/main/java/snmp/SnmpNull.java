package snmp;

/** The NULL value; also stands for noSuchObject, noSuchInstance and endOfMibView answers. */
public class SnmpNull {
	@Override
	public String toString() {
		return "null";
	}
}
