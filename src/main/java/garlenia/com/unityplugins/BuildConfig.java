package garlenia.com.unityplugins;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "garlenia.com.unityplugins";
  public static final String BUILD_TYPE = "debug";
}
