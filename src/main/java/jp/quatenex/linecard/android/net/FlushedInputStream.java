package jp.quatenex.linecard.android.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for BitmapFactory.decodeStream. A plain skip on a network stream may skip fewer
 * bytes than asked before the stream ends; this one keeps skipping, reading a byte when skip makes
 * no progress, until n bytes are skipped or the stream ends.
 */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            if (bytesSkipped == 0L) {
                if (read() < 0) {
                    break; // end of stream
                }
                bytesSkipped = 1; // one byte read
            }
            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }
}
