package jp.quatenex.android.commons;

import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.Phase;

/**
 * <pre>
 * Process-wide application settings, usually filled by {@link AppConfigLoader}.
 * Until then (or when the config file is missing) the values are those the loader falls back to:
 * debug false, phase RELEASE, nstat sendable false, nstat phase RELEASE.
 * </pre>
 */
@ThreadSafe
public final class AppConfig {

	private static volatile boolean debug = false;
	private static volatile Phase phase = Phase.RELEASE;
	private static volatile boolean nstatSendable = false;
	private static volatile Phase nstatPhase = Phase.RELEASE;

	private AppConfig() {
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		AppConfig.debug = debug;
	}

	/**
	 * Never null.
	 */
	public static Phase getPhase() {
		return phase;
	}

	/**
	 * A null phase is taken as RELEASE.
	 */
	public static void setPhase(Phase phase) {
		AppConfig.phase = (phase == null) ? Phase.RELEASE : phase;
	}

	public static boolean isNstatSendable() {
		return nstatSendable;
	}

	public static void setNstatSendable(boolean nstatSendable) {
		AppConfig.nstatSendable = nstatSendable;
	}

	/**
	 * Never null.
	 */
	public static Phase getNstatPhase() {
		return nstatPhase;
	}

	/**
	 * A null phase is taken as RELEASE.
	 */
	public static void setNstatPhase(Phase nstatPhase) {
		AppConfig.nstatPhase = (nstatPhase == null) ? Phase.RELEASE : nstatPhase;
	}
}
