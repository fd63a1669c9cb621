package com.drarotec.verbanr;

/**
 * Build-time constants; getVersionName and the startup log read VERSION_NAME.
 */
public final class BuildInfo {

    /** Build type: release or debug. */
    public static final String BUILD_TYPE = "release";

    /** Whether this is a debug build. */
    public static final boolean DEBUG = false;

    /** Package name of the ANR Verb library. */
    public static final String PACKAGE_NAME = "com.drarotec.verbanr";

    /** ANR Verb Version name. */
    public static final String VERSION_NAME = "1.0.14";
}
