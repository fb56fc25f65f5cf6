/*
 * Runs the I/O side of a native process identified by a DrvRuntime handle. The constructor wraps
 * three adopted descriptors as stdin, stdout and stderr streams. pipeOutput starts a thread that
 * copies stdout, or stderr alone, into a caller's stream through an 8 KB buffer. Unless stderr
 * alone is piped, it also starts a second thread that collects stderr lines as text. waitForOutput
 * and waitForIdle poll those threads, so pipeOutput must run before either of them, and destroy
 * and waitForExit hand the handle back to the runtime.
 */
package com.torrofen.drv;

import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DrvProcess {

	private DrvRuntime r;
	/**
	 * Opaque id of the process inside the runtime; it is only passed back to procDestroy and
	 * procWait.
	 */
	private long handle;
	private final OutputStream stdin;
	private final InputStream stdout;
	private final InputStream stderr;
	
	private Thread t = null;
	private Thread errThread = null;
	/**
	 * Holds bytes read but not yet written to the target stream; 8 KB is twice the 4 KB read
	 * chunk, so after one flush the next chunk always fits.
	 */
	private byte[] buffer = new byte[8 * 1024];
	private int bufferCount = 0;
	/**
	 * Set by the pipe thread around each blocking read, under the thread object's lock;
	 * waitForIdle reads both fields under the same lock to tell a stalled read from an active one.
	 */
	private boolean reading = false;
	private long lastReadTime = 0;

	/**
	 * Last IOException the pipe thread hit while reading or writing; it stays null when copying
	 * ended normally at end of stream.
	 */
	private Exception error = null;

	/**
	 * Filled line by line by the stderr thread and read by getErrorText, and both lock on this
	 * builder.
	 */
	private StringBuilder errorText = new StringBuilder();

	/**
	 * backchannelFds must hold at least three descriptors, used as stdin, stdout and stderr in
	 * that order; adoptFd makes each ParcelFileDescriptor the owner of its descriptor.
	 */
	public DrvProcess(DrvRuntime runtime, long handle, int[] backchannelFds) {
		this.r = runtime;
		this.handle = handle;

		final ParcelFileDescriptor stdinPfd = ParcelFileDescriptor.adoptFd(backchannelFds[0]);
		// close is overridden so that the owning ParcelFileDescriptor is closed too, inside
		// finally so this happens even when the stream's own close throws; the two streams below
		// do the same.
		stdin = new FileOutputStream(stdinPfd.getFileDescriptor()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					stdinPfd.close();
				}
			}
		};

		final ParcelFileDescriptor stdoutPfd = ParcelFileDescriptor.adoptFd(backchannelFds[1]);
		stdout = new FileInputStream(stdoutPfd.getFileDescriptor()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					stdoutPfd.close();
				}
			}
		};

		final ParcelFileDescriptor stderrPfd = ParcelFileDescriptor.adoptFd(backchannelFds[2]);
		stderr = new FileInputStream(stderrPfd.getFileDescriptor()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					stderrPfd.close();
				}
			}
		};
	}

	/**
	 * stderrOnly picks stderr as the source and skips the separate stderr collector;
	 * removeClearScreen makes each flush split the output at the REMOVE_AT sequences.
	 */
	public void pipeOutput(final OutputStream out, final boolean stderrOnly, final boolean removeClearScreen) {
		t = new Thread() {

			/*
			 * Byte sequences at which the buffered output is split and flushed separately:
			 * ESC [ K 0x02 0x00 0x00 and the string "<?xml ".
			 */
			private final byte[][] REMOVE_AT = { {0x1B, 0x5B, 0x4B, 0x02, 0, 0},
					/* <?xml */ {0x3C, 0x3F, 0x78, 0x6D, 0x6C, 0x20}};

			private boolean matchesAt(byte[] data, int start, int size, byte[] match) {
				if (start + match.length > size) return true;

				for (int i = 0; i < match.length; i++) {
					if (data[start + i] != match[i]) return false;
				}

				return true;
			}

			private boolean matchesAny(byte[] data, int start, int size, byte[]...matches) {
				for (byte[] match : matches) {
					if (matchesAt(data, start, size, match)) return true;
				}

				return false;
			}

			@Override
			public void run() {
				try {
					byte[] tmpBuffer = new byte[4 * 1024];
					int res;

					// Copies until read returns -1 at end of stream; a chunk that would not fit
					// makes the buffer flush first, and a failed flush ends the thread with error
					// already set.
					while ((res = readChunk(tmpBuffer)) != -1) {
						if (bufferCount + res > buffer.length) {
							if (!flushBuffer()) {
								return;
							}
						}
						System.arraycopy(tmpBuffer, 0, buffer, bufferCount, res);
						bufferCount += res;
					}

					// Writes whatever the last chunks left in the buffer, then out.flush pushes
					// everything to the target.
					flushBuffer();

					out.flush();
				} catch (IOException e) {
					error = e;
				} finally {
					// In stderr-only mode no collector thread owns stderr, so this thread closes
					// it once copying ends.
					if (stderrOnly) {
						try {
							stderr.close();
						} catch (IOException e) {
						}
					}
				}
			}

			// Here this is the pipe thread object itself, the same object that waitForIdle locks
			// on as t.
			private int readChunk(byte[] b) throws IOException {
				synchronized (this) {
					reading = true;
					lastReadTime = System.currentTimeMillis();
				}

				InputStream in = stderrOnly ? stderr : stdout;

				int read = in.read(b);

				synchronized (this) {
					reading = false;
				}

				return read;
			}

			// On an IOException it stores the exception in error and returns false, which makes
			// run stop; on success the buffer is emptied and true is returned.
			private boolean flushBuffer() {

				try {
					if (removeClearScreen) {
						int start = 0;
						// Each time a REMOVE_AT sequence starts at i with bytes pending before it,
						// those pending bytes are written and flushed, so the bytes from i on go
						// out in a separate write.
						for (int i = 0; i < bufferCount; i++) {
							if (start < i && matchesAny(buffer, i, bufferCount, REMOVE_AT)) {
								out.write(buffer, start, i - start);
								out.flush();
								start = i;
							}
						}

						// Writes the tail after the last split point, with no flush of its own.
						if (start < bufferCount) {
							out.write(buffer, start, bufferCount - start);
						}
					} else {
						out.write(buffer, 0, bufferCount);
					}
					// Reset only after a successful write, so after a failure the bytes stay in
					// the buffer.
					bufferCount = 0;
					return true;
				} catch (IOException e) {
					error = e;
					return false;
				}
			}
		};
		t.start();

		// When stdout is piped, this thread reads stderr to its end and appends each line plus a
		// newline to errorText; any read error just ends the loop, and stderr is closed either
		// way.
		if (!stderrOnly) {
			errThread = new Thread() {
				@Override
				public void run() {
					try {
						BufferedReader br = new BufferedReader(new InputStreamReader(stderr));
						String line;
						while ((line = br.readLine()) != null) {
							synchronized (errorText) {
								errorText.append(line).append("\n");
							}
						}
					} catch (Exception e) {
					} finally {
						try {
							stderr.close();
						} catch (IOException e) {
						}
					}
				}
			};
			errThread.start();
		}


	}

	/**
	 * Busy-waits with yield until the pipe thread has ended, and the stderr thread too if one was
	 * started; t is null until pipeOutput runs.
	 */
	public void waitForOutput() {
		while (t.isAlive()) Thread.yield();
		while (errThread != null && errThread.isAlive()) Thread.yield();
	}

	// Waits until the pipe thread has ended or has been blocked in a read for more than 10 ms.
	public void waitForIdle() {
		while (t.isAlive()) {
			boolean busy;
			synchronized (t) {
				// For example, a read that started 15 ms ago and has not yet returned counts as
				// idle and ends the wait, while a read started 5 ms ago still counts as busy.
				busy = !reading || System.currentTimeMillis() - lastReadTime <= 10;
			}
			if (busy) {
				Thread.yield();
			} else {
				break;
			}
		}
	}

	public void destroy() {
		// Passes the handle to the runtime's procDestroy; the streams and threads here are not
		// touched.
		r.procDestroy(handle);
	}

	/**
	 * Returns the stderr lines gathered so far, each followed by a newline; it stays empty in
	 * stderr-only mode, because no collector runs then.
	 */
	public String getErrorText() {
		synchronized (errorText) {
			return errorText.toString();
		}
	}

	public Exception getError() {
		return error;
	}

	/**
	 * Reading this stream directly competes with a running pipe thread that reads the same stream.
	 */
	public InputStream getStdout() {
		return stdout;
	}

	public OutputStream getStdin() {
		return stdin;
	}

	/**
	 * Decodes, with the platform default charset, only the bytes still waiting in the buffer;
	 * after a successful final flush this is an empty string.
	 */
	public String getOutputText() {
		return new String(buffer, 0, bufferCount);
	}

	public int waitForExit() {
		// Returns, unchanged, what procWait reports for this handle.
		return r.procWait(handle);
	}
	
}
