/*
 * Base for request commands: a subclass gives the path after the base URL, and the shared code
 * adds the query string built from params and the header list before a concrete subclass wraps the
 * result in an HTTP method object. Parameters set through addParameter before getHttpUriRequest
 * end up in that URL.
 */
package jp.quatenex.linecard.android.net;

import android.net.Uri;

import java.util.ArrayList;

import jp.quatenex.linecard.android.util.ResourceUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;

public abstract class AbstractUrlRequest {

    protected ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
    protected ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

    public AbstractUrlRequest() {
    }

    public ArrayList<NameValuePair> getHeaderData() {
        return headers;
    }

    /**
     * 전체 URL 정보를 반환한다.
     * 
     * @return 전체 URL 정보
     */
    public String getRequestURL() {
        return new StringBuilder(getBaseUrl()).append(makePathPart()).toString();
    }

    /**
     * 요청을 통해서 보내질 경로 정보를 반환한다.
     * 
     * @return 요청을 통해서 보내질 경로 정보 
     */
    public String getRequestPath() {
        return makePathPart();
    }

    /**
     * baseURl을 제외한 요청을 통해서 보내질 디렉토리 경로 정보를 반환한다.
     * 
     * @return baseURl을 제외한 디렉토리 경로 정보
     */
    public String getRequestDirWithoutBaseURL() {
        // The path must hold a slash: with none, lastIndexOf gives -1 and substring(0, -1) throws.
        // For "a/b/c.json" the result is "a/b".
        String path = makePathPart();
        int lastSlash = path.lastIndexOf("/");
        return path.substring(0, lastSlash);
    }

    /**
     * 요청을 통해서 보내질 파일명을 반환한다.
     * 
     * @return 요청을 통해서 보내질 파일명
     */
    public String getRequestFile() {
        // For "a/b/c.json" this gives "c.json"; with no slash, lastSlash is -1 so the whole path
        // is returned.
        String path = makePathPart();
        int lastSlash = path.lastIndexOf("/");
        return path.substring(lastSlash + 1);
    }

    protected abstract String makePathPart();

    public boolean isRequireAuthentication() {
        return false;
    }

    public boolean isNeedCookies() {
        return false;
    }

    public boolean isNeedHeaderInfo() {
        return false;
    }

    public abstract boolean isRequireEtag();

    /**
     * Each call returns a new, empty store, so nothing is kept between calls.
     */
    public CookieStore getCookieStore() {
        return new BasicCookieStore();
    }

    public abstract HttpUriRequest getHttpUriRequest();

    protected String makeQueryString() {
        StringBuffer sb = new StringBuffer("");
        if (params == null || params.size() <= 0)
            return sb.toString();

        // Each pair is encoded and followed by "&", and the last "&" is removed afterwards, so a=1
        // and b="x y" give "?a=1&b=x%20y". An empty list gives "" rather than "?".
        sb.append("?");
        for (NameValuePair p : params) {
            sb.append(Uri.encode(p.getName()));
            sb.append("=");
            sb.append(Uri.encode(p.getValue()));
            sb.append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    protected final <T extends HttpRequestBase> T appendHeaders(T preparedRequest) {
        // addHeader appends, so a header here with the same name as a fixed one below is sent
        // twice rather than replaced.
        for (NameValuePair header : headers) {
            preparedRequest.addHeader(header.getName(), header.getValue());
        }

        if (isRequireEtag()) {

            String etagStr = ResourceUtils.getEtagOfRequest(this);
            // An empty ETag string sends no If-None-Match header.
            if (!"".equals(etagStr)) {
                preparedRequest.addHeader("If-None-Match", etagStr);
            }
        }

        preparedRequest.addHeader("Accept", "application/json");
        preparedRequest.addHeader("x-client-id", "2131346180134620029");
        preparedRequest.addHeader("connection", "close");

        return preparedRequest;
    }

    /**
     * 전체 URL 정보를 반환한다.
     * 
     * @return 전체 URL 정보
     */
    protected String makeCompleteUrl() {
        return new StringBuilder(getRequestURL()).append(makeQueryString()).toString();
    }

    public void addParameter(String key, Object value) {
        // Replacing a key keeps its place: with params a, b, c, adding b removes it at index 1 and
        // inserts the new pair there, while a new key gets index size() and goes last. value must
        // be non-null, as toString is called on it.
        int index = removeParameterInternal(key);
        params.add(index, new BasicNameValuePair(key, value.toString()));
    }

    public void removeParameter(String key) {
        removeParameterInternal(key);
    }

    private int removeParameterInternal(String key) {
        int index = 0;
        // Only the first match is removed; the break is also needed because iterating on after a
        // remove would throw ConcurrentModificationException. With no match the loop runs out and
        // size() is returned.
        for (NameValuePair param : params) {
            if (param.getName().equals(key)) {
                params.remove(index);
                break;
            }
            index++;
        }
        return index;
    }

    public static String getBaseUrl() {
        return "http://" + ResourceUtils.getAppConfigProperty("resource.url") + "/linecard-static/1/resources/";
    }
}
