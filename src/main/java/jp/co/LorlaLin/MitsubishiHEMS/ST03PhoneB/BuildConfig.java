package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "001.001.515";
  public static final int VERSION_CODE = 19;
}
