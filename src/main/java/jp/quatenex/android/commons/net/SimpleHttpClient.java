package jp.quatenex.android.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.List;

import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.NotThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.Session;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * <pre>
 * A small HTTP client for requests whose reply body is not needed: each call sends the request,
 * reads the reply to its end, releases the connection and throws when the request failed or the
 * status is not 2xx. A timeout (connect or read) is thrown as {@link SocketTimeoutException}.
 * Call {@link #close()} when done.
 * With a single connection (multiConnection false) an instance must not be used by two threads
 * at once.
 * </pre>
 */
@NotThreadSafe
public class SimpleHttpClient {

	/**
	 * connect and read timeout in ms
	 */
	private static final int TIMEOUT = 10 * 1000;

	private final DefaultHttpClient client;
	private final boolean gzip;
	/**
	 * Sent with every request, ahead of the caller's headers.
	 */
	private final HeaderList defaultHeaders = new HeaderList();

	/**
	 * @param session gives the User-Agent (see {@link HttpClientHelper#makeUserAgent(Session)})
	 * @param multiConnection true for a pooled connection manager, false for a single connection
	 * @param gzip true to ask for gzip replies and decompress them
	 */
	public SimpleHttpClient(Session session, boolean multiConnection, boolean gzip) {
		this.gzip = gzip;
		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, Constants.UTF_8);
		final String userAgent = HttpClientHelper.makeUserAgent(session);
		if (StringUtils.isNotEmpty(userAgent)) {
			HttpProtocolParams.setUserAgent(params, userAgent);
		}
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		final ClientConnectionManager connectionManager;
		if (multiConnection) {
			connectionManager = HttpClientHelper.newMultiClientConnectionManager(params);
		} else {
			ConnManagerParams.setMaxTotalConnections(params, 1);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(1));
			connectionManager = HttpClientHelper.newSingleClientConnectionManager(params);
		}
		client = new DefaultHttpClient(connectionManager, params);

		if (gzip) {
			defaultHeaders.add("Accept-Encoding", "gzip");
		}
	}

	/**
	 * GET. The non-null params are appended to the url as a UTF-8 encoded query.
	 */
	public void getAndConsume(String url, List<Header> headers, NameValuePair... params) throws IOException {
		final NameValuePairList query = new NameValuePairList();
		if (params != null) {
			for (NameValuePair param : params) {
				if (param != null) {
					query.add(param);
				}
			}
		}
		String uri = url;
		if (!query.isEmpty()) {
			uri = url + (url.indexOf('?') < 0 ? '?' : '&') + URLEncodedUtils.format(query, Constants.UTF_8);
		}
		executeAndConsume(new HttpGet(uri), headers);
	}

	/**
	 * POST with the given body.
	 */
	public void postAndConsume(String url, List<Header> headers, HttpEntity entity) throws IOException {
		final HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		executeAndConsume(post, headers);
	}

	/**
	 * Shuts the connection manager down; the instance can't be used afterwards.
	 */
	public void close() {
		client.getConnectionManager().shutdown();
	}

	private void executeAndConsume(HttpUriRequest request, List<Header> headers) throws IOException {
		for (Header header : defaultHeaders) {
			request.addHeader(header);
		}
		if (headers != null) {
			for (Header header : headers) {
				if (header != null) {
					request.addHeader(header);
				}
			}
		}

		final HttpResponse response;
		try {
			response = client.execute(request);
		} catch (ConnectTimeoutException e) {
			final SocketTimeoutException timeout = new SocketTimeoutException(e.getMessage());
			timeout.initCause(e);
			throw timeout;
		}

		HttpEntity entity = response.getEntity();
		try {
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode < 200 || 300 <= statusCode) {
				throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
			}
			if (entity != null) {
				if (gzip && isGzip(entity)) {
					entity = new GzipDecompressingEntity(entity);
				}
				// Read to the end, so a broken reply shows as an exception here.
				final InputStream in = entity.getContent();
				final byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1) {
				}
			}
		} finally {
			// releases the connection for the next request
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}

	private static boolean isGzip(HttpEntity entity) {
		final Header encoding = entity.getContentEncoding();
		return encoding != null && "gzip".equalsIgnoreCase(encoding.getValue());
	}
}
