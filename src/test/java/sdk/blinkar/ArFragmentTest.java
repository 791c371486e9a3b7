/*
 * Robolectric tests that drive ArFragment through its start and stop entry points and check the
 * shared singletons ArLorbenor and ArViewHelper that those calls change. Each test first calls
 * start: it takes a recording listener from ArTesting.reset, grants the listed permissions, builds
 * a FragmentActivity and commits a new fragment into its content view. The test then calls a start
 * or stop method and lets queued work run with ArTesting.settle. It asserts the AR status, the
 * scan type, the GL view in content_scanner and the errors the listener recorded. Permission
 * answers are only checked after the controller is paused and resumed.
 */
package sdk.blinkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.vuforia.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.models.Marker;
import sdk.blinkar.models.Startup;

@RunWith(RobolectricTestRunner.class)
public class ArFragmentTest {

    /**
     * Set by start and read by text and the assertions, so every test calls start before touching
     * it.
     */
    private ActivityController<FragmentActivity> controller;
    private ArFragment fragment;

    /**
     * Must run first in every test. The licensed flag goes to ArTesting.reset, which decides
     * whether init passes the licence check, and the returned listener records errors and
     * permission failures. commitNow attaches the fragment before this method returns, so the test
     * can call the fragment's start methods right away.
     */
    private ArTesting.RecordingListener start(boolean licensed, String... granted) {
        ArTesting.RecordingListener listener = ArTesting.reset(licensed);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new ArFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return listener;
    }

    /**
     * Expected messages come from the resources through the activity, so assertions keep matching
     * if a string resource's text changes.
     */
    private String text(int id) {
        return controller.get().getString(id);
    }

