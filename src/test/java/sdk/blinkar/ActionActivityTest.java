/*
 * Exercises ActionActivity and ArLorbenor.openBarcodeActivity against the ArLorbenor singleton.
 * setUp builds a plain AppCompatActivity and sets it as the SDK's context, with both flags false
 * and no listener. Some tests call openBarcodeActivity and read back the intents the host started.
 * Others build ActionActivity from a hand-made intent whose action extra is either Gson JSON of an
 * ActBean or a plain action name, then check which view shows and what reaches the listener.
 * Listeners are dynamic proxies that record only the callback under test.
 */
package sdk.blinkar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.SmartVideoView;
import sdk.blinkar.models.Marker;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {
    /**
     * The shared singleton; the tests set its public fields directly.
     */
    private ArLorbenor data;
    /**
     * Host activity set as the SDK's context; intents the SDK starts from it are read back with
     * shadowOf(host).
     */
    private Activity host;

    @Before
    public void setUp() {
        data = ArLorbenor.getInstance();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The state a licensed init leaves: the held activity.
        data.context = host;
        data.isInTakeWithMe = false;
        data.barcodeViewedFromVisualizedCampaigns = false;
        data.setArListener(null);
    }

    @After
    public void tearDown() {
        // The SDK instance outlives the test: leave it as a fresh process has it.
        data.context = null;
        data.barcodeViewedFromVisualizedCampaigns = true;
        data.isInTakeWithMe = false;
        data.setArListener(null);
    }

    @Test
    public void openBarcodeActivity_internalExternalAndNotUrl() {
        List<String> errors = new ArrayList<>();
        // The proxy answers every ArLorbenorInterface method, but records only onArError's first
        // argument; every other call just returns null.
        data.setArListener((ArLorbenorInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ArLorbenorInterface.class}, (p, m, a) -> {
                    if (m.getName().equals("onArError")) errors.add((String) a[0]);
                    return null;
                }));

        // INTERNAL opens the link in ActionActivity, with the URL in the url extra.
        data.openBarcodeActivity(new BLKBarcode("https://example.org/page"), Finals.OpenLinkType.INTERNAL);
        Intent internal = shadowOf(host).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals("https://example.org/page", internal.getStringExtra("url"));

        // EXTERNAL hands the link to the system as ACTION_VIEW, with the URL as the intent's data.
        data.openBarcodeActivity(new BLKBarcode("https://example.org/ext"), Finals.OpenLinkType.EXTERNAL);
        Intent external = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/ext", external.getDataString());

        // A text that cannot be opened as a URL starts nothing and reports one onArError with
        // exactly this message.
        data.openBarcodeActivity(new BLKBarcode("WIFI:S:net;;"), Finals.OpenLinkType.INTERNAL);
        assertEquals(Arrays.asList("Can't open WIFI:S:net;; as url"), errors);
        // null means the queue is empty, because the two earlier intents were already taken from
        // it.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void barcodeFromViewedContents_broadcastsAndBackClearsTakeWithMe() {
        List<String> names = new ArrayList<>();
        // Records the name and arg extras of every local broadcast on ar-stats-action.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                names.add(intent.getStringExtra("name") + " " + intent.getStringExtra("arg"));
            }
        }, new IntentFilter("ar-stats-action"));
        // With this flag true, opening the barcode also sends vc_barcode_viewed and sets
        // isInTakeWithMe, as asserted below.
        data.barcodeViewedFromVisualizedCampaigns = true;
        // Stores user = u42, which is later put in place of {user} in the loaded URL.
        data.writeWebViewParameter("user", "u42");

        data.openBarcodeActivity(new BLKBarcode("https://example.org/p?u={user}"), Finals.OpenLinkType.INTERNAL);
        // LocalBroadcastManager delivers on the main looper, so the looper must idle before names
        // is read.
        shadowOf(getMainLooper()).idle();
        // The broadcast carries the raw URL with the placeholder still in it; the substitution
        // only shows up in the URL the screen loads.
        assertEquals(Arrays.asList("vc_barcode_viewed https://example.org/p?u={user}"), names);
        assertTrue(data.isInTakeWithMe);

        // The screen loads the link with the stored web view parameters applied.
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // {user} has become u42 from the parameter written above.
        assertEquals("https://example.org/p?u=u42", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.imageViewNavigationBack).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(data.isInTakeWithMe);
        // Removes the stored parameters so that user = u42 does not reach later tests.
        data.clearWebViewParameters(host);
    }

    @Test
    public void gallery_showsTheImagesAndTapTogglesTheBars() throws Exception {
        Marker marker = new Marker("m1");
        File folder = LorbenorUtils.getTargetFolder("m1", host);
        folder.mkdirs();
        // Two small PNGs, named as in the action's arg list, are written into m1's target folder.
        for (String name : new String[]{"a.png", "b.png"})
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        Marker.TargetBean.ActBean act = new Marker.TargetBean.ActBean();
        // OPENGALLERY with arg [a.png, b.png]; the url extra a.png names one of those images.
        act.setAtt(Finals.ActionType.OPENGALLERY.getValue());
        act.setArg(new ArrayList<>(Arrays.asList("a.png", "b.png")));
        // The action and marker are passed as Gson JSON in the action and marker extras.
        Intent intent = new Intent(host, ActionActivity.class)
                .putExtra("action", new Gson().toJson(act))
                .putExtra("marker", new Gson().toJson(marker))
                .putExtra("url", "a.png");
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        // Idles so that work posted during setup has run before the pager is checked.
        shadowOf(getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // One page for each of the two images in the arg list.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());

        View toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The first tap on the page hides the toolbar, and a second tap shows it again.
        pager.getChildAt(0).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void video_playsTheFileOfTheUrl() {
        Marker.TargetBean.ActBean act = new Marker.TargetBean.ActBean();
        // FULLSCREENVIDEO shows the SmartVideoView, and its inner VideoView gets the url extra as
        // its path.
        act.setAtt(Finals.ActionType.FULLSCREENVIDEO.getValue());
        Intent intent = new Intent(host, ActionActivity.class)
                .putExtra("action", new Gson().toJson(act))
                .putExtra("url", "/data/m1_target/v.mp4");
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();

        SmartVideoView video = activity.findViewById(R.id.smartVideoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("/data/m1_target/v.mp4", shadowOf(video.getVideoView()).getVideoPath());
    }

    @Test
    public void huntLink_plainActionName_opensTheParentPage() {
        // A plain action name instead of ActBean JSON, with an empty title, still loads the url
        // extra in the web view.
        Intent intent = new Intent(host, ActionActivity.class).putExtra("action", "OPENLINK")
                .putExtra("url", "https://example.org/parent").putExtra("title", "");
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        assertEquals("https://example.org/parent", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void link_certificateErrorIsNotProceededOnContinue() {
        Intent intent = new Intent(host, ActionActivity.class).putExtra("action", "OPENLINK")
                .putExtra("url", "https://example.org/parent").putExtra("title", "");
        WebView webView = Robolectric.buildActivity(ActionActivity.class, intent).setup().get().findViewById(R.id.webView);
        boolean[] proceeded = {false};
        // Calls the web view client's SSL error callback directly, with an untrusted-certificate
        // error and a handler that records whether proceed() is called.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://example.org/parent"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Even after the dialog's positive button is pressed and the looper has idled, proceed()
        // must not have been called.
        shadowOf(getMainLooper()).idle();
        assertFalse(proceeded[0]);
    }

    @Test
    public void selfie_picturePlusFrame_reachesOnSelfieSnapshotTaken() throws Exception {
        // A 30x40 PNG in the cache directory, passed as the imageAction extra.
        File frame = new File(host.getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<Object[]> snapshots = new ArrayList<>();
        data.setArListener((ArLorbenorInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ArLorbenorInterface.class}, (p, m, a) -> {
                    if (m.getName().equals("onSelfieSnapshotTaken")) snapshots.add(a);
                    return null;
                }));
        Marker.TargetBean.ActBean act = new Marker.TargetBean.ActBean();
        act.setAtt(Finals.ActionType.SELFIE.getValue());
        Intent intent = new Intent(host, ActionActivity.class).putExtra("action", new Gson().toJson(act))
                .putExtra("imageAction", frame.getPath());
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();

        // Pressing the shutter starts an image-capture intent for a result.
        activity.findViewById(R.id.imageViewShutter).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Answers that request with a 15x20 bitmap in the data extra, as a camera would.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(15, 20, Bitmap.Config.ARGB_8888)));

        // The listener runs once. Its first argument is a bitmap at the frame's width (30, not the
        // capture's 15), and its second is the path of a written, non-empty file.
        assertEquals(1, snapshots.size());
        Bitmap snapshot = (Bitmap) snapshots.get(0)[0];
        assertEquals(30, snapshot.getWidth());
        assertTrue(new File((String) snapshots.get(0)[1]).length() > 0);
    }
}
