package app.momentum.spaces;

/** Build-time configuration constants. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.momentum.spaces";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "spaces";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.1.0-rebuild.12";

  public static final String EDITION = "spaces";
  public static final boolean MOMENTUM_GATES_CAMERA = true;
  public static final boolean TABLET = false;

  // -Dmomentum.core and -Dmomentum.watch point the app at another Core and Watch (tests, the start).
  public static final String CORE_ORIGIN = System.getProperty("momentum.core", "https://api.service.example");
  public static final String LIBRARY_ORIGIN = "https://education.service.example/library";
  public static final String EDUCATION_ORIGIN = "https://education.service.example";
  public static final String WATCH_ORIGIN = System.getProperty("momentum.watch", "https://watch.service.example");
  public static final String PAY_ORIGIN = "";
  public static final String ID_ACCOUNT_URL = "https://id.service.example/account?app=spaces";
  public static final String ID_REGISTRATION_URL = "https://id.service.example/?app=spaces#register";

  public static final boolean PUSH_CONFIGURED = true;
}
