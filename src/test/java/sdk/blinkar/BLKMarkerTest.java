/*
 * Tests BLKMarker.share from a fragment. setUp resets the SDK, attaches a ResultFragment with no
 * view and writes a 30x15 PNG as the marker's tx texture before wrapping the marker. With write
 * permission, share must start a chooser for result, with code 30040, around an image/png send
 * whose stream is a cached copy of that texture. Without the permission, only a permission request
 * is started, and its result reaches the fragment under the same code. tearDown clears flags that
 * would otherwise carry into the next test.
 */
package sdk.blinkar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.models.Marker;

@RunWith(RobolectricTestRunner.class)
public class BLKMarkerTest {
    private FragmentActivity activity;
    private ResultFragment fragment;
    private BLKMarker blkMarker;

    /**
     * Stores the request code of the last permission result routed to it, which the second test
     * compares with 30040.
     */
    public static class ResultFragment extends Fragment {
        int lastResultCode;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            lastResultCode = requestCode;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Also clears FileProvider's cached roots, so the share URI resolves against this test's
        // own data folder.
        ViewedContents.resetSdk();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new ResultFragment();
        // commitNow attaches the fragment at once, so share can start activities through it
        // straight away.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        Marker marker = new Marker("sh1");
        marker.getTarget().setCondivisione(true);
        marker.getTarget().setTx("tx.png");
        File folder = LorbenorUtils.getTargetFolder("sh1", activity);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "tx.png"))) {
            // A width of 30 matches no other bitmap in the test, so the later width check
            // identifies the shared copy as this texture.
            Bitmap.createBitmap(30, 15, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        blkMarker = new BLKMarker(marker);
    }

    @After
    public void tearDown() {
        // permissionRequested is static and the other two flags live on the shared SDK instance,
        // so each is cleared for whichever test runs next.
        ArLorbenor.getInstance().actionOpenedForArFragment = false;
        ArLorbenor.getInstance().actionOpenedForRenderer = false;
        BLKMarker.permissionRequested = false;
    }

    @Test
    public void share_withPermission_opensChooserWithTheTexture() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        blkMarker.share(fragment);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(30040, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", send.getType());
        assertEquals("share_image.png", uri.getLastPathSegment());
        // The shared copy is the texture.
        assertEquals(30, BitmapFactory.decodeFile(new File(activity.getCacheDir(), "share/share_image.png").getPath()).getWidth());
    }

    @Test
    public void share_withoutPermission_requests30040() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        blkMarker.share(fragment);
        // Nothing is shared yet: the only screen started is the permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A null here proves the chooser was not started alongside the permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Answered on the activity, which routes the result to the fragment that asked; the
        // fragment then sees its own code, 30040.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs anything the dispatch posted before the fragment's field is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(30040, fragment.lastResultCode);
    }
}
