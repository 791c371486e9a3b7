package com.vuforia;

/**
 * Stand-in for one Vuforia search result.
 */
public class TargetSearchResult {

    public boolean isOfType(Type type) {
        return false;
    }
}
