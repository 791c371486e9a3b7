package com.vuforia;

/**
 * Stand-in for the result of one target finder update: a status and the results found.
 */
public class TargetFinderQueryResult {

    private final int status;
    private final TargetSearchResultList results;

    TargetFinderQueryResult(int status, TargetSearchResultList results) {
        this.status = status;
        this.results = results;
    }

    public int getStatus() {
        return status;
    }

    public TargetSearchResultList getResults() {
        return results;
    }
}
