package snmp;

import com.torrofen.printservice.snmp.SNMPBadValueException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An SNMP message: version (0 = SNMPv1), community and PDU; encode() gives its BER bytes.
 */
public class BerCodec {
	private final int version;
	private final String community;
	private final SnmpMessage pdu;

	public BerCodec(int version, String community, SnmpMessage pdu) {
		this.version = version;
		this.community = community;
		this.pdu = pdu;
	}

	/** From the decoded value of a received message's outer sequence. */
	public BerCodec(Object message) throws SNMPBadValueException {
		if (!(message instanceof SnmpVarBindList) || ((SnmpVarBindList) message).size() != 3
				|| !(((SnmpVarBindList) message).get(2) instanceof SnmpMessage)) {
			throw new SNMPBadValueException("not an SNMP message");
		}
		SnmpVarBindList items = (SnmpVarBindList) message;
		version = (int) (long) (Long) items.get(0);
		community = String.valueOf(items.get(1));
		pdu = (SnmpMessage) items.get(2);
	}

	public SnmpMessage getPdu() {
		return pdu;
	}

	public byte[] encode() throws SNMPBadValueException {
		SnmpVarBindList message = new SnmpVarBindList();
		message.add((long) version);
		message.add(community);
		message.add(pdu);
		return encode(message);
	}

	private static byte[] encode(Object value) throws SNMPBadValueException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		int tag;
		if (value instanceof Number) {
			tag = 0x02;
			long number = ((Number) value).longValue();
			int size = 1;
			while (size < 8 && (number >> (8 * size - 1)) != 0 && (number >> (8 * size - 1)) != -1) size++;
			for (int i = size - 1; i >= 0; i--) content.write((int) (number >> (8 * i)) & 0xFF);
		} else if (value instanceof String) {
			tag = 0x04;
			byte[] bytes = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
			content.write(bytes, 0, bytes.length);
		} else if (value instanceof SnmpNull) {
			tag = 0x05;
		} else if (value instanceof SnmpOid) {
			tag = 0x06;
			long[] parts = ((SnmpOid) value).parts;
			writeSubId(content, parts[0] * 40 + parts[1]);
			for (int i = 2; i < parts.length; i++) writeSubId(content, parts[i]);
		} else if (value instanceof SnmpVarBindList) {
			tag = 0x30;
			for (Object item : (SnmpVarBindList) value) {
				byte[] bytes = encode(item);
				content.write(bytes, 0, bytes.length);
			}
		} else if (value instanceof SnmpMessage) {
			SnmpMessage message = (SnmpMessage) value;
			tag = message.type & 0xFF;
			for (Object item : new Object[]{(long) message.getRequestId(), (long) message.errorStatus, (long) message.errorIndex, message.getVarBindList()}) {
				byte[] bytes = encode(item);
				content.write(bytes, 0, bytes.length);
			}
		} else {
			throw new SNMPBadValueException("cannot encode " + value);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.size();
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) out.write((length >> (8 * i)) & 0xFF);
		}
		byte[] bytes = content.toByteArray();
		out.write(bytes, 0, bytes.length);
		return out.toByteArray();
	}

	private static void writeSubId(ByteArrayOutputStream out, long value) {
		int count = 1;
		while (count < 10 && (value >> (7 * count)) != 0) count++;
		for (int i = count - 1; i >= 0; i--) out.write((int) ((value >> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
	}
}
