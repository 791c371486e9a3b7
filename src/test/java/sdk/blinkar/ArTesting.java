/*
 * Test helpers shared by the scanner tests. reset replaces the static ArLorbenor instance, clears
 * ArViewHelper and optionally stores the three engine keys. It then attaches a RecordingListener
 * and returns it, so a test can read the errors and permission failures the SDK reports. settle
 * alternates waiting on the SDK's serial executor with idling the main looper, and hasGlView and
 * scanLineShown then inspect the resulting views.
 */
package sdk.blinkar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sdk.blinkar.ar.ArApplication.utils.SampleApplicationGLView;

/** Shared set-up for the scanner tests: fresh SDK singletons, settling and a recording listener. */
final class ArTesting {

    private ArTesting() {
    }

    /** Fresh ArLorbenor and ArViewHelper, as after a process start; optionally a licensed key. */
    static RecordingListener reset(boolean licensed) {
        // Replaced before the listener is set, so the listener lands on the new instance rather
        // than on one left by an earlier test.
        ArLorbenor.arLorbenor = new ArLorbenor();
        ArViewHelper.arViewHelper = null;
        if (licensed) {
            // What a licensed init leaves in initParams
            ArLorbenor.getInstance().initParams.setVuforiaKey("engine-key");
            ArLorbenor.getInstance().initParams.setVuforiaDbAccess("db-access");
            ArLorbenor.getInstance().initParams.setVuforiaDbSecret("db-secret");
        }
        RecordingListener listener = new RecordingListener();
        ArLorbenor.getInstance().setArListener(listener);
        return listener;
    }

    /** Lets the SDK's serial background tasks and the main looper run until both are quiet. */
    static void settle() throws Exception {
        // A fixed number of rounds, since a task on either side can queue more work on the other.
        // Each round first waits until everything queued ahead of an empty task on serialExecutor
        // has run, failing with a TimeoutException after 10 seconds, then runs what the main
        // looper holds.
        for (int i = 0; i < 8; i++) {
            ArLorbenor.getInstance().serialExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Looks only at the direct children of content, not at deeper descendants.
     */
    static boolean hasGlView(ViewGroup content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SampleApplicationGLView) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the helper's flag and the scan_line view, found through progressLayout's
     * parent, both say the line is shown.
     */
    static boolean scanLineShown() {
        return ArViewHelper.getInstance().isScanlineStarted()
                && ((View) ArViewHelper.getInstance().progressLayout.getParent())
                .findViewById(sdk.blinkar.ar.sdk.R.id.scan_line).getVisibility() == View.VISIBLE;
    }

    /**
     * Keeps every error message in arrival order and counts permission failures; every other
     * callback does nothing, and shouldDownloadMarker answers false for every marker.
     */
    static class RecordingListener implements ArLorbenorInterface {
        final List<String> errors = new ArrayList<>();
        int permissionsFailed;

        @Override public void onArError(String message) { errors.add(message); }
        @Override public void onRequestPermissionsFailed() { permissionsFailed++; }
        @Override public void onLoadingMarker(BLKMarker marker) { }
        @Override public void onLoadedMarker(BLKMarker marker) { }
        @Override public void onTakeWithMe(BLKMarker marker) { }
        @Override public void onVideoEnded(BLKMarker marker) { }
        @Override public void onBarcodeFound(BLKBarcode barcode) { }
        @Override public void onArStartMatching(BLKMarker marker) { }
        @Override public void onArStopMatching(BLKMarker marker) { }
        @Override public void onSelfieSnapshotTaken(Bitmap bitmap, String path) { }
        @Override public Boolean shouldDownloadMarker(BLKMarker marker) { return false; }
    }
}
