package app.bramezo.relay;

/**
 * 빌드 설정 — APK 빌드 시점에 고정되는 값.
 *  - BASE_URL: 릴레이 서버 주소
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "app.bramezo.relay";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";

    public static final String BASE_URL = "https://relay-service.example";
}
