/*
 * Checks that the optional SDKs start with the activity when their keys are present.
 * KeyedActivityMain wraps its resources so the three key strings read "test-key", while other
 * strings come from the real resources. The test then expects a PushRum token, a ready
 * AudioBlinkar, and a beacon in range to be listed as visualized. FragmentBeaconsTest reuses the
 * same activity.
 */
package com.lorbenor.master;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.lorbenor.beacotini.BeacoTini;
import com.lorbenor.beacotini.models.TiniModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import it.lorbenor.sdkpush.PushRum;
import sdk.blinkar.audiorecognition.AudioBlinkar;

@RunWith(RobolectricTestRunner.class)
public class OptionalSdksTest extends ListsTestBase {

    /** The base activity with its three optional SDK keys set. */
    public static class KeyedActivityMain extends ActivityMain {
        /**
         * Built on the first getResources() call and then cached, so every later lookup goes
         * through the same wrapper.
         */
        private Resources keyed;

        @Override
        public Resources getResources() {
            if (keyed == null) {
                Resources resources = super.getResources();
                keyed = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only these three ids are replaced; any other id falls through to the
                        // real string.
                        boolean key = id == R.string.beacotini_key || id == R.string.pushrum_key || id == R.string.audio_key;
                        return key ? "test-key" : super.getString(id);
                    }
                };
                // Framework drawables load through this loader; the constructor gives the system one.
                ReflectionHelpers.setField(Resources.class, keyed, "mClassLoader", ReflectionHelpers.getField(resources, "mClassLoader"));
            }
            return keyed;
        }
    }

    @Override
    Class<? extends ActivityMain> activityClass() {
        return KeyedActivityMain.class;
    }

    @Test
    public void keysStartTheSdksAndPushSuccessAddsTheToken() {
        // Assumes setup() has already run in startApp, so the SDKs started during activity
        // creation.
        assertNotNull(PushRum.getInstance().getToken());
        assertTrue(AudioBlinkar.getInstance().isReady());

        // BeaconListener lets every notification show, so a beacon in range counts as visualized.
        TiniModel beacon = new TiniModel("Room 3", "http://127.0.0.1/room3");
        BeacoTini.getInstance().beaconInRange(beacon);
        assertTrue(BeacoTini.getInstance().getVisualizedBeacons().contains(beacon));
    }
}
