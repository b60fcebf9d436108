package wales.skill.ci;

/**
 * Build-time constants for this APK, including the CI API endpoint it talks to.
 */
public final class BuildConfig {
	public static final String APPLICATION_ID = "wales.skill.ci";
	public static final String BUILD_TYPE = "release";
	public static final String VERSION_NAME = "0.4.0";
	public static final int VERSION_CODE = 5;

	public static final boolean DEBUG = false;

	public static final String CI_API_BASE = "https://ci.example/api";
}
