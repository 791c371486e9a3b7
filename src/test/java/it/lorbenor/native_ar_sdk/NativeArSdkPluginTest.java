/*
 * Drives NativeArSdkPlugin over the "native_ar_sdk" method channel the way Dart would. setUp
 * starts a local LicenceServer and points the sdk.blinkar.backend system property at it. It also
 * resets ViewedContents, builds the host activity, and attaches a new plugin first to a
 * FlutterEngine and then to that activity, before opening the Dart end of the channel. Every test
 * begins with initOnline, then sends calls through call(), which pumps the main looper until an
 * answer arrives. Each answer comes back as a three-element list and is compared with the expected
 * kind, value and message. tearDown clears the property and stops the server.
 */
package it.lorbenor.native_ar_sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.misator.hubsmart.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import sdk.blinkar.ActionActivity;
import sdk.blinkar.ArActivity;
import sdk.blinkar.ArLorbenor;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.TakeWithMeActivity;
import sdk.blinkar.ViewedContents;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.server.LicenceServer;

/** Method calls on "native_ar_sdk" as Dart sends them, through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeArSdkPluginTest {
    /**
     * Local licence server, started anew in each setUp; its URL becomes the backend value, and
     * tearDown stops it.
     */
    private LicenceServer licence;
    private Activity activity;
    private MethodChannel dart;

    @Before
    public void setUp() throws Exception {
        licence = LicenceServer.start();
        System.setProperty("sdk.blinkar.backend", licence.getUrl());
        // ViewedContents is reached through static methods, so its state outlives a single test;
        // resetting it here keeps markers and barcodes added by one test out of the next.
        ViewedContents.resetSdk();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity);
        NativeArSdkPlugin plugin = new NativeArSdkPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine));
        // The activity given here is the one whose started intents the tests read back with
        // shadowOf(activity), so screens the plugin opens are found there.
        plugin.onAttachedToActivity(() -> activity);
        // A second MethodChannel with the same name on the engine's Dart end: calls sent on it
        // reach the plugin's handler as calls from Dart would.
        dart = new MethodChannel(engine.getDartExecutor().getDartEnd(), "native_ar_sdk");
    }

    @After
    public void tearDown() {
        System.clearProperty("sdk.blinkar.backend");
        licence.stop();
    }

    /** Sends one call and waits for its answer: [kind, value or code, message]. */
    private List<Object> call(String method, Object arguments) throws InterruptedException {
        // Latch of one: whichever of the three Result callbacks runs counts it down, so call()
        // waits for exactly one answer.
        final CountDownLatch answered = new CountDownLatch(1);
        // Slots for kind, payload and message; unused slots stay null, so a success reads
        // ["success", value, null] and notImplemented reads ["notImplemented", null, null].
        final Object[] answer = new Object[3];
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = "success"; answer[1] = result; answered.countDown(); }
            @Override public void error(String code, String message, Object details) {
                answer[0] = "error"; answer[1] = code; answer[2] = message; answered.countDown();
            }
            @Override public void notImplemented() { answer[0] = "notImplemented"; answered.countDown(); }
        });
        // Waits in 50 ms slices and idles the main looper between them so replies posted there can
        // run. It stops at the answer or after 200 slices, about 10 s, and then returns whatever
        // was filled in, which is all nulls if nothing came.
        for (int i = 0; i < 200 && !answered.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(getMainLooper()).idle();
        }
        // One more idle after the answer, so work still queued on the main looper runs before the
        // caller inspects state such as started activities.
        shadowOf(getMainLooper()).idle();
        return Arrays.asList(answer);
    }

    /**
     * Builds the list call() returns for a success with this value, so assertEquals can compare it
     * directly.
     */
    private static List<Object> success(Object value) {
        return Arrays.asList("success", value, null);
    }

    @Test
    public void initOnlineAnswersTheLicenceRefusalAndKeepsTheSdk() throws Exception {
        // Against the local server, initOnline answers with error code "init error" and the
        // server's MESSAGE as the message.
        assertEquals(Arrays.asList("error", "init error", LicenceServer.MESSAGE), call("initOnline", "app-key"));
        // the later calls use the SDK instance that initOnline kept
        assertEquals(success(Arrays.asList()), call("getViewedBarcodes", null));
    }

    @Test
    public void flagsAbisAndUnknownMethodsAnswerAsCoded() throws Exception {
        call("initOnline", "app-key");
        assertEquals(success(true), call("setDownloadsMarkers", false));
        assertEquals(success(true), call("enableStatistics", false));
        // enableStatistics(false) has to reach the SDK singleton itself, not just answer true.
        assertFalse(ArLorbenor.getInstance().statisticsAreEnabled);
        // The expected values come from the same Build arrays, so the assertions hold whatever
        // ABIs the runtime reports.
        assertEquals(success(Build.SUPPORTED_64_BIT_ABIS.length > 0), call("supports64BitAbi", null));
        assertEquals(success(Build.SUPPORTED_32_BIT_ABIS.length > 0), call("supports32BitAbi", null));
        // getPlatformVersion is not handled, so the channel answers notImplemented with both other
        // slots null.
        assertEquals(Arrays.asList("notImplemented", null, null), call("getPlatformVersion", null));
    }

    @Test
    public void closeScannerFinishesTheScannerThatOpenScannerStarted() throws Exception {
        call("initOnline", "app-key");
        // closeScanner before any scanner was opened still answers true.
        assertEquals(success(true), call("closeScanner", null));
        assertEquals(success(true), call("openScanner", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArActivity.class.getName(), started.getComponent().getClassName());
        // The plugin's intent is only recorded, not run, so the test creates the ArActivity from
        // it to have a live scanner that closeScanner can finish.
        ArActivity scanner = Robolectric.buildActivity(ArActivity.class, started).create().get();
        assertEquals(success(true), call("closeScanner", null));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void viewedListsComeAsMapsAndCanBeEmptied() throws Exception {
        call("initOnline", "app-key");
        // Markers are added as JSON texts, each with a firstReadingDate in milliseconds; the
        // second one has no ipre.
        ViewedContents.addMarker("{\"target\":{\"n\":\"m1\",\"mt\":\"Lesson 1\",\"ipre\":\"p.png\"},\"firstReadingDate\":1700000000000}");
        ViewedContents.addMarker("{\"target\":{\"n\":\"m2\",\"mt\":\"Lesson 2\"},\"firstReadingDate\":1700000001000}");
        BLKBarcode barcode = new BLKBarcode("https://www.edu-portal.example/b");
        ViewedContents.addBarcode(barcode);
        ViewedContents.addBarcode(new BLKBarcode("https://www.edu-portal.example/c"));

        // Expected entry for m1: the JSON fields n, mt, ipre and firstReadingDate come back as
        // markerId, title, previewImage and date.
        Map<String, Object> marker = new HashMap<>();
        marker.put("markerId", "m1");
        marker.put("title", "Lesson 1");
        marker.put("previewImage", "p.png");
        marker.put("date", 1700000000000L);
        // The texture key must be present with a null value, because by Map.equals a map without
        // the key would not equal the plugin's answer.
        marker.put("texture", null);
        Map<String, Object> barcodeMap = new HashMap<>();
        // A barcode's title and url are both its URL, and its date is the BLKBarcode's Date in
        // milliseconds.
        barcodeMap.put("title", barcode.getUrl());
        barcodeMap.put("url", barcode.getUrl());
        barcodeMap.put("date", barcode.getDate().getTime());

        // Removing m2 and c before listing leaves exactly one of each, so the two lists check both
        // the mapping and the removal.
        assertEquals(success(true), call("removeMarker", "m2"));
        assertEquals(success(Arrays.asList(marker)), call("getViewedMarkers", null));
        assertEquals(success(true), call("removeBarcode", "https://www.edu-portal.example/c"));
        assertEquals(success(Arrays.asList(barcodeMap)), call("getViewedBarcodes", null));
        // One cleanArCache empties both the marker and the barcode lists, as the next two
        // assertions show.
        assertEquals(success(true), call("cleanArCache", null));
        assertEquals(success(Arrays.asList()), call("getViewedMarkers", null));
        assertEquals(success(Arrays.asList()), call("getViewedBarcodes", null));
    }

    @Test
    public void markerAndBarcodeCallsReachTheSdk() throws Exception {
        call("initOnline", "app-key");
        // m1's JSON sets condivisione to true and tx to tex.png; a small PNG with that name is
        // then written into m1's target folder, so the file exists for the marker calls below.
        ViewedContents.addMarker("{\"target\":{\"n\":\"m1\",\"condivisione\":true,\"tx\":\"tex.png\"}}");
        File folder = LorbenorUtils.getTargetFolder("m1", activity);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "tex.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(success(true), call("openMarkerActivity", "m1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TakeWithMeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("m1", started.getStringExtra("markerId"));

        assertEquals(success(true), call("openBarcodeActivity", "https://www.edu-portal.example/b"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.edu-portal.example/b", started.getStringExtra("url"));

        assertEquals(success(true), call("markerIsSharable", "m1"));
        // m9 was never added, so it answers a plain false rather than an error.
        assertEquals(success(false), call("markerIsSharable", "m9"));
        assertEquals(success(true), call("shareMarker", "m1"));
        started = shadowOf(activity).getNextStartedActivity();
        // The started intent wraps an ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        assertEquals(Intent.ACTION_SEND, started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }
}
