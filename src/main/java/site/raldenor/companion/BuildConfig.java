package site.raldenor.companion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "site.raldenor.companion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.4.5";
  public static final String DEFAULT_API = System.getProperty("companion.api", "https://api.companion.example");
  public static final String DEFAULT_WS = System.getProperty("companion.ws", "wss://api.companion.example/v1/companion/ws");
}
