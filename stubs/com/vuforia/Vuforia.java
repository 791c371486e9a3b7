package com.vuforia;

import android.app.Activity;

/**
 * Stand-in for the Vuforia engine's entry point (camera and tracking engine, not served by any
 * Maven registry). It keeps the init steps the session drives: init() reports
 * INIT_LICENSE_ERROR_MISSING_KEY when setInitParameters was given no key, as the engine does, and
 * 100 (done) otherwise. No camera frames exist, so the registered callback is never called.
 */
public class Vuforia {

    public static final int GL_20 = 2;

    public static final int INIT_ERROR_DEVICE_NOT_SUPPORTED = -2;
    public static final int INIT_ERROR_NO_CAMERA_ACCESS = -3;
    public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;
    public static final int INIT_LICENSE_ERROR_INVALID_KEY = -5;
    public static final int INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT = -6;
    public static final int INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT = -7;
    public static final int INIT_LICENSE_ERROR_CANCELED_KEY = -8;
    public static final int INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH = -9;
    public static final int INIT_LICENSE_ERROR_UNKNOWN_ERROR = -10;

    private static String licenseKey;

    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    public static void setInitParameters(Activity activity, int flags, String key) {
        licenseKey = key;
    }

    /** One call finishes the whole init: 100 with a key, the missing-key error without one. */
    public static int init() {
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            return INIT_LICENSE_ERROR_MISSING_KEY;
        }
        return 100;
    }

    public static void deinit() {
    }

    public static void registerCallback(UpdateCallbackInterface object) {
    }

    public static boolean setHint(long hint, int value) {
        return true;
    }

    public static boolean setFrameFormat(int format, boolean enabled) {
        return true;
    }

    public static boolean requiresAlpha() {
        return false;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }
}
