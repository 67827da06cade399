package com.alvavex.svenbenny.whitelabelapplication;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selecciones";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 17035;
  public static final String VERSION_NAME = "2.0.1";
  public static final boolean PLOT_PROJECTS_ENABLED = false;
  public static final String MANIFEST_GIT_SHA = "e10073d";
  // SvenBenny library version.
  public static final String SVENBENNY_VERSION = "8.3.8";
}
