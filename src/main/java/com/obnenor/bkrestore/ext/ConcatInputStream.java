/*
 * Joins streams that arrive over time into one sequential stream. A producer thread adds parts
 * with addInputStream and finally calls lastInputStreamAdded, while a consumer reads. All state is
 * guarded by the object's monitor. current() moves through the parts, closing each one it
 * finishes, and blocks until a new part or the end mark arrives. read and skip limit every call to
 * the bytes left in the current part.
 */
package com.obnenor.bkrestore.ext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads several streams back to back as one, e.g. the parts data.ext4.tar.a, .b, ... of a split
 * backup. Each stream comes with its length, so skip() never runs past a part's end. Until
 * lastInputStreamAdded() says no more parts follow, a reader that has used up the parts waits for
 * the next one.
 */
public class ConcatInputStream extends InputStream {

	private final List<InputStream> streams = new ArrayList<InputStream>();
	private final List<Long> lengths = new ArrayList<Long>();
	/**
	 * Stays -1 until the first part is opened; index + 1 is always the next part to open.
	 */
	private int index = -1;
	/** Bytes still to come from the current stream. */
	private long left;
	private boolean last;

	public synchronized void addInputStream(InputStream in, long length) {
		streams.add(in);
		lengths.add(length);
		notifyAll();
	}

	public synchronized void lastInputStreamAdded() {
		last = true;
		notifyAll();
	}

	/**
	 * The stream to read next, moving past used-up ones; null once the last one is used up.
	 */
	private synchronized InputStream current() throws IOException {
		// A part of length 0 is passed over at once, because left stays 0 and the loop opens the
		// following part.
		while (left <= 0) {
			if (index + 1 < streams.size()) {
				if (index >= 0)
					streams.get(index).close();
				left = lengths.get(++index);
			} else if (last) {
				return null;
			} else {
				try {
					// wait() releases the monitor, so addInputStream and lastInputStreamAdded can
					// run, and their notifyAll wakes this reader.
					wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}
		return streams.get(index);
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		InputStream in = current();
		if (in == null)
			return -1;
		// Never asks for more than the part has left: with left = 3 and len = 10 only 3 bytes are
		// read, and the next call moves on to the following part.
		int n = in.read(b, off, (int) Math.min(len, left));
		if (n == -1) {
			// the part is shorter than its given length: go on with the next one
			left = 0;
			return read(b, off, len);
		}
		left -= n;
		return n;
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		InputStream in = n > 0 ? current() : null;
		if (in == null)
			return 0;
		// Skips at most to the end of the current part and may return less than n, so a caller
		// wanting a larger skip must loop.
		long skipped = in.skip(Math.min(n, left));
		left -= skipped;
		return skipped;
	}

	@Override
	public synchronized void close() throws IOException {
		// Also closes parts that current() has already closed, and parts that were never reached.
		for (InputStream in : streams)
			in.close();
	}
}
