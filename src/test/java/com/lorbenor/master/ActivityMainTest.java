/*
 * Robolectric tests of the base app's ActivityMain, run against a LicenceServer that refuses the
 * SDK's init. startServer resets the SDK state and the static scanner helper and points
 * "sdk.blinkar.backend" at the server; stopServer clears the first-time video and the property.
 * start builds the activity, and startReady also waits for the refused init to enable the scanner
 * buttons; waitFor polls a condition while running the main looper. sharableMarker writes a
 * texture on disk, startScanner opens the scanner with a licensed engine, and track calls the
 * helper's private setCurrentBlkMarker from another thread, as the renderer does.
 * ShadowFirebaseAnalytics records analytics events for the last test.
 */
package com.lorbenor.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.lib.ActivityVideoPlayer;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.Element;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sdk.blinkar.ActionActivity;
import sdk.blinkar.ArLorbenor;
import sdk.blinkar.ArLorbenorInterface;
import sdk.blinkar.ArViewHelper;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.BLKMarker;
import sdk.blinkar.ViewedContents;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.server.LicenceServer;

/**
 * The base app as ActivityMain joins it, with the SDK's init refused by the licence stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Started again for every test; its URL becomes the SDK backend.
     */
    private LicenceServer licence;
    /**
     * The activity built by the latest start; view, flipper, shown and nextStarted all read from
     * it.
     */
    private ActivityMain activity;

    @Before
    public void startServer() throws Exception {
        licence = LicenceServer.start();
        System.setProperty("sdk.blinkar.backend", licence.getUrl());
        ViewedContents.resetSdk();
        // A fresh scanner helper too, as after a process start.
        Field helper = ArViewHelper.class.getDeclaredField("arViewHelper");
        // The field is private and static, so reflection is needed; the target object passed to
        // set is ignored for a static field.
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @After
    public void stopServer() {
        // AppInfo is shared by all tests, and firstTimeVideoPlaysOnceAndIsStored sets this, so it
        // is cleared so other tests do not start that video.
        AppInfo.getInstance().setVideoFirstTime(null);
        System.clearProperty("sdk.blinkar.backend");
        licence.stop();
    }

    private ActivityMain start() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs the work posted during creation, such as the first fragment and the drawer.
        idle();
        return activity;
    }

    /** Starts the app and waits until the refused init has made the home buttons ready. */
    private void startReady() {
        start();
        // The scanner button turns enabled only after the refused init has been handled, as
        // refusedInitShowsToastAndEnablesScannerButtons shows.
        waitFor(() -> view(R.id.imageViewScanner).isEnabled());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 500 checks 20 ms apart, about ten seconds of real time, running the main looper
        // between checks so work posted from other threads gets done.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Fails without a message when the condition never held within the limit.
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int flipper() {
        return ((ViewFlipper) view(R.id.viewFlipperHome)).getDisplayedChild();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private int iconOf(int id) {
        // Reads the resource id the drawable was created from, so an icon can be compared with an
        // R.drawable id; the buttons sit in the scanner overlay under R.id.include.
        return shadowOf(((ImageView) view(R.id.include).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the drawer item showing text, in any section. */
    private void tapDrawer(String text) {
        // The sections are searched in order, and the first item with an exactly equal text is
        // tapped; the idle afterwards runs the fragment change or intent it causes.
        for (int section : new int[]{R.id.drawerHeader, R.id.drawerScrollable, R.id.drawerFooter}) {
            ViewGroup items = activity.findViewById(section);
            for (int i = 0; i < items.getChildCount(); i++) {
                if (text.equals(text(items.getChildAt(i), R.id.textViewItem))) {
                    items.getChildAt(i).performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer item " + text);
    }

    private Intent nextStarted() {
        // Takes the next intent off the shadow's queue, so each intent is seen once; null when
        // nothing more was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A marker whose texture file is in its target folder, so it can be shared. */
    private BLKMarker sharableMarker() throws Exception {
        BLKMarker marker = new BLKMarker();
        marker.setMarkerId("m1");
        marker.setTexture("tx.png");
        // Files are kept in the folder for marker id "m1", which must match the id set above for
        // the share to find the texture.
        File folder = LorbenorUtils.getTargetFolder("m1", activity);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "tx.png"))) {
            // An 8x8 PNG is enough for a real image file to exist under the texture name.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return marker;
    }

    /** Opens the scanner behind the licence, so the engine and its renderer run. */
    private void startScanner() throws Exception {
        startReady();
        // Camera and fine location are granted before the tap, so the scanner does not stop to
        // request them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ViewedContents.licenseEngine();
        view(R.id.imageViewScanner).performClick();
        ViewedContents.settle();
    }

    /** The SDK's tracking change, made from a thread of its own as the renderer makes it. */
    private static void track(BLKMarker marker) throws Exception {
        // setCurrentBlkMarker is private, so it is reached by reflection.
        Method track = ArViewHelper.class.getDeclaredMethod("setCurrentBlkMarker", BLKMarker.class);
        track.setAccessible(true);
        Thread renderer = new Thread(() -> {
            try {
                track.invoke(ArViewHelper.getInstance(), marker);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Joining the thread before idle makes sure anything it posted is queued before the main
        // looper runs.
        renderer.start();
        renderer.join();
        idle();
    }

    @Test
    public void startFadesSplashAndBuildsTranslatedHomeAndDrawer() {
        start();
        View splash = view(R.id.includeSplash);
        // The splash starts fully opaque and is fully faded after four seconds of looper time.
        assertEquals(1f, splash.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0f, splash.getAlpha(), 0f);

        assertEquals("Welcome", text(activity.getWindow().getDecorView(), R.id.textView1));
        assertEquals(View.VISIBLE, view(R.id.textView1).getVisibility());
        // The second item in the header, the fourteen scrollable items and the second footer item
        // show translated texts from the dictionary.
        assertEquals("Digital contents", text(((ViewGroup) view(R.id.drawerHeader)).getChildAt(1), R.id.textViewItem));
        assertEquals(14, ((ViewGroup) view(R.id.drawerScrollable)).getChildCount());
        assertEquals("Share the app", text(((ViewGroup) view(R.id.drawerFooter)).getChildAt(1), R.id.textViewItem));
        assertEquals(R.drawable.menu_bg, shadowOf(view(R.id.navigation_view).getBackground()).getCreatedFromResId());
    }

    @Test
    public void refusedInitShowsToastAndEnablesScannerButtons() {
        start();
        // The toast comes asynchronously, once the refused init has been answered.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AR not correctly initialized"));
        assertTrue(view(R.id.imageViewScannerAr).isEnabled());
        assertTrue(view(R.id.imageViewScannerBarcode).isEnabled());
        // Once init is answered, the loading frame is hidden and the scanner label is shown.
        assertEquals(View.GONE, view(R.id.frameLoadingScanner).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.textViewScanner).getVisibility());
    }

    @Test
    public void scannersOpenAndReturnHomeByBackExitAndTimeout() throws Exception {
        startReady();
        view(R.id.imageViewScanner).performClick();
        // Child 1 of the home flipper is the scanner and child 0 is home; the next steps leave the
        // scanner by the back button, the system back and the exit area.
        assertEquals(1, flipper());
        view(R.id.include).findViewById(R.id.buttonBack).performClick();
        assertEquals(0, flipper());

        view(R.id.imageViewScannerAr).performClick();
        assertEquals(1, flipper());
        activity.onBackPressed();
        assertEquals(0, flipper());

        view(R.id.imageViewScannerBarcode).performClick();
        view(R.id.include).findViewById(R.id.layExitAr).performClick();
        assertEquals(0, flipper());

        // With a scan length of 100, the scanner returns home by itself; waitFor allows it up to
        // about ten seconds of real time.
        activity.setLengthScanTime(100);
        view(R.id.imageViewScanner).performClick();
        assertEquals(1, flipper());
        waitFor(() -> flipper() == 0);
    }

    @Test
    public void flashButtonSwapsIconAndSwitchesSdkFlash() {
        startReady();
        view(R.id.imageViewScanner).performClick();
        View flash = view(R.id.include).findViewById(R.id.buttonFlash);

        // Each tap swaps the icon and the SDK's flash state together, so they stay in step.
        flash.performClick();
        assertEquals(R.drawable.icon_light_on, iconOf(R.id.buttonFlash));
        assertTrue(ArLorbenor.getInstance().isFlashOn());

        flash.performClick();
        assertEquals(R.drawable.icon_light, iconOf(R.id.buttonFlash));
        assertFalse(ArLorbenor.getInstance().isFlashOn());
    }

    @Test
    public void drawerLinksOpenWebViewOrBrowser() {
        startReady();
        tapDrawer("Website");
        FragmentWebView web = (FragmentWebView) shown();
        assertEquals("Website", text(web.getView(), R.id.textViewTitle));
        WebView webView = web.getView().findViewById(R.id.webview);
        // The "Website" drawer item opens inside the app in FragmentWebView, loading the English
        // address.
        assertEquals("https://www.edu-portal.example/en", shadowOf(webView).getLastLoadedUrl());

        // A bad certificate asks; cancelling goes back home.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.edu-portal.example/en"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Invalid certificate", shadowOf(dialog).getTitle().toString());
        // The negative button of the "Invalid certificate" dialog leaves the web page for
        // FragmentHome.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shown() instanceof FragmentHome);

        view(R.id.imageViewScanner).performClick();
        // "Catalogue" opens the system browser instead; it is tapped while the scanner is showing,
        // and one second later the flipper is back home.
        tapDrawer("Catalogue");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.edu-portal.example/catalogue", browser.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, flipper());
    }

    @Test
    public void certificateErrorIsNotProceededOnContinue() {
        startReady();
        tapDrawer("Website");
        WebView webView = shown().getView().findViewById(R.id.webview);
        // A one-element array lets the anonymous handler record the call.
        boolean[] proceeded = {false};
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.edu-portal.example/en"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Even the positive button of the certificate dialog never calls proceed on the handler.
        assertFalse(proceeded[0]);
    }

    @Test
    public void drawerOpensSettingsPagesVideoShareDrawerAndBackReturnsHome() {
        start();
        tapDrawer("Settings");
        assertEquals("Settings", text(shown().getView(), R.id.textViewTitle));
        assertTrue(shown() instanceof FragmentSettings);

        tapDrawer("Information");
        assertTrue(shown() instanceof FragmentPage);
        // After Settings and then Information, the back stack holds a single entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Information", text(shown().getView(), R.id.textViewTitle));
        // The page's content is built into the first child of pageContainer, and its first text is
        // the heading.
        ViewGroup page = (ViewGroup) ((ViewGroup) shown().getView().findViewById(R.id.pageContainer)).getChildAt(0);
        assertEquals("About this app", ((TextView) page.getChildAt(0)).getText().toString());

        // A layout named like a fragment class opens that class.
        Element element = new Gson().fromJson("{\"text\":\"$_drawer_settings\"}", Element.class);
        // Only the type and the layout name "fragment_settings" are set on this Action; the other
        // arguments are null or false.
        activity.actionListener.onActionRequested(element, new Action(Finals.ActionType.PAGE, null, null, "fragment_settings", false));
        idle();
        assertTrue(shown() instanceof FragmentSettings);

        // Back from the settings page returns to FragmentHome.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof FragmentHome);

        tapDrawer("Introduction video");
        Intent video = nextStarted();
        assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
        // The introduction video is a remote https address, passed under "path" in the "bundle"
        // extra.
        assertEquals("https://video.edu-portal.example/intro.mp4", video.getBundleExtra("bundle").getString("path"));

        tapDrawer("Share the app");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is wrapped in a chooser; the intent actually shared is its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Discover the contents of your books with this app!", share.getStringExtra(Intent.EXTRA_TEXT));

        // The drawer slides in as frames ask it to scroll.
        view(R.id.imageViewDrawer).performClick();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawerLayout);
        // Three steps of 200 ms are given to let the drawer finish opening.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void languageChosenInSettingsTranslatesDrawerAndIsKeptAcrossRestarts() {
        start();
        tapDrawer("Settings");
        RadioGroup languages = shown().getView().findViewById(R.id.radioGroupLanguages);
        // Two languages are offered, each radio button tagged with its language code.
        assertEquals(2, languages.getChildCount());
        languages.findViewWithTag("it").performClick();
        assertEquals("Impostazioni", text(shown().getView(), R.id.textViewTitle));
        // Choosing "it" translates both the open page's title and the drawer item right away.
        assertEquals("Impostazioni", text(((ViewGroup) view(R.id.drawerFooter)).getChildAt(0), R.id.textViewItem));

        // A new activity starts in the chosen language, so the choice is stored and not only kept
        // in memory.
        start();
        assertEquals("Benvenuto", text(activity.getWindow().getDecorView(), R.id.textView1));
    }

    @Test
    public void firstTimeVideoPlaysOnceAndIsStored() {
        // An INTERNAL first-time video named "help.mp4" is played from the app's resources.
        AppInfo.getInstance().setVideoFirstTime(new AppInfo.VideoFirstTime(Finals.ActionSubType.INTERNAL, "help.mp4", null));
        start();
        Intent video = nextStarted();
        assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBundleExtra("bundle").getBoolean("isVideoFirstTime"));
        assertTrue(video.getBundleExtra("bundle").getString("path").startsWith("android.resource://" + activity.getPackageName() + "/"));
        // The flag is stored as the string "false" once the video has been started.
        assertEquals("false", Utils.readVideoFirstTime(activity));

        // The player closes itself when the first-time video ends.
        ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, video).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        assertEquals(video.getBundleExtra("bundle").getString("path"), shadowOf(videoView).getVideoURIString());
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        start();
        // On the next start the stored flag prevents the video, so nothing is started.
        assertNull(nextStarted());
    }

    @Test
    public void favouriteStarTogglesTrackedMarkerAndBarcodesOpenOrAreRemoved() throws Exception {
        startReady();
        view(R.id.imageViewScanner).performClick();
        BLKMarker marker = new BLKMarker();
        marker.setMarkerId("m1");
        Method track = ArViewHelper.class.getDeclaredMethod("setCurrentBlkMarker", BLKMarker.class);
        track.setAccessible(true);
        // Here the marker is set on the test thread; track does the same from another thread.
        track.invoke(ArViewHelper.getInstance(), marker);
        idle();

        view(R.id.include).findViewById(R.id.buttonFavorite).performClick();
        assertTrue(AppInfo.getInstance().favouritesList.contains("m1"));
        assertEquals(R.drawable.icon_star, iconOf(R.id.buttonFavorite));
        // Reloading the preferences still finds "m1", so the favourite was saved and not only held
        // in the list.
        AppInfo.getInstance().loadPreferences(activity);
        assertTrue(AppInfo.getInstance().favouritesList.contains("m1"));
        view(R.id.include).findViewById(R.id.buttonFavorite).performClick();
        assertFalse(AppInfo.getInstance().favouritesList.contains("m1"));

        BLKBarcode web = new BLKBarcode("www.edu-portal.example/a");
        activity.barcodeFound(web);
        assertEquals("http://www.edu-portal.example/a", web.getUrl());
        assertEquals(ActionActivity.class.getName(), nextStarted().getComponent().getClassName());

        BLKBarcode text = new BLKBarcode("ISBN 978-88");
        ViewedContents.addBarcode(text);
        // Text that is not a link is taken out of the viewed barcodes, and a toast says it was not
        // recognized.
        activity.barcodeFound(text);
        assertFalse(ArLorbenor.getInstance().getViewedBarcodes().contains(text));
        assertEquals("Barcode not recognized", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdkCallbacksSwitchScannerControlsAndTakeWithMeResetsFlashAndTimer() throws Exception {
        startScanner();
        // With this on, the star is shown only while a marker is matched.
        activity.setShowFavoriteIconOnlyIfMatchingSomething(true);
        ArLorbenorInterface sdk = ArLorbenor.getInstance().getArListener();
        View share = view(R.id.include).findViewById(R.id.buttonShare);
        View star = view(R.id.include).findViewById(R.id.buttonFavorite);
        View exit = view(R.id.include).findViewById(R.id.layExitAr);
        BLKMarker marker = sharableMarker();

        // While a marker loads, share can't be tapped and there is no exit.
        sdk.onLoadingMarker(marker);
        idle();
        assertFalse(share.isClickable());
        assertEquals(View.GONE, exit.getVisibility());
        sdk.onLoadedMarker(marker);
        // Share becomes tappable and the exit is shown again after two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(share.isClickable());
        assertEquals(View.VISIBLE, exit.getVisibility());

        // A match hides the exit and shows star and share; losing it starts the scan timeout.
        view(R.id.include).findViewById(R.id.buttonFlash).performClick();
        track(marker);
        assertEquals(View.GONE, exit.getVisibility());
        assertEquals(View.VISIBLE, star.getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());
        // A scan length of 400 is set before the match is lost, so losing it starts that timeout.
        activity.setLengthScanTime(400);
        track(null);
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals(View.GONE, star.getVisibility());

        // Take with me stops that timeout and turns the flash icon off a second later.
        sdk.onTakeWithMe(marker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.icon_light, iconOf(R.id.buttonFlash));
        // 600 ms of real time is longer than the 400 timeout, and the scanner is still showing, so
        // take-with-me cancelled it.
        Thread.sleep(600);
        idle();
        assertEquals(1, flipper());

        // A load that ends with no marker goes home.
        sdk.onLoadedMarker(null);
        idle();
        assertEquals(0, flipper());
    }

    @Test
    public void shareButtonSharesTrackedMarkerImageOrElseText() throws Exception {
        startScanner();
        View share = view(R.id.include).findViewById(R.id.buttonShare);
        share.performClick();
        // With no tracked marker, share sends only the app's text through a chooser.
        Intent text = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Discover the contents of your books with this app!", text.getStringExtra(Intent.EXTRA_TEXT));

        // The storage permission is granted before the image share, so the image is written and
        // attached.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        track(sharableMarker());
        share.performClick();
        ShadowActivity.IntentForResult image = shadowOf(activity).getNextStartedActivityForResult();
        // The image chooser is started for a result with request code 30040.
        assertEquals(30040, image.requestCode);
        Intent send = image.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The PNG is sent as a stream whose last path segment is share_image.png.
        assertEquals("share_image.png", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    /** Records the events analytics hands to Firebase. */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * Static, so events from earlier tests stay in the list; the analytics test clears it
         * before reading.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Each event is stored as "name group content item"; a missing parameter shows as
            // "null".
            events.add(name + " " + params.getString(FirebaseAnalytics.Param.GROUP_ID) + " "
                    + params.getString(FirebaseAnalytics.Param.CONTENT_TYPE) + " " + params.getString(FirebaseAnalytics.Param.ITEM_ID));
        }
    }

    @Test
    @Config(shadows = ShadowFirebaseAnalytics.class)
    public void appAndSdkBroadcastsBecomeSelectContentEvents() throws Exception {
        startReady();
        // Cleared after startReady, so index 0 is the event from opening the scanner.
        ShadowFirebaseAnalytics.events.clear();
        view(R.id.imageViewScanner).performClick();
        idle();
        // The app's own scanner event carries group APP and no item id.
        assertEquals("select_content APP start_scanners null", ShadowFirebaseAnalytics.events.get(0));

        BLKMarker marker = new BLKMarker();
        marker.setMarkerId("m1");
        track(marker);
        // A marker match is reported by the SDK as start_ar_matching with the marker id as item.
        assertEquals("select_content AR_SDK start_ar_matching m1", ShadowFirebaseAnalytics.events.get(1));
    }
}
