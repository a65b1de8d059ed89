/*
 * ArrayList of request parameters in which string pairs are wrapped in BasicNameValuePair. The add
 * overloads change the list in place, and each append calls the matching add and returns this for
 * chaining; e.g. new NameValuePairList().append("a","1").append("b","2") holds two pairs in that
 * order.
 */
package jp.quatenex.android.commons.net;

import java.util.ArrayList;

import jp.quatenex.android.commons.annotation.NotThreadSafe;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@NotThreadSafe
public class NameValuePairList extends ArrayList<NameValuePair> {

	private static final long serialVersionUID = 8858917074268334427L;

	public NameValuePairList() {
	}

	public NameValuePairList(int initialCapacity) {
		super(initialCapacity);
	}

	public NameValuePairList(String key, String value) {
		add(key, value);
	}

	public NameValuePairList(NameValuePair... items) {
		add(items);
	}

	public void add(String key, String value) {
		add(new BasicNameValuePair(key, value));
	}

	public void add(NameValuePair... items) {
		// A null or empty array adds nothing.
		if (items != null && items.length > 0) {
			for (int i = 0, len = items.length; i < len; ++i) {
				add(items[i]);
			}
		}
	}

	public NameValuePairList append(String key, String value) {
		add(key, value);
		return this;
	}

	public NameValuePairList append(NameValuePair item) {
		add(item);
		return this;
	}

	public NameValuePairList append(NameValuePair... items) {
		add(items);
		return this;
	}
}
