/*
 * Wraps an HTTP client built with an app-specific User-Agent, logging the method and URI of each
 * request before passing it on unchanged. The User-Agent is computed once when the class loads and
 * shared by all instances, while each instance owns its own client, which close releases.
 */
package jp.quatenex.linecard.android.net;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.util.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpClientWrapper {

    private static final String USER_AGENT;
    static {
        PackageManager manager = CardApplication.getInstance().getPackageManager();
        String pkgName = CardApplication.getInstance().getPackageName();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        String versionName = info.versionName;

        String locale = CardApplication.getInstance().getResources().getConfiguration().locale.toString();
        // Underscores become hyphens, so en_US is written en-US.
        locale = locale.replace("_", "-");

        String product = "androidapp.linecard";

        // Yields the form product/versionName (Linux; U; Android sdkInt; locale; model
        // Build/buildId), with the SDK level as an integer rather than a release name.
        USER_AGENT = String.format("%s/%s (Linux; U; Android %s; %s; %s Build/%s)", product, versionName,
                Build.VERSION.SDK_INT, locale, Build.MODEL, Build.ID);
    }

    /**
     * Created with each wrapper and held until close; no client is shared between wrappers.
     */
    private final AndroidHttpClient delegate = AndroidHttpClient.newInstance(USER_AGENT);

    public static String getUserAgent() {
        return USER_AGENT;
    }

    public void close() {
        delegate.close();

    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    public void enableCurlLogging() {
        delegate.enableCurlLogging("curl", Log.DEBUG);
    }

    public void disableCurlLogging() {
        delegate.disableCurlLogging();
    }

    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /**
     * Every execute overload logs first, so the line appears even if the request then fails with
     * an IOException.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        logExecute(request);
        return delegate.execute(request);
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        logExecute(request);
        return delegate.execute(request, context);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        logExecute(request);
        return delegate.execute(target, request);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        logExecute(request);
        return delegate.execute(target, request, context);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException {
        logExecute(request);
        return delegate.execute(request, responseHandler);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
            HttpContext context) throws IOException {
        logExecute(request);
        return delegate.execute(request, responseHandler, context);
    }

    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler) throws IOException {
        logExecute(request);
        return delegate.execute(target, request, responseHandler);
    }

    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
        logExecute(request);
        return delegate.execute(target, request, responseHandler, context);
    }

    private void logExecute(HttpRequest request) {
        // The line reads, for example, "GET Querying : " followed by the URI from the request
        // line.
        Logger.d(request.getRequestLine().getMethod() + " Querying : "
                + request.getRequestLine().getUri());
    }
}
