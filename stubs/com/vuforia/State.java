package com.vuforia;

/**
 * Stand-in for one Vuforia tracking state (a camera frame and what was tracked in it).
 */
public class State {

    private final Frame frame = new Frame();

    public Frame getFrame() {
        return frame;
    }
}
