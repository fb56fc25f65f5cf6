package app.ipp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One IPP attribute: value tag, name (empty for additional values and collection members) and
 * the encoded value; integers and enums are four bytes big-endian, text is UTF-8.
 */
public class IppAttribute {
    public final byte tag;
    public final String name;
    public final byte[] value;

    public IppAttribute(byte tag, String name, byte[] value) {
        this.tag = tag;
        this.name = name;
        this.value = value;
    }

    public IppAttribute(byte tag, String name, String value) {
        this(tag, name, value.getBytes(StandardCharsets.UTF_8));
    }

    public IppAttribute(byte tag, String name, int value) {
        this(tag, name, ByteBuffer.allocate(4).putInt(value).array());
    }
}
