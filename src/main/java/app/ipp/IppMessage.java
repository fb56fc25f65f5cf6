/*
 * Writes and reads the binary attribute block of an IPP message. write emits the version, the
 * operation, the request id, the operation group, the job group only when it holds attributes, and
 * the end tag. read fills statusCode, requestId and the two attribute lists from a response. Both
 * directions share the same lists, so reading into a message that already holds attributes appends
 * to them. Each attribute goes on the wire as tag, two-byte name length, name bytes, two-byte
 * value length, value bytes.
 */
package app.ipp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An IPP/1.1 request or response (RFC 8010): version, operation id or status code, request id,
 * then the operation and job attribute groups and the end-of-attributes tag. Document data, if
 * any, follows the message on the same stream.
 */
public class IppMessage {
    public static final short OPERATION_PRINT_JOB = 0x0002;
    public static final short OPERATION_GET_PRINTER_ATTRIBUTES = 0x000B;

    private static final byte TAG_OPERATION = 0x01;
    private static final byte TAG_JOB = 0x02;
    private static final byte TAG_END = 0x03;

    public final List<IppAttribute> operationAttributes = new ArrayList<>();
    public final List<IppAttribute> jobAttributes = new ArrayList<>();
    public short operation;
    public short statusCode;
    /**
     * Requests go out with id 1 unless the caller changes it; read overwrites it with the id the
     * response carries.
     */
    public int requestId = 1;

    public IppMessage() {
    }

    public IppMessage(short operation) {
        this.operation = operation;
    }

    public void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Version 1.1: one byte major, one byte minor.
        data.writeShort(0x0101);
        data.writeShort(operation);
        data.writeInt(requestId);
        writeGroup(data, TAG_OPERATION, operationAttributes);
        // An operation such as OPERATION_GET_PRINTER_ATTRIBUTES with no job attributes sends only
        // the operation group before the end tag.
        if (!jobAttributes.isEmpty()) {
            writeGroup(data, TAG_JOB, jobAttributes);
        }
        data.writeByte(TAG_END);
        data.flush();
    }

    private static void writeGroup(DataOutputStream data, byte groupTag, List<IppAttribute> attributes) throws IOException {
        data.writeByte(groupTag);
        for (IppAttribute attribute : attributes) {
            byte[] name = attribute.name.getBytes(StandardCharsets.UTF_8);
            data.writeByte(attribute.tag);
            data.writeShort(name.length);
            data.write(name);
            data.writeShort(attribute.value.length);
            data.write(attribute.value);
        }
    }

    /**
     * Reads a response up to and including the end-of-attributes tag. Attributes of groups other
     * than operation and job are read and dropped.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The version of the response is read and dropped.
        data.readShort();
        statusCode = data.readShort();
        requestId = data.readInt();
        List<IppAttribute> group = null;
        while (true) {
            byte tag = data.readByte();
            if (tag == TAG_END) {
                break;
            }
            // Tags 0x00 to 0x0F are delimiters that open a new group; every other tag starts an
            // attribute.
            if (tag >= 0x00 && tag < 0x10) {
                // Any other group tag, such as printer attributes (0x04), sets group to null, so
                // its attributes are still consumed below to keep the stream aligned.
                group = tag == TAG_OPERATION ? operationAttributes : tag == TAG_JOB ? jobAttributes : null;
                continue;
            }
            // Lengths are read unsigned, so 0 to 65535 bytes each.
            byte[] name = new byte[data.readUnsignedShort()];
            data.readFully(name);
            byte[] value = new byte[data.readUnsignedShort()];
            data.readFully(value);
            if (group != null) {
                group.add(new IppAttribute(tag, new String(name, StandardCharsets.UTF_8), value));
            }
        }
    }
}
