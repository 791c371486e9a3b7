package com.vuforia;

/**
 * Stand-in for a Vuforia trackable object target.
 */
public class ObjectTarget {
}
