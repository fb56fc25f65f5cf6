/*
 * Parses a DNS response in its constructor. It reads the header counts, skips the questions, then
 * turns each answer, authority and additional record into a typed record by its type, keeping
 * unknown types as plain DnsRecord. readShort and readName share the position cursor and check
 * offsets against the packet's end, not the array's length. Any bad read throws, clears the
 * records and leaves valid false; a query returns early with no records.
 */
package dns;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A received DNS response: the answer, authority and additional records in the order they come.
 * A message that is no response or cannot be read is not valid and has no records.
 */
public class DnsMessage {
	private final byte[] data;
	private final int start;
	private final int end;
	private int position;
	private boolean valid = false;
	private final List<DnsRecord> records = new ArrayList<DnsRecord>();

	public DnsMessage(DatagramPacket packet) {
		data = packet.getData();
		start = packet.getOffset();
		// end bounds every read, since the packet's buffer can be longer than its data.
		end = packet.getOffset() + packet.getLength();
		try {
			position = start;
			int flags = readShort(start + 2);
			int questions = readShort(start + 4);
			// The three counts at header offsets 6, 8 and 10 are answer, authority and additional
			// records.
			int count = readShort(start + 6) + readShort(start + 8) + readShort(start + 10);
			// 0x8000 is the QR bit; without it the message is a query and stays invalid.
			if ((flags & 0x8000) == 0) return;
			position = start + 12;
			for (int i = 0; i < questions; i++) {
				readName();
				// 4 skips the question's type and class.
				position += 4;
			}
			for (int i = 0; i < count; i++) {
				String name = readName();
				int type = readShort(position);
				// Offset 8 skips type, class and the four-byte TTL to reach the data length.
				int length = readShort(position + 8);
				int dataStart = position + 10;
				if (dataStart + length > end) throw new IndexOutOfBoundsException("record past the end");
				position = dataStart;
				switch (type) {
					case 1:
					case 28:
						// getByAddress rejects lengths other than 4 or 16, which makes the whole
						// message invalid.
						records.add(new DnsAddressRecord(name, type, InetAddress.getByAddress(Arrays.copyOfRange(data, dataStart, dataStart + length))));
						break;
					case 12:
						records.add(new DnsPointerRecord(name, readName()));
						break;
					case 16:
						records.add(new DnsTextRecord(name, Arrays.copyOfRange(data, dataStart, dataStart + length)));
						break;
					case 33:
						// SRV data is priority and weight, two bytes each, then the port, then the
						// target name.
						int port = readShort(dataStart + 4);
						position = dataStart + 6;
						records.add(new DnsServiceRecord(name, readName(), port));
						break;
					default:
						records.add(new DnsRecord(name, type));
						break;
				}
				// Moving to the data's end keeps parsing in step however far readName advanced.
				position = dataStart + length;
			}
			valid = true;
		} catch (Exception e) {
			records.clear();
		}
	}

	public boolean isValid() {
		return valid;
	}

	public List<DnsRecord> getRecords() {
		return records;
	}

	private int readShort(int offset) {
		if (offset + 2 > end) throw new IndexOutOfBoundsException("short past the end");
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/** Reads a name at position, following compression pointers, and moves past it. */
	private String readName() {
		StringBuilder name = new StringBuilder();
		int offset = position;
		int jumps = 0;
		boolean jumped = false;
		while (true) {
			if (offset >= end) throw new IndexOutOfBoundsException("name past the end");
			int length = data[offset] & 0xFF;
			if ((length & 0xC0) == 0xC0) {
				// A pointer is a 14-bit offset from the message start.
				int target = start + (((length & 0x3F) << 8) | (data[offset + 1] & 0xFF));
				// Only the first pointer moves position; the name in place ends two bytes after
				// it.
				if (!jumped) position = offset + 2;
				jumped = true;
				// More than 64 jumps counts as a loop, so circular pointers cannot hang parsing.
				if (++jumps > 64) throw new IllegalStateException("name pointer loop");
				offset = target;
				continue;
			}
			if (length == 0) {
				if (!jumped) position = offset + 1;
				break;
			}
			if (offset + 1 + length > end) throw new IndexOutOfBoundsException("label past the end");
			name.append(new String(data, offset + 1, length, StandardCharsets.UTF_8)).append('.');
			offset += 1 + length;
		}
		// A name that is only the zero byte is the root, returned as ".".
		return name.length() == 0 ? "." : name.toString();
	}
}
