package app.veil.browser;

/** Auto-generated build constants for Veil. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "app.veil.browser";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

  // Hub URL Veil connects to
  public static final String HUB_URL = "https://203.0.113.10:9443";
  // lowercase hex SHA-256 fingerprint of the Hub certificate
  public static final String HUB_FINGERPRINT = "391048d3852ad3392c90c32fc0b1ab30e6d899a5495f23c94ea5649ea641b827";
}
