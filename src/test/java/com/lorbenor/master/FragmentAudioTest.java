/*
 * Drives the audio fragment from the "Listen" drawer item and checks its microphone permission
 * flow. The first test opens the fragment, which moves the view flipper to child 2 and requests
 * RECORD_AUDIO with code 20001. AudioBlinkar starts listening only after a granted result and
 * stops when the activity pauses. The second test covers the failure paths: a denied result, or an
 * error through the fragment's audioListener, shows its message as a toast, removes the fragment
 * and stops listening.
 */
package com.lorbenor.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sdk.blinkar.audiorecognition.AudioBlinkar;

@RunWith(RobolectricTestRunner.class)
public class FragmentAudioTest extends ListsTestBase {
    /**
     * Same array for the grant, the delivered result and the comparison with the recorded request,
     * so all three name one permission.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    /**
     * Looks in the audio container rather than the R.id.fragmentContainer that shown() uses, and
     * returns null once the fragment is removed, which the failure test relies on.
     */
    private FragmentAudio audio() {
        return (FragmentAudio) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerAudio);
    }

    @Test
    public void asksForTheMicrophoneThenListensUntilPaused() {
        tapDrawer("Listen");
        assertEquals(2, ((ViewFlipper) activity.findViewById(R.id.viewFlipperHome)).getDisplayedChild());
        assertEquals("Listening...", ((TextView) audio().getView().findViewById(R.id.textViewEaring)).getText().toString());
        for (int id : new int[]{R.id.imageViewEar1, R.id.imageViewEar2, R.id.imageViewEar3, R.id.orecchio})
            assertNotNull(((ImageView) audio().getView().findViewById(id)).getDrawable());

        // Robolectric records the request but never answers it, so listening must still be off
        // until the test delivers a result itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(20001, request.requestCode);
        assertArrayEquals(MIC, request.requestedPermissions);
        assertFalse(AudioBlinkar.getInstance().isListening());

        // Grants the permission in the shadow application as well as reporting it granted, so a
        // permission check and the result array agree.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        activity.onRequestPermissionsResult(20001, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AudioBlinkar.getInstance().isListening());

        // Pausing through the controller runs the activity's onPause, which the assertion shows
        // stops the SDK listening.
        controller.pause();
        assertFalse(AudioBlinkar.getInstance().isListening());
    }

    @Test
    public void refusalOrSdkErrorShowsToastAndGoesBack() {
        tapDrawer("Listen");
        activity.onRequestPermissionsResult(20001, MIC, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs pending main-looper work so the toast and the fragment removal have happened before
        // they are read.
        idle();
        assertEquals("onRequestPermissionFailed", ShadowToast.getTextOfLatestToast());
        assertNull(audio());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewFlipperHome)).getDisplayedChild());

        // Granted before the tap, so the fragment starts listening with no result call, as the
        // next assertion shows.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        tapDrawer("Listen");
        assertTrue(AudioBlinkar.getInstance().isListening());
        // Calls the SDK listener directly to simulate an error, and its message is expected back
        // as the toast text.
        audio().audioListener.onError("Microphone busy");
        idle();
        assertEquals("Microphone busy", ShadowToast.getTextOfLatestToast());
        assertNull(audio());
        assertFalse(AudioBlinkar.getInstance().isListening());
    }
}
