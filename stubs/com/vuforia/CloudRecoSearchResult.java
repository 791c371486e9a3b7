package com.vuforia;

/**
 * Stand-in for a Vuforia cloud recognition result and its tracking rating.
 */
public class CloudRecoSearchResult extends TargetSearchResult {

    private static final Type TYPE = new Type();

    private int trackingRating;

    public static Type getClassType() {
        return TYPE;
    }

    @Override
    public boolean isOfType(Type type) {
        return type == TYPE;
    }

    public int getTrackingRating() {
        return trackingRating;
    }
}
