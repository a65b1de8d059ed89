package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

/**
 * The app start event ("bas" / "launch").
 *
 * replace by {@link EventFactory#newEvent(String, String)} through
 * {@link EventCollector#appStart(android.content.Context, Session, EventFactory)}
 */
@Deprecated
@Immutable
public class LaunchEvent extends Event {

	public LaunchEvent(String pageType) {
		super(pageType, "bas", "launch", null, System.currentTimeMillis());
	}
}
