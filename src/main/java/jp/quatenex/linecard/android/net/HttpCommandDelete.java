/*
 * Sends a DELETE to the full URL, with params as the query string and the shared headers appended;
 * subclasses supply only the path.
 */
package jp.quatenex.linecard.android.net;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpCommandDelete extends AbstractUrlRequest {

    public HttpCommandDelete() {
    }

    @Override
    public HttpUriRequest getHttpUriRequest() {
        return super.appendHeaders(new HttpDelete(makeCompleteUrl()));
    }
}
