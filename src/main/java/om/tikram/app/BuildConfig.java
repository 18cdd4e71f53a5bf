package om.tikram.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "om.tikram.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 600;
  public static final String VERSION_NAME = "600";
  public static final String TIKRAM_BACKEND = "live";
  public static final String TIKRAM_BASE_URL = "https://api.backend.example/v1";
  public static final String TIKRAM_COMMIT = "e8bb758b344300980197ba6c8dd63f93997e5540";
  public static final boolean TIKRAM_FEEDBACK = true;
  public static final String TIKRAM_LITHIUM_BASE_URL = "https://api.backend.example/v1";
  public static final String TIKRAM_LITHIUM_SERVER_PUBKEY = "0306e4d256c3b7d5fc8bcffe0b7b9bab02dd9ef5bf450b955f9201654520c876ee";
  public static final String TIKRAM_MAP_KEY = "";
  public static final String TIKRAM_MAP_STYLE = "osm";
  public static final String TIKRAM_SERVER = "lithium";
  public static final String TIKRAM_SERVER_PUBKEY = "0306e4d256c3b7d5fc8bcffe0b7b9bab02dd9ef5bf450b955f9201654520c876ee";
  public static final String TIKRAM_TRANSPORT = "rest";
}
