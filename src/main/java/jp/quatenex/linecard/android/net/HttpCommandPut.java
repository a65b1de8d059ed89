/*
 * Makes the PUT half of a body-carrying command: the URL includes the query string and shared
 * headers, and the base class adds the body.
 */
package jp.quatenex.linecard.android.net;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;

public abstract class HttpCommandPut extends AbstractModifiableHttpCommand { 
    
    public HttpCommandPut() {
	}
			
	@Override
    protected HttpEntityEnclosingRequestBase makeAdaptableRequest() {
		return super.appendHeaders(new HttpPut(makeCompleteUrl()));
	}
}
