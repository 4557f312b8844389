/*
 * Holds shared compile-time constants: a debug flag set to false and two tag strings.
 */
package com.gardavex.snapmeup.constant;

public class GeneralConstant {

    public static final boolean IS_DEBUG_MODE = false;
    public static final String LOG_DEBUG_TAG = "snapmeup.debug";

    public static final String ADVIEW_DEBUG_TAG = "com.gardavex.snapmeup.tag.adview_debug";
}