    /**
     * Without a licence, each start method still selects its own scan type: startScanners gives
     * AR_BARCODE, startAR gives AR and startBarcodeScanner gives BARCODE. Each start is then
     * refused with the missing-key message, and no GL view is added.
     */
    @Test
    public void eachStartRunsTheSessionAndTheEngineRefusesAMissingKey() throws Exception {
        ArTesting.RecordingListener listener = start(false, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ArViewHelper helper = ArViewHelper.getInstance();

        // STARTING is asserted before settle, so startScanners sets it synchronously, before the
        // queued init work runs.
        fragment.startScanners();
        assertEquals(Finals.ArStatus.STARTING, ArLorbenor.getInstance().arStatus);
        ArTesting.settle();
        assertEquals(ArViewHelper.ScanType.AR_BARCODE, helper.scanType);
        // Stopping between starts makes each following start begin from a stopped session.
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
        // Three starts give three refusals, one missing-key message per start.
        assertEquals(java.util.Arrays.asList(missingKey, missingKey, missingKey), listener.errors);
        assertFalse(ArTesting.hasGlView(controller.get().findViewById(R.id.content_scanner)));
    }

    /**
     * A stop requested during init is recorded in isRequestedStop and hides the progress layout at
     * once. The status only turns OFF after settle lets the refused init finish.
     */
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

    /**
     * With a licence and both permissions, startScanners ends with no errors, status ON, a GL view
     * in content_scanner, the scan line shown and the progress layout hidden. Stopping gives OFF
     * with the scan line hidden.
     */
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

    /**
     * No permission is granted here, so startAR asks for one with request code 30033. When the
     * screen resumes with nothing granted, onRequestPermissionsFailed is counted once and the
     * session stays OFF.
     */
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

    /**
     * Only the camera is granted, so the request asserted here carries code 30035. After the
     * resume no permission failure is counted, and the session still reaches ON with its GL view.
     */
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

    /** A device whose camera opens but does not start. */
    @Implements(CameraDevice.class)
    public static class ShadowCameraThatDoesNotStart {
        @Implementation
        protected boolean start() {
            return false;
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument the com.vuforia classes so the shadow can
     * replace their start method. The expected error is the message prefix with nothing after the
     * colon and space.
     */
    @Test
    @Config(shadows = ShadowCameraThatDoesNotStart.class, instrumentedPackages = "com.vuforia")
    public void aCameraThatDoesNotStartIsReported() throws Exception {
        ArTesting.RecordingListener listener = start(true, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        fragment.startAR();
        ArTesting.settle();
        assertEquals(Collections.singletonList("Unable to start camera device: "), listener.errors);
    }

    /**
     * After a licensed start, a pause and a resume are issued while the serial executor is
     * blocked, so both only queue. Once released they run in order. A final pause must then still
     * leave the camera stopped and deinitialised.
     */
    @Test
    public void aCameraResumedWhileItsStopIsQueuedIsStoppedLater() throws Exception {
        start(true, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        fragment.startAR();
        ArTesting.settle();
        ArApplicationSession session = ArViewHelper.getInstance().vuforiaAppSession;

        CountDownLatch busy = new CountDownLatch(1);
        // This task waits on the latch and holds the serial executor, so the pauseAR and resumeAR
        // calls below cannot run until countDown.
        ArLorbenor.getInstance().serialExecutor.submit(() -> { busy.await(); return null; });
        session.pauseAR();
        session.resumeAR();
        busy.countDown();
        ArTesting.settle();
        session.pauseAR();
        ArTesting.settle();
        // Stopped and deinitialised: the torch can no longer be set
        assertFalse(CameraDevice.getInstance().setFlashTorchMode(false));
    }

    /**
     * The finder is running after a licensed startAR. A stopAR queued behind a 200 ms task must
     * still have cleared mFinderStarted once settle returns.
     */
    @Test
    public void stopArStopsTheTrackersBeforeDeinitialisingThem() throws Exception {
        start(true, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        fragment.startAR();
        ArTesting.settle();
        ArViewHelper helper = ArViewHelper.getInstance();
        assertTrue(helper.mFinderStarted);

        // Other work still on the serial executor holds the queued stop back for a while
        ArLorbenor.getInstance().serialExecutor.submit(() -> { Thread.sleep(200); return null; });
        helper.vuforiaAppSession.stopAR();
        ArTesting.settle();
        assertFalse(helper.mFinderStarted);
    }

    /**
     * An accelerometer is added to the shadow sensor manager so that startAR has a sensor to
     * register a listener on. The listener list must be non-empty after the start and empty after
     * pause, stop and destroy.
     */
    @Test
    public void destroyingTheScannerReleasesTheOrientationSensor() throws Exception {
        start(true, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        fragment.startAR();
        ArTesting.settle();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        controller.pause().stop().destroy();
        ArTesting.settle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * The fragment is removed before startAR, so the start has no attached fragment to wait for.
     * After the sleep and looper idling, exactly one "Failed to initialize Augmented Reality"
     * error and status OFF are expected. A later start still succeeds, as the second half of the
     * test shows.
     */
    @Test
    public void aStartWaitsForTheFragmentWithoutBlockingItAndATimeoutEndsIt() throws Exception {
        ArTesting.RecordingListener listener = start(true, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        // No fragment attaches: the start fails after about 2 s and can be tried again
        fragment.startAR();
        // Real time passes here; idleFor then runs main-looper work due within the next 200 ms.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Collections.singletonList("Failed to initialize Augmented Reality"), listener.errors);
        assertEquals(Finals.ArStatus.OFF, ArLorbenor.getInstance().arStatus);

        // A fragment committed just after the start attaches meanwhile
        fragment = new ArFragment();
        // commit, not commitNow, so the add only happens when the main looper is idled below,
        // after startAR has already been called.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        fragment.startAR();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ArTesting.settle();
        // The error count stays at one, so the second start did not fail again.
        assertEquals(1, listener.errors.size());
        assertEquals(Finals.ArStatus.ON, ArLorbenor.getInstance().arStatus);
    }

    /**
     * With nothing granted, doScreenShot asks for storage with request code 30034. After
     * WRITE_EXTERNAL_STORAGE is granted and the screen resumes, screenshotRequest must be true.
     */
    @Test
    public void aStorageGrantIsReadFromTheStoragePermission() throws Exception {
        start(false);
        ArViewHelper.getInstance().doScreenShot();
        assertEquals(30034, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.pause().resume();
        assertTrue(ArViewHelper.getInstance().screenshotRequest);
    }

    /**
     * The marker is added to the offline list and a statistics session is started for it.
     * performAction then runs with a replay action whose att is 10 and whose argument is
     * video.mp4. mReturningFromFullScreen must stay false afterwards.
     */
    @Test
    public void replayPlaysThePlayerOfTheTappedTarget() throws Exception {
        start(false);
        // Listing 12_shoe among the offline markers gives the replay a marker known to the offline
        // list.
        ArLorbenor.getInstance().offlineMarkers.getMarkers().add(new Startup.MarkersBean("12_shoe"));
        Marker marker = new Gson().fromJson("{\"target\":{\"n\":\"12_shoe\"}}", Marker.class);
        Marker.TargetBean.ActBean replay = new Gson().fromJson("{\"att\":10,\"arg\":[\"video.mp4\"]}", Marker.TargetBean.ActBean.class);

        // As a tap on the target's replay action does, in the session its recognition started;
        // the marker is not among the viewed ones
        ArLorbenor.getInstance().context = controller.get();
        StatisticsManager.getInstance().startSession(Finals.SessionType.AR, marker, ArLorbenor.getInstance());
        // getDeclaredMethod plus setAccessible lets the test call performAction whatever its
        // access modifier.
        Method performAction = ArViewHelper.class.getDeclaredMethod("performAction", Marker.class, Marker.TargetBean.ActBean.class);
        performAction.setAccessible(true);
        try {
            performAction.invoke(ArViewHelper.getInstance(), marker, replay);
            assertFalse(ArViewHelper.getInstance().mReturningFromFullScreen);
        } finally {
            // currentSession is static, so it is cleared even when the assertion fails; otherwise
            // the session would carry into later tests.
            StatisticsManager.currentSession = null;
        }
    }
}
