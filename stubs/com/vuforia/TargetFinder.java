package com.vuforia;

/**
 * Stand-in for the Vuforia cloud target finder. Init succeeds when both database credentials are
 * given and fails with no network otherwise; there are no camera frames, so no query is ever made
 * and updateQueryResults reports UPDATE_NO_REQUEST with no results.
 */
public class TargetFinder {

    private static final int INIT_DEFAULT = 0;
    private static final int INIT_SUCCESS = 2;
    private static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;

    private static final int UPDATE_NO_REQUEST = 1;

    private int initState = INIT_DEFAULT;

    public synchronized boolean startInit(String userAuth, String secretAuth) {
        if (userAuth == null || userAuth.isEmpty() || secretAuth == null || secretAuth.isEmpty()) {
            initState = INIT_ERROR_NO_NETWORK_CONNECTION;
            return false;
        }
        initState = INIT_SUCCESS;
        return true;
    }

    public void waitUntilInitFinished() {
    }

    public synchronized int getInitState() {
        return initState;
    }

    public boolean startRecognition() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public TargetFinderQueryResult updateQueryResults() {
        return new TargetFinderQueryResult(UPDATE_NO_REQUEST, new TargetSearchResultList());
    }

    public void enableTracking(TargetSearchResult result) {
    }

    public void clearTrackables() {
    }

    public synchronized boolean deinit() {
        initState = INIT_DEFAULT;
        return true;
    }
}
