package sdk.blinkar;

import java.util.ArrayList;

/**
 * Outcome of initOnline, initHybrid and initOffline. onError and onReady may both be called for
 * one init.
 */
public interface ArInitLorbenorInterface {
    void onReady(ArrayList<String> markersLoaded, ArrayList<String> markersError);

    /**
     * Percent of the startup markers loaded so far, from 0 to 100.
     */
    void onLoadingPercent(int percent);

    void onError(String error);

    void onRequestPermissionsFailed();
}
