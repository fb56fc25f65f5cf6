package snmp;

/** One variable binding: the sequence of an OID and its value. */
public class SnmpVarBind extends SnmpVarBindList {
	public SnmpVarBind(SnmpOid oid, Object value) {
		add(oid);
		add(value);
	}
}
