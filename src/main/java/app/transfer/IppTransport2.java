/*
 * Runs one IPP exchange as an HTTP/1.1 POST over the byte transport it wraps. sendRequest makes a
 * single send call on that transport and does all its I/O inside the handler callback. It writes
 * fixed request headers and streams the IPP request through a chunked encoder filled by the
 * exchange. It then reads the status line and headers and hands the body to the exchange to parse,
 * chunk-decoded when the response headers say chunked. The printer URI it reports is a constant
 * that matches the POST target.
 */
package app.transfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class IppTransport2 extends IppTransport {
    /**
     * Byte channel for every request; the HTTP framing below is written and parsed directly on the
     * streams it hands to the handler.
     */
    private final BluetoothTransportBase transport;

    public IppTransport2(String name, String address, BluetoothTransportBase transport) {
        super(name, address);
        this.transport = transport;
    }

    @Override
    String getPrinterUri() {
        // Constant whatever name or address the constructor got; it matches the POST path and Host
        // header written in sendRequest.
        return "ipp://localhost/ipp/print";
    }

    @Override
    void sendRequest(final IppTransport.IppExchange exchange) throws IOException {
        transport.send(new BluetoothTransportBase.StreamHandler() {
            @Override
            public void handle(OutputStream output, InputStream input) throws IOException {
                // With chunked transfer encoding no Content-Length is sent, so the IPP body can be
                // streamed without knowing its size first.
                output.write("POST /ipp/print HTTP/1.1\r\n".getBytes());
                output.write("Host: localhost\r\n".getBytes());
                output.write("Connection: close\r\n".getBytes());
                output.write("User-Agent: printhand-ipp-usb\r\n".getBytes());
                output.write("Content-Type: application/ipp\r\n".getBytes());
                output.write("Transfer-Encoding: chunked\r\n".getBytes());
                output.write("\r\n".getBytes());
                output.flush();

                // Request body is sent with HTTP chunked transfer encoding
                OutputStream chunkedStream = new OutputStream() {
                    // Collects body bytes until 16384 are gathered or a flush occurs; count is the
                    // number of valid bytes at its front.
                    private final byte[] buffer = new byte[16384];
                    private int count = 0;
                    private boolean finished = false;

                    // Called from close; emits any buffered data and then the zero-length last
                    // chunk, and the finished flag makes repeat calls do nothing.
                    public void finish() throws IOException {
                        if (!finished) {
                            this.flushBuffer();
                            this.writeLastChunk();
                            finished = true;
                        }
                    }

                    protected void flushBuffer() throws IOException {
                        if (count > 0) {
                            output.write(Integer.toHexString(count).getBytes());
                            output.write("\r\n".getBytes());
                            output.write(buffer, 0, count);
                            output.write("\r\n".getBytes());
                            count = 0;
                        }
                    }

                    @Override
                    public void close() throws IOException {
                        this.finish();
                        output.close();
                    }

                    // Sends the pending buffer and the caller's bytes together as one chunk
                    // instead of copying them through the buffer, then empties the buffer.
                    protected void writeChunk(byte[] b, int off, int len) throws IOException {
                        output.write(Integer.toHexString(count + len).getBytes());
                        output.write("\r\n".getBytes());
                        output.write(buffer, 0, count);
                        output.write(b, off, len);
                        output.write("\r\n".getBytes());
                        count = 0;
                    }

                    protected void writeLastChunk() throws IOException {
                        output.write("0".getBytes());
                        output.write("\r\n".getBytes());
                        output.write("\r\n".getBytes());
                    }

                    @Override
                    public void flush() throws IOException {
                        this.flushBuffer();
                        output.flush();
                    }

                    @Override
                    public void write(int b) throws IOException {
                        // The buffer never stays full, because reaching 16384 bytes flushes at
                        // once; count is therefore always below the length before each store.
                        buffer[count++] = (byte)b;
                        if (count == buffer.length) {
                            this.flushBuffer();
                        }
                    }

                    @Override
                    public void write(byte[] b) throws IOException {
                        this.write(b, 0, b.length);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        if (len >= buffer.length - count) {
                            writeChunk(b, off, len);
                        } else {
                            System.arraycopy(b, off, buffer, count, len);
                            count += len;
                        }
                    }
                };

                // The terminating zero chunk is written here, after the request body.
                exchange.writeRequest(chunkedStream);
                // flush sends the buffered remainder as a final data chunk but not the end marker,
                // which the next line writes.
                chunkedStream.flush();
                output.write("0\r\n\r\n".getBytes());
                output.flush();

                // Shared by the header parsing and the chunk decoder below, so both consume the
                // same buffered bytes in order.
                final DataInputStream dataInput = new DataInputStream(new BufferedInputStream(input, 16384));

                // The first line is the HTTP status line; null means the peer closed without
                // replying.
                String line = dataInput.readLine();
                if (line == null) {
                    throw new IOException("Can't connect to printer.");
                } else if (line.startsWith("HTTP/1.1 200")) {
                    boolean chunkedStream1 = false;

                    // Reads headers up to the blank line, leaving dataInput at the start of the
                    // body. A header counts as chunked only if one line contains both words.
                    while ((line = dataInput.readLine()) != null && line.length() != 0) {
                        if (line.toLowerCase(Locale.ROOT).contains("transfer-encoding") &&
                            line.toLowerCase(Locale.ROOT).contains("chunked")) {
                            chunkedStream1 = true;
                        }
                    }

                    // Decodes a chunked HTTP response body
                    InputStream inputChunked = new InputStream() {
                        private boolean first = true;
                        private boolean ended = false;
                        private int chunkSize;
                        private int chunkRead;

                        private int readChunkSize() throws IOException {
                            if (!first) {
                                int cr = dataInput.read();
                                int lf = dataInput.read();
                                if (cr != 13 || lf != 10) {
                                    throw new IOException("CRLF expected at end of chunk");
                                }
                            }

                            String header = dataInput.readLine();
                            if (header == null) {
                                throw new IOException("Chunked stream ended unexpectedly");
                            }

                            int semicolon = header.indexOf(59);
                            if (semicolon < 0) {
                                semicolon = header.length();
                            }

                            try {
                                return Integer.parseInt(header.substring(0, semicolon), 16);
                            } catch (NumberFormatException ex) {
                                throw new IOException("Bad chunk header");
                            }
                        }

                        // Moves on to the next chunk and resets the read count; size zero marks
                        // the end, after which every read returns -1.
                        private void nextChunk() throws IOException {
                            this.chunkSize = this.readChunkSize();
                            if (this.chunkSize < 0) {
                                throw new IOException("Negative chunk size");
                            } else {
                                this.first = false;
                                this.chunkRead = 0;
                                if (this.chunkSize == 0) {
                                    this.ended = true;
                                }

                            }
                        }

                        @Override
                        public int read() throws IOException {
                            if (this.ended) {
                                return -1;
                            } else {
                                if (this.chunkRead >= this.chunkSize) {
                                    this.nextChunk();
                                    if (this.ended) {
                                        return -1;
                                    }
                                }

                                ++this.chunkRead;
                                return dataInput.read();
                            }
                        }

                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            if (this.ended) {
                                return -1;
                            } else {
                                if (this.chunkRead >= this.chunkSize) {
                                    this.nextChunk();
                                    if (this.ended) {
                                        return -1;
                                    }
                                }

                                // Never reads past the chunk end, so the CRLF after the data stays
                                // for readChunkSize. Example: chunk size 10 with 4 already read
                                // and len 100 reads at most 6 bytes.
                                len = Math.min(len, this.chunkSize - this.chunkRead);
                                int count = dataInput.read(b, off, len);
                                this.chunkRead += count;
                                return count;
                            }
                        }

                        @Override
                        public int read(byte[] b) throws IOException {
                            return this.read(b, 0, b.length);
                        }

                        @Override
                        public void close() throws IOException {
                            // Closing the DataInputStream also closes the buffered stream and the
                            // transport input beneath it.
                            dataInput.close();
                        }
                    };
                    // Without a chunked header the body is read raw from dataInput until the
                    // transport ends it.
                    if (!chunkedStream1) {
                        inputChunked = dataInput;
                    }

                    exchange.readResponse(inputChunked);
                } else {
                    // Reports the text after the first space, so a status line of HTTP/1.1 404 Not
                    // Found reports 404 Not Found. Any line not starting with HTTP/1.1 200 fails,
                    // other 2xx codes included.
                    throw new IOException("Can't connect to printer. HTTP error " +
                        line.substring(line.indexOf(" ") + 1));
                }
            }
        });
    }
}
