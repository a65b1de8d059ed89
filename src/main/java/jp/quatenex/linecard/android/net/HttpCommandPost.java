/*
 * Makes the POST half of a body-carrying command: the URL includes the query string and shared
 * headers, and the base class then adds the body.
 */
package jp.quatenex.linecard.android.net;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

public abstract class HttpCommandPost extends AbstractModifiableHttpCommand {

    public HttpCommandPost() {
    }

    @Override
    protected HttpEntityEnclosingRequestBase makeAdaptableRequest() {
        return super.appendHeaders(new HttpPost(makeCompleteUrl()));
    }
}
