/*
 * Checks ArActivity's buttons, touch broadcasts, error path and listener handling. Each test first
 * calls ArTesting.reset, which returns the listener installed outside the screen. With true it
 * leads to a running scanner, and with false to the missing-key licence error. The activity is
 * then built with camera and fine location already granted, and ArTesting.settle is called before
 * anything is asserted.
 */
package sdk.blinkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import sdk.blinkar.ar.sdk.R;

@RunWith(RobolectricTestRunner.class)
public class ArActivityTest {

    private ArActivity open() {
        // Both permissions are granted before the activity is built, so it is created with them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(ArActivity.class).setup().get();
    }

    @Test
    public void flashTouchAndBackButtons() throws Exception {
        ArTesting.reset(true);
        ArActivity activity = open();
        List<String> touches = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                touches.add(intent.getStringExtra("name"));
            }
        }, new IntentFilter("screen-touch-event"));
        ArTesting.settle();
        // The fragment is shown and its scanners started
        assertEquals(Finals.ArStatus.ON, ArLorbenor.getInstance().arStatus);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ArFragment);

        ImageView flash = activity.findViewById(R.id.buttonFlash);
        flash.performClick();
        assertTrue(ArLorbenor.getInstance().isFlashOn());
        // The flash icon's drawable now comes from icon_light_on.
        assertEquals(R.drawable.icon_light_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN sent to the activity yields exactly one screen-touch-event
        // broadcast, named ar_activity, which is delivered once the looper idles.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ar_activity"), touches);

        activity.findViewById(R.id.buttonBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sdkErrorClosesTheScreenAndReachesTheOuterListener() throws Exception {
        ArTesting.RecordingListener outer = ArTesting.reset(false);
        ArActivity activity = open();
        ArTesting.settle();

        // Without a key, the SDK error finishes the screen, and the outer listener receives the
        // missing-key message as its only error.
        assertTrue(activity.isFinishing());
        assertEquals(List.of(activity.getString(R.string.INIT_LICENSE_ERROR_MISSING_KEY)), outer.errors);
    }

    @Test
    public void destroyGivesTheOuterListenerBack() throws Exception {
        ArTesting.RecordingListener outer = ArTesting.reset(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Kept as a controller, unlike in open(), so the test can drive pause, stop and destroy
        // itself.
        ActivityController<ArActivity> controller = Robolectric.buildActivity(ArActivity.class).setup();
        ArTesting.settle();

        controller.pause().stop().destroy();
        // After destroy, the SDK's listener is again the very instance that reset installed.
        assertSame(outer, ArLorbenor.getInstance().getArListener());
    }
}
