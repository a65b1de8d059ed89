/*
 * Wraps a gzip-compressed HTTP entity so callers read decompressed bytes. getContent creates one
 * GZIPInputStream on first call and returns that same stream afterwards; consumeContent closes it
 * before consuming the wrapped entity.
 */
package jp.quatenex.android.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.NotThreadSafe;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

@NotThreadSafe
public class GzipDecompressingEntity extends HttpEntityWrapper {

	private volatile GZIPInputStream gzipIn;

	public GzipDecompressingEntity(HttpEntity entity) {
		super(entity);
	}

	@Override
	public void consumeContent() throws IOException {
		final GZIPInputStream in = gzipIn;
		if (in != null) {
			try {
				in.close();
			} catch (Exception ignore) {
				Constants.COMMONS_CORE_LOG_OBJECT.verbose(ignore);
			}
		}
		wrappedEntity.consumeContent();
	}

	@Override
	public InputStream getContent() throws IOException {
		final GZIPInputStream gzipIn;
		if (this.gzipIn != null) {
			gzipIn = this.gzipIn;
		} else {
			final InputStream wrappedIn = wrappedEntity.getContent();
			gzipIn = new GZIPInputStream(wrappedIn);
			this.gzipIn = gzipIn;
		}
		return gzipIn;
	}

	@Override
	public long getContentLength() {
		// The decompressed size is not known in advance, so -1 is reported.
		return -1;
	}
}
