/*
 * Sends a GET to the full URL with the query string and shared headers; subclasses supply only the
 * path.
 */
package jp.quatenex.linecard.android.net;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpCommandGet extends AbstractUrlRequest {

    public HttpCommandGet() {
    }

    @Override
    public HttpUriRequest getHttpUriRequest() {
        return super.appendHeaders(new HttpGet(makeCompleteUrl()));
    }
}
