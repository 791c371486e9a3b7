package sdk.blinkar;

/**
 * Progress and outcome of downloadMarker.
 */
public interface ArLorbenorDownloadMarkerInterface {
    void onLoadingPercent(int percent);

    void onCompleted(boolean success);
}
