package com.vuforia;

/**
 * Stand-in for a Vuforia camera frame: only its time stamp.
 */
public class Frame {

    private final double timeStamp = System.nanoTime() / 1e9;

    public double getTimeStamp() {
        return timeStamp;
    }
}
