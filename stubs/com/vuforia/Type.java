package com.vuforia;

/**
 * Stand-in for the Vuforia class-type handle used to ask trackers and results for their kind.
 * Each kind is one instance, compared by identity.
 */
public class Type {

    Type() {
    }
}
