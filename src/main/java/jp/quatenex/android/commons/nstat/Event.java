package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

/**
 * One statistics event as {@link EventCollector} queues and posts it. Built by {@link EventFactory}.
 */
@Immutable
public class Event {

	public final String pageType;
	public final String areaCode;
	public final String itemCode;
	/**
	 * Content information; may be null, in which case it is left out of the post.
	 */
	public final String docId;
	/**
	 * Creation time in ms since the epoch (UTC).
	 */
	public final long utcTimestamp;

	protected Event(String pageType, String areaCode, String itemCode, String docId, long utcTimestamp) {
		this.pageType = pageType;
		this.areaCode = areaCode;
		this.itemCode = itemCode;
		this.docId = docId;
		this.utcTimestamp = utcTimestamp;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append(getClass().getSimpleName()).append('{')
				.append("pageType").append('=').append(pageType)
				.append(',').append("areaCode").append('=').append(areaCode)
				.append(',').append("itemCode").append('=').append(itemCode)
				.append(',').append("docId").append('=').append(docId)
				.append(',').append("utcTimestamp").append('=').append(utcTimestamp)
				.append('}');
		return sb.toString();
	}
}
