package com.valnevio.turbo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valnevio.turbo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionOfficialMobile";
  public static final int VERSION_CODE = 360;
  public static final String VERSION_NAME = "3.6.0";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  // Field from product flavor: production
  public static final String ENV = "production";
  // Field from product flavor: mobile
  public static final String DEVICE = "mobile";
  // Field from product flavor: official
  public static final String DISTRIBUTION = "official";
  // Field from the variant
  public static final String FLAVOR_device = DEVICE;
  // Field from the variant
  public static final String FLAVOR_distribution = DISTRIBUTION;
  // Field from the variant
  public static final String FLAVOR_env = ENV;
}
