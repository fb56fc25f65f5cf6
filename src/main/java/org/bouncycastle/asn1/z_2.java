/*
 * Defines an ASN.1 primitive that holds raw bytes under universal tag number 20 and is always
 * encoded as primitive with a definite length. Equality and hashCode compare the byte contents,
 * and toString gives them as hex. The static type object rebuilds instances from implicitly tagged
 * octet content through x.
 */
package org.bouncycastle.asn1;

import java.io.IOException;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

public abstract class z_2 extends ASN1Primitive {

    static final ASN1UniversalType b = new ASN1UniversalType(z_2.class, 20) {
        @Override
        ASN1Primitive fromImplicitPrimitive(DEROctetString reader) {
            return z_2.x(reader.getOctets());
        }
    };

    final byte[] a;

    z_2(byte[] octets, boolean clone) {
        // With clone true the bytes are copied, so later changes to the caller's array do not
        // reach this object; x passes false and shares the array.
        this.a = clone ? Arrays.clone(octets) : octets;
    }

    static z_2 x(final byte[] octets) {
        return new z_2(octets, false) {};
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(a);
    }

    @Override
    final boolean asn1Equals(ASN1Primitive other) {
        if (!(other instanceof z_2)) {
            return false;
        }
        z_2 octets = (z_2)other;
        return Arrays.areEqual(a, octets.a);
    }

    @Override
    final void encode(ASN1OutputStream out, boolean withTag) throws IOException {
        out.writeEncodingDL(withTag, 20, a);
    }

    @Override
    final boolean encodeConstructed() {
        return false;
    }

    @Override
    final int encodedLength(boolean withTag) {
        // Must agree with encode. Example: 3 bytes with the tag give 1 tag byte, 1 length byte and
        // 3 content bytes, 5 in all.
        return ASN1OutputStream.getLengthOfEncodingDL(withTag, a.length);
    }

    @Override
    public String toString() {
        return y();
    }

    public final String y() {
        return Hex.toHexString(a);
    }

}
