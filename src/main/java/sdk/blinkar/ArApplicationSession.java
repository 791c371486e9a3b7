package sdk.blinkar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.vuforia.CameraDevice;
import com.vuforia.Device;
import com.vuforia.State;
import com.vuforia.Vuforia;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import sdk.blinkar.ar.ArApplication.ArApplicationControl;
import sdk.blinkar.ar.ArApplication.ArApplicationException;
import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.Utils;

/**
 * The `ArApplicationSession` manages the Augmented Reality session lifecycle, including initialization, configuration, and termination of AR functionalities using the Vuforia SDK.
 * It is responsible for:
 *
 * - Initializing and deinitializing the Vuforia SDK.
 * - Starting and stopping AR tracking.
 * - Handling camera activation and deactivation.
 * - Managing asynchronous tasks for loading tracker data.
 * - Handling focus modes.
 * - Providing lifecycle methods (`onResume`, `onPause`, etc.) to manage AR session state changes.
 */
class ArApplicationSession implements Vuforia.UpdateCallbackInterface {
    // Log tag for debugging
    private static final String LOGTAG = "SampleAppSession";

    // Reference to activity that starts the AR session
    private Activity mActivity;
    // Reference to the session control, used for callbacks
    private ArApplicationControl mSessionControl;


    // KeepsTrack of AR session status
    private boolean mStarted = false;
    /**
     * Set to true by the camera task of startAR once the camera has started, and cleared only in
     * stopCamera; both run on the serial executor, so a stop queued before a start runs first.
     */
    private boolean mCameraRunning = false;

    // FLAGS
    private int mVuforiaFlags = 0;

    // Object used to synchronize shutdown
    private Object mShutdownLock = new Object();

    // The async tasks to initialize the Vuforia SDK:
    private InitVuforiaTask mInitVuforiaTask;
    private LoadTrackerTask mLoadTrackerTask;

    private String error;
    private Timer focusTask;

    private ArViewHelper arViewHelper;

    // Enabled in initAR and disabled in stopAR, or when initAR replaces it
    private OrientationEventListener orientationEventListener;

    // Constructor:
    ArApplicationSession(ArApplicationControl sessionControl, ArViewHelper arViewHelper) {
        this.mSessionControl = sessionControl;
        this.arViewHelper = arViewHelper;
    }

