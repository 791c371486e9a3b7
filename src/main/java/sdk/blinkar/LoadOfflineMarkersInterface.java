package sdk.blinkar;

import java.util.ArrayList;

/**
 * Outcome of loadOfflineMarkers. The lists hold marker zip file names.
 */
public interface LoadOfflineMarkersInterface {
    void onReady(ArrayList<String> markersLoaded, ArrayList<String> markersError);

    void onError(String error);

    void onRequestPermissionsFailed();
}
