package com.torneren.V3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torneren.V3.intl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Halocam_Auto";
  public static final int VERSION_CODE = 20013;
  public static final String VERSION_NAME = "2.1.3";
  public static final boolean IS_TEST_BUILD = false;
}
