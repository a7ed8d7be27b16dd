package com.obnenor.bkrestore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Reads several streams one after another as one, e.g. the parts of a split tar archive. Each
 * stream gives at most the length it was added with. A reader waits for more streams until
 * lastInputStreamAdded has been called.
 */
public class ConcatInputStream extends InputStream {
    private final LinkedList<InputStream> streams = new LinkedList<>();
    private final LinkedList<Long> lengths = new LinkedList<>();
    private boolean lastAdded = false;
    private InputStream cur;
    private long left;

    public synchronized void addInputStream(InputStream in, long length) {
        streams.add(in);
        lengths.add(length);
        notifyAll();
    }

    public synchronized void lastInputStreamAdded() {
        lastAdded = true;
        notifyAll();
    }

    // The stream now being read, or null once every stream is used up and no more will come
    private synchronized InputStream current() throws IOException {
        while (cur == null || left == 0) {
            if (cur != null) {
                cur.close();
                cur = null;
            } else if (!streams.isEmpty()) {
                cur = streams.removeFirst();
                left = lengths.removeFirst();
            } else if (lastAdded) {
                return null;
            } else {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return cur;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n <= 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        while (true) {
            InputStream in = current();
            if (in == null)
                return -1;
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
                return n;
            }
            left = 0; // the stream ended before its length: go on with the next one
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (cur != null)
            cur.close();
        for (InputStream in : streams)
            in.close();
        streams.clear();
        lengths.clear();
        lastAdded = true;
    }
}
