package com.vuforia;

/**
 * Stand-in for a Vuforia tracker: it is started and stopped, and tracks nothing.
 */
public class Tracker {

    public boolean start() {
        return true;
    }

    public void stop() {
    }
}
