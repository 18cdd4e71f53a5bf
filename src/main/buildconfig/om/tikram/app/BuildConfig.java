package om.tikram.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("${tikram.debug}");
  public static final String APPLICATION_ID = "om.tikram.app";
  public static final String BUILD_TYPE = "${tikram.buildType}";
  public static final int VERSION_CODE = ${tikram.versionCode};
  public static final String VERSION_NAME = "${tikram.versionName}";
  public static final String TIKRAM_BACKEND = "${tikram.backend}";
  public static final String TIKRAM_BASE_URL = "${tikram.baseUrl}";
  public static final String TIKRAM_COMMIT = "${tikram.commit}";
  public static final boolean TIKRAM_FEEDBACK = ${tikram.feedback};
  public static final String TIKRAM_LITHIUM_BASE_URL = "${tikram.lithiumBaseUrl}";
  public static final String TIKRAM_LITHIUM_SERVER_PUBKEY = "${tikram.lithiumServerPubkey}";
  public static final String TIKRAM_MAP_KEY = "${tikram.mapKey}";
  public static final String TIKRAM_MAP_STYLE = "${tikram.mapStyle}";
  public static final String TIKRAM_SERVER = "${tikram.server}";
  public static final String TIKRAM_SERVER_PUBKEY = "${tikram.serverPubkey}";
  public static final String TIKRAM_TRANSPORT = "${tikram.transport}";
}
