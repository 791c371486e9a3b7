/*
 * Runs the app's main screen: a view flipper switching between a home page, a camera scanner and
 * an audio page, a side drawer built from loaded configuration, and a container for content
 * fragments. Requests from the home fragment, the scanner buttons, drawer items, SDK callbacks and
 * the back key go through actionListener. It closes the drawer, cancels the scan timeout, switches
 * views or opens fragments, then refreshes the scanner buttons through updateUi. SDK marker
 * callbacks set hasMatchingSomething and stop or restart a Timer that sends the user home after
 * lengthScanTime milliseconds with nothing matched. Configuration loads asynchronously in
 * onCreate, and the drawer is filled only after both the clone JSON and the dictionaries have
 * loaded.
 */
package com.lorbenor.master;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbenor.beacotini.BeacoTini;
import com.lorbenor.master.backend.ActionsInterface;
import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.DrawerItemInterface;
import com.lorbenor.master.backend.Finals;
import com.lorbenor.master.backend.HomeFragmentInterface;
import com.lorbenor.master.lib.ActivityVideoPlayer;
import com.lorbenor.master.lib.ResultInterface;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.Action;
import com.lorbenor.master.models.CloneInfo;
import com.lorbenor.master.models.Element;

import it.lorbenor.sdkpush.PushRum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sdk.blinkar.ArLorbenor;
import sdk.blinkar.ArLorbenorInterface;
import sdk.blinkar.ArFragment;
import sdk.blinkar.ArInitLorbenorInterface;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.BLKMarker;
import sdk.blinkar.analytics.BlkAnalytics;
import sdk.blinkar.audiorecognition.AudioBlinkar;

