package org.bouncycastle.asn1;

import java.io.IOException;

public abstract class z_2 extends t_2 {

    static final g0_2 b = new g0_2(z_2.class, 20) {
        @Override
        t_2 d(l1_2 reader) {
            return z_2.x(reader.A());
        }
    };

    final byte[] a;

    z_2(byte[] octets, boolean clone) {
        this.a = clone ? util.ByteArrays.copy(octets) : octets;
    }

    static z_2 x(final byte[] octets) {
        return new r1_2(octets, false);
    }

    @Override
    public final int hashCode() {
        return util.ByteArrays.hash(a);
    }

    @Override
    final boolean m(t_2 other) {
        if (!(other instanceof z_2)) {
            return false;
        }
        z_2 octets = (z_2)other;
        return util.ByteArrays.areEqual(a, octets.a);
    }

    @Override
    final void n(s_2 out, boolean withTag) throws IOException {
        out.o(withTag, 20, a);
    }

    @Override
    final boolean o() {
        return false;
    }

    @Override
    final int r(boolean withTag) {
        return s_2.g(withTag, a.length);
    }

    @Override
    public String toString() {
        return y();
    }

    public final String y() {
        return util.HexCodec.encode(a);
    }

}
