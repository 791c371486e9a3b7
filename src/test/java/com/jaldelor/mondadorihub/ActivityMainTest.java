/*
 * Robolectric tests of ActivityMain covering its launcher entry, the help video, the Wi-Fi
 * reminder dialog, and how scanned barcodes are routed through a link service. setUp starts a
 * LicenceServer, attaches a LinkService with two known QR links to it, and points the
 * "sdk.blinkar.backend" property at its URL; tearDown clears the property and stops the server.
 * Each test calls launch, drives a view or the SDK's listener, then uses awaitStarted to poll the
 * main looper until a matching screen has been started. Broadcasts on "app-select-content-action"
 * are collected so the tests can check which contents were reported as viewed outside the app.
 */
package com.jaldelor.mondadorihub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbenor.master.ListViewAdapter;
import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.lib.ActivityVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import sdk.blinkar.ActionActivity;
import sdk.blinkar.ArLorbenor;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.ViewedContents;
import sdk.blinkar.server.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Started fresh for every test; its URL is the backend that the SDK and the link lookups talk
     * to.
     */
    private LicenceServer licence;
    /**
     * Answers the redirect lookups for the two QR links; getRequests counts how many lookups
     * reached it.
     */
    private LinkService links;
    private ActivityMain activity;
    /**
     * Intents drained from the activity's shadow; they build up across awaitStarted calls and are
     * cleared only by launch.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Each entry is "name arg" from one received broadcast; JUnit makes a new instance per test,
     * so the list starts empty in every test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        licence = LicenceServer.start();
        // In the tests below, the entry flagged true opens outside the app with ACTION_VIEW and a
        // broadcast, and the one flagged false opens the SDK screen with its redirect.
        links = new LinkService()
                .add("http://qr.edu-portal.example/a/1", "https://www.edu-portal.example/books/1", "Book 1", false)
                .add("http://qr.edu-portal.example/a/2", "https://video.edu-portal.example/2", "Video 2", true);
        links.attach(licence.getServer());
        // The unreachable-service test changes this property in the middle of a test and the next
        // scan follows it, so the SDK reads it on each lookup.
        System.setProperty("sdk.blinkar.backend", licence.getUrl());
        // ArLorbenor is reached through getInstance and outlives a single test, so its SDK state
        // is reset before each one.
        ViewedContents.resetSdk();
    }

    @After
    public void tearDown() {
        System.clearProperty("sdk.blinkar.backend");
        licence.stop();
    }

    private ActivityMain launch() {
        // Without this, an intent from an earlier launch in the same test could satisfy a later
        // awaitStarted.
        started.clear();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Registered after setup, so broadcasts sent during creation are not seen; each launch
        // adds one more receiver, so after two launches one broadcast would be recorded twice.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("name") + " " + intent.getStringExtra("arg"));
            }
        }, new IntentFilter("app-select-content-action"));
        return activity;
    }

    /** Runs the main looper (and lets the link service answer) until a started screen matches. */
    private Intent awaitStarted(Predicate<Intent> match) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds. Each round runs the posted main-looper
        // work, moves newly started intents into started, and tests every collected intent, so a
        // screen started before the call also matches.
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) started.add(intent);
            for (Intent s : started) if (match.test(s)) return s;
            Thread.sleep(25);
        }
        // The failure message lists every intent started so far, to show what opened instead.
        throw new AssertionError("not started; started: " + started);
    }

    private static Predicate<Intent> sdkScreen() {
        // Matches only explicit intents for the SDK's ActionActivity.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(ActionActivity.class.getName());
    }

    private static Predicate<Intent> view(String url) {
        return i -> Intent.ACTION_VIEW.equals(i.getAction()) && url.equals(i.getDataString());
    }

    private AlertDialog wifiDialogAfterSplash() {
        // Four seconds of looper time go past the splash, after which the reminder is shown. The
        // latest dialog may be null or may be one left from an earlier launch in the same test.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void launcherStartsTheAppAndTheHomeLinkOpensThePortal() throws Exception {
        // A launcher intent limited to this package must resolve to ActivityMain.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(ActivityMain.class.getName(), launcher.activityInfo.name);

        launch();
        shadowOf(getMainLooper()).idle();
        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        Intent video = awaitStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(ActivityVideoPlayer.class.getName()));
        // The help video is played from a raw resource, passed as an android.resource URI under
        // "path" in the "bundle" extra.
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.help, video.getBundleExtra("bundle").getString("path"));
        activity.findViewById(R.id.imageViewHomeLink).performClick();
        awaitStarted(view("https://www.edu-portal.example"));
    }

    @Test
    public void wifiReminderComesBackUntilYesAndDeleteDataBringsItBack() throws Exception {
        launch();
        // With the default network state, which is not Wi-Fi, the reminder appears after the
        // splash.
        AlertDialog first = wifiDialogAfterSplash();
        assertTrue(first.isShowing());
        String message = AppInfo.getTranslatedText("$_home_dialogData_message", AppInfo.getInstance().currentDictionary());
        // A text that still starts with "$_" would be the untranslated key echoed back.
        assertFalse(message.startsWith("$_"));
        assertEquals(message, shadowOf(first).getMessage().toString());
        assertEquals("Yes", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Wi-Fi settings", first.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The Wi-Fi settings button opens the system screen without storing a choice, so the next
        // launch shows a new dialog.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitStarted(i -> Settings.ACTION_WIFI_SETTINGS.equals(i.getAction()));

        launch();
        AlertDialog second = wifiDialogAfterSplash();
        assertNotSame(first, second);
        // "Yes" stores showDialog as false, so the following launch shows no dialog at all.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        launch();
        // No new dialog was created, so the latest one is still the second.
        assertSame(second, wifiDialogAfterSplash());
        String prefs = activity.getPackageName();
        // The default given here is true, so reading false proves a value was stored.
        assertFalse(activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean("showDialog", true));
        activity.deleteData();
        // The default is now false, so reading true proves deleteData wrote the flag back.
        assertTrue(activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean("showDialog", false));
    }

    @Test
    public void noWifiReminderWhenOnWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network before launch, which stops the
        // reminder.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch();
        assertNull(wifiDialogAfterSplash());
    }

    @Test
    public void externalLinkIsBroadcastAndOpenedOutsideAndASecondScanInFlightIsDropped() throws Exception {
        launch();
        // The leading space is kept in the barcode's URL; the asserts below show it is never
        // rewritten.
        BLKBarcode scanned = new BLKBarcode(" qr.edu-portal.example/a/2");
        ViewedContents.addBarcode(scanned);
        ArLorbenor.getInstance().getArListener().onBarcodeFound(scanned);
        // The second scan arrives while the first lookup is still open; links.getRequests being 1
        // shows that it was dropped rather than queued.
        ArLorbenor.getInstance().getArListener().onBarcodeFound(new BLKBarcode("qr.edu-portal.example/a/1"));

        awaitStarted(view("https://video.edu-portal.example/2"));
        // The external case reports "ar_barcode_externally_viewed" with the resolved target and
        // starts no SDK screen.
        assertEquals(Arrays.asList("ar_barcode_externally_viewed https://video.edu-portal.example/2"), broadcasts);
        assertEquals(1, links.getRequests());
        assertFalse(started.stream().anyMatch(sdkScreen()));
        assertEquals(" qr.edu-portal.example/a/2", scanned.getUrl());
        // The title comes from the link service's entry for a/2.
        assertEquals("Video 2", scanned.getTitle());
    }

    @Test
    public void internalLinkOpensTheSdkScreenWithTheRedirectAndLeavesOneViewedCopy() throws Exception {
        launch();
        // A barcode holding the redirect target is already in the viewed list; after the scan, the
        // list holds only the scanned barcode.
        ViewedContents.addBarcode(new BLKBarcode("https://www.edu-portal.example/books/1"));
        BLKBarcode scanned = new BLKBarcode("qr.edu-portal.example/a/1");
        ViewedContents.addBarcode(scanned);
        ArLorbenor.getInstance().getArListener().onBarcodeFound(scanned);

        Intent screen = awaitStarted(sdkScreen());
        // The SDK screen gets the resolved target in "url", not the scanned QR address.
        assertEquals("https://www.edu-portal.example/books/1", screen.getStringExtra("url"));
        assertEquals(Arrays.asList(scanned), ArLorbenor.getInstance().getViewedBarcodes());
        assertEquals("qr.edu-portal.example/a/1", scanned.getUrl());
        assertEquals("Book 1", scanned.getTitle());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void unknownLinkOpensTheSdkScreenWithTheOriginalUrl() throws Exception {
        launch();
        // a/9 is not registered, so the SDK screen opens with the URL as scanned.
        ArLorbenor.getInstance().getArListener().onBarcodeFound(new BLKBarcode("http://qr.edu-portal.example/a/9"));
        assertEquals("http://qr.edu-portal.example/a/9", awaitStarted(sdkScreen()).getStringExtra("url"));
    }

    @Test
    public void unreachableLinkServiceOpensTheOriginalUrlAndLetsTheNextScanThrough() throws Exception {
        launch();
        int closedPort;
        // The socket binds a free port and is closed right away, so connections to that port are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Lookups now fail, and the scan falls back to opening the original URL.
        System.setProperty("sdk.blinkar.backend", "http://127.0.0.1:" + closedPort);
        ArLorbenor.getInstance().getArListener().onBarcodeFound(new BLKBarcode("http://qr.edu-portal.example/a/1"));
        assertEquals("http://qr.edu-portal.example/a/1", awaitStarted(sdkScreen()).getStringExtra("url"));

        // With the backend restored, the next scan resolves normally, so the failed lookup did not
        // keep later scans blocked.
        System.setProperty("sdk.blinkar.backend", licence.getUrl());
        ArLorbenor.getInstance().getArListener().onBarcodeFound(new BLKBarcode("qr.edu-portal.example/a/2"));
        awaitStarted(view("https://video.edu-portal.example/2"));
    }

    @Test
    public void drawerListBarcodeRowGoesToTheLinkServiceAsAViewedContent() throws Exception {
        launch();
        ArrayList<Object> rows = new ArrayList<>(Arrays.asList(new BLKBarcode("http://qr.edu-portal.example/a/2")));
        ListView list = new ListView(activity);
        // Builds the drawer row for a barcode and taps it, as a user would from the
        // viewed-contents list.
        new ListViewAdapter(null, activity, rows, false).getView(0, null, list).findViewById(R.id.swipeContainer).performClick();

        awaitStarted(view("https://video.edu-portal.example/2"));
        // From the list, the broadcast name uses the "vc_" prefix instead of the scanner's "ar_".
        assertEquals(Arrays.asList("vc_barcode_externally_viewed https://video.edu-portal.example/2"), broadcasts);
    }
}
