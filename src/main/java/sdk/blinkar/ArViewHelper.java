/*
 * Runs an augmented-reality and barcode scanning view inside a host activity or fragment. It holds
 * the camera overlay widgets, a Vuforia session, a video renderer and a fixed bank of 200
 * per-target video players. State is shared with the ArLorbenor singleton: arStatus, the marker
 * lists, the listener and the flags that steer the pause and resume paths. startScanner takes
 * arStatus from OFF to STARTING, shows the loading overlay and goes through the camera and
 * location permission checks before it starts the session. The ArApplicationControl callbacks
 * given to that session create, load, start, stop and tear down the object tracker and its cloud
 * finder. Host lifecycle calls (onStart, onResume, onPause, onStop, onDestroy) and stopScanners
 * pause, resume or release it.
 */
package sdk.blinkar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.vuforia.CameraDevice;
import com.vuforia.CloudRecoSearchResult;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.TargetFinder;
import com.vuforia.TargetFinderQueryResult;
import com.vuforia.TargetSearchResultList;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import sdk.blinkar.ar.ArApplication.ArApplicationControl;
import sdk.blinkar.ar.ArApplication.ArApplicationException;
import sdk.blinkar.ar.ArApplication.utils.SampleApplicationGLView;
import sdk.blinkar.ar.ArApplication.utils.Texture;
import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.ResultInterface;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.models.Geo;
import sdk.blinkar.models.LatLng;
import sdk.blinkar.models.Marker;
import sdk.blinkar.models.Startup;
import sdk.blinkar.ui.ArView;

/**
 * Used as a lazily created singleton: the constructor is private, so instances come only from
 * getInstance. Fields without a modifier are package-visible and are set and read across the
 * package.
 */
public class ArViewHelper {
    private static final String LOGTAG = "ArViewHelper";

    /**
     * Chooses which scanners are enabled; the start methods set it and isARScanningEnable and
     * isBarcodeScanningEnable read it. stopScanners keeps the previous value in oldScanType so
     * onStart can restore it after a take-with-me stop.
     */
    ArViewHelper.ScanType scanType = ArViewHelper.ScanType.OFF;
    private ArViewHelper.ScanType oldScanType;
    /**
     * Latch that lets the start block of startScanner and the stop block of stopScanners each run
     * once per start and stop pair. While it is true, another startScanner call only resets the
     * barcode fields.
     */
    boolean userRequestAR = false;
    /**
     * onStart sets it back to true. When it is false, stopScanners does not restore the last
     * recognized marker's original and random values.
     */
    boolean canRestoreOriginalAndRandomValues = true;
    /**
     * The single shared instance, created by the first getInstance call.
     */
    protected static volatile ArViewHelper arViewHelper;
    private ArLorbenor arLorbenor;
    RelativeLayout content_ar_fragment;
    private RelativeLayout camera_overlay;
    private boolean loading;
    private String progressText;
    Activity mActivity;
    private ArFragment arFragment;
    ArApplicationSession vuforiaAppSession;
    private ArApplicationControl arApplicationControl;
    private boolean mFinishActivityOnError;
    private AlertDialog mErrorDialog;
    /**
     * Timestamp of the last cloud error kept by recordError. Later errors inside a 5.0 window
     * after it are dropped.
     */
    private double mLastErrorTime;
    /**
     * Code of the last cloud error kept. recordError drops an error whose code equals this one,
     * whatever its time.
     */
    private int mLastErrorCode = 0;
    /**
     * startLocationUpdates replaces it with a new Geo on each start. The location callback then
     * fills in country, latitude, longitude and the postal code.
     */
    Geo myGeo = new Geo();
    private StatisticsManager statisticsManager;

    // Tells that the app is in the pause state
    private boolean paused;
    // First application loading
    boolean firstLoad;
    
    /**
     * Set only when the share-marker permission result comes back granted.
     */
    private boolean sharingPermissionsGranted;

    /**
     * When true, onStart reloads each movie with its saved playing flag from mWasPlaying instead
     * of always paused. performAction sets it, while startScanner, onVideoReplay and
     * onBitmapChange clear it.
     */
    boolean mReturningFromFullScreen = false;

    // Our OpenGL view:
    private SampleApplicationGLView mGlView;

    // Our renderer:
    private VideoPlaybackRenderer mRenderer;

    // Error number if the application is not initialized
    private int mInitErrorCode = 0;

    // Application's textures used for on target models:
    private Vector<Texture> mTextures;

    // Copy of the application's textures, used to restore them
    private Vector<Texture> texturesClone;
    
    /**
     * Holds the data set made by the last pass of the load loop. doUnloadTrackersData deactivates
     * and destroys only this one.
     */
    DataSet dataSetOffline = null;

    // Video player helpers
    private VideoPlayerHelper mVideoPlayerHelper[] = null;

    //Video status
    private VideoPlayerHelper.MEDIA_STATE[] mWasStatus = null;
    //
    int targetPausedForDialog = -1;
    // Tell us if we need to pause the AR when a dialog is showed
    private boolean allowDelayedPause;
    //Marker paused
    int pausedMarker = -1;

    // Which videos were playing when the AR was paused
    private boolean mWasPlaying[] = null;

    // A boolean controlling whether the application was running before being paused
    boolean mIsInitialized = false;

    /**
     * True while cloud recognition runs. doStartTrackers and doStopTrackers set it, and the
     * stop/start-if helpers check it so that each only reaches the finder when the state changes.
     */
    boolean mFinderStarted = false;

    // Names of the movies to load for each target:
    private String[] mMovieName = null;

    // The marker currently matched by the AR
    private BLKMarker currentBlkMarker;

    /**
     * Set by setInitParameters from the device model name. When true, onStart forces portrait
     * orientation before resuming the session.
     */
    boolean mIsDroidDevice = false;

    private boolean firstTime = true;

    boolean justStopTracking;
    /**
     * doScreenShot sets it when write permission is already held, and startScanner clears it at
     * each start.
     */
    boolean screenshotRequest;

    /**
     * Index of the video paused by pauseArExperience, or -1 for none. While it is 0 or more,
     * tapping a paused video does not start it; playArExperience resumes this one and resets the
     * index.
     */
    int positionMarkerToPlay = -1;
    boolean markerCanceledInArrayMarkerFound = false;
    LinearLayout layCancelDownload;
    TextView textViewCancelDownload;
    ImageView imageViewProgressBar;

    /**
     * Built by setScanAnimation during startLoadingAnimation and attached to the scan line each
     * time scanlineStart runs.
     */
    private TranslateAnimation scanAnimation;
    View progressLayout;
    private View scanLine;

    TextView progressTextView;
    private boolean scanlineStarted;
    private boolean cloudIsActive;
    private boolean permitted;
    private boolean permissionsGpsAlreadyRequested = false;
    /**
     * Pending permission request. requestPermissions stores it and onResume reads it back and
     * clears it, in place of a permission callback.
     */
    private ArPermission arPermissions = null;
    private Marker.TargetBean.ActBean lastAction;

    //GPS
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    private LocationRequest mLocationRequest;

    private ProgressBar progressBarCamera;
    /**
     * Set when a location permission result arrives, granted or not, so that tryToStartVuforia
     * then goes on to start the session without location.
     */
    private boolean permissionGpsPassed = false;
    /**
     * Set to true by the cancel-download row through cancelMarkerDownload().
     */
    boolean cancelMarkerDownload;
    private ArFragment.PreparingInterface preparingChooserListener;
    boolean fragmentArResumed;

    /**
     * Creates the instance on the first call. Every later call returns that same object.
     */
    public static ArViewHelper getInstance() {
        if (arViewHelper == null) {
            arViewHelper = new ArViewHelper();
        }
        return arViewHelper;
    }

    private ArViewHelper(){

    }

