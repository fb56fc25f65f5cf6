package dns;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A DNS query message. With unicastResponse the questions ask an mDNS responder to answer the
 * sender directly (the top bit of the class).
 */
public class DnsQuery {
	private final int id;
	private final boolean unicastResponse;
	private final List<DnsQuestion> questions = new ArrayList<DnsQuestion>();

	public DnsQuery(int id, boolean unicastResponse) {
		this.id = id;
		this.unicastResponse = unicastResponse;
	}

	public void addQuestion(DnsQuestion question) {
		questions.add(question);
	}

	/** The encoded message in a packet without address; the caller sets address and port. */
	public DatagramPacket toPacket() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeShort(out, id);
		writeShort(out, 0);
		writeShort(out, questions.size());
		writeShort(out, 0);
		writeShort(out, 0);
		writeShort(out, 0);
		for (DnsQuestion question : questions) {
			for (String label : question.name.split("\\.")) {
				if (label.length() == 0) continue;
				byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
				out.write(Math.min(bytes.length, 63));
				out.write(bytes, 0, Math.min(bytes.length, 63));
			}
			out.write(0);
			writeShort(out, question.type);
			writeShort(out, question.cls | (unicastResponse ? 0x8000 : 0));
		}
		byte[] data = out.toByteArray();
		return new DatagramPacket(data, data.length);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write((value >> 8) & 0xFF);
		out.write(value & 0xFF);
	}
}
