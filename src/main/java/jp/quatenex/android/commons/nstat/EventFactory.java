package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

/**
 * Makes events of one page type, each stamped with the time it was made.
 */
@Immutable
public class EventFactory {

	protected final String pageType;

	public EventFactory(String pageType) {
		this.pageType = pageType;
	}

	/**
	 * An event with no docId.
	 */
	public Event newEvent(String areaCode, String itemCode) {
		return newEvent(areaCode, itemCode, null);
	}

	public Event newEvent(String areaCode, String itemCode, String docId) {
		return new Event(pageType, areaCode, itemCode, docId, System.currentTimeMillis());
	}
}
