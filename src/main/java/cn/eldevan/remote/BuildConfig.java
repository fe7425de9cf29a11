package cn.eldevan.remote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.eldevan.remote";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0";
  public static final String SERVICE_URL = "https://relay.service.example";
}
