package com.vuforia;

/**
 * Stand-in for the Vuforia device settings: orientation changes are accepted and ignored.
 */
public class Device {

    private static final Device instance = new Device();

    public static Device getInstance() {
        return instance;
    }

    public void setConfigurationChanged() {
    }
}