    /**
     * Keeps the context only when it is an Activity. Any other context leaves the previously
     * stored activity in place.
     */
    void onAttach(Context context) {

        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    /**
     * Entry point for use without a fragment: onCreate runs first, then onViewCreated with a null
     * fragment. A later start therefore takes the activity branch of
     * waitFragmentIsAttachedAndStartVuforia.
     */
    public void init(ArView view, Activity mActivity) {
        this.mActivity = mActivity;
        onCreate();
        onViewCreated(view, null);
    }

    /**
     * Must run before any scanner start, because it creates vuforiaAppSession and fetches
     * arLorbenor, which startScanner and the touch handler use.
     */
    void onCreate() {
        arLorbenor = ArLorbenor.getInstance();
        arApplicationControl = new ArApplicationControl() {
            @Override
            public boolean doInitTrackers() {

                // updateUi posts its work with runOnUiThread, so it can be called from this
                // callback whatever thread the callback runs on.
                updateUi();

                // Indicate if the trackers were initialized correctly
                boolean result = true;

                // Initialize the object tracker
                com.vuforia.Tracker tracker;
                TrackerManager trackerManager = TrackerManager.getInstance();
                // A null tracker makes the method return false. No other tracker type is set up
                // here.
                tracker = trackerManager.initTracker(ObjectTracker.getClassType());
                if (tracker == null) {
                    result = false;
                    Log.d(LOGTAG, "Failed to initialize ObjectTracker.");
                } else {
                    Log.i(LOGTAG, "Tracker successfully initialized");
                }
                return result;
            }

            @Override
            public boolean doLoadTrackersData() {

                Log.d(LOGTAG, "initCloudReco");

                // Get the object tracker:
                ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance()
                        .getTracker(ObjectTracker.getClassType());
                if (objectTracker == null) {
                    Log.d(LOGTAG, "Failed to load tracking data set because the ObjectTracker"
                            + " has not been initialized.");
                    return false;
                }

                // doLoadTrackersData returns without waiting for this task. The offline data sets
                // are loaded and activated in the background while the cloud finder is set up
                // below.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    // The marker snapshot taken before the background loop starts; doInBackground
                    // iterates this copy, not the live list.
                    ArrayList<Startup.MarkersBean> offlineMarkerClone = new ArrayList<>();

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        ArrayList<Startup.MarkersBean> markers = new ArrayList<>();
                        if (arLorbenor.offlineMarkers != null && arLorbenor.offlineMarkers.getMarkers() != null) {
                            markers = arLorbenor.offlineMarkers.getMarkers();
                        }

                        // ArrayList.clone is a shallow copy. The loop therefore sees a fixed list
                        // of the same marker objects even if the live list changes while it runs.
                        offlineMarkerClone = (ArrayList<Startup.MarkersBean>) markers.clone();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The live field is checked again here, so if offlineMarkers is cleared in
                        // the meantime nothing is loaded, even though the snapshot still holds
                        // entries.
                        if (arLorbenor.offlineMarkers != null && null != arLorbenor.offlineMarkers.getMarkers()) {
                            for (Startup.MarkersBean markersBean : offlineMarkerClone) {
                                // Initialize visual markers downloaded scanning
                                dataSetOffline = objectTracker.createDataSet();
                                if (null == dataSetOffline) {
                                    Log.d(LOGTAG, "Failed to create a new tracking data.");
                                }

                                if (!dataSetOffline.load(LorbenorUtils.getMarkerXmlFile(markersBean.getTitle(), ArViewHelper.getInstance().mActivity).getAbsolutePath(), DataSet.STORAGE_TYPE.STORAGE_ABSOLUTE)) {
                                    Log.d(LOGTAG, "Failed to load " + LorbenorUtils.getMarkerXmlFile(markersBean.getTitle(), ArViewHelper.getInstance().mActivity).getAbsolutePath());
                                } else {
                                    // Only data sets whose load succeeded are activated. A failed
                                    // load is just logged and the loop moves to the next marker.
                                    objectTracker.activateDataSet(dataSetOffline);
                                }
                            }
                        }
                        return null;
                    }
                };
                // Runs on the shared serial executor, so it queues behind other tasks that use the
                // same executor, such as the channel clearing in startScanner.
                task.executeOnExecutor(ArLorbenor.getInstance().serialExecutor);

                // The cloud TargetFinder is set up only for licenses other than OFFLINE.
                // waitUntilInitFinished blocks this callback until initialization ends.
                if (arLorbenor.licenseType != Finals.LicenseType.OFFLINE) {
                    TargetFinder targetFinder = objectTracker.getTargetFinder();

                    if (targetFinder.startInit(arLorbenor.initParams.getVuforiaDbAccess(),
                            arLorbenor.initParams.getVuforiaDbSecret())) {
                        targetFinder.waitUntilInitFinished();
                    }

                    int resultCode = targetFinder.getInitState();
                    // Any init state other than 2 counts as failure: -1 sets mInitErrorCode to -3
                    // and every other value sets -4, and the listener gets onArError. The method
                    // returns true either way.
                    if (resultCode != 2) {
                        if (resultCode == -1) {
                            mInitErrorCode = -3;
                        } else {
                            mInitErrorCode = -4;
                        }

                        Log.e(LOGTAG, "Failed to initialize target finder.");
                        if (arLorbenor.getArListener() != null) {
                            arLorbenor.getArListener().onArError("Failed to initialize target finder.");
                        }
                    }

                    Log.d(LOGTAG, "Successfully loaded and activated data set.");
                }
                return true;
            }

            @Override
            public boolean doStartTrackers() {

                // loading is cleared before updateUi, so the refresh hides the progress layout and
                // the spinner.
                loading = false;

                updateUi();

                // Indicate if the trackers were started correctly
                boolean result = true;

                ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(
                        ObjectTracker.getClassType());
                if (objectTracker != null) {
                    // The tracker starts before the finder's recognition. Once both run,
                    // cloudIsActive, the scan line and mFinderStarted are switched on.
                    objectTracker.start();
                    objectTracker.getTargetFinder().startRecognition();
                    cloudIsActive = true;
                    scanlineStart();
                    mFinderStarted = true;

                    Vuforia.setHint(0L, 1);
                } else {
                    result = false;
                }

                return result;
            }

            @Override
            public boolean doStopTrackers() {
                // Indicate if the trackers were stopped correctly
                boolean result = true;

                ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(
                        ObjectTracker.getClassType());
                // Mirrors doStartTrackers: tracker and finder stop, flags clear and the scan line
                // hides. Any exception from clearTrackables is swallowed, so the stop still
                // reports success.
                if (objectTracker != null) {
                    objectTracker.stop();
                    TargetFinder finder = objectTracker.getTargetFinder();
                    finder.stop();
                    cloudIsActive = false;
                    scanlineStop();
                    mFinderStarted = false;
                    try {
                        finder.clearTrackables();
                    } catch (Exception exception) {

                    }
                } else {
                    result = false;
                }

                return result;
            }

            @Override
            public boolean doUnloadTrackersData() {
                // Indicate if the trackers were unloaded correctly
                boolean result = true;

                // Get the object tracker:
                ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance()
                        .getTracker(ObjectTracker.getClassType());
                if (objectTracker == null) {
                    Log.d(LOGTAG, "Failed to destroy the tracking data set because the " +
                            "ObjectTracker has not been initialized.");
                    return false;
                }

                if (dataSetOffline != null) {
                    // If dataSetOffline is the first active data set, it must be deactivated
                    // before it can be destroyed; a failed deactivation skips the destroy and
                    // returns false. The field is nulled in every case.
                    if (objectTracker.getActiveDataSets().at(0) == dataSetOffline && !objectTracker.deactivateDataSet(dataSetOffline)) {
                        Log.d(LOGTAG,
                                "Failed to destroy the tracking data set StonesAndChips because the data set "
                                        + "could not be deactivated.");
                        result = false;
                    } else if (!objectTracker.destroyDataSet(dataSetOffline)) {
                        Log.d(LOGTAG, "Failed to destroy the tracking data set StonesAndChips.");
                        result = false;
                    }
                    dataSetOffline = null;
                }
                return result;
            }

            @Override
            public boolean doDeinitTrackers() {
                // Indicate if the trackers were deinitialized correctly
                boolean result = true;

                TrackerManager tManager = TrackerManager.getInstance();
                // Returns true whatever deinitTracker does.
                tManager.deinitTracker(ObjectTracker.getClassType());

                return result;
            }

            @Override
            public void onInitARDone(ArApplicationException e) {
                // On success the order matters: the GL view and renderer are created, the GL view
                // is added under the overlay, the overlay is raised and made transparent so the
                // camera image shows through, and only then is the camera started.
                if (e == null) {
                    initApplicationAR();

                    mRenderer.setActive(true);

                    // Now add the GL surface view. It is important
                    // that the OpenGL ES surface view gets added
                    // BEFORE the camera is started and video
                    // background is configured.
                    content_ar_fragment.addView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Bringing the overlay to the front keeps the scan line and progress widgets
                    // above the GL view that was just added.
                    camera_overlay.bringToFront();
                    camera_overlay.setBackgroundColor(Color.TRANSPARENT);
                    progressLayout.setVisibility(View.GONE);

                    // Start the camera:
                    try {
                        vuforiaAppSession.startAR();
                    } catch (ArApplicationException ex) {
                        Log.e(LOGTAG, ex.getString());
                    }

                    // A failure to set continuous autofocus is only logged; the AR session keeps
                    // running.
                    boolean autofocusOn = CameraDevice.getInstance().setFocusMode(
                            CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
                    if (!autofocusOn) {
                        Log.e(LOGTAG, "Unable to enable continuous autofocus");
                    }

                    // This is set before the camera has opened: a camera that fails to open is
                    // reported to the listener by the session's camera task.
                    mIsInitialized = true;
                } else if (arLorbenor != null && arLorbenor.getArListener() != null) {
                    arLorbenor.getArListener().onArError(e.getString());
                    Log.e(LOGTAG, e.getString());
                }
                // arStatus becomes ON even when initialization failed and e is not null.
                if (arLorbenor != null) {
                    arLorbenor.arStatus = Finals.ArStatus.ON;
                    if (arLorbenor.isRequestedStop) {
                        // The stop is posted so it runs after this callback returns. By then
                        // arStatus is ON, so stopScanners takes its full shutdown path; the
                        // request set userRequestAR back to false, so it is raised again first.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                userRequestAR = true;
                                stopScanners();
                            }
                        });
                    }

                }
            }

            // Runs for every camera frame. Negative statuses go to recordError, with -3 and
            // -4 flagged to close the app; getStatusTitleString maps these to no network and
            // service not available. On status 2 only the first result is used, and tracking is
            // enabled only if its rating is above zero.
            @Override
            public void onVuforiaUpdate(State state) {
                TrackerManager trackerManager = TrackerManager.getInstance();
                ObjectTracker objectTracker = (ObjectTracker) trackerManager
                        .getTracker(ObjectTracker.getClassType());
                TargetFinder finder = objectTracker.getTargetFinder();
                if (finder == null) {
                    Log.e(LOGTAG, "Tried to query TargetFinder but was not initialized");
                } else {
                    final TargetFinderQueryResult result = finder.updateQueryResults();
                    int status = result.getStatus();
                    if (status < 0) {
                        // No network connection or service not available
                        boolean closeAppAfterError = (
                                status == -3 ||
                                        status == -4);

                        // recordError compares this frame timestamp against the last recorded one
                        // plus 5.0 to throttle repeated errors.
                        recordError(status, state.getFrame().getTimeStamp(),
                                closeAppAfterError);
                    } else if (status == 2) {
                        TargetSearchResultList resultList = result.getResults();
                        // Only the first search result is looked at, and only when it is a cloud
                        // recognition result.
                        if (!resultList.empty() && resultList.at(0).isOfType(CloudRecoSearchResult
                                .getClassType())) {
                            CloudRecoSearchResult selectedResult = (CloudRecoSearchResult) resultList.at(0);

                            if (selectedResult != null && selectedResult.getTrackingRating() > 0) {
                                finder.enableTracking(selectedResult);
                            }
                        }
                    }
                }
            }
        };
        // The session gets both the callback set above and this helper.
        vuforiaAppSession = new ArApplicationSession(arApplicationControl, this);
        statisticsManager = StatisticsManager.getInstance();
        // Clears any marker left from before, so nothing acts on it until a new one is recognized.
        arLorbenor.setLastMarkerRecognized(null);

        //Listener when download markers has finished after progressBar is 100%, used to delay progressLayout hide
        preparingChooserListener = new ArFragment.PreparingInterface() {
            @Override
            public void onPrepared() {
                imageViewProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                        imageViewProgressBar.setVisibility(View.GONE);
                        progressTextView.setVisibility(View.VISIBLE);
                        layCancelDownload.setVisibility(View.VISIBLE);
                        textViewCancelDownload.setText(Utils.getStringByLocal(mActivity, R.string.label_cancelDownload, Locale.getDefault()));
                    }
                }, 3000);
            }
        };
    }

    /**
     * arFragment is null when called from init. camera_overlay is only inflated here;
     * startLoadingAnimation adds it to the view tree later.
     */
    void onViewCreated(View view, ArFragment arFragment) {
        this.arFragment = arFragment;
        content_ar_fragment = view.findViewById(R.id.content_scanner);
        progressBarCamera = view.findViewById(R.id.progressBarCamera);
        camera_overlay = (RelativeLayout) View.inflate(mActivity, R.layout.camera_overlay, null);
        progressLayout = camera_overlay.findViewById(R.id.progressLayout);
        scanLine = camera_overlay.findViewById(R.id.scan_line);

        progressTextView = camera_overlay.findViewById(R.id.progressTextView);
        layCancelDownload =camera_overlay.findViewById(R.id.layCancelDownload);
        textViewCancelDownload = camera_overlay.findViewById(R.id.textViewCancelDownload);
        imageViewProgressBar =camera_overlay.findViewById(R.id.imageViewProgressBar);

        // Passing true creates and initializes a fresh set of 200 video players and new movie and
        // status arrays.
        setInitParameters(true);

        // Handles only ACTION_DOWN, and only while both a last recognized marker and a current
        // BLKMarker exist. It returns true to consume such a touch even when the tap misses the
        // target, and false otherwise.
        content_ar_fragment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Marker currentMarker = arLorbenor.getLastMarkerRecognized();
                    if (currentMarker != null && currentBlkMarker != null) {
                        // The offlineMarkers index is found with indexOf on a MarkersBean built
                        // from the target's N value. This index selects the player, the renderer
                        // status and the tap geometry.
                        final int position = arLorbenor.offlineMarkers.getMarkers().indexOf(new Startup.MarkersBean(currentMarker.getTarget().getN()));
                        // While a tap has paused a different marker's video, taps on this marker
                        // are not handled and the event is not consumed.
                        if (pausedMarker >= 0 && pausedMarker != position) {
                            return false;
                        }

                        DisplayMetrics metrics = new DisplayMetrics();
                        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int[] location = new int[2];
                        content_ar_fragment.getLocationOnScreen(location);
                        final float correctedX = event.getX();
                        // X is already relative to the view. Y is raw screen Y plus the space
                        // below the view plus the navigation bar height. Example: screen height
                        // 1920, view top 200 and height 1600 give a bottom at 1800, so 120 px lie
                        // below; with a 0 px bar, raw Y 1000 becomes 1120.
                        final float correctedY = event.getRawY() + (metrics.heightPixels - (location[1] + content_ar_fragment.getHeight()) + Utils.getNavigationBarHeight(mActivity));
                        if (mRenderer != null && mRenderer.isTapOnScreenInsideTarget(position, correctedX, correctedY)
                                && mVideoPlayerHelper[position] != null) {

                            // A VIDEO target that has not reached its end toggles: a playing video
                            // is paused and remembered in pausedMarker. A stopped one restarts
                            // only when pauseArExperience holds no video.
                            if (currentMarker.getTargetType() == Finals.TargetType.VIDEO && mRenderer.currentStatus[position] != VideoPlayerHelper.MEDIA_STATE.REACHED_END) {
                                if (mRenderer.currentStatus[position] == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                                    mVideoPlayerHelper[position].pause();
                                    pausedMarker = position;
                                } else {
                                    if (positionMarkerToPlay < 0) {
                                        pausedMarker = -1;
                                        mVideoPlayerHelper[position].play(false, -1, true);
                                    }
                                }
                            } else if (mVideoPlayerHelper[position].isPlayableOnTexture() || currentMarker.getTargetType() == Finals.TargetType.TEXTURE) {
                                pausedMarker = -1;
                                if (mRenderer.currentStatus[position] == VideoPlayerHelper.MEDIA_STATE.PAUSED
                                        || mRenderer.currentStatus[position] == VideoPlayerHelper.MEDIA_STATE.READY
                                        || mRenderer.currentStatus[position] == VideoPlayerHelper.MEDIA_STATE.STOPPED
                                        || mRenderer.currentStatus[position] == VideoPlayerHelper.MEDIA_STATE.NOT_READY
                                        || mRenderer.currentStatus[position] == VideoPlayerHelper.MEDIA_STATE.REACHED_END
                                        || currentMarker.getTargetType() == Finals.TargetType.TEXTURE
                                        || arLorbenor.backFromClick) {
                                    pauseAll(position);

                                    Marker.TargetBean.ActBean actionSelected = mRenderer.getActionSelected(currentMarker, position, correctedX, correctedY);
                                    if (actionSelected != null) {
                                        performAction(currentMarker, actionSelected);
                                    }
                                }
                            } else if (mVideoPlayerHelper[position].isPlayableFullscreen()) {
                                // Fullscreen playback raises isPlayingVideo on the shared state
                                // before play is called with the fullscreen flag set.
                                arLorbenor.isPlayingVideo = true;
                                pausedMarker = -1;
                                mVideoPlayerHelper[position].play(true, -1, true);
                            }
                        }

                        return true;
                    }
                }
                return false;
            }
        });

        layCancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelMarkerDownload();
            }
        });
    }

    public void onStart() {
        // Clearing this cancels the 800 ms deferred pause that onStop may have posted, so a quick
        // stop and start does not pause the session.
        allowDelayedPause = false;
        positionMarkerToPlay = -1;

        // Coming back from an action opened by this view only clears the flags. Any other start
        // marks fragmentJustResumed for 3000 ms.
        if(arLorbenor.actionOpenedForArFragment){
            arLorbenor.actionOpenedForArFragment = false;
            arLorbenor.fragmentJustResumed = false;
        }else{
            arLorbenor.fragmentJustResumed = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    arLorbenor.fragmentJustResumed = false;
                }
            }, 3000);
        }


        // Vuforia-specific resume operation
        if (paused) {
            // Reached only after onStop or the restart path in startScanner set paused. It resumes
            // statistics and ends any open action before the session itself resumes.
            paused = false;
            arLorbenor.millisLastResume = System.currentTimeMillis();
            if (StatisticsManager.currentSession != null) {
                statisticsManager.resumeSession();
            }
            if (statisticsManager.hasAction()) {
                statisticsManager.stopAction(LorbenorUtils.getEpoch());
            }

            if(permitted) {
                if (this.mIsDroidDevice) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                try {
                    vuforiaAppSession.resumeAR();
                } catch (ArApplicationException e) {
                    Log.e(LOGTAG, e.getString());
                }

                if (mGlView != null) {
                    mGlView.setVisibility(View.VISIBLE);
                    mGlView.onResume();
                }

                // Reload all the movies
                if (mRenderer != null) {
                    // Each movie is reloaded only for indices below the target count, the movie
                    // array length and the seek array length. When returning from fullscreen, the
                    // index must also be within mWasPlaying, whose saved flag decides whether
                    // playback resumes.
                    for (int i = 0; i < arLorbenor.getNumTargets(); i++) {
                        if (i < mMovieName.length && i < mRenderer.mSeekPosition.length) {
                            if (!mReturningFromFullScreen) {
                                mRenderer.requestLoad(i, mMovieName[i], mRenderer.mSeekPosition[i], false);
                            } else {
                                if (i < mWasPlaying.length) {
                                    mRenderer.requestLoad(i, mMovieName[i], mRenderer.mSeekPosition[i], mWasPlaying[i]);
                                }
                            }
                        }
                    }
                }

                // After a return from a clicked action, a 100 ms delay allows take-with-me again
                // and puts each player back in the state saved by the deferred pause in onStop.
                if (arLorbenor.backFromClick) {
                    progressTextView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arLorbenor.backFromClickAndAllowTakeWithMe = true;

                            if (arLorbenor.getLastMarkerRecognized() != null) {
                                for (int i = 0; i < mWasStatus.length; i++) {
                                    if (mVideoPlayerHelper[i] != null) {
                                        mVideoPlayerHelper[i].mCurrentState = mWasStatus[i];
                                    }
                                }
                            }
                        }
                    }, 100);
                }
            }
        }

        if (arLorbenor.getLastMarkerRecognized() != null) {
            arLorbenor.getLastMarkerRecognized().restoreOriginalAndRandomValues();
        }
        canRestoreOriginalAndRandomValues = true;
        // A take-with-me stop is undone here: the last marker is cleared, the scan type used
        // before the stop is restored unless it was OFF, and scanning starts again.
        if (arLorbenor.arStoppedForTakeWithMe) {
            arLorbenor.arStoppedForTakeWithMe = false;
            arLorbenor.setLastMarkerRecognized(null);
            if (oldScanType != ScanType.OFF) {
                scanType = oldScanType;
            }
            startScanner();
        }
    }

    /**
     * Permission results are read back here instead of in a callback. The pending ArPermission
     * says what was asked, the current grant is checked, and onRequestPermissionResult gets a
     * one-element result. A denied camera also stops the scanners. For every non-camera request,
     * the result comes from the permissions asked for, and all of them must be granted.
     */
    public void onResume() {

        if (arPermissions != null){
            int requestCode = arPermissions.requestCode;
            final int[] grantResults = new int[1];
            if(arPermissions.wasRequestCamera){
                grantResults[0] = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
                if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                    stopScanners();
                }
            }else{
                grantResults[0] = PackageManager.PERMISSION_GRANTED;
                for (String permission : arPermissions.permissions) {
                    if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                        grantResults[0] = PackageManager.PERMISSION_DENIED;
                    }
                }
            }
            // Cleared before the handler runs, because the handler may call requestPermissions,
            // which stores a new pending request that must not be wiped afterwards.
            arPermissions = null;
            onRequestPermissionResult(requestCode, grantResults);
        }

        fragmentArResumed = true;
        // Barcode framing is allowed again. barcodeRecognizing is reset in a posted task, so the
        // reset happens after the current main-thread work.
        arLorbenor.canFrameBarcode = true;
        if(mRenderer != null) {
            mRenderer.lastBarcodeSent = null;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mRenderer.barcodeRecognizing = false;
                }
            });
        }

        LorbenorUtils.deleteShareImage();
    }

    public void onPause() {
        // Stops barcode framing and drops the renderer's tapping projection matrix while the host
        // is paused.
        fragmentArResumed = false;
        arLorbenor.canFrameBarcode = false;
        if(mRenderer != null) {
            mRenderer.tappingProjectionMatrix = null;
        }
    }

    public void onStop() {
        // Runs at most once per pause, and only while AR is not OFF. firstLoad is raised so the
        // next start counts as a first load.
        if(!paused && arLorbenor.arStatus != Finals.ArStatus.OFF) {
            paused = true;
            firstLoad = true;

            statisticsManager.pauseSession();
            if(permitted) {
                allowDelayedPause = true;
                // The real pause (GL view, video state, media player, session) waits 800 ms and is
                // skipped if onStart clears allowDelayedPause first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(allowDelayedPause) {
                            arLorbenor.flash = false;
                            if (mGlView != null) {
                                mGlView.setVisibility(View.INVISIBLE);
                                mGlView.onPause();
                            }

                            // Store the playback state of the movies:
                            for (int i = 0; i < mVideoPlayerHelper.length; i++) {
                                if (null != mVideoPlayerHelper[i]) {
                                    if (mVideoPlayerHelper[i].isPlayableOnTexture()) {
                                        mRenderer.mSeekPosition[i] = mVideoPlayerHelper[i].getCurrentPosition();
                                        mWasPlaying[i] = mVideoPlayerHelper[i].getState() == VideoPlayerHelper.MEDIA_STATE.PLAYING;
                                    }
                                    mWasStatus[i] = mVideoPlayerHelper[i].getState();
                                }
                                if (mRenderer != null && i < mRenderer.isTracking.length) {
                                    mRenderer.isTracking[i] = false;
                                }
                            }

                            if (arLorbenor.lastMediaPlayer != null) {
                                try {
                                    arLorbenor.lastMediaPlayer.stop();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                vuforiaAppSession.pauseAR();
                            } catch (ArApplicationException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 800);
            }
        }

        // Runs whether or not the pause block above ran, so the listener always hears the stop of
        // the current marker.
        if (currentBlkMarker != null) {
            if (arLorbenor.getArListener() != null) {
                arLorbenor.getArListener().onArStopMatching(currentBlkMarker);
            }
            currentBlkMarker = null;
        }
    }

    public void onDestroy() {
        // The statistics session ends first. Players, session and textures are released only if
        // the permissions check had passed, and the scanners stop last.
        statisticsManager.stopSession(LorbenorUtils.getEpoch());
        if(permitted) {
            pauseAll(-1);

            // Bounded by both the target count and the player array length. Every visited slot is
            // nulled after deinit.
            for (int i = 0; i < arLorbenor.getNumTargets(); i++) {
                // If the activity is destroyed we need to release all resources:
                if (mVideoPlayerHelper != null && i < mVideoPlayerHelper.length) {
                    if (null != mVideoPlayerHelper[i]) {
                        mVideoPlayerHelper[i].deinit();
                    }
                    mVideoPlayerHelper[i] = null;
                }
            }

            try {
                vuforiaAppSession.stopAR();
            }catch(Exception e){
                if(null != e.getMessage())
                    Log.e(LOGTAG, e.getMessage());
                else
                    Log.e(LOGTAG, "Exception on stopAR without message");
            }

            // Unload texture:
            if (null != mTextures) {
                mTextures.clear();
            }

            mTextures = null;
        }
        // System.gc() only asks the runtime to collect garbage after the players and textures were
        // dropped.
        System.gc();

        arLorbenor.markersFoundInThisSession.clear();

        stopScanners();
    }

    /**
     * Enables AR and barcode scanning together; startAR and startBarcodeScanner below enable only
     * one.
     */
    public void startScanners() {
        scanType = ScanType.AR_BARCODE;
        startScanner();
    }

    public void startAR(){
        scanType = ScanType.AR;
        startScanner();
    }

    public void startBarcodeScanner(){
        scanType = ScanType.BARCODE;
        startScanner();
    }

    private void startScanner() {

        Vuforia.setFrameFormat(4, true);

            content_ar_fragment.setVisibility(View.VISIBLE);
            screenshotRequest = false;
            // Each start resets the barcode flags and the renderer's last barcode, even if
            // scanning is already running.
            arLorbenor.barcodeViewedFromVisualizedCampaigns = false;
            if (mRenderer != null) {
                mRenderer.lastBarcodeSent = null;
            }

            if (!userRequestAR) {
                userRequestAR = true;
                pausedMarker = -1;
                if (mRenderer != null) {
                    mRenderer.lastFileName = "";
                }
                mReturningFromFullScreen = false;

                // The channel lists of found markers are cleared on the serial executor, so this
                // runs after earlier queued tasks such as the data set loading.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        for (Marker marker : arLorbenor.arrayMarkerFound) {
                            marker.getTarget().getChannels().clear();
                        }
                        return null;
                    }
                }.executeOnExecutor(arLorbenor.serialExecutor);

                // Clears any old stop request so that only a stop made during this start is acted
                // on in onInitARDone.
                arLorbenor.isRequestedStop = false;

                // A start from OFF either reuses a session that is already running or performs a
                // full startup. While arStatus is STARTING or ON, this block is skipped.
                if (arLorbenor.arStatus == Finals.ArStatus.OFF) {

                    firstLoad = true;
                    arLorbenor.touchIsAllowed = false;
                    arLorbenor.arStatus = Finals.ArStatus.STARTING;
                    if (mRenderer != null) {
                        for (int i = 0; i < mRenderer.mLostTrackingSince.length; i++) {
                            mRenderer.mLostTrackingSince[i] = -1;
                        }

                    }
                    arLorbenor.setLastMarkerRecognized(null);
                    for (Marker mark : arLorbenor.arrayMarkerFound) {
                        mark.getTarget().setBitmap_changed(false);
                        mark.getTarget().setBitmap_loaded(false);
                    }
                    // Restart path: the session is still running, so status goes straight to ON,
                    // the renderer's players are reused and reset, and paused is set so onStart
                    // takes its full resume path.
                    if (null != vuforiaAppSession && vuforiaAppSession.isStarted()) {
                        arLorbenor.arStatus = Finals.ArStatus.ON;
                        setInitParameters(false);
                        paused = true;
                        if (mVideoPlayerHelper != null) {
                            for (int i = 0; i < 200; i++) {
                                if (mVideoPlayerHelper[i] != null) {
                                    mVideoPlayerHelper[i].mVideoType = VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
                                    mVideoPlayerHelper[i].mCurrentState = VideoPlayerHelper.MEDIA_STATE.NOT_READY;
                                }
                            }
                        }
                        mRenderer.prepare();
                        onStart();

                    } else {
                        // A fragment not attached yet is waited for, for about 2 s, without
                        // blocking the main thread; a failed start goes back to OFF.
                        if (!waitFragmentIsAttachedAndStartVuforia()) {
                            arLorbenor.arStatus = Finals.ArStatus.OFF;
                            userRequestAR = false;
                            if (arLorbenor.getArListener() != null) {
                                arLorbenor.getArListener().onArError("Failed to initialize Augmented Reality");
                            }
                        }
                    }
                }

                // Location updates start with each user start, even while the AR startup is still
                // pending.
                startLocationUpdates();
            }

            if (mRenderer != null) {
                mRenderer.lastBarcodeRecognized = 0;
                mRenderer.barcodeRecognizing = false;
            }
    }

    public void stopScanners() {
        // The scan type is saved before clearing so onStart can bring it back after a take-with-me
        // stop.
        oldScanType = scanType;
        scanType = ScanType.OFF;
        arLorbenor.barcodeViewedFromVisualizedCampaigns = true;

        if(userRequestAR) {
            userRequestAR = false;
            content_ar_fragment.post(new Runnable() {
                @Override
                public void run() {
                    scanlineStop();
                }
            });

            if (arLorbenor.getLastMarkerRecognized() != null) {
                if (canRestoreOriginalAndRandomValues) {
                    arLorbenor.getLastMarkerRecognized().restoreOriginalAndRandomValues();
                }
            }

            arLorbenor.arStoppedForTakeWithMe = false;

            if (arLorbenor.lastMediaPlayer != null) {
                try {
                    arLorbenor.lastMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // A fully started session is shut down here. onStop must run while arStatus is still
            // ON, because it does nothing when the status is OFF.
            if (arLorbenor.arStatus == Finals.ArStatus.ON) {
                setLoading(false);
                if (arLorbenor.isFlashOn()) {
                    arLorbenor.switchFlash();
                }
                statisticsManager.stopSession(System.currentTimeMillis());
                onStop();

                arLorbenor.arStatus = Finals.ArStatus.OFF;
                // onStop just set paused. Resetting it keeps a later onStart off the resume path;
                // a restart sets it again itself in startScanner.
                paused = false;

                // Player teardown is posted, so it runs after this call returns. It deinits and
                // nulls every player, resets seek positions and clears the current marker.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        pauseAll(-1);

                        for (int i = 0; i < mVideoPlayerHelper.length; i++) {
                            if (mVideoPlayerHelper[i] != null) {
                                mVideoPlayerHelper[i].deinit();
                            }
                            mVideoPlayerHelper[i] = null;
                            if (mRenderer != null) {
                                mRenderer.mSeekPosition[i] = 0;
                            }
                        }
                        setCurrentBlkMarker(null);
                    }
                });

                arLorbenor.backFromClick = true;

            } else {
                // AR is still starting, so the stop is deferred: onInitARDone sees isRequestedStop
                // and calls stopScanners once startup finishes.
                arLorbenor.isRequestedStop = true;
                progressLayout.setVisibility(View.GONE);
                setCurrentBlkMarker(null);
            }

            // Location updates and the focus task stop in both branches.
            stopLocationUpdates();
            vuforiaAppSession.stopFocusTask();
        }
    }

    private void updateUi() {
        // Runs on the UI thread, so it can be called from any thread. It does nothing until
        // onViewCreated has found progressLayout.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressLayout != null) {
                    if (loading) {
                        progressLayout.setVisibility(View.VISIBLE);
                        imageViewProgressBar.setVisibility(View.VISIBLE);
                        progressTextView.setVisibility(View.VISIBLE);
                        layCancelDownload.setVisibility(View.VISIBLE);
                        textViewCancelDownload.setVisibility(View.VISIBLE);
                        textViewCancelDownload.setText(Utils.getStringByLocal(mActivity, R.string.label_cancelDownload, Locale.getDefault()));
                    } else {
                        imageViewProgressBar.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                    }
                    progressTextView.setText(progressText);
                }
            }
        });
    }

    void scanlineStart() {
        // The flag changes at once; the view change is posted to the UI thread.
        scanlineStarted = true;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                scanLine.setAnimation(scanAnimation);
                scanLine.setVisibility(View.VISIBLE);
            }
        });
    }

    void scanlineStop() {
        scanlineStarted = false;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                scanLine.setVisibility(View.GONE);
                scanLine.clearAnimation();
            }
        });
    }

    // Initializes Vuforia SDK and plugs it into the OpenGL ES view:
    private void initApplicationAR() {

        // Create OpenGL ES view:
        int depthSize = 16;
        int stencilSize = 0;
        boolean translucent = Vuforia.requiresAlpha();

        // GL view with a 16-bit depth buffer, no stencil buffer, and a translucent surface only
        // when Vuforia requires alpha.
        mGlView = new SampleApplicationGLView(mActivity);
        mGlView.init(translucent, depthSize, stencilSize);

        // The renderer starts with the current texture vector, which at first holds only the
        // placeholder textures from loadTextures.
        mRenderer = new VideoPlaybackRenderer(this, vuforiaAppSession, mActivity);
        mRenderer.setTextures(mTextures);

        // The VideoPlayerHelper needs to be setup in the Renderer since it deals with the Video texture
        // A VideoPlayerHelper needs to be setup for each target

        for (int i = 0; i < 200; i++) {
            // Set the VideoPlayerHelper to be used by the VideoPlaybackRenderer:
            mRenderer.setVideoPlayerHelper(i, mVideoPlayerHelper[i]);

            // The VideoPlaybackRenderer requests loading the video to be played for a particular target:
            // Here it requests loading of a specific video depending on the current target
            mRenderer.requestLoad(i, mMovieName[i], 0, false);
        }

        // The renderer is attached only after every player slot is wired and a load has been
        // requested for it.
        mGlView.setRenderer(mRenderer);
        // For each of the 200 targets, the stored dimensions are zeroed and the texture ID is set
        // to -1.
        for (int i = 0; i < 200; i++) {
            mRenderer.targetPositiveDimensions[i].setData(new float[]{0.0f, 0.0f, 0.0f});
            mRenderer.videoPlaybackTextureID[i] = -1;
        }
    }

    /**
     * position indexes the offlineMarkers list, as in the touch handler, so it matches the
     * per-target player arrays. onVideoReplay uses it. Link and browse actions first pause the
     * playing video so playArExperience can resume it.
     */
    private void performAction(final Marker mark, final Marker.TargetBean.ActBean act) {
        final int position = arLorbenor.offlineMarkers.getMarkers().indexOf(new Startup.MarkersBean(mark.getTarget().getN()));
        // Raised so that the next onStart reloads each movie with its saved playing flag.
        mReturningFromFullScreen = true;
        lastAction = act;

        // Link and browse actions first pause the playing video so that playArExperience can
        // resume it later.
        if (act.getActionType() == Finals.ActionType.OPENEXTBROWSE || act.getActionType() == Finals.ActionType.OPENLINK) {
            pauseArExperience();
        }

        // Notify listeners that an action is being performed
        ArLorbenor.sendLocalBroadcast(mActivity, "drs-send-action", new Pair<String, String>("name", ArLorbenor.BroadcastAction.action_performed.toString()), new Pair<String, String>("arg", mark.getTarget().getN()), new Pair<String, String>("markerActionId", String.valueOf(act.getAid())));

        // Makes onStart restore the saved player states and allow take-with-me again.
        arLorbenor.backFromClick = true;

        Marker.performAction(mActivity, act, mark, arLorbenor.licenseType, new Marker.OnActionPerformed() {

            @Override
            public void onVideoReplay() {
                pausedMarker = -1;
                mVideoPlayerHelper[position].play(false, 0, true);
                mReturningFromFullScreen = false;
            }

            @Override
            public void onBitmapChange(Bitmap bmp) {
                arLorbenor.getLastMarkerRecognized().getFullFileName(mActivity, Finals.TargetFileType.CHANGE_BITMAP);
                arLorbenor.setLastBitmap(bmp);

                arLorbenor.getLastMarkerRecognized().getTarget().setBitmap_changed(true);
                arLorbenor.getLastMarkerRecognized().getTarget().setBitmap_loaded(false);
                mReturningFromFullScreen = false;
            }

            @Override
            public void onNeedWriteStoragePermission() {
                // lastAction is still set, so a granted result calls performAction again with the
                // same action.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Finals.REQUEST_PERMISSION_DOWNLOAD_IMAGE);
            }

            @Override
            public void onNeedCallPhonePermission() {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, Finals.REQUEST_PERMISSION_CALL_PHONE);
            }

            @Override
            public void onDialogMissingNetworkShowing(boolean showing) {
                manageDialogMissingNetwork(showing);
            }
        }, null);
    }

    // Records the last Cloud Reco error
    private void recordError(int errorCode, double errorTime, boolean finishActivityOnError) {
        // An error is dropped if it arrives within 5.0 of the last recorded time or repeats the
        // last code. Example: after -3 at 10.0, -4 at 12.0 is dropped, -4 at 16.0 is kept, and -4
        // again at 30.0 is dropped as a repeat.
        if (errorTime < (mLastErrorTime + 5.0) || errorCode == mLastErrorCode) {
            return;
        }

        mLastErrorCode = errorCode;
        mLastErrorTime = errorTime;
        mFinishActivityOnError = finishActivityOnError;
    }

    public void pauseArExperience() {
        // Only the first playing player is paused: its seek position goes to lastVideoSeek and its
        // index to positionMarkerToPlay.
        for (int i = 0; i < mRenderer.mVideoPlayerHelper.length; i++) {
            VideoPlayerHelper vph = mRenderer.mVideoPlayerHelper[i];
            if (vph.getState() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                vph.pause();
                arLorbenor.lastVideoSeek = mVideoPlayerHelper[i].getCurrentPosition();
                positionMarkerToPlay = i;
                break;
            }
        }
    }

    public void playArExperience() {
        // The remembered video resumes unless a BLKMarker permission request is pending. The flag
        // is always cleared, so in that case the next call resumes it.
        if (positionMarkerToPlay >= 0) {

            if (!BLKMarker.permissionRequested) {
                pausedMarker = -1;
                mRenderer.mVideoPlayerHelper[positionMarkerToPlay].play(false, -1, true);
                positionMarkerToPlay = -1;
            }
            BLKMarker.permissionRequested = false;
        }
    }

    private void pauseAll(int index) {
        // Pauses every texture-playable player except the one at index; -1 pauses them all.
        for (int i = 0; i < arLorbenor.getNumTargets(); i++) {
            if (i != index) {
                if (i < mVideoPlayerHelper.length && mVideoPlayerHelper[i] != null && mVideoPlayerHelper[i].isPlayableOnTexture()) {
                    mVideoPlayerHelper[i].pause();
                }
            }
        }
    }

    /**
     * Informs AR that a new marker has been recognized.
     * AR helper uses this information to send AR events to the developer.
     *
     * @param blkMarker The new recognized marker.
     */
    void setCurrentBlkMarker(BLKMarker blkMarker) {
        ArLorbenorInterface listener = arLorbenor.getArListener();
        // Leaving a marker reports stop-matching, saves the positions and sets justStopTracking.
        // Gaining a marker from none reports start-matching and broadcasts it. Moving from one
        // marker straight to another reports nothing.
        if (blkMarker == null) {
            if (this.currentBlkMarker != null) {
                if (listener != null) {
                    listener.onArStopMatching(this.currentBlkMarker);
                }
                saveVideoPlayerPosition();
                justStopTracking = true;
            }
        } else if (this.currentBlkMarker == null) {
            if (listener != null) {
                listener.onArStartMatching(blkMarker);
            }
            ArLorbenor.sendLocalBroadcast(mActivity, "drs-send-action", new Pair<String, String>("name", ArLorbenor.BroadcastAction.start_ar_matching.toString()), new Pair<String, String>("arg", blkMarker.getMarkerId()));
        }
        this.currentBlkMarker = blkMarker;
    }

    public BLKMarker getCurrentBlkMarker() {
        return currentBlkMarker;
    }

    private void saveVideoPlayerPosition() {
        // For every slot this saves the seek position and the uptime at which tracking was lost.
        for (int i = 0; i < mVideoPlayerHelper.length; i++) {
            mRenderer.mSeekPosition[i] = mRenderer.mVideoPlayerHelper[i].getCurrentPosition();
            mRenderer.mLostTrackingSince[i] = SystemClock.uptimeMillis();
        }
    }

    ArFragment.PreparingInterface getPreparingChooserListener() {
        return preparingChooserListener;
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * Each setter refreshes the overlay at once through updateUi.
     */
    void setLoading(boolean loading) {
        this.loading = loading;
        updateUi();
    }

    String getProgressText() {
        return progressText;
    }

    void setProgressText(String progressText) {
        this.progressText = progressText;
        updateUi();
    }

    /**
     * Replaces one slot and re-uploads every texture. The index must be below the vector size,
     * because Vector.set throws for any index outside it.
     */
    void setTexture(int index, String url) {
        Texture texture = Texture.loadTextureFromDevice(url);
        if (texture != null) {
            mTextures.set(index, texture);
            mRenderer.setTextures(mTextures);
            mRenderer.initTextures();
        }
    }

    /**
     * Same as the URL variant, but a null bitmap is ignored.
     */
    void setTexture(int index, Bitmap bitmap) {
        if (bitmap != null) {
            Texture texture = Texture.loadTextureFromBitmap(bitmap);
            if (texture != null) {
                mTextures.set(index, texture);
                mRenderer.setTextures(mTextures);
                mRenderer.initTextures();
            }
        }
    }

    public void doScreenShot() {
        // With write permission already held, it only flags the request. Otherwise it asks for the
        // permission, and a granted result calls this method again.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            screenshotRequest = true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Finals.REQUEST_PERMISSION_SCREENSHOT);
        }
    }

    private void requestPermissions(String[] permissions, int requestCode) {
        // Only the first permission decides whether the request counts as a camera request.
        // onResume reads the pending record when the app comes back.
        if(permissions[0].equals(Manifest.permission.CAMERA)){
            this.arPermissions = new ArPermission(requestCode,true, permissions);
        }else{
            this.arPermissions = new ArPermission(requestCode,false, permissions);
        }
        mActivity.requestPermissions(permissions, requestCode);
    }

    public void cancelMarkerDownload() {
        this.cancelMarkerDownload = true;
    }

    boolean isScanlineStarted() {
        return scanlineStarted;
    }

    private void tryToStartVuforia() {
        // Camera permission is required. Location is accepted as fine, coarse or already asked
        // once, and only then does the session start in portrait.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || permissionGpsPassed) {
                permitted = true;
                vuforiaAppSession.initAR(mActivity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                updateUi();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Finals.REQUEST_PERMISSION_LOCATION);
            }
        } else {
            // Both branches make the same camera request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Finals.REQUEST_PERMISSION_CAMERA);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Finals.REQUEST_PERMISSION_CAMERA);
            }
        }
    }

    // Initialize a standard NFT tracking session
    private void setInitParameters(boolean initTextures) {

        // loadTextures appends six placeholders on every call; it does not clear the vector first.
        if (mTextures == null) {
            mTextures = new Vector<>();
        }
        loadTextures();

        mIsDroidDevice = Build.MODEL.toLowerCase().startsWith("droid");

        // Initialize the array that keeps track of whether a video was playing for each target:
        mWasPlaying = new boolean[200];

        if (initTextures) {
            mVideoPlayerHelper = new VideoPlayerHelper[200];
            mWasStatus = new VideoPlayerHelper.MEDIA_STATE[200];
            mMovieName = new String[200];

            // Create the video helper object that we use for all the movies:
            for (int i = 0; i < 200; i++) {
                mVideoPlayerHelper[i] = new VideoPlayerHelper();
                mVideoPlayerHelper[i].init();
                mVideoPlayerHelper[i].setActivity(mActivity);
            }
        } else {
            for (int i = 0; i < 200; i++) {
                mVideoPlayerHelper[i] = mRenderer.mVideoPlayerHelper[i];
            }
        }

        progressText = "";
        // Each call resets the progress text and hides the loading state; setting these fields
        // does not call updateUi.
        loading = false;
    }

    // Load the textures:
    private void loadTextures() {
        // A single 1x1 ARGB_8888 bitmap backs all six placeholder textures.
        Bitmap whiteBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        mTextures.add(Texture.loadTextureFromBitmap(whiteBitmap));
        mTextures.add(Texture.loadTextureFromBitmap(whiteBitmap));
        mTextures.add(Texture.loadTextureFromBitmap(whiteBitmap));
        mTextures.add(Texture.loadTextureFromBitmap(whiteBitmap));
        mTextures.add(Texture.loadTextureFromBitmap(whiteBitmap));
        mTextures.add(Texture.loadTextureFromBitmap(whiteBitmap));
    }

    void cloneTextures() {
        // Takes the snapshot only once; later calls do nothing while it holds entries. It is a
        // shallow copy of the same Texture objects.
        if (texturesClone != null && !texturesClone.isEmpty()) {
            return;
        }
        texturesClone = (Vector<Texture>) mTextures.clone();
    }

    /**
     * Restores the textures from the snapshot, so cloneTextures must have run earlier.
     */
    void resetTextures() {
        mTextures.clear();
        mTextures.addAll((Vector<Texture>) texturesClone.clone());
        mRenderer.initTextures();
    }

    // Deinitialize the Cloud Recognition session
    void deinitCloudReco() {
        // Get the object tracker:
        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker == null) {
            Log.e(LOGTAG, "Failed to destroy the tracking data set because the ObjectTracker has not been initialized."
            );
            return;
        }

        // Deinitialize the TargetFinder data structures:
        TargetFinder finder = objectTracker.getTargetFinder();
        // Deinitializes only the finder; the tracker and its data sets stay as they are.
        finder.deinit();
    }

    private void startLoadingAnimation() {
        camera_overlay.setVisibility(View.VISIBLE);
        // A black background hides the camera area until onInitARDone makes the overlay
        // transparent.
        camera_overlay.setBackgroundColor(Color.BLACK);
        scanLine.setVisibility(View.GONE);
        setScanAnimation();

        // The spinner is tinted only when a color other than TRANSPARENT is configured.
        if (arLorbenor.colorProgressBar != Color.TRANSPARENT && mActivity != null) {
            Drawable drawable = mActivity.getResources().getDrawable(R.drawable.download_circle);
            drawable.setColorFilter(arLorbenor.colorProgressBar, PorterDuff.Mode.SRC_ATOP);
            imageViewProgressBar.setImageDrawable(drawable);
        }

        Animation animRotate = AnimationUtils.loadAnimation(mActivity, R.anim.rotate);
        animRotate.setRepeatCount(Animation.INFINITE);

        imageViewProgressBar.startAnimation(animRotate);

        try {
            // addView throws if the overlay already has a parent, as on a second start. The
            // exception is caught so startup goes on.
            content_ar_fragment.addView(camera_overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUi();
    }

    private void setScanAnimation() {
        // Moves from the top to the full parent height over 4000 ms and then reverses, so one
        // down-and-up cycle takes 8000 ms.
        scanAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1);
        scanAnimation.setDuration(4000);
        scanAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        scanAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        scanAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Maps cloud error codes -1 to -8 to description strings; any other code gets the
     * unknown-error text.
     */
    private String getStatusDescString(int code) {
        if (code == -1) {
            return mActivity.getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_DESC);
        }
        if (code == -2) {
            return mActivity.getString(R.string.UPDATE_ERROR_PROJECT_SUSPENDED_DESC);
        }
        if (code == -3) {
            return mActivity.getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC);
        }
        if (code == -4) {
            return mActivity.getString(R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_DESC);
        }
        if (code == -6) {
            return mActivity.getString(R.string.UPDATE_ERROR_UPDATE_SDK_DESC);
        }
        if (code == -7) {
            return mActivity.getString(R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_DESC);
        }
        if (code == -8) {
            return mActivity.getString(R.string.UPDATE_ERROR_REQUEST_TIMEOUT_DESC);
        }
        if (code == -5) {
            return mActivity.getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_DESC);
        }
        return mActivity.getString(R.string.UPDATE_ERROR_UNKNOWN_DESC);
    }

    /**
     * Same mapping as getStatusDescString, but returns the title strings.
     */
    private String getStatusTitleString(int code) {
        if (code == -1) {
            return mActivity.getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_TITLE);
        }
        if (code == -2) {
            return mActivity.getString(R.string.UPDATE_ERROR_PROJECT_SUSPENDED_TITLE);
        }
        if (code == -3) {
            return mActivity.getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_TITLE);
        }
        if (code == -4) {
            return mActivity.getString(R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_TITLE);
        }
        if (code == -6) {
            return mActivity.getString(R.string.UPDATE_ERROR_UPDATE_SDK_TITLE);
        }
        if (code == -7) {
            return mActivity.getString(R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_TITLE);
        }
        if (code == -8) {
            return mActivity.getString(R.string.UPDATE_ERROR_REQUEST_TIMEOUT_TITLE);
        }
        if (code == -5) {
            return mActivity.getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_TITLE);
        }
        return mActivity.getString(R.string.UPDATE_ERROR_UNKNOWN_TITLE);
    }

    void stopFinderIfStarted() {
        // Stops only the finder; the tracker keeps running. The flag prevents a repeat stop.
        if (mFinderStarted) {
            mFinderStarted = false;

            // Get the object tracker:
            ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
            objectTracker.getTargetFinder().stop();
            cloudIsActive = false;
            scanlineStop();
        }
    }

    void startFinderIfStopped() {
        // Clears the finder's trackables before restarting recognition, so the next match starts
        // fresh.
        if (!mFinderStarted) {
            mFinderStarted = true;

            // Get the object tracker:
            ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance()
                    .getTracker(ObjectTracker.getClassType());
            TargetFinder finder = objectTracker.getTargetFinder();
            finder.clearTrackables();
            finder.startRecognition();
            cloudIsActive = true;
            scanlineStart();
        }
    }

    void showInitializationErrorMessage(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Any earlier dialog is dismissed first, so only one error dialog is shown. It
                // cannot be cancelled, and OK reports the error through arError.
                if (mErrorDialog != null) {
                    mErrorDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder
                        .setMessage(message)
                        .setTitle(mActivity.getString(R.string.INIT_ERROR))
                        .setCancelable(false)
                        .setIcon(0)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        arLorbenor.arError(mActivity.getString(R.string.INIT_ERROR));
                                    }
                                });
                mErrorDialog = builder.create();
                mErrorDialog.show();
            }
        });
    }

    private void stopLocationUpdates() {
        // Both references are nulled, so the next startLocationUpdates builds a new client and
        // callback.
        if (locationCallback != null && fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
            fusedLocationProviderClient = null;
        }
    }

    void manageDialogMissingNetwork(final boolean showing) {
        arLorbenor.dialogMissingNetworkShowed = showing;

        if (showing) {
            // Remembers the renderer's current target while the missing-network dialog is showing.
            // Closing the dialog sets openOnceWebView instead.
            targetPausedForDialog = mRenderer.currentTarget;
        }else{
            arLorbenor.openOnceWebView = true;
        }
    }

    /**
     * Returns false if there is neither a fragment nor an activity. A fragment not added yet is
     * checked again every 100 ms on the main looper, where it attaches; if it is still not added
     * after about 2000 ms, the start fails as in startScanner. Otherwise it shows the loading
     * overlay and starts the permission and Vuforia start chain.
     */
    private boolean waitFragmentIsAttachedAndStartVuforia() {
        // Timing starts here; each retry compares its own time with this value against the 2000 ms
        // limit.
        final long startWaiting = System.currentTimeMillis();
        if (arFragment != null) {
            if (!arFragment.isAdded()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long stopWaiting = System.currentTimeMillis();
                        if (arFragment.isAdded()) {
                            firstTime = true;
                            startLoadingAnimation();
                            tryToStartVuforia();
                        } else if ((stopWaiting - startWaiting) < 2000) {
                            // The same runnable is posted again to check once more after 100 ms.
                            new Handler(Looper.getMainLooper()).postDelayed(this, 100);
                        } else {
                            arLorbenor.arStatus = Finals.ArStatus.OFF;
                            userRequestAR = false;
                            if (arLorbenor.getArListener() != null) {
                                arLorbenor.getArListener().onArError("Failed to initialize Augmented Reality");
                            }
                        }
                    }
                }, 100);
                // Returns true at once even though the start is deferred; a timeout is reported
                // from the runnable instead.
                return true;
            }

            firstTime = true;
            startLoadingAnimation();
            tryToStartVuforia();
        } else if(mActivity != null) {
            firstTime = true;
            startLoadingAnimation();
            tryToStartVuforia();
        }else{
            return false;
        }
    return true;
    }

    private void startLocationUpdates() {
        myGeo = new Geo();

        // Unlike tryToStartVuforia, updates are requested only when both fine and coarse location
        // are granted.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // High accuracy, with a 1000 ms preferred interval and a 100 ms fastest interval.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(100);

            LocationSettingsRequest.Builder builder =
                    new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();

            LocationServices.getSettingsClient(mActivity).checkLocationSettings(locationSettingsRequest);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (locationResult != null) {
                        final LatLng latLng = new LatLng(locationResult.getLastLocation().getLatitude(),
                                locationResult.getLastLocation().getLongitude());

                        // A fix with a latitude or longitude of exactly 0 is ignored.
                        if (latLng.getLatitude() == 0 || latLng.getLongitude() == 0) {
                            return;
                        }

                        try {
                            myGeo.setCountry(Utils.getCountry(latLng, mActivity));
                            myGeo.setLat(latLng.getLatitude());
                            myGeo.setLon(latLng.getLongitude());

                            // The postal code is filled in later, through an async lookup, and
                            // only when that lookup succeeds.
                            Utils.getAsyncPostalCode(latLng, mActivity, new ResultInterface() {
                                @Override
                                public void onResult(boolean result, Object object) {
                                    if (result) {
                                        myGeo.setCap((String) object);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(mActivity);
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback,
                    null /* Looper */);
        }
    }

    void onRequestPermissionResult(final int requestCode, int[] grantResults) {
        switch (requestCode) {
            case Finals.REQUEST_PERMISSION_CAMERA:
                // A granted camera result runs the start chain again. A denial sets arStatus to
                // OFF and tells the listener on the UI thread.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Then try to start Vuforia again:
                    tryToStartVuforia();
                } else {
                    progressLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            arLorbenor.arStatus = Finals.ArStatus.OFF;
                            if (arLorbenor.getArListener() != null) {
                                arLorbenor.getArListener().onRequestPermissionsFailed();
                            }
                        }
                    });

                }
                break;
            case Finals.REQUEST_PERMISSION_LOCATION:
                // Set whether or not location was granted, so that the retry starts the session
                // without location.
                permissionGpsPassed = true;
                tryToStartVuforia();
                break;
            case Finals.REQUEST_PERMISSION_SCREENSHOT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doScreenShot();
                } else {
                    progressLayout.post(new Runnable() {
                        public void run() {
                            if (arLorbenor.getArListener() != null) {
                                arLorbenor.getArListener().onRequestPermissionsFailed();
                            }
                        }
                    });
                }
                break;
            case Finals.REQUEST_PERMISSION_SHARE_MARKER:
                // When granted, the last recognized marker is wrapped in a BLKMarker and shared.
                // When denied, the listener is told and the paused video resumes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sharingPermissionsGranted = true;
                    BLKMarker blmark = new BLKMarker(arLorbenor.getLastMarkerRecognized());
                    blmark.share(mActivity);
                } else {
                    progressLayout.post(new Runnable() {
                        public void run() {
                            if (arLorbenor.getArListener() != null) {
                                arLorbenor.getArListener().onRequestPermissionsFailed();
                            }
                            updateUi();
                            playArExperience();
                        }
                    });
                }
                break;
            case Finals.REQUEST_PERMISSION_DOWNLOAD_IMAGE:
            case Finals.REQUEST_PERMISSION_CALL_PHONE:
                // Both codes re-run lastAction when granted. When denied, the listener is told,
                // the overlay is refreshed and the paused video resumes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performAction(arLorbenor.getLastMarkerRecognized(), lastAction);
                } else {
                    progressLayout.post(new Runnable() {
                        public void run() {
                            if (arLorbenor.getArListener() != null) {
                                arLorbenor.getArListener().onRequestPermissionsFailed();
                            }
                            updateUi();
                            playArExperience();
                        }
                    });
                }
                break;
        }
    }

    void onConfigurationChanged() {
        vuforiaAppSession.onConfigurationChanged();
    }


    /**
     * True for AR and for the combined AR and barcode type.
     */
    boolean isARScanningEnable() {
        return this.scanType == ScanType.AR || this.scanType == ScanType.AR_BARCODE;
    }

    /**
     * True for barcode and for the combined AR and barcode type.
     */
    boolean isBarcodeScanningEnable() {
        return this.scanType == ScanType.BARCODE || this.scanType == ScanType.AR_BARCODE;
    }
    /**
     * OFF is set by stopScanners; AR_BARCODE enables both checks above.
     */
    enum ScanType {OFF, AR, BARCODE, AR_BARCODE}


    /**
     * Records a pending permission request, whether it was for the camera and the permissions
     * asked for. onResume reads it.
     */
    private static class ArPermission {
        protected int requestCode;
        protected boolean wasRequestCamera;
        protected String[] permissions;

        public ArPermission(int requestCode, boolean wasRequestCamera, String[] permissions) {
            this.requestCode = requestCode;
            this.wasRequestCamera = wasRequestCamera;
            this.permissions = permissions;
        }
    }
}
