package com.amazonaws.ivs.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.amazonaws.ivs.player";
  public static final String BUILD_TYPE = "release";
  public static final String PLAYERCORE_LIB = "playercore";
}
