package sdk.blinkar;

import android.graphics.Bitmap;

/**
 * Events of the scanner: errors, permissions, markers loaded and matched, barcodes found.
 * Callbacks may arrive on threads other than the UI thread.
 */
public interface ArLorbenorInterface {
    void onArError(String message);

    void onRequestPermissionsFailed();

    void onLoadingMarker(BLKMarker marker);

    void onLoadedMarker(BLKMarker marker);

    void onTakeWithMe(BLKMarker marker);

    void onVideoEnded(BLKMarker marker);

    void onBarcodeFound(BLKBarcode barcode);

    void onArStartMatching(BLKMarker marker);

    void onArStopMatching(BLKMarker marker);

    void onSelfieSnapshotTaken(Bitmap bitmap, String path);

    /**
     * A null answer counts as true, so only an explicit false stops the download.
     */
    Boolean shouldDownloadMarker(BLKMarker marker);
}
