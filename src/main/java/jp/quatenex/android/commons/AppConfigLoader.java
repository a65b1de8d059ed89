package jp.quatenex.android.commons;

import java.io.InputStream;
import java.util.Properties;

import jp.quatenex.android.commons.lang.Phase;

/**
 * <pre>
 * 애플리케이션 설정값을 로드한다.
 * default property file name : {@link #DEFAULT_CONFIG_FILE_NAME}
 * file format : java.util.Properties
 * 
 * ex)
 *    app-config.properties
 *    
 *    debug = true
 *    phase = beta
 * 
 * 설정 지원 값
 *    1. debug
 *    2. phase
 *    3. nstat.sendable
 *    4. nstat.phase
 * </pre>
 *
 * @see jp.quatenex.android.commons.lang.Phase
 */
public final class AppConfigLoader {
	
	public static final String KEY_DEBUG = "debug";
	public static final String KEY_PHASE = "phase";
	
	public static final String KEY_NSTAT_SENDABLE = "nstat.sendable";
	public static final String KEY_NSTAT_PHASE = "nstat.phase";
	
	/**
	 * config 설정파일 경로(AppConfigLoader.class.getClassLoader().getResourceAsStream 에서 읽을수 있는 값)
	 */
	public static final String DEFAULT_CONFIG_FILE_NAME = "app-config.properties";

	private AppConfigLoader() {
	}
	
	public static void initAppConfig() {
		initAppConfig(load());
	}
	
	/**
	 * A null prop leaves AppConfig unchanged. A missing flag, or any value other than "true" in
	 * any case, becomes false. A missing or unknown phase becomes RELEASE.
	 */
	public static void initAppConfig(Properties prop) {
		if (prop == null) {
			return;
		}

		// debug
		AppConfig.setDebug("true".equalsIgnoreCase(prop.getProperty(KEY_DEBUG)));
		
		// phase
		AppConfig.setPhase(Phase.getInstance(prop.getProperty(KEY_PHASE)));
		
		// nstat
		AppConfig.setNstatSendable("true".equalsIgnoreCase(prop.getProperty(KEY_NSTAT_SENDABLE)));
		AppConfig.setNstatPhase(Phase.getInstance(prop.getProperty(KEY_NSTAT_PHASE)));

		// This runs after setDebug, so the new debug value decides whether these lines are
		// printed.
		if (AppConfig.isDebug()) {
			Constants.COMMONS_CORE_LOG_OBJECT.verbose("phase : " + AppConfig.getPhase());
			Constants.COMMONS_CORE_LOG_OBJECT.verbose("nstat sendable : " + AppConfig.isNstatSendable());
			Constants.COMMONS_CORE_LOG_OBJECT.verbose("nstat phase : " + AppConfig.getNstatPhase());
		}
	}
	
	
	public static Properties load() {
		return load(DEFAULT_CONFIG_FILE_NAME);
	}
	
	/**
	 * @param configFileName config file name or path
	 * @return if load config file is fail, return empty Properties instance.
	 */
	public static Properties load(String configFileName) {
		final Properties config = new Properties();
		try (InputStream in = AppConfigLoader.class.getClassLoader().getResourceAsStream(configFileName)) {
			// A missing resource gives a null stream, so Properties.load throws. That is caught
			// and logged, and the empty Properties makes initAppConfig fall back to its defaults.
			config.load(in);
		} catch (Exception e) {
			Constants.COMMONS_CORE_LOG_OBJECT.info(e);
		}
		return config;
	}
}
