/*
 * ArrayList of HTTP headers whose name/value constructor and add overload wrap each pair in a
 * BasicHeader.
 */
package jp.quatenex.android.commons.net;

import java.util.ArrayList;

import jp.quatenex.android.commons.annotation.NotThreadSafe;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

@NotThreadSafe
public class HeaderList extends ArrayList<Header> {

	private static final long serialVersionUID = 4207685825608488457L;

	public HeaderList() {
	}

	public HeaderList(int initialCapacity) {
		super(initialCapacity);
	}

	public HeaderList(String name, String value) {
		add(name, value);
	}

	public HeaderList(Header... items) {
		// A null or empty array leaves the list empty.
		if (items != null && items.length > 0) {
			for (int i = 0, len = items.length; i < len; ++i) {
				add(items[i]);
			}
		}
	}

	public void add(String name, String value) {
		add(new BasicHeader(name, value));
	}
}
