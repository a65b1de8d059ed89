package jp.quatenex.linecard.android.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * The app's HTTP client: an {@link HttpClient} with the given user agent and 20 second connect and
 * read timeouts, over a single connection. Each instance is used by one thread at a time and must
 * be closed when done. While curl logging is enabled, every request is logged as a curl command
 * line.
 */
public final class AndroidHttpClient implements HttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 20 * 1000;

    private final HttpClient delegate;

    /** Log tag of the curl logging, null while it is disabled. */
    private volatile String curlLogTag;
    private volatile int curlLogLevel;

    /**
     * Creates a client that sends the given user agent.
     * 
     * @param userAgent the User-Agent header value
     * @return a new client, to be closed by the caller
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager manager = new SingleClientConnManager(params, schemeRegistry);
        return new AndroidHttpClient(new DefaultHttpClient(manager, params));
    }

    private AndroidHttpClient(HttpClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Releases the connection. The client can not be used afterwards.
     */
    public void close() {
        getConnectionManager().shutdown();
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /**
     * Logs each following request as a curl command line.
     * 
     * @param name the log tag
     * @param level the log priority, as {@link Log} defines it
     */
    public void enableCurlLogging(String name, int level) {
        curlLogLevel = level;
        curlLogTag = name;
    }

    public void disableCurlLogging() {
        curlLogTag = null;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        logCurl(null, request);
        return delegate.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        logCurl(null, request);
        return delegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        logCurl(target, request);
        return delegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        logCurl(target, request);
        return delegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException {
        logCurl(null, request);
        return delegate.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
            HttpContext context) throws IOException {
        logCurl(null, request);
        return delegate.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException {
        logCurl(target, request);
        return delegate.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
        logCurl(target, request);
        return delegate.execute(target, request, responseHandler, context);
    }

    private void logCurl(HttpHost target, HttpRequest request) throws IOException {
        String tag = curlLogTag;
        if (tag != null) {
            Log.println(curlLogLevel, tag, toCurl(target, request));
        }
    }

    /**
     * Example: a POST of "a=1" to http://host/p with no headers gives
     * curl -X POST --data-ascii "a=1" "http://host/p".
     * A body that can not be read twice is left out.
     */
    private static String toCurl(HttpHost target, HttpRequest request) throws IOException {
        StringBuilder builder = new StringBuilder("curl -X ").append(request.getRequestLine().getMethod());

        for (Header header : request.getAllHeaders()) {
            builder.append(" --header \"").append(header.toString().trim()).append('"');
        }

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null && entity.isRepeatable()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                entity.writeTo(stream);
                builder.append(" --data-ascii \"").append(stream.toString()).append('"');
            }
        }

        String uri = request.getRequestLine().getUri();
        if (target != null && uri.startsWith("/")) {
            uri = target.toURI() + uri;
        }
        builder.append(" \"").append(uri).append('"');
        return builder.toString();
    }
}
