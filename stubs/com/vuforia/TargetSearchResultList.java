package com.vuforia;

import java.util.ArrayList;

/**
 * Stand-in for the Vuforia list of cloud search results.
 */
public class TargetSearchResultList {

    private final ArrayList<TargetSearchResult> results = new ArrayList<>();

    public boolean empty() {
        return results.isEmpty();
    }

    public TargetSearchResult at(int index) {
        return results.get(index);
    }
}
