package com.caldefen.android.vguard;

/**
 * Automatic generated Build Information class
 */
public final class BuildConfig {
  /**
   * Flag to indicate if this build is DEBUG version
   */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  /**
   * @deprecated use {@link #LIBRARY_PACKAGE_NAME}
   **/
  @Deprecated public static final String APPLICATION_ID = "com.caldefen.android.vguard";

  /** Library Package Name **/
  public static final String LIBRARY_PACKAGE_NAME = "com.caldefen.android.vguard";

  /** Library Build Type */
  public static final String BUILD_TYPE = "debug";

  /** Library Flavor Type */
  public static final String FLAVOR = "";

  /** Library Version Name */
  public static final String VERSION_NAME = "4.8.6.1";

  /** Library Version Code */
  public static final int VERSION_CODE = 1;

  /** Library Git Hash Value */
  public static final String GIT_HASH = "06e260b";
}
