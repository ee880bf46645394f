package ru.dalsanor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.dalsanor.android";

  public static final String BUILD_TYPE = "release";

  public static final String DEFAULT_API_BASE_URL = "https://service.example";

  public static final String DEFAULT_GATEWAY_HOST = "gateway-test.example";

  public static final int DEFAULT_GATEWAY_PORT = 7444;

  public static final String PRODUCTION_APP_DOWNLOAD_URL = "https://service.example/updates/android/packages/app-0.3.11.apk";

  public static final boolean SHOW_PRODUCTION_MIGRATION_PROMPT = false;

  public static final String UPDATE_MANIFEST_PATH = "/updates/android/prod/latest.json";

  public static final int VERSION_CODE = 15;

  public static final String VERSION_NAME = "0.3.11";
}
