package snmp;

/**
 * An SNMP PDU: its type tag (0xA0 GetRequest, 0xA2 GetResponse...), request id, error status,
 * error index and variable bindings.
 */
public class SnmpMessage {
	final byte type;
	private final int requestId;
	final int errorStatus;
	final int errorIndex;
	private final SnmpVarBindList varBindList;

	public SnmpMessage(byte type, int requestId, int errorStatus, int errorIndex, SnmpVarBindList varBindList) {
		this.type = type;
		this.requestId = requestId;
		this.errorStatus = errorStatus;
		this.errorIndex = errorIndex;
		this.varBindList = varBindList;
	}

	public int getRequestId() {
		return requestId;
	}

	public SnmpVarBindList getVarBindList() {
		return varBindList;
	}
}
