package com.vuforia;

/**
 * Stand-in for the Vuforia camera device. No camera is opened: it keeps whether it was
 * initialised, so selecting a video mode or starting fails before init, as on the engine.
 */
public class CameraDevice {

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice instance = new CameraDevice();

    private boolean initialized;

    public static CameraDevice getInstance() {
        return instance;
    }

    public synchronized boolean init() {
        initialized = true;
        return true;
    }

    public synchronized boolean deinit() {
        initialized = false;
        return true;
    }

    public synchronized boolean selectVideoMode(int index) {
        return initialized;
    }

    public synchronized boolean start() {
        return initialized;
    }

    public synchronized boolean stop() {
        return true;
    }

    // Modes 0 (normal) to 4 (macro) exist.
    public synchronized boolean setFocusMode(int focusMode) {
        return focusMode >= 0 && focusMode <= 4;
    }

    public synchronized boolean setFlashTorchMode(boolean on) {
        return initialized;
    }
}
