package com.obnenor.bkrestore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parts of a split archive one after another as one stream. Each part is read up to the
 * length it was added with; lastInputStreamAdded() says no more parts will come.
 */
public class ConcatInputStream extends InputStream {
    private final List<InputStream> streams = new ArrayList<>();
    private final List<Long> lengths = new ArrayList<>();
    private boolean last;
    private int current;
    private long left;

    public void addInputStream(InputStream in, long length) {
        if (last) throw new IllegalStateException("last input stream already added");
        streams.add(in);
        lengths.add(length);
        if (streams.size() == 1) left = length;
    }

    public void lastInputStreamAdded() {
        last = true;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (current < streams.size()) {
            int n = left > 0 ? streams.get(current).read(b, off, (int) Math.min(len, left)) : -1;
            if (n > 0) {
                left -= n;
                return n;
            }
            streams.get(current).close();
            if (++current < streams.size()) left = lengths.get(current);
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        for (; current < streams.size(); current++) streams.get(current).close();
    }
}
