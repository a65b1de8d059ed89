package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

/**
 * The first-run event ("bas" / "initialize").
 *
 * replace by {@link EventFactory#newEvent(String, String)} through
 * {@link EventCollector#appStart(android.content.Context, Session, EventFactory)}
 */
@Deprecated
@Immutable
public class InitializeEvent extends Event {

	public InitializeEvent(String pageType) {
		super(pageType, "bas", "initialize", null, System.currentTimeMillis());
	}
}
