package com.vuforia;

/**
 * Stand-in for the Vuforia class-type handle used to ask trackers and results for their kind.
 */
public class Type {

    private final String name;

    Type(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
