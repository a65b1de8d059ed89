package jp.quatenex.android.commons.nstat;

/**
 * Hands out the session that statistics events are sent under.
 */
public interface SessionFactory {

	/**
	 * The current session, or a new one when there is none or it has expired.
	 */
	Session getSession();
}
