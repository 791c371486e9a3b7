/*
 * Checks that an ArView set directly as an activity's content can start the scanner. With keys
 * stored and camera and location granted, init followed by startScanners and settle must leave no
 * reported error, arStatus ON, a GL view under content_scanner and the scan line shown.
 */
package sdk.blinkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.ui.ArView;

@RunWith(RobolectricTestRunner.class)
public class ArViewTest {

    @Test
    public void initStartsTheSessionWithoutAFragment() throws Exception {
        ArTesting.RecordingListener listener = ArTesting.reset(true);
        // Granted before init, so the start runs with both permissions already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArView arView = new ArView(activity);
        activity.setContentView(arView);

        ArViewHelper.getInstance().init(arView, activity);
        ArViewHelper.getInstance().startScanners();
        // The start work runs on the SDK executor and on the main looper, so the checks wait until
        // both are quiet.
        ArTesting.settle();

        assertTrue(listener.errors.isEmpty());
        assertEquals(Finals.ArStatus.ON, ArLorbenor.getInstance().arStatus);
        assertTrue(ArTesting.hasGlView(arView.findViewById(R.id.content_scanner)));
        assertTrue(ArTesting.scanLineShown());
    }
}
