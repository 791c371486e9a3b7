/*
 * Runs the plugin once without Dart and prints what it answers. A local LicenceServer backs the
 * sdk.blinkar.backend property, and the plugin is attached to a FlutterEngine and the host
 * activity. A fixed list of calls then goes out over "native_ar_sdk" in order. Each call() waits
 * for the reply while pumping the main looper, prints it, and then drains and prints the
 * activities that call started. A handler on the Dart end prints any call the plugin sends toward
 * Dart. The property is cleared and the server stopped in finally, even if a call throws.
 */
package launch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.misator.hubsmart.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import it.lorbenor.native_ar_sdk.NativeArSdkPlugin;
import sdk.blinkar.server.LicenceServer;

/**
 * Starts the Flutter host and plays the engine's part: attaches NativeArSdkPlugin to a stand-in
 * engine and activity binding, sends method calls on "native_ar_sdk" as Dart would and prints
 * each answer. A launcher, not a test (run it with -Dtest=FlutterHost).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlutterHost {
    /**
     * Dart end of the channel: outgoing calls are sent through it, and its handler receives the
     * calls the plugin makes toward Dart.
     */
    private MethodChannel dart;
    /**
     * Host activity whose started intents call() prints and removes after each answer.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        LicenceServer licence = LicenceServer.start();
        System.setProperty("sdk.blinkar.backend", licence.getUrl());
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            FlutterEngine engine = new FlutterEngine(activity);
            NativeArSdkPlugin plugin = new NativeArSdkPlugin();
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine));
            plugin.onAttachedToActivity(() -> activity);

            dart = new MethodChannel(engine.getDartExecutor().getDartEnd(), "native_ar_sdk");
            // Every incoming call is printed as an event line and then answered with
            // success(null).
            dart.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
                System.out.println("  event " + call.method + " " + call.arguments);
                result.success(null);
            });

            // initOnline is sent first so that every later call runs against the SDK state it
            // leaves, including when the local server refuses the licence.
            call("initOnline", "flutter-host-key");
            call("supports64BitAbi", null);
            call("supports32BitAbi", null);
            call("setDownloadsMarkers", false);
            call("enableStatistics", false);
            call("openScanner", null);
            call("closeScanner", null);
            call("openMarkerActivity", "marker-1");
            call("openBarcodeActivity", "https://www.edu-portal.example");
            call("getViewedMarkers", null);
            call("getViewedBarcodes", null);
            call("markerIsSharable", "marker-1");
            call("shareMarker", "marker-1");
            call("removeMarker", "marker-1");
            call("removeBarcode", "https://www.edu-portal.example");
            call("cleanArCache", null);
            // Sent last; with no handler for it, it prints as notImplemented.
            call("getPlatformVersion", null);
        } finally {
            System.clearProperty("sdk.blinkar.backend");
            licence.stop();
        }
    }

    /**
     * Sends one call, waits for its answer while the main looper runs, prints it and any screen
     * it started.
     */
    private void call(String method, Object arguments) throws InterruptedException {
        final CountDownLatch answered = new CountDownLatch(1);
        // One slot, filled with a printable line by whichever callback runs; if nothing answers in
        // time it stays null and prints as "no answer".
        final String[] answer = new String[1];
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = "success " + result;
                answered.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode + ": " + errorMessage;
                answered.countDown();
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
                answered.countDown();
            }
        });
        // Up to 200 waits of 50 ms with the main looper idled between them, so a reply posted
        // there can arrive; it gives up after about 10 s.
        for (int i = 0; i < 200 && !answered.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        String args = arguments == null ? "" : String.valueOf(arguments);
        System.out.println(method + "(" + args + ") -> " + (answer[0] == null ? "no answer" : answer[0]));
        Intent started;
        // Draining the activity's queue of started intents means screens started by this call are
        // not printed again after the next call.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            // An intent with no component, such as an implicit one, is named by its action,
            // otherwise by its short class name, followed by the keys of its extras.
            System.out.println("  started " + (started.getComponent() == null ? started.getAction() : started.getComponent().getShortClassName())
                    + (started.getExtras() == null ? "" : " " + Arrays.toString(started.getExtras().keySet().toArray())));
        }
    }
}