/**
 * Owns the scanner, home and settings fragments and the drawer, and exposes public fields and
 * methods that fragments and the SDK listener classes use to reach it.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Assigned in onCreate before any button or SDK listener is registered. Each drawer element
     * view is handed it through populateSection.
     */
    public ActionsInterface actionListener;
    /**
     * Process-wide SDK instance from getInstance, used for flash, sharing and barcode handling.
     */
    public ArLorbenor arLorbenor;

    /**
     * Same object as this, set in onCreate so anonymous classes and the listener classes can use
     * the activity as a Context.
     */
    ActivityMain mActivity;
    /**
     * UI-side flash state, used only to pick the flash icon in updateUi. It is cleared when the
     * scanner is left through HOME, LINK or BACK, and onResume resyncs it from the SDK.
     */
    public boolean flashOn = false;
    /**
     * Replaced by a new instance on each SETTINGS action.
     */
    public FragmentSettings fragmentSettings;

    private FragmentHome fragmentHome;
    private FragmentManager fragmentManager;

    private AppInfo appInfo;
    /**
     * Static, so it keeps its value when the activity is re-created within the same process.
     */
    private static boolean analyticsStarted = false;

    /**
     * When true, updateUi hides the favourite star while no marker is current. It only has effect
     * if the layout inflated the star as visible (initStarVisibility).
     */
    private boolean showFavoriteIconOnlyIfMatchingSomething = false;

    /**
     * Idle timeout in milliseconds before an open scanner returns home. At zero or below,
     * startScanTimer schedules nothing and stopScanTimer cancels nothing.
     */
    private long lengthScanTime = 30000;
    /**
     * Wall-clock time of the last lost match. updateUi leaves the star and share button untouched
     * for 1000 ms after it, and takeWithMe resets it to 0 so the next refresh applies at once.
     */
    private long stopMatchingTime = 0;

    private FrameLayout navigationView;
    private RelativeLayout fragmentContainer;
    private LinearLayout drawerScrollable;
    private DrawerLayout drawerLayout;
    private LinearLayout drawerFooter;
    private LinearLayout drawerHeader;
    private Toolbar toolbar;
    private ViewFlipper viewFlipperHome;

    private RelativeLayout includeAr;
    private RelativeLayout includeSplash;
    private FragmentAudio audioFragment;

    /**
     * Visibility of the favourite button as inflated, read before updateUi can change it. If the
     * layout hides the star, updateUi never shows it.
     */
    private int initStarVisibility;
    /**
     * Written by SDK callbacks on their own threads and read on the UI thread when the scan timer
     * expires. While true, an expiring timer leaves the scanner open.
     */
    private volatile boolean hasMatchingSomething = false;
    /**
     * A new Timer is created on each start because a cancelled java.util.Timer cannot schedule
     * again. onResume treats null as no timeout pending.
     */
    private Timer scanTimer = new Timer();

    /**
     * Called with success true both when the AR SDK is ready and when it reports an init error, so
     * the listener proceeds in either case.
     */
    private ResultInterface arReadyInterface;

    /**
     * Told once the dictionaries have loaded, before the drawer is built.
     */
    private ResultInterface dictionaryListener;

    /**
     * Set to "false" when no first-run video is configured at startup, otherwise to what
     * Utils.readVideoFirstTime returns. A null here makes the dictionary callback play the video,
     * and also skips the scanner start/stop in onReady.
     */
    private String videoFirstTime;
    private ArFragment arFragment;
    private DrawerItemInterface drawerItemInterface;

    /**
     * Fragments are created before onCreate, so arFragment and fragmentHome already exist when
     * onCreate commits them and registers listeners on them.
     */
    public ActivityMain() {
        this.arFragment = new ArFragment();
        this.fragmentHome = new FragmentHome();
        this.fragmentSettings = new FragmentSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mActivity = ActivityMain.this;

        fragmentManager = getSupportFragmentManager();

        drawerLayout = findViewById(R.id.drawerLayout);
        toolbar = findViewById(R.id.toolbar);
        viewFlipperHome = findViewById(R.id.viewFlipperHome);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        navigationView = findViewById(R.id.navigation_view);
        drawerHeader = findViewById(R.id.drawerHeader);
        drawerScrollable = findViewById(R.id.drawerScrollable);
        drawerFooter = findViewById(R.id.drawerFooter);

        includeAr = findViewById(R.id.include);
        includeSplash = findViewById(R.id.includeSplash);

        // Analytics listens for the whole process, so only the first activity starts it.
        if (!analyticsStarted) {
            analyticsStarted = true;
            BlkAnalytics.getInstance().start(getApplicationContext());
        }

        appInfo = AppInfo.getInstance();
        if (appInfo.getVideoFirstTime() == null) {
            videoFirstTime = "false";
        } else {
            videoFirstTime = Utils.readVideoFirstTime(mActivity);
        }

        appInfo.loadPreferences(this);

        // The loads are chained: dictionaries load only inside the clone callback, and the drawer
        // is built in the inner callback because populateDrawer reads both cloneInfo and
        // currentDictionary.
        appInfo.loadJsonClone(this, new ResultInterface() {
            @Override
            public void onResult(boolean success, Object result) {
                appInfo.loadJsonDictionaries(mActivity, new ResultInterface() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        // Languages are adjusted before dictionaryListener and the drawer build,
                        // so both see the chosen dictionary.
                        appInfo.adjustLanguages(mActivity);

                        dictionaryListener.onResult(true,null);

                        adjustGeneralLayouts();
                        populateDrawer();

                        // Plays the configured first-run video once by sending a VIDEO action
                        // through the dispatcher, then records false through
                        // Utils.writeVideoFirstTime.
                        if (appInfo.getVideoFirstTime() != null && videoFirstTime == null) {
                            actionListener.onActionRequested(null, new Action(Finals.ActionType.VIDEO,appInfo.getVideoFirstTime().getType(),null,appInfo.getVideoFirstTime().getUrl(),true));
                            Utils.writeVideoFirstTime(mActivity,false);
                        }
                    }
                });
            }
        });

        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Home and AR fragments go into their containers in one transaction.
        // commitAllowingStateLoss does not throw if state was already saved.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, fragmentHome);
        ft.replace(R.id.fragmentContainerAR, arFragment);
        ft.commitAllowingStateLoss();

        // Each request first closes the drawer, clears hasMatchingSomething and cancels the scan
        // timeout, and only HOME with SCAN starts a new one. A null action or type returns right
        // after these steps, without updateUi.
        actionListener = new ActionsInterface() {
            @Override
            public void onActionRequested(Element element, final Action action) {
                drawerLayout.closeDrawers();

                hasMatchingSomething = false;
                stopScanTimer();

                if (action == null)
                    return;

                if (action.getType() == null)
                    return;

                // A local broadcast reports the choice before dispatch: the translated label of a
                // tapped element, or for a scan request the command chosen by sendLocalBroadcast.
                // Settings links and non-scan actions with no element send nothing.
                if (element != null && !action.isSettingsLink())
                    sendLocalBroadcast(null, AppInfo.getTranslatedText(element.getText(), appInfo.currentDictionary()), mActivity);
                else if (action.getType() == Finals.ActionType.HOME && action.getSubType() == Finals.ActionSubType.SCAN)
                    sendLocalBroadcast(action.getScanType(), null, mActivity);

                switch (action.getType()) {
                    case HOME:
                        // Posted to the UI thread because HOME also arrives from SDK callbacks.
                        // Flipper children: 0 home, 1 scanner, 2 audio.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Pops every content fragment so the flipper shows again.
                                // popBackStackImmediate finishes the pop before the child is
                                // switched.
                                if (fragmentManager.getBackStackEntryCount() > 0)
                                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                if (action.getSubType() == Finals.ActionSubType.SCAN) {
                                    try {
                                        viewFlipperHome.setDisplayedChild(1);
                                        // Null or ALL starts both scanners, BARCODE only the
                                        // barcode reader, and any other type starts AR.
                                        if (action.getScanType() != null && action.getScanType() != Finals.ScanType.ALL) {
                                            if (action.getScanType() == Finals.ScanType.BARCODE)
                                                startBarcodeScanner();
                                            else
                                                startAR();
                                        } else
                                            startScanners();
                                    } catch (Exception e) {
                                        // A failure to start a scanner is only printed, and the
                                        // timeout below still starts.
                                        e.printStackTrace();
                                    }
                                    startScanTimer();
                                } else if (action.getSubType() == Finals.ActionSubType.AUDIO) {
                                    // The audio fragment is created once and kept until BACK
                                    // removes it.
                                    if (audioFragment == null) {
                                        audioFragment = new FragmentAudio();
                                        FragmentTransaction ft = fragmentManager.beginTransaction();
                                        ft.replace(R.id.fragmentContainerAudio, audioFragment);
                                        ft.commitAllowingStateLoss();
                                    }
                                    viewFlipperHome.setDisplayedChild(2);
                                    stopScanners();
                                } else {
                                    stopScanners();
                                    viewFlipperHome.setDisplayedChild(0);
                                    flashOn = false;
                                }
                            }
                        });
                        break;
                    // The URL is resolved through the current dictionary. INTERNAL links open in a
                    // web view fragment; anything else is handed to another app with ACTION_VIEW.
                    case LINK:
                        stopScanners();
                        flashOn = false;

                        Bundle sendBundle = new Bundle();
                        final String url = AppInfo.getTranslatedText(action.getUrl(), appInfo.currentDictionary());
                        if (action.getSubType() == Finals.ActionSubType.INTERNAL) {
                            sendBundle.putString("title", AppInfo.getTranslatedText(element.getText(), appInfo.currentDictionary()));
                            sendBundle.putString("url", url);
                            sendBundle.putBoolean("settingsLink", action.isSettingsLink());

                            // A settings link only shows the flipper's home child. Other links
                            // first go through HOME, which stops the scanner and clears the back
                            // stack. On the UI thread runOnUiThread runs the HOME runnable at
                            // once, so this happens before the web view is pushed.
                            if (action.isSettingsLink())
                                viewFlipperHome.setDisplayedChild(0);
                            else
                                actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));

                            FragmentWebView fragmentWebView = new FragmentWebView();
                            fragmentWebView.setArguments(sendBundle);

                            openFragment(fragmentManager, fragmentWebView, true);
                            break;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mActivity.startActivity(intent);

                        // The reset waits 1000 ms, so it runs after the external activity has been
                        // started.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (action.isSettingsLink())
                                    viewFlipperHome.setDisplayedChild(0);
                                else
                                    actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));
                            }
                        }, 1000);

                        break;
                    // HOME runs first so the scanner is stopped and the back stack cleared. The
                    // title is the element's raw text, not the translated text the other branches
                    // use.
                    case SETTINGS:
                        actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));

                        Bundle bundle = new Bundle();
                        bundle.putString("title", element.getText());
                        fragmentSettings = new FragmentSettings();
                        fragmentSettings.setArguments(bundle);

                        openFragment(fragmentManager, fragmentSettings, true);
                        break;
                    case PAGE:
                        if (action.isSettingsLink())
                            viewFlipperHome.setDisplayedChild(0);
                        else
                            actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));

                        // A fragment class named after the layout through Utils.getNameFromLayout
                        // is tried first. Any failure to load or instantiate it falls back to
                        // FragmentPage.
                        String customFragment = Utils.getNameFromLayout(action.getUrl(), mActivity, "Fragment");
                        Fragment fragment;

                        try {
                            fragment = (Fragment) Class.forName(customFragment).newInstance();
                        } catch (Exception e) {
                            fragment = new FragmentPage();
                        }

                        Bundle bundlePage = new Bundle();
                        bundlePage.putString("title", AppInfo.getTranslatedText(element.getText(), appInfo.currentDictionary()));
                        // The layout id is looked up by name, and getIdentifier returns 0 when no
                        // such layout exists.
                        bundlePage.putInt("layout", getResources().getIdentifier(action.getUrl(), "layout", getPackageName()));
                        bundlePage.putBoolean("settingsLink", action.isSettingsLink());
                        fragment.setArguments(bundlePage);

                        openFragment(fragmentManager, fragment, true);
                        break;
                    case LIST:
                        actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));

                        FragmentList fragmentList = new FragmentList();
                        Bundle bundleList = new Bundle();
                        bundleList.putString("title", AppInfo.getTranslatedText(element.getText(), appInfo.currentDictionary()));

                        // The arguments encode the filter. starred is true only for the STARRED
                        // subtype, and listType is "barcode" or "ar" for a specific scan type and
                        // "all" for null or ALL.
                        if (action.getSubType() == Finals.ActionSubType.STARRED) {
                            bundleList.putBoolean("starred", true);
                        } else {
                            bundleList.putBoolean("starred", false);
                        }
                        if (action.getScanType() != null && action.getScanType() != Finals.ScanType.ALL)
                            if (action.getScanType() == Finals.ScanType.BARCODE)
                                bundleList.putString("listType", "barcode");
                            else
                                bundleList.putString("listType", "ar");
                        else
                            bundleList.putString("listType", "all");
                        fragmentList.setArguments(bundleList);

                        openFragment(fragmentManager, fragmentList, true);
                        break;
                    case FLASH:
                        // The button handler has already toggled flashOn before this runs.
                        // onResume resyncs it from arLorbenor.isFlashOn().
                        arLorbenor.switchFlash();
                        break;
                    // The audio fragment is removed with commitNow, so it is gone before the view
                    // switches.
                    case BACK:
                        stopScanners();
                        flashOn = false;
                        if (audioFragment != null) {
                            fragmentManager.beginTransaction().remove(audioFragment).commitNow();
                        }
                        audioFragment = null;

                        // From the scanner or audio child, back returns to the home child. From
                        // the home child it reaches AppCompatActivity's own back handling, which
                        // pops a stacked content fragment or finishes the activity. The qualified
                        // super call is needed because this class's onBackPressed dispatches BACK
                        // again.
                        if (viewFlipperHome.getDisplayedChild() > 0)
                            viewFlipperHome.setDisplayedChild(0);
                        else
                            ActivityMain.super.onBackPressed();
                        break;
                    // Only the BEACOTINI subtype opens a page. Other subtypes do nothing beyond
                    // the common steps and updateUi.
                    case NOTIFICATION_CENTER:
                        if (action.getSubType() == Finals.ActionSubType.BEACOTINI) {
                            actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));

                            FragmentBeacons fragmentBeacons = new FragmentBeacons();
                            Bundle bundleBeacons = new Bundle();
                            bundleBeacons.putString("title", AppInfo.getTranslatedText(element.getText(), appInfo.currentDictionary()));
                            fragmentBeacons.setArguments(bundleBeacons);

                            openFragment(fragmentManager,fragmentBeacons,true);
                        }

                        break;
                    case SHARE:
                        // If an AR marker is current, the experience is paused and the SDK shares
                        // the marker. Otherwise the translated share message goes to a chooser.
                        if (arFragment.getCurrentBlkMarker() != null) {
                            arFragment.pauseArExperience();
                            arFragment.getCurrentBlkMarker().share(arFragment);
                        } else
                            shareMessage();

                        break;
                    case VIDEO:
                        actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));

                        Bundle bundleVideo = new Bundle();
                        String videoUrl = AppInfo.getTranslatedText(action.getUrl(), appInfo.currentDictionary());

                        if (action.getSubType() == Finals.ActionSubType.INTERNAL) {
                            bundleVideo.putString("path","android.resource://" + getPackageName() + "/" + getResources().getIdentifier(Utils.removeExtension(videoUrl), "raw", mActivity.getPackageName()));
                        } else {
                            bundleVideo.putString("path",videoUrl);
                        }

                        bundleVideo.putInt("backgroundcolor",getResources().getColor(R.color.black));
                        bundleVideo.putBoolean("autoplay",true);
                        bundleVideo.putBoolean("controlleralwayson",false);

                        // The action's settings-link flag is passed to the player as
                        // isVideoFirstTime.
                        if (action.isSettingsLink())
                            bundleVideo.putBoolean("isVideoFirstTime",true);
                        else
                            bundleVideo.putBoolean("isVideoFirstTime",false);

                        Intent openPlayerIntent = new Intent(mActivity, ActivityVideoPlayer.class);
                        openPlayerIntent.putExtra("bundle", bundleVideo);
                        startActivity(openPlayerIntent);
                        break;
                    case DRAWER:
                        drawerLayout.openDrawer(Gravity.START);
                        break;
                }
                // Runs after every branch that did not return early, including the nested HOME
                // requests, so the scanner buttons match the new state.
                updateUi();
            }
        };

        // Each scanner entry clears flashOn before requesting HOME with SCAN, so the flash icon
        // starts as off.
        fragmentHome.setListener(new HomeFragmentInterface() {
            @Override
            public void onStartScanner() {
                flashOn = false;
                actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME, Finals.ActionSubType.SCAN, Finals.ScanType.ALL));
            }

            @Override
            public void onStartScannerAr() {
                flashOn = false;
                actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME, Finals.ActionSubType.SCAN, Finals.ScanType.AR));
            }

            @Override
            public void onStartScannerBarcode() {
                flashOn = false;
                actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME, Finals.ActionSubType.SCAN, Finals.ScanType.BARCODE));
            }

            @Override
            public void onStartAudio() {
                actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME, Finals.ActionSubType.AUDIO));
            }

            @Override
            public void onOpenDrawer() {
                actionListener.onActionRequested(null, new Action(Finals.ActionType.DRAWER));
            }

            @Override
            public void onShare() {
                actionListener.onActionRequested(null, new Action(Finals.ActionType.SHARE));
            }
        });

        includeAr.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));
            }
        });
        includeAr.findViewById(R.id.buttonDrawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onActionRequested(null, new Action(Finals.ActionType.DRAWER));
            }
        });
        includeAr.findViewById(R.id.buttonFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // flashOn is flipped and the icon redrawn before the SDK switch, so the icon
                // changes at once.
                flashOn = !flashOn;
                updateUi();
                actionListener.onActionRequested(null, new Action(Finals.ActionType.FLASH));
            }
        });
        includeAr.findViewById(R.id.layExitAr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
            }
        });
        includeAr.findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onActionRequested(null, new Action(Finals.ActionType.SHARE));
            }
        });

        // Read once, before any updateUi call can change it.
        initStarVisibility = mActivity.includeAr.findViewById(R.id.buttonFavorite).getVisibility();
        includeAr.findViewById(R.id.buttonFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the current marker's id in favouritesList and saves at once. With no
                // current marker, the tap only refreshes the UI.
                BLKMarker marker = arFragment.getCurrentBlkMarker();
                if (marker != null) {
                    if (appInfo.favouritesList.contains(marker.getMarkerId()))
                        appInfo.favouritesList.remove(marker.getMarkerId());
                    else
                        appInfo.favouritesList.add(marker.getMarkerId());
                    appInfo.savePreferences(mActivity);
                }
                updateUi();
            }
        });

        arLorbenor = ArLorbenor.getInstance();

        try {
            arLorbenor.initOnline("YOUR_LORBENOR_APP_KEY", this, new ArInitLorbenorInterface() {
                @Override
                public void onReady(ArrayList<String> specialKeys, ArrayList<String> keysFor3D) {
                    // Starts and stops the scanners once when ready, unless videoFirstTime is
                    // null.
                    if (videoFirstTime != null) {
                        arFragment.startScanners();
                        arFragment.stopScanners();
                    }

                    arReadyInterface.onResult(true, null);
                }

                @Override
                public void onLoadingPercent(int percent) {
                    // Progress goes to the home fragment only when the configured AR button
                    // behaviour is PROGRESSIVE.
                    if (appInfo.cloneInfo.getStyle().getButtonArBehavior() == Finals.ScanButtonBehavior.PROGRESSIVE)
                        fragmentHome.onLoadingPercent(percent);
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(mActivity, "AR not correctly initialized " + error, Toast.LENGTH_SHORT).show();
                    // An init error still reports success, so the ready listener cannot tell it
                    // from onReady.
                    arReadyInterface.onResult(true, null);
                }

                @Override
                public void onRequestPermissionsFailed() {
                    Toast.makeText(mActivity, "onRequestPermissionsFailed", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each callback forwards to the public method of the same name below. Those methods post
        // their view changes with runOnUiThread, since updateUi and the HOME branch are built to
        // be called from SDK threads.
        arLorbenor.setArListener(new ArLorbenorInterface() {
            @Override
            public void onArError(String s) {
                arError(s);
            }

            @Override
            public void onRequestPermissionsFailed() {
                requestPermissionsFailed();
            }

            @Override
            public void onLoadingMarker(BLKMarker blkMarker) {
                loadingMarker(blkMarker);
            }

            @Override
            public void onLoadedMarker(BLKMarker blkMarker) {
                loadedMarker(blkMarker);
            }

            @Override
            public void onTakeWithMe(BLKMarker blkMarker) {
                takeWithMe(blkMarker);
            }

            @Override
            public void onVideoEnded(BLKMarker blkMarker) {
                videoEnded(blkMarker);
            }

            @Override
            public void onBarcodeFound(BLKBarcode blkBarcode) {
                barcodeFound(blkBarcode);
            }

            @Override
            public void onArStartMatching(BLKMarker blkMarker) {
                arStartMatching(blkMarker);
            }

            @Override
            public void onArStopMatching(BLKMarker blkMarker) {
                arStopMatching(blkMarker);
            }

            @Override
            public void onSelfieSnapshotTaken(Bitmap snapshot, String metadata) {
                selfieSnapshotTaken(snapshot, metadata);
            }

            @Override
            public Boolean shouldDownloadMarker(BLKMarker blkMarker) {
                return ActivityMain.this.shouldDownloadMarker(blkMarker);
            }
        });

        // Each optional SDK starts only when its key is set.
        if (!Utils.isNullOrWhiteSpaces(getString(R.string.beacotini_key)))
            BeacoTini.getInstance().init(this, getString(R.string.beacotini_key), new BeaconListener(this));
        if (!Utils.isNullOrWhiteSpaces(getString(R.string.pushrum_key)))
            PushRum.getInstance().init(this, getString(R.string.pushrum_key), new PushRumListener(this, PushRum.getInstance()));
        if (!Utils.isNullOrWhiteSpaces(getString(R.string.audio_key)))
            AudioBlinkar.getInstance().init(this, getString(R.string.audio_key), new AudioInitErrorListener(this));
        getString(R.string.blkface_key);

        executeSplash();
    }

    /**
     * Thin wrappers over arFragment, used by the HOME and BACK branches.
     */
    public void startScanners() {
        arFragment.startScanners();
    }

    public void startAR() {
        arFragment.startAR();
    }

    public void startBarcodeScanner() {
        arFragment.startBarcodeScanner();
    }

    public void stopScanners() {
        arFragment.stopScanners();
    }

    /**
     * A marker began loading, so sharing is disabled and the exit control hidden until
     * loadedMarker. The idle timeout is cancelled because the scan found something.
     */
    public void loadingMarker(BLKMarker blkMarker) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                includeAr.findViewById(R.id.buttonShare).setClickable(false);
                includeAr.findViewById(R.id.layExitAr).setVisibility(View.GONE);
            }
        });

        hasMatchingSomething = true;
        stopScanTimer();
    }

    /**
     * A null marker means nothing was loaded, so the user is sent home. After 2000 ms the exit
     * control shows again only if no marker is current. The idle timeout then restarts from the
     * end of loading.
     */
    public void loadedMarker(BLKMarker blkMarker) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                includeAr.findViewById(R.id.buttonShare).setClickable(true);

                if (blkMarker == null) {
                    actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));
                    updateUi();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (arFragment.getCurrentBlkMarker() == null)
                            includeAr.findViewById(R.id.layExitAr).setVisibility(View.VISIBLE);
                        else
                            includeAr.findViewById(R.id.layExitAr).setVisibility(View.GONE);
                    }
                }, 2000);
            }
        });

        hasMatchingSomething = false;
        startScanTimer();
    }

    public void videoEnded(BLKMarker blkMarker) {

    }

    public void barcodeFound(BLKBarcode blkBarcode) {
        if (blkBarcode.getUrl().startsWith("www."))
            blkBarcode.setUrl("http://" + blkBarcode.getUrl());

        if (blkBarcode.getUrl().startsWith("http"))
            arLorbenor.openBarcodeActivity(blkBarcode, sdk.blinkar.Finals.OpenLinkType.INTERNAL);
        else {
            arLorbenor.removeBarcode(blkBarcode);
            Toast.makeText(mActivity, sdk.blinkar.lib.Utils.getStringByLocal(mActivity, R.string.barcode_not_recognized, Locale.getDefault()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears flashOn and stopMatchingTime and cancels the timeout without restarting it. The
     * Handler is created inside runOnUiThread so it binds to the main looper, and the UI refreshes
     * 1000 ms later.
     */
    public void takeWithMe(BLKMarker blkMarker) {
        stopMatchingTime = 0;
        flashOn = false;

        hasMatchingSomething = false;
        stopScanTimer();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        updateUi();
                    }
                }, 1000);
            }
        });
    }

    public Boolean shouldDownloadMarker(BLKMarker blkMarker) {
        return null;
    }

    /**
     * A match began. The timeout stays cancelled while the marker is tracked, and the exit control
     * is hidden.
     */
    public void arStartMatching(BLKMarker blkMarker) {
        hasMatchingSomething = true;
        stopScanTimer();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                includeAr.findViewById(R.id.layExitAr).setVisibility(View.GONE);
            }
        });

        updateUi();
    }

    /**
     * Records when the match was lost, so updateUi leaves the star and share button alone for the
     * next second, then restarts the idle timeout.
     */
    public void arStopMatching(BLKMarker blkMarker) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                includeAr.findViewById(R.id.layExitAr).setVisibility(View.VISIBLE);
            }
        });

        stopMatchingTime = System.currentTimeMillis();
        hasMatchingSomething = false;
        startScanTimer();

        updateUi();
    }

    public void arError(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, "Ar Error: " + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A pending timeout is cancelled first. The task runs on the Timer's own thread and hands the
     * check and HOME to the UI thread. Example: with 30000, the user is sent home 30 s after the
     * last lost match unless a new match starts.
     */
    private synchronized void startScanTimer() {
        stopScanTimer();
        if (lengthScanTime > 0) {
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!hasMatchingSomething)
                                actionListener.onActionRequested(null, new Action(Finals.ActionType.HOME));
                        }
                    });
                }
            }, lengthScanTime);
        }
    }

    /**
     * Shares the object lock with startScanTimer, so a cancel from an SDK thread cannot interleave
     * with a restart from the UI thread.
     */
    private synchronized void stopScanTimer() {
        if (scanTimer != null && lengthScanTime > 0) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    public void requestPermissionsFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, "Request Permissions Failed", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void shareMessage() {
        // The key is resolved through getTranslatedText with the current dictionary, and the
        // chooser title is localized by the SDK helper.
        String shareMessage = AppInfo.getTranslatedText("$_share_message_android", appInfo.currentDictionary());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, sdk.blinkar.lib.Utils.getStringByLocal(mActivity, R.string.share_with, Locale.getDefault())));
    }

    public void deleteData() {

    }

    /**
     * Sends an in-process broadcast with action "app-select-content-action", domain "APP" and name
     * set to message. A blank message is replaced by a scan command: AR gives "start_AR", BARCODE
     * gives "start_barcode_scanner", and ALL or null give "start_scanners".
     */
    private static void sendLocalBroadcast(Finals.ScanType scanType, String message, Context context) {
        if (Utils.isNullOrWhiteSpaces(message)) {
            if (scanType != null) {
                switch (scanType) {
                    case AR:
                        message = "start_AR";
                        break;
                    case BARCODE:
                        message = "start_barcode_scanner";
                        break;
                    case ALL:
                        message = "start_scanners";
                        break;
                }
            } else
                message = "start_scanners";
        }

        Intent intent = new Intent("app-select-content-action");
        intent.putExtra("domain", "APP");
        intent.putExtra("name", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void selfieSnapshotTaken(Bitmap selfieBitmap, String selfieId) {

    }

    /**
     * After 2000 ms the splash overlay fades to alpha 0 over 1500 ms. A ViewPropertyAnimator
     * starts on its own without start(), and the view stays attached at alpha 0.
     */
    public void executeSplash() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                includeSplash.animate()
                        .alpha(0.0f)
                        .setDuration(1500)
                        .setInterpolator(new AccelerateInterpolator());
            }
        }, 2000);
    }

    /**
     * Reapplies the saved language and resumes the AR experience that SHARE pauses. It restarts
     * the timeout if the scanner child is shown and none is pending, and resyncs flashOn from the
     * SDK before redrawing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Utils.readAndApplyApplicationLanguage(this);

        if (arFragment != null)
            arFragment.playArExperience();

        if (scanTimer == null && viewFlipperHome.getDisplayedChild() == 1)
            startScanTimer();

        if (arLorbenor.isFlashOn())
            flashOn = true;
        else
            flashOn = false;

        updateUi();
    }

    @Override
    protected void onDestroy() {
        // A pending timeout must not send a closed activity home.
        stopScanTimer();
        super.onDestroy();
    }

    static void addLog(String message) {
    }

    /**
     * The toolbar's up arrow acts as back, which dispatches BACK, then clears the flash icon.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        flashOn = false;
        updateUi();
        return super.onSupportNavigateUp();
    }

    /**
     * Builds the drawer from cloneInfo: background first, then the header, scrollable and footer
     * sections in that order, then the minimum width. It only appends views, so a rebuild must
     * clear the sections first.
     */
    private void populateDrawer() {
        prepareBaseDrawer();
        populateSection(drawerHeader, appInfo.cloneInfo.getSideNavigation().getHeader());
        populateSection(drawerScrollable, appInfo.cloneInfo.getSideNavigation().getScrollableItems());
        populateSection(drawerFooter, appInfo.cloneInfo.getSideNavigation().getFooter());

        adjustDrawer();
    }

    /**
     * The three sections are emptied first because populateDrawer only appends and would otherwise
     * duplicate each item.
     */
    public void translateDrawer() {
        drawerHeader.removeAllViews();
        drawerScrollable.removeAllViews();
        drawerFooter.removeAllViews();

        populateDrawer();
    }

    private void prepareBaseDrawer() {
        CloneInfo.SideNavigationModel.SideStyle sideStyle = appInfo.cloneInfo.getSideNavigation().getStyle();

        // A null background or one starting with "#" is a colour, and null falls back to
        // "#FFFFFF". Anything else is a drawable name, for example "menu_bg.png" maps to drawable
        // menu_bg.
        if (sideStyle.getDrawerBackground() == null || sideStyle.getDrawerBackground().startsWith("#")) {
            navigationView.setBackgroundColor(Color.parseColor(Utils.coalesce(sideStyle.getDrawerBackground(), "#FFFFFF")));
        } else {
            int id = mActivity.getResources().getIdentifier(sideStyle.getDrawerBackground().replaceAll(".png", ""), "drawable", mActivity.getPackageName());
            Drawable res = mActivity.getResources().getDrawable(id);

            navigationView.setBackground(res);
        }
    }

    private void adjustGeneralLayouts() {
    }

    /**
     * A null list leaves the section empty, and elements whose getView returns null are skipped.
     * Each view is handed actionListener, so the drawer feeds the same dispatcher.
     */
    private void populateSection(LinearLayout layout, List<Element> list) {
        if (list == null)
            return;

        for (final Element item : list) {
            View v = item.getView(mActivity, appInfo.currentDictionary(), appInfo.cloneInfo.getSideNavigation().getStyle(), actionListener, true);
            if (v != null) {
                layout.addView(v);
            }
        }
    }

    private void adjustDrawer() {
        // Posted so the width is read after layout. A drawer measuring 250 dp is widened to 290
        // dp, and one of 320 dp is left as it is.
        navigationView.post(new Runnable() {
            @Override
            public void run() {
                if (Utils.DPfromPX(navigationView.getWidth()) < 290) {
                    ViewGroup.LayoutParams params = navigationView.getLayoutParams();
                    params.width = Utils.PXfromDP(290);
                    navigationView.setLayoutParams(params);
                }
            }
        });
    }

    public void addCustomLayoutToSettings() {

    }

    public void runCustomCodeInFragment(Fragment fragment) {
    }

    /**
     * Replaces whatever is in fragmentContainer, with a slide animation. With addToBackStack, the
     * entry is one that the HOME branch clears and default back handling pops.
     */
    public static void openFragment(FragmentManager fragmentManager, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction;

        if (addToBackStack)
            transaction = fragmentManager.beginTransaction().addToBackStack(null);
        else
            transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Routes the back key into the dispatcher. The BACK branch calls the superclass only when the
     * home child is shown.
     */
    @Override
    public void onBackPressed() {
        actionListener.onActionRequested(null, new Action(Finals.ActionType.BACK));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant, audioFragment.onResume is called again. Otherwise its audioListener is told
        // the request failed. Without an audio fragment nothing happens.
        if (requestCode == 20001) {
            // An interrupted request delivers an empty result array
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (audioFragment != null)
                    audioFragment.onResume();
            } else {
                if (audioFragment != null)
                    audioFragment.audioListener.onRequestPermissionFailed();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void updateUi() {
        // Posted to the UI thread, so it can be called from SDK threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The star is hidden if the layout hid it. Otherwise it is shown, unless
                // showFavoriteIconOnlyIfMatchingSomething is set and no marker is current.
                if (initStarVisibility == View.VISIBLE) {
                    if (showFavoriteIconOnlyIfMatchingSomething) {
                        if (arFragment.getCurrentBlkMarker() == null)
                            includeAr.findViewById(R.id.buttonFavorite).setVisibility(View.GONE);
                        else
                            includeAr.findViewById(R.id.buttonFavorite).setVisibility(View.VISIBLE);
                    } else
                        includeAr.findViewById(R.id.buttonFavorite).setVisibility(View.VISIBLE);
                } else
                    includeAr.findViewById(R.id.buttonFavorite).setVisibility(View.GONE);

                if (flashOn)
                    ((ImageView) mActivity.includeAr.findViewById(R.id.buttonFlash)).setImageDrawable(getResources().getDrawable(R.drawable.icon_light_on));
                else
                    ((ImageView) mActivity.includeAr.findViewById(R.id.buttonFlash)).setImageDrawable(getResources().getDrawable(R.drawable.icon_light));

                BLKMarker currentBlkMarker = arFragment.getCurrentBlkMarker();

                if (currentBlkMarker == null) {
                    // With no current marker, the star and share button change only more than 1000
                    // ms after the last lost match. For example, a refresh 400 ms after
                    // arStopMatching leaves them as they were.
                    if (System.currentTimeMillis() - stopMatchingTime > 1000) {
                        ((ImageView) mActivity.includeAr.findViewById(R.id.buttonFavorite)).setImageDrawable(getResources().getDrawable(R.drawable.icon_star_border));

                        if (arLorbenor.isShareEnabled())
                            includeAr.findViewById(R.id.buttonShare).setVisibility(View.VISIBLE);
                        else
                            includeAr.findViewById(R.id.buttonShare).setVisibility(View.GONE);
                    }
                } else {
                    // With a current marker, the star is filled when its id is in favouritesList.
                    // Share shows only if both the marker and the SDK allow it.
                    if (initStarVisibility == View.VISIBLE) {
                        includeAr.findViewById(R.id.buttonFavorite).setVisibility(View.VISIBLE);
                    } else {
                        includeAr.findViewById(R.id.buttonFavorite).setVisibility(View.GONE);
                    }

                    if (appInfo.favouritesList.contains(currentBlkMarker.getMarkerId()))
                        ((ImageView) mActivity.includeAr.findViewById(R.id.buttonFavorite)).setImageDrawable(getResources().getDrawable(R.drawable.icon_star));
                    else
                        ((ImageView) mActivity.includeAr.findViewById(R.id.buttonFavorite)).setImageDrawable(getResources().getDrawable(R.drawable.icon_star_border));

                    if (currentBlkMarker.isSharable() && arLorbenor.isShareEnabled())
                        includeAr.findViewById(R.id.buttonShare).setVisibility(View.VISIBLE);
                    else
                        includeAr.findViewById(R.id.buttonShare).setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isShowFavoriteIconOnlyIfMatchingSomething() {
        return showFavoriteIconOnlyIfMatchingSomething;
    }

    public void setShowFavoriteIconOnlyIfMatchingSomething(boolean showFavoriteIconOnlyIfMatchingSomething) {
        this.showFavoriteIconOnlyIfMatchingSomething = showFavoriteIconOnlyIfMatchingSomething;
    }

    public long getLengthScanTime() {
        return lengthScanTime;
    }

    /**
     * Takes effect on the next startScanTimer; a pending timeout keeps the delay it was scheduled
     * with.
     */
    public void setLengthScanTime(long lengthScanTime) {
        this.lengthScanTime = lengthScanTime;
    }

    /**
     * Needs to be set before the AR SDK reports ready or an error, since both callbacks call it.
     */
    public void setArReadyListener(ResultInterface listener) {
        this.arReadyInterface = listener;
    }

    /**
     * Needs to be set before the dictionaries finish loading, since the load callback calls it.
     */
    public void setDictionaryListener(ResultInterface dictionaryListener) {
        this.dictionaryListener = dictionaryListener;
    }

    public DrawerItemInterface getDrawerItemInterface() {
        return drawerItemInterface;
    }

    public void setDrawerItemInterface(DrawerItemInterface drawerItemInterface) {
        this.drawerItemInterface = drawerItemInterface;
    }
}
