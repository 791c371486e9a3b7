package com.vuforia;

/**
 * Stand-in for the Vuforia three-component float vector.
 */
public class Vec3F {

    private float[] data = new float[3];

    public void setData(float[] data) {
        this.data = data.clone();
    }
}
