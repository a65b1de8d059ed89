package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * <pre>
 * Process-wide entry point of the statistics module.
 * {@link #init(Context, String, int)} is called once from Application.onCreate; after that the
 * session, the event factory and {@link #click(String, String, String)} can be used anywhere.
 * </pre>
 */
@ThreadSafe
public final class NstatFactory {

	private static volatile SessionFactory sessionFactory;
	private static volatile EventFactory eventFactory;

	private NstatFactory() {
	}

	/**
	 * The page type is also the application id of the sessions (user agent, referer and the
	 * app-version table of {@link NstatDB}).
	 */
	public static void init(Context context, String pageType, int nstatVer) {
		sessionFactory = new SessionFactoryImpl(context, pageType, nstatVer);
		eventFactory = new EventFactory(pageType);
	}

	public static Session getSession() {
		return sessionFactory.getSession();
	}

	public static EventFactory getEventFactory() {
		return eventFactory;
	}

	/**
	 * Queues a click event of the current session in {@link EventCollector}.
	 */
	public static void click(String areaCode, String itemCode, String docId) {
		EventCollector.click(getSession(), eventFactory.newEvent(areaCode, itemCode, docId));
	}
}
