package at.rallevex.android.kontomanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "at.rallevex.android.kurier";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "kurier";
    public static final int VERSION_CODE = 205;
    public static final String VERSION_NAME = "2.2.5";
}
