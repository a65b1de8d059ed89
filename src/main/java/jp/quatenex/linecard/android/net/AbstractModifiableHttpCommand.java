/*
 * Builds a request that carries a body: a subclass supplies the method object with its URL and
 * headers already set, then the entity, and the two are joined here.
 */
package jp.quatenex.linecard.android.net;

import java.io.UnsupportedEncodingException;

import jp.quatenex.linecard.android.util.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;

public abstract class AbstractModifiableHttpCommand extends AbstractUrlRequest {

    @Override
    public HttpUriRequest getHttpUriRequest() {
        HttpEntityEnclosingRequestBase request = makeAdaptableRequest();

        HttpEntity entity;
        try {
            // If the entity can't be encoded, the request is still returned, with an empty
            // BasicHttpEntity as its body instead of failing.
            entity = makeHttpEntity();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.e("Something wrong in making HTTP Entity during request - " + e);
            entity = new BasicHttpEntity();
        }
        request.setEntity(entity);

        return request;
    }

    protected abstract HttpEntityEnclosingRequestBase makeAdaptableRequest();

    public abstract HttpEntity makeHttpEntity() throws UnsupportedEncodingException;

    /**
     * Body-carrying commands never send If-None-Match, because appendHeaders checks this before
     * adding it.
     */
    @Override
    public boolean isRequireEtag() {
        return false;
    }
}