    /**
     * Initializes the AR session by setting up Vuforia and configuring the camera.
     *
     * @param activity          The activity initializing AR.
     * @param arScreenOrientation The desired screen orientation.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    void initAR(Activity activity, int arScreenOrientation) {
        // Store the activity that starts the AR session
        mActivity = activity;

        // Adjust the screen orientation, if necessary
        if (arScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            arScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

        if (orientationEventListener != null)
            orientationEventListener.disable();
        orientationEventListener = new OrientationEventListener(mActivity) {
            int mLastRotation = -1;

            @Override
            public void onOrientationChanged(int i) {
                int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

                if (mLastRotation != rotation) {
                    mLastRotation = rotation;
                }
            }
        };
        if(orientationEventListener.canDetectOrientation()){
            orientationEventListener.enable();
        }
        // Apply screen orientation
        activity.setRequestedOrientation(arScreenOrientation);

        // Keep the screen on (prevents automatic turn off when inactive)
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // OpenGL ES 2.0 flag, passed to Vuforia.setInitParameters when InitVuforiaTask runs.
        mVuforiaFlags = Vuforia.GL_20;


        if (mInitVuforiaTask != null) {
            Log.e(LOGTAG, "Cannot initialize SDK twice");
        }

        ArApplicationException exception = null;
        try {
            // Every background task in this class is queued on the same ArLorbenor serialExecutor.
            mInitVuforiaTask = new InitVuforiaTask();
            // Attempt to start the initialization task on the serial executor
            mInitVuforiaTask.executeOnExecutor(ArLorbenor.getInstance().serialExecutor);
        } catch (Exception e) {
            // 0: initialization failure
            exception = new ArApplicationException(0, "Initializing Vuforia SDK failed");
            Log.e(LOGTAG, "Initializing Vuforia SDK failed");
            // On a failure to submit the task, the status goes OFF and onInitARDone receives code
            // 0.
            ArLorbenor.getInstance().arStatus = Finals.ArStatus.OFF;

        }
        // If initialization failed, notify the session control
        if (null != exception)
            mSessionControl.onInitARDone(exception);
    }

    /**
     * Only the camera work runs in the background. doStartTrackers happens right away, possibly
     * before the camera has opened. A camera that fails to open is reported to the listener once
     * the camera task has run, and gets no focus task.
     */
    final void startAR() throws ArApplicationException {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                error = null;
                // A camera already running is not opened again
                if (mCameraRunning) {
                    Log.e(LOGTAG, "Camera already running, unable to open again");
                    return null;
                }

                // Initialize the camera device
                if (!CameraDevice.getInstance().init()) {
                    error = "Unable to open camera device: ";
                    return null;
                }

                // Select default video mode
                if (!CameraDevice.getInstance().selectVideoMode(-1)) {
                    error = "Unable to set video mode";
                    return null;
                }
                // Start the camera
                if (!CameraDevice.getInstance().start()) {
                    error = "Unable to start camera device: ";
                    return null;
                }

                // Set the camera as active
                mCameraRunning = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // 6: camera initialization failure
                    if (error != null)
                        throw new ArApplicationException(6, error);
                    try {
                        // Loads focus mode
                        if(arViewHelper.isBarcodeScanningEnable()) {
                            // Galaxy S6 with barcode scanning enabled uses focus mode 4; every
                            // other case uses mode 1.
                            if (Utils.isGalaxyS6())
                                startFocusTask(4);
                            else
                                startFocusTask(1);
                        }
                        else {
                            startFocusTask(1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (ArApplicationException e) {
                    ArLorbenor.getInstance().arError(e.getString());
                }
            }
        }.executeOnExecutor(ArLorbenor.getInstance().serialExecutor);

        // Start the trackers/loaded datasets
        mSessionControl.doStartTrackers();
    }

    private void startFocusTask(final int principalFocusMode) {
        // Calling this while a timer exists does nothing, so the first principal mode stays in use
        // until stopFocusTask runs.
        if (focusTask == null) {
            focusTask = new Timer();
            // Runs on the Timer's own thread, first with no delay and then every 3000 ms. Focus is
            // reapplied only while the fragment is resumed and no marker is current.
            focusTask.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Check if the ArFragment is in the foreground and focus operation is allowed
                    if (arViewHelper.fragmentArResumed && arViewHelper.getCurrentBlkMarker() == null) {
                            // Fall back to mode 2, then to mode 0, if the preferred mode is rejected
                            if (!CameraDevice.getInstance().setFocusMode(principalFocusMode)) {
                                if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO))
                                    CameraDevice.getInstance().setFocusMode(0);
                            }
                    }
                }
            }, 0, 3000);
        }
    }

    /**
     * The Timer is dropped after cancel, because a cancelled Timer cannot be scheduled again; the
     * next startFocusTask creates a new one.
     */
    void stopFocusTask() {
        if (focusTask != null) {
            focusTask.cancel();
            focusTask = null;
        }
    }

    /**
     * Ends the AR session by cleaning up Vuforia resources.
     *
     * @throws ArApplicationException If deinitialization fails.
     */
    void stopAR() throws ArApplicationException {
        // Cancel initialization task if running
        if (mInitVuforiaTask != null && mInitVuforiaTask.getStatus() != InitVuforiaTask.Status.FINISHED) {
            // The init loop checks isCancelled between init steps, so it stops after the current
            // step.
            mInitVuforiaTask.cancel(true);
        }
        mInitVuforiaTask = null;

        // Cancel data loading task if running
        if (mLoadTrackerTask != null && mLoadTrackerTask.getStatus() != LoadTrackerTask.Status.FINISHED) {
            mLoadTrackerTask.cancel(true);
        }
        mLoadTrackerTask = null;

        // Cleared first, so a later resumeAR or pauseAR does not touch the camera.
        mStarted = false;

        if (orientationEventListener != null)
            orientationEventListener.disable();

        // Camera and tracker stop are queued only when the activity is not finishing, and waited
        // for, so they run before the tracker data is unloaded and Vuforia deinitialised below.
        if (!mActivity.isFinishing()) {
            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        stopCamera();
                        mSessionControl.doStopTrackers();
                        return null;
                    }
                }.executeOnExecutor(ArLorbenor.getInstance().serialExecutor).get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        // The init and load tasks hold this lock for their whole background work, so unloading and
        // deinit wait for a running one to finish.
        synchronized (mShutdownLock) {
            boolean unloadTrackersResult;
            boolean deinitTrackersResult;

            // Unload tracker data
            unloadTrackersResult = mSessionControl.doUnloadTrackersData();

            // Deinitialize trackers
            deinitTrackersResult = mSessionControl.doDeinitTrackers();

            // Deinitialize Vuforia
            Vuforia.deinit();

            // Handle cleanup failures
            if (!unloadTrackersResult)
                throw new ArApplicationException(
                        4,
                        "Failed to unload trackers\' data");

            // Both cleanup steps and Vuforia.deinit always run before anything is thrown. If both
            // steps fail, code 4 (unload) is the one reported.
            if (!deinitTrackersResult)
                throw new ArApplicationException(
                        5,
                        "Failed to deinitialize trackers");
        }
    }

    /**
     * Resumes the AR session.
     *
     * @throws ArApplicationException If the AR session restart fails.
     */
    void resumeAR() throws ArApplicationException {
        // Vuforia-specific resume operation
        Vuforia.onResume();

        // The camera restarts only after tracker data has loaded, since mStarted is set in
        // LoadTrackerTask.
        if (mStarted)
            startAR();
    }

    /**
     * Pauses the AR session. Also stops the camera.
     *
     * @throws ArApplicationException If pausing AR fails.
     */
    void pauseAR() throws ArApplicationException {
        // The camera stop is only queued. Vuforia.onPause runs at once, possibly before the camera
        // has stopped.
        if (mStarted)
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    stopCamera();
                    return null;
                }
            }.executeOnExecutor(ArLorbenor.getInstance().serialExecutor);

        Vuforia.onPause();
    }

    /**
     * Handles tracking updates from the Vuforia SDK.
     *
     * @param state The current state of the tracker.
     */
    @Override
    public void Vuforia_onUpdate(State state) {
        // Notify the session control of tracking updates
        mSessionControl.onVuforiaUpdate(state);
    }

    // Manages actions to be invoked upon orientation changed
    void onConfigurationChanged() {
        // Ignored until tracker data has loaded.
        if (isStarted()) {
            Device.getInstance().setConfigurationChanged();
        }
    }


    // Manages actions to be invoked upon screen resume
    void onResume() {
        Vuforia.onResume();
    }

    // Manages actions to be invoked upon screen pause
    void onPause() {
        Vuforia.onPause();
    }

    // Manages actions to be invoked upon surface changed
    void onSurfaceChanged(int width, int height) {
        Vuforia.onSurfaceChanged(width, height);
    }

    // Manages actions to be invoked upon surface created
    void onSurfaceCreated() {
        Vuforia.onSurfaceCreated();
    }

    // An async task to initialize Vuforia asynchronously.
    private class InitVuforiaTask extends AsyncTask<Void, Integer, Boolean> {
        private int mProgressValue = -1;

        protected Boolean doInBackground(Void... params) {
            // Prevent the onDestroy() method to overlap with initialization:
            synchronized (mShutdownLock) {
                // Make sure init parameters are set (AppSession)
                Vuforia.setInitParameters(mActivity, mVuforiaFlags, ArLorbenor.getInstance().initParams.getVuforiaKey());

                do {
                    // Vuforia.init() blocks until an initialization step is
                    // complete and reports progress in percents (0 ... 100).
                    // A negative value indicates an error; the loop runs
                    // until cancelled, an error occurs or 100 is reached.
                    mProgressValue = Vuforia.init();

                    // Publish Progress
                    publishProgress(mProgressValue);
                } while (!isCancelled() && mProgressValue >= 0
                        && mProgressValue < 100);

                // Negative values are error codes, which onPostExecute turns into a message; 0
                // also counts as failure.
                return (mProgressValue > 0);
            }

        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(Boolean result) {
            // Vuforia SDK successfully initialized
            if (result) {
                Log.d(LOGTAG, "InitVuforiaTask.onPostExecute: Vuforia " + "initialization successful");
                boolean initTrackersResult;
                // Runs on the UI thread; tracker data is loaded only after this succeeds.
                initTrackersResult = mSessionControl.doInitTrackers();

                if (initTrackersResult) {
                    try {
                        // Load tracker data asynchronously
                        mLoadTrackerTask = new LoadTrackerTask();
                        mLoadTrackerTask
                                .executeOnExecutor(ArLorbenor.getInstance().serialExecutor);
                    } catch (Exception e) {
                        // 3: loading trackers failure
                        ArApplicationException loadingException = new ArApplicationException(
                                3,
                                "Loading tracking data set failed");
                        Log.e(LOGTAG, "Loading tracking data set failed");
                        mSessionControl.onInitARDone(loadingException);
                    }

                } else {
                    // 2: trackers initialization failure
                    ArApplicationException exception = new ArApplicationException(2, "Failed to initialize trackers");
                    mSessionControl.onInitARDone(exception);
                }
            } else {
                String logMessage;
                ArApplicationException exception;
                // mProgressValue still holds the last value returned by Vuforia.init, which here
                // is the error code.
                logMessage = getInitializationErrorString(mProgressValue);
                Log.e(LOGTAG, "InitVuforiaTask.onPostExecute: " + logMessage
                        + " Exiting.");
                exception = new ArApplicationException(
                        0,
                        logMessage);
                mSessionControl.onInitARDone(exception);
            }
        }
    }

    // An async task to initialize Vuforia trackables asynchronously.
    private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean> {
        // Load the tracking data set
        protected Boolean doInBackground(Void... params) {
            // Prevent the onDestroy() method to overlap:
            synchronized (mShutdownLock) {
                return mSessionControl.doLoadTrackersData();
            }
        }

        protected void onPostExecute(Boolean result) {

            // Stays null on success, so onInitARDone receives null when loading worked.
            ArApplicationException loadingException = null;

            Log.d(LOGTAG, "LoadTrackerTask.onPostExecute: execution "
                    .concat(result ? "successful" : "failed"));

            if (!result) {
                Log.e(LOGTAG, "Failed to load tracker data.");
                loadingException = new ArApplicationException(
                        3,
                        "Failed to load tracker data.");
            } else {
                System.gc();

                // Vuforia_onUpdate starts reaching the session control only after the data has
                // loaded.
                Vuforia.registerCallback(ArApplicationSession.this);

                mStarted = true;
            }

            // Done loading the tracker, update application status, send the
            // exception to check errors
            mSessionControl.onInitARDone(loadingException);
        }
    }

    // Returns the error message for each error code
    private String getInitializationErrorString(int code) {
        // Any code not listed below maps to the unknown-error message.
        if (code == Vuforia.INIT_ERROR_DEVICE_NOT_SUPPORTED)
            return mActivity.getString(R.string.INIT_ERROR_DEVICE_NOT_SUPPORTED);
        else if(code == Vuforia.INIT_ERROR_NO_CAMERA_ACCESS)
            return mActivity.getString(R.string.INIT_ERROR_NO_CAMERA_ACCESS);
        else if(code == Vuforia.INIT_LICENSE_ERROR_MISSING_KEY)
            return mActivity.getString(R.string.INIT_LICENSE_ERROR_MISSING_KEY);
        else if(code == Vuforia.INIT_LICENSE_ERROR_INVALID_KEY)
            return mActivity.getString(R.string.INIT_LICENSE_ERROR_INVALID_KEY);
        else if(code == Vuforia.INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT)
            return mActivity.getString(R.string.INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT);
        else if(code == Vuforia.INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT)
            return mActivity.getString(R.string.INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT);
        else if(code == Vuforia.INIT_LICENSE_ERROR_CANCELED_KEY)
            return mActivity.getString(R.string.INIT_LICENSE_ERROR_CANCELED_KEY);
        else if(code == Vuforia.INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH)
            return mActivity.getString(R.string.INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH);
        else
            return mActivity.getString(R.string.INIT_LICENSE_ERROR_UNKNOWN_ERROR);
    }

    private void stopCamera() {
        // Stops and deinits the camera only if it is marked running. The stop listener is told
        // true on every call, even when nothing was stopped.
        if (mCameraRunning) {
            mCameraRunning = false;
            CameraDevice.getInstance().stop();
            CameraDevice.getInstance().deinit();
        }
        if (ArLorbenor.getInstance().getStopARCameraListener() != null)
            ArLorbenor.getInstance().getStopARCameraListener().onResult(true, null);
    }

    private boolean isARRunning() {
        return mStarted;
    }

    boolean isStarted() {
        return mStarted;
    }

}
