package com.pelsatia.caroke;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.caroke";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 628;
  public static final String VERSION_NAME = "0.3.628+f5c4a38";
  public static final boolean CAROKE_PUBLIC = true;
  public static final String CAROKE_CF_ACCESS_CLIENT_ID = "";
  public static final String CAROKE_CF_ACCESS_CLIENT_SECRET = "";
  public static final String CAROKE_INVITE_SERVER_URL = "https://invite-server.example";
  public static final String CAROKE_MIRROR_LAN_URL = "";
  public static final String CAROKE_MIRROR_URL = "";
  public static final String CAROKE_OPENLIST_LAN_URL = "";
  public static final String CAROKE_OPENLIST_PASSWORD = "";
  public static final String CAROKE_OPENLIST_ROOT = "";
  public static final String CAROKE_OPENLIST_URL = "";
  public static final String CAROKE_OPENLIST_USERNAME = "";
  public static final String CAROKE_SHARED_KEY = "";
}
