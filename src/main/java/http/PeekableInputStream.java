/*
 * Wraps an input stream to give one byte of lookahead. peek reads one byte and stores it without
 * consuming it, and each read method returns that stored byte first. The stored byte, including an
 * end-of-stream -1, stays until a read takes it.
 */
package http;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class allows for 1-byte lookahead at the input stream, to see if there is another byte
 * to read without advancing the stream.
 */
public class PeekableInputStream extends InputStream {
    private boolean hasPeeked;
    private int peekedByte;

    private InputStream in;

    public PeekableInputStream(InputStream in) {
        this.in = in;
    }

    public int peek() {
        try {
            int b;
            // Repeated peeks return the same stored byte without reading any further.
            if (!hasPeeked) {
                b = in.read();
                peekedByte = b;
                hasPeeked = true;
            } else {
                b = peekedByte;
            }
            return b;
        } catch (Throwable t) {
            // peek declares no checked exception, so an IOException from the wrapped stream is
            // rethrown unchecked through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    @Override
    public int read() throws IOException {
        int b;
        if (!hasPeeked) {
            b = in.read();
        } else {
            b = peekedByte;
            hasPeeked = false;
        }
        return b;
    }

    @Override
    public String toString() {
        return String.format("PeekableInputStream(in=%s, peeked=%b, peekedByte=%d)", in.toString(), hasPeeked, peekedByte);
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (!hasPeeked) {
            return in.read(buffer, off, len);
        }
        else {
            if (peekedByte == -1) {
                // the peek already hit the end of the stream
                hasPeeked = false;
                return -1;
            }
            buffer[off] = (byte) peekedByte;
            hasPeeked = false;
            // After placing the peeked byte, the rest is read into the remaining len - 1 slots,
            // and the returned count includes that byte; for example, with len 4 and 3 bytes from
            // the wrapped stream this returns 4, and at end of stream it returns 1.
            int l = in.read(buffer, off + 1, len - 1);
            return l == -1 ? 1 : l + 1;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Generic erasure removes the cast, so the throwable is thrown unchanged while the
        // language treats it as unchecked; the RuntimeException return type only lets callers
        // write throw.
        throw (T)throwable;
    }
}
