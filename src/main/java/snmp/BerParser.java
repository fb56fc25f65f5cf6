package snmp;

import com.torrofen.printservice.snmp.SNMPBadValueException;

import java.nio.charset.StandardCharsets;

/** One BER item decoded from bytes: its tag, its value and the offset after it. */
public class BerParser {
	public final int tag;
	public final Object value;
	public final int end;

	private BerParser(int tag, Object value, int end) {
		this.tag = tag;
		this.value = value;
		this.end = end;
	}

	public static BerParser decode(byte[] data, int offset) throws SNMPBadValueException {
		try {
			int tag = data[offset] & 0xFF;
			int position = offset + 1;
			int length = data[position++] & 0xFF;
			if ((length & 0x80) != 0) {
				int count = length & 0x7F;
				if (count == 0 || count > 4) throw new SNMPBadValueException("bad length");
				length = 0;
				for (int i = 0; i < count; i++) length = (length << 8) | (data[position++] & 0xFF);
			}
			int end = position + length;
			if (length < 0 || end > data.length) throw new SNMPBadValueException("item past the end");
			Object value;
			switch (tag) {
				case 0x02: // INTEGER
				case 0x41: // Counter32
				case 0x42: // Gauge32
				case 0x43: // TimeTicks
				case 0x46: // Counter64
					long number = (tag == 0x02 && length > 0 && data[position] < 0) ? -1 : 0;
					for (int i = position; i < end; i++) number = (number << 8) | (data[i] & 0xFF);
					value = number;
					break;
				case 0x04: // OCTET STRING
					value = new String(data, position, length, StandardCharsets.ISO_8859_1);
					break;
				case 0x40: // IpAddress
					StringBuilder ip = new StringBuilder();
					for (int i = position; i < end; i++) ip.append(i > position ? "." : "").append(data[i] & 0xFF);
					value = ip.toString();
					break;
				case 0x05: // NULL
				case 0x80: // noSuchObject
				case 0x81: // noSuchInstance
				case 0x82: // endOfMibView
					value = new SnmpNull();
					break;
				case 0x06: // OBJECT IDENTIFIER
					value = decodeOid(data, position, end);
					break;
				case 0x30: // SEQUENCE
					value = decodeSequence(data, position, end);
					break;
				default:
					if (tag >= 0xA0 && tag <= 0xA8) {
						SnmpVarBindList items = decodeSequence(data, position, end);
						if (items.size() != 4 || !(items.get(3) instanceof SnmpVarBindList)) throw new SNMPBadValueException("bad PDU");
						value = new SnmpMessage((byte) tag, (int) (long) (Long) items.get(0), (int) (long) (Long) items.get(1),
								(int) (long) (Long) items.get(2), (SnmpVarBindList) items.get(3));
					} else {
						value = new String(data, position, length, StandardCharsets.ISO_8859_1);
					}
					break;
			}
			return new BerParser(tag, value, end);
		} catch (ArrayIndexOutOfBoundsException | ClassCastException e) {
			throw new SNMPBadValueException("bad BER data: " + e);
		}
	}

	private static SnmpVarBindList decodeSequence(byte[] data, int position, int end) throws SNMPBadValueException {
		SnmpVarBindList items = new SnmpVarBindList();
		while (position < end) {
			BerParser item = decode(data, position);
			if (item.end > end) throw new SNMPBadValueException("item past its sequence");
			items.add(item.value);
			position = item.end;
		}
		return items;
	}

	private static SnmpOid decodeOid(byte[] data, int position, int end) throws SNMPBadValueException {
		if (position >= end) throw new SNMPBadValueException("empty OID");
		long[] parts = new long[end - position + 1];
		int count = 0;
		long part = 0;
		for (int i = position; i < end; i++) {
			part = (part << 7) | (data[i] & 0x7F);
			if ((data[i] & 0x80) == 0) {
				if (count == 0) {
					parts[count++] = Math.min(part / 40, 2);
					parts[count++] = part - 40 * parts[0];
				} else {
					parts[count++] = part;
				}
				part = 0;
			}
		}
		long[] result = new long[count];
		System.arraycopy(parts, 0, result, 0, count);
		return new SnmpOid(result);
	}
}
