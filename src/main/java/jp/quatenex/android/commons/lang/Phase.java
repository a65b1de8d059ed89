package jp.quatenex.android.commons.lang;

/**
 * <pre>
 * 어플리케이션 구동환경 정보
 * </pre>
 */
public enum Phase {
	
	/** LOCAL */
	LOCAL,
	/** ALPHA */
	ALPHA,
	/** BETA */
	BETA,
	/** RELEASE */
	RELEASE;

	public final String lowerCaseName;

	private Phase() {
		// For example, "beta" for BETA.
		lowerCaseName = name().toLowerCase();
	}

	/**
	 * string value : "local", "alpha", "beta", "release"<br>
	 * 
	 * 그외값은 RELEASE로 설정됨
	 */
	public static Phase getInstance(String value) {
		// A null value makes toUpperCase throw, and an unknown name makes valueOf throw. Both fall
		// back to RELEASE, and matching ignores case.
		try {
			return valueOf(value.toUpperCase());
		} catch (Exception e) {
			return RELEASE;
		}
	}
}
