package sdk.blinkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sdk.blinkar.ar.sdk.R;

@RunWith(RobolectricTestRunner.class)
public class ArFragmentTest {

    private ActivityController<FragmentActivity> controller;
    private ArFragment fragment;

    private ArTesting.RecordingListener start(boolean licensed, String... granted) {
        ArTesting.RecordingListener listener = ArTesting.reset(licensed);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new ArFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return listener;
    }

    private String text(int id) {
        return controller.get().getString(id);
    }

    @Test
    public void eachStartRunsTheSessionAndTheEngineRefusesAMissingKey() throws Exception {
        ArTesting.RecordingListener listener = start(false, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ArViewHelper helper = ArViewHelper.getInstance();

        fragment.startScanners();
        assertEquals(Finals.ArStatus.STARTING, ArLorbenor.getInstance().arStatus);
        ArTesting.settle();
        assertEquals(ArViewHelper.ScanType.AR_BARCODE, helper.scanType);
        fragment.stopScanners();
        ArTesting.settle();

        fragment.startAR();
        ArTesting.settle();
        assertEquals(ArViewHelper.ScanType.AR, helper.scanType);
        fragment.stopScanners();
        ArTesting.settle();

        fragment.startBarcodeScanner();
        ArTesting.settle();
        assertEquals(ArViewHelper.ScanType.BARCODE, helper.scanType);

        String missingKey = text(R.string.INIT_LICENSE_ERROR_MISSING_KEY);
        assertEquals(java.util.Arrays.asList(missingKey, missingKey, missingKey), listener.errors);
        assertFalse(ArTesting.hasGlView(controller.get().findViewById(R.id.content_scanner)));
    }

    @Test
    public void stopWhileStartingIsAppliedOnceInitEnds() throws Exception {
        start(false, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        fragment.startScanners();
        fragment.stopScanners();
        assertTrue(ArLorbenor.getInstance().isRequestedStop);
        assertEquals(View.GONE, ArViewHelper.getInstance().progressLayout.getVisibility());

        ArTesting.settle();
        // Init ends (refused), and the stop requested meanwhile shuts the session down
        assertEquals(Finals.ArStatus.OFF, ArLorbenor.getInstance().arStatus);
    }

    @Test
    public void behindTheLicenceTheSessionStartsAndStops() throws Exception {
        ArTesting.RecordingListener listener = start(true, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        fragment.startScanners();
        ArTesting.settle();

        assertTrue(listener.errors.isEmpty());
        assertEquals(Finals.ArStatus.ON, ArLorbenor.getInstance().arStatus);
        ViewGroup content = controller.get().findViewById(R.id.content_scanner);
        assertTrue(ArTesting.hasGlView(content));
        assertTrue(ArTesting.scanLineShown());
        assertEquals(View.GONE, ArViewHelper.getInstance().progressLayout.getVisibility());

        fragment.stopScanners();
        ArTesting.settle();
        assertEquals(Finals.ArStatus.OFF, ArLorbenor.getInstance().arStatus);
        assertFalse(ArTesting.scanLineShown());
        // A second start resumes the session already loaded instead of initialising it again
        fragment.startAR();
        ArTesting.settle();
        assertEquals(Finals.ArStatus.ON, ArLorbenor.getInstance().arStatus);
        assertTrue(ArTesting.scanLineShown());
    }

    @Test
    public void refusedCameraReportsPermissionFailure() throws Exception {
        ArTesting.RecordingListener listener = start(true);

        fragment.startAR();
        assertEquals(30033, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // The permission dialog pauses the screen; the answer is read back on resume
        controller.pause().resume();
        ArTesting.settle();

        assertEquals(1, listener.permissionsFailed);
        assertEquals(Finals.ArStatus.OFF, ArLorbenor.getInstance().arStatus);
    }

    @Test
    public void refusedLocationStillLetsTheStartGoOn() throws Exception {
        ArTesting.RecordingListener listener = start(true, Manifest.permission.CAMERA);

        fragment.startAR();
        assertEquals(30035, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        controller.pause().resume();
        ArTesting.settle();

        assertEquals(0, listener.permissionsFailed);
        assertEquals(Finals.ArStatus.ON, ArLorbenor.getInstance().arStatus);
        assertTrue(ArTesting.hasGlView(controller.get().findViewById(R.id.content_scanner)));
    }
}
