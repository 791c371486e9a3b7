/*
 * Holds the AR SDK's process-wide state in one eagerly created singleton and starts it in one of
 * three modes: offline, which decrypts a bundled config; hybrid and online, which post device info
 * to an init service. Each init path first calls initPersister, which loads saved state and
 * rebinds the marker, barcode and availability lists to persisted observable arrays, so edits
 * followed by persister.update() survive restarts. Marker content comes from a startup listing and
 * per-marker zip downloads. It is then pruned by expiry dates, license limits and the server's
 * active-marker list, and exposed through the viewed-content getters. Results reach callers
 * through listener interfaces, because most steps finish inside Retrofit callbacks or background
 * tasks.
 */
package sdk.blinkar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vuforia.CameraDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sdk.blinkar.api.Api;
import sdk.blinkar.api.ApiCallBuilder;
import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.Persister;
import sdk.blinkar.lib.ResultInterface;
import sdk.blinkar.lib.UtilFiles;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.models.BasicInfo;
import sdk.blinkar.models.Init;
import sdk.blinkar.models.InitRequest;
import sdk.blinkar.models.InitializeInterface;
import sdk.blinkar.models.Marker;
import sdk.blinkar.models.MarkerFinder;
import sdk.blinkar.models.ResponseMarkers;
import sdk.blinkar.models.Session;
import sdk.blinkar.models.Startup;

/**
 * The type Ar lorbenor.
 */
public class ArLorbenor {
    /*VARIABLES*/
    public static final Random random = new Random();
    public String lastShareUri;
    /**
     * Starts true and is set false by openBarcodeActivity just before a barcode link is opened.
     */
    protected boolean canFrameBarcode = true;
    boolean actionOpenedForArFragment;
    public boolean statisticsAreEnabled = true;
    final static int VECTORSIZE = 200;
    /**
     * Set by initPersister from whichever init method runs. Until then intentActivityAr and
     * readHashMapWebViewParameters return null.
     */
    Activity context;

    /**
     * isInTakeWithMe blocks a second TakeWithMe launch while it is true. isDownloading lets only
     * one downloadMarker run at a time. dialogMissingNetworkShowed is set by the dialog's own
     * callback so the missing-network dialog is not stacked. flash mirrors the torch state that
     * switchFlash last applied successfully.
     */
    boolean barcodeViewedFromVisualizedCampaigns = true, backFromClick, backFromClickAndAllowTakeWithMe,
            isInTakeWithMe, openOnceWebView = true, isInitRendering, isDownloading,
            dialogMissingNetworkShowed, actionOpenedForRenderer, touchIsAllowed, arStoppedForTakeWithMe = false, isRequestedStop,
            flash = false;
    /**
     * After initPersister, arrayMarkerFound is the persisted list of every downloaded marker. The
     * two session lists live only in memory. removeMarker and cleanArCache empty all three
     * together so they stay consistent.
     */
    ArrayList<Marker> arrayMarkerFound = new ArrayList<>(), markersFoundInThisSession = new ArrayList<>(),
            arrayMarkerFoundInThisSession = new ArrayList<>();
    /**
     * After initPersister this is the same object as persistedMarkerAvailableList. In hybrid mode
     * it caches the server's active marker titles, so getAvailableMarkers can fall back to the
     * last saved list when the request fails.
     */
    ArrayList<String> arrayStringMarkerAvailable = new ArrayList<>();
    ArrayList<BLKBarcode> arrayBarcodeFound = new ArrayList<>();
    /**
     * Number of startup markers whose files are present after readOfflineMarker. It is reset to 0
     * on each run, and the init paths compare it with markers.size() to tell full success from
     * partial loading.
     */
    private int completed;
    boolean fragmentJustResumed = false;
    private ArLorbenorInterface arListener;
    private ArInitLorbenorInterface initListener;
    private ResultInterface stopARCameraListener;
    private Marker lastMarkerRecognized;
    private Bitmap lastBitmap;
    int colorProgressBar;
    /**
     * Shared with the persister. Server and file configs are copied into this same object rather
     * than assigned over it, so the registration made in initPersister keeps pointing at live
     * data.
     */
    Init initParams = new Init();
    BasicInfo basicInfo = new BasicInfo();
    private Persister persister;
    /**
     * Observable arrays registered with the persister in initPersister. The public list fields are
     * aliased to them there, so list edits are what the persister saves on update().
     */
    private Persister.PersisterObservableArray persistedMarkerList = new Persister.PersisterObservableArray(),
            persistedBarcodeList = new Persister.PersisterObservableArray(),
            persistedMarkerAvailableList = new Persister.PersisterObservableArray();
    InitRequest.DeviceInfo deviceInfo;
    private StatisticsManager statisticsManager;
    /**
     * Alias of offlineMarkers' list, set each time a startup listing arrives. The init loading
     * callbacks compare their counters with its size.
     */
    private List<Startup.MarkersBean> markers;
    /**
     * Registered with the persister like initParams. readOfflineMarker copies the startup response
     * into it instead of replacing it, for the same reason.
     */
    Startup offlineMarkers = new Startup();
    /**
     * Protected so callers go through getInstance and share the single instance created below.
     */
    protected ArLorbenor() {
    }

    public void setActionOpenedForRenderer(boolean actionOpenedForRenderer) {
        this.actionOpenedForRenderer = actionOpenedForRenderer;
    }

    /**
     * Reused by getViewedMarkers, which clears and refills it on every call. A list returned
     * earlier therefore changes when the method is called again.
     */
    private ArrayList<BLKMarker> arrayListMarkerViewed = new ArrayList<>();

    /**
     * Created when the class loads, so getInstance never returns null. Every init method mutates
     * this one instance.
     */
    protected static ArLorbenor arLorbenor = new ArLorbenor();
    public ArActivity arActivity;
    MediaPlayer lastMediaPlayer;
    int lastVideoSeek, positionMediaPlayer;
    boolean isPlayingVideo;
    /**
     * Chosen by whichever init method is called and UNKNOWN until then. loadOfflineMarkers,
     * getAvailableMarkers and removeUnavailableMarkers all branch on it.
     */
    Finals.LicenseType licenseType = Finals.LicenseType.UNKNOWN;
    Finals.ArStatus arStatus = Finals.ArStatus.OFF;
    private ArLorbenorTWMInterface twmListener;
    private ArLorbenorActionInterface actionListener;
    /**
     * Returns the instance created at class load. Its fields are only meaningful after one of the
     * init methods has run initPersister.
     */
    public static ArLorbenor getInstance() {
        return arLorbenor;
    }

    private boolean shareEnabled = true;

    long millisLastResume;

    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were
     * submitted.
     */
    ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Gets current lorbenor sdk version.
     *
     * @return the current lorbenor sdk version
     */
    public static String getCurrentLorbenorSDKVersion() {
        return "5.05.07";
    }


    /**
     * Deletes each child but keeps the directory itself. The isDirectory check also keeps
     * listFiles from being called on a plain file, where it would return null and break the loop.
     */
    protected void cleanArCache(File directory) {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles())
                UtilFiles.forceDelete(child);
        }
    }

    static String getEndpoint() {
        // Appends '/v3/' to the configured endpoint, so relative paths such as 'markers/' can be
        // added directly (see getAvailableMarkers). Before a successful init this depends on
        // whatever endpoint the persisted Init holds.
        return getInstance().initParams.getEndpoint() + "/v3/";
    }

    /**
     * Method to check if the endpoint is Valid.
     */
    static boolean endpointIsValid() { return getEndpoint().startsWith("https://"); }


    /**
     * Copies the fields of a fresh Init over initParams and persists the result. This wipes the
     * stored keys, limits and expiry, so a later fallback that checks for a stored key finds none.
     * Used on license expiry and marker-limit failures.
     */
    private void invalidateInit() {
        Init init = new Init();
        Utils.copyProperties(init, initParams);
        persister.update();
    }

    /**
     * Must run before any persister.update() call. Each init method calls it, so calling an init
     * method again rebuilds the persister and re-reads saved state.
     */
    private void initPersister(Activity context, ArInitLorbenorInterface initListener) {
        this.context = context;
        this.initListener = initListener;
        statisticsManager = StatisticsManager.getInstance();
        persister = new Persister(context, "persister", Finals.PERSISTER_PASSWORD);
        persister.add(persistedMarkerList, Marker.class);
        persister.add(offlineMarkers);
        persister.add(statisticsManager.persistedSessionList, Session.class);
        persister.add(initParams);
        persister.add(persistedBarcodeList, BLKBarcode.class);
        persister.add(persistedMarkerAvailableList, String.class);
        persister.add(basicInfo);
        // All add calls come before load so every registered object is filled. startObserving
        // follows so changes after loading are tracked.
        persister.load();
        persister.startObserving();
        // Rebinding happens after load, so these fields refer to the loaded persisted arrays and
        // not to the empty lists created with the instance.
        arrayMarkerFound = persistedMarkerList;
        arrayBarcodeFound = persistedBarcodeList;
        arrayStringMarkerAvailable = persistedMarkerAvailableList;
        statisticsManager.arraySessions = statisticsManager.persistedSessionList;
    }

    /**
     * Perform init offline markers.
     *
     * @param clientKey     the client key
     * @param configFile    the config file
     * @param assetFolder   the asset folder
     * @param publicFolder  the public folder
     * @param activity      the activity
     * @param initListener  the init listener
     */
    public void initOffline(String clientKey, String configFile, String assetFolder, String publicFolder, Activity activity, ArInitLorbenorInterface initListener) {
        Log.i("LorbenorSDK_INFO", "Initializing LorbenorSDK version " + getCurrentLorbenorSDKVersion());
        // Returns null when the asset cannot be read or decrypted. The whitespace check below
        // treats that the same as an empty config.
        String decryptedConfigFile = getJsonConfigDecrypted(clientKey, configFile, activity);
        if (!Utils.isNullOrWhiteSpaces(decryptedConfigFile)) {
            licenseType = Finals.LicenseType.OFFLINE;
            // The persister is only initialized once the config decrypts. On an unreadable file
            // the SDK state stays as it was and only onError is reported.
            initPersister(activity, initListener);
            Init initFromFile = new Gson().fromJson(decryptedConfigFile, Init.class);
            // The expiry date is compared with the current epoch from LorbenorUtils.getEpoch(), so
            // a date equal to or earlier than now counts as expired.
            if (LorbenorUtils.getEpoch() < initFromFile.getLicenceExpirationDate()) {
                // The client key passed in overrides any key in the file, and both are persisted
                // before marker loading starts.
                Utils.copyProperties(initFromFile, initParams);
                initParams.setClientKey(clientKey);
                persister.update();
                // Offline markers are unpacked and checked only after the config has been
                // accepted. The three callbacks just forward to the caller's init listener when
                // one is set.
                loadOfflineMarkers(activity, assetFolder, publicFolder, new LoadOfflineMarkersInterface() {
                    @Override
                    public void onReady(ArrayList<String> markersLoaded, ArrayList<String> markersError) {
                        if (initListener != null)
                            initListener.onReady(markersLoaded, markersError);
                    }

                    @Override
                    public void onError(String error) {
                        if (initListener != null)
                            initListener.onError(error);
                    }

                    @Override
                    public void onRequestPermissionsFailed() {
                        if (initListener != null)
                            initListener.onRequestPermissionsFailed();
                    }
                });
            } else {
                // An expired license also clears the stored config, so a later hybrid or online
                // fallback finds no saved keys.
                invalidateInit();
                if (initListener != null)
                    initListener.onError("License expired");
            }
        } else {
            if (initListener != null)
                initListener.onError("Error to read configFile");
        }
    }

    /**
     * Perform init hybrid.
     *
     * @param clientKey     the client key
     * @param assetFolder   the asset folder
     * @param publicFolder  the public folder
     * @param activity      the activity
     * @param initListener  the init listener
     */
    public void initHybrid(String clientKey, String assetFolder, String publicFolder, Activity activity, ArInitLorbenorInterface initListener) {
        Log.i("LorbenorSDK_INFO", "Initializing LorbenorSDK version " + getCurrentLorbenorSDKVersion());
        licenseType = Finals.LicenseType.HYBRID;
        // Called once per startup marker plus once when there are none. The counter decides when
        // every marker has reported. For example, with 3 markers the third call triggers the final
        // step whatever the individual outcomes were.
        InitLoading initHybridLoadingListener = new InitLoading() {
            private int counter = 0;

            @Override
            public void onCompleted(int totalMarkersInInit) {
                counter++;
                // With an empty list, readOfflineMarker makes a single call, and counter 1 >= 0
                // finishes at once. When some downloads failed (completed < size), onError is
                // raised but offline loading still follows, so onReady can come after it.
                if (counter >= markers.size()) {
                    if (completed != markers.size())
                        if (initListener != null)
                            initListener.onError("Error to read offline markers");
                    loadOfflineMarkers(activity, assetFolder, publicFolder, new LoadOfflineMarkersInterface() {
                        @Override
                        public void onReady(ArrayList<String> markersLoaded, ArrayList<String> markersError) {
                            if (initListener != null)
                                initListener.onReady(markersLoaded, markersError);
                        }

                        @Override
                        public void onError(String error) {
                            if (initListener != null)
                                initListener.onError(error);
                        }

                        @Override
                        public void onRequestPermissionsFailed() {
                            if (initListener != null)
                                initListener.onRequestPermissionsFailed();
                        }
                    });
                }
            }
        };
        // Initialized before the network call, so the failure handler can read the previously
        // persisted initParams.
        initPersister(activity, initListener);
        InitRequest.initialize(activity, new InitializeInterface() {
            @Override
            public void onInitialized(boolean success, InitRequest initRequest) {
                // Kept on the singleton, outside the persister, from the request InitRequest built
                // for this device.
                arLorbenor.deviceInfo = initRequest.getDevice_info();
                Api api = ApiCallBuilder.createCall(Api.class, Finals.BASE_URL);
                // Gson serializes the request and re-parses it into a JsonObject, which is the
                // body type the postInit call accepts.
                Call<Init> call = api.postInit(clientKey, (JsonObject) new JsonParser().parse(new Gson().toJson(initRequest)));
                call.enqueue(new Callback<Init>() {
                    @Override
                    public void onResponse(Call<Init> call, Response<Init> response) {
                        if (response.isSuccessful()) {
                            // The server's Init is copied into the shared initParams and then
                            // persisted. Statistics start only after the new config is saved.
                            Utils.copyProperties(response.body(), initParams);
                            initParams.setClientKey(clientKey);
                            persister.update();
                            statisticsManager.start();
                            readOfflineMarker(activity, initHybridLoadingListener);
                        } else {
                            // A 401 wipes initParams to defaults without persisting. onFailure
                            // below then sees no stored keys and skips the offline and statistics
                            // fallbacks.
                            if (response.code() == 401)
                                Utils.copyProperties(new Init(), initParams);
                            try {
                                // The server's error body text becomes the Throwable message,
                                // which onFailure passes to the listener. Reading that body can
                                // throw, and then the message is just 'Error'.
                                onFailure(call, new Throwable(response.errorBody().string()));
                            } catch (IOException e) {
                                onFailure(call, new Throwable("Error"));
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Init> call, Throwable t) {
                        if (initListener != null)
                            initListener.onError(t.getMessage());
                        // If an earlier run persisted a Vuforia key, hybrid mode goes on loading
                        // markers with the cached config after reporting the error. Without one,
                        // only the error is reported.
                        if (!Utils.isNullOrWhiteSpaces(initParams.getVuforiaKey()))
                            readOfflineMarker(activity, initHybridLoadingListener);
                        // Statistics need the client secret, so they start from a persisted config
                        // even when this init request failed.
                        if (!Utils.isNullOrWhiteSpaces(initParams.getClientSecret()))
                            statisticsManager.start();
                    }
                });
            }
        });
    }

    /**
     * Perform init online.
     *
     * @param clientKey     the client key
     * @param activity      the activity
     * @param initListener  the init listener
     */
    public void initOnline(String clientKey, Activity activity, ArInitLorbenorInterface initListener) {
        Log.i("LorbenorSDK_INFO", "Initializing LorbenorSDK version " + getCurrentLorbenorSDKVersion());
        licenseType = Finals.LicenseType.ONLINE;
        initPersister(activity, initListener);
        InitRequest.initialize(activity, new InitializeInterface() {
            @Override
            public void onInitialized(boolean success, InitRequest initRequest) {
                arLorbenor.deviceInfo = initRequest.getDevice_info();
                Api api = ApiCallBuilder.createCall(Api.class, Finals.BASE_URL);
                Call<Init> call = api.postInit(clientKey, (JsonObject) new JsonParser().parse(new Gson().toJson(initRequest)));
                call.enqueue(new Callback<Init>() {
                    @Override
                    public void onResponse(Call<Init> call, Response<Init> response) {
                        if (response.isSuccessful()) {
                            Utils.copyProperties(response.body(), initParams);
                            initParams.setClientKey(clientKey);
                            persister.update();
                            // Set here and again inside readOfflineMarker. The callbacks below
                            // read whichever list the latest startup response left.
                            markers = offlineMarkers.getMarkers();
                            statisticsManager.start();
                            readOfflineMarker(activity, new InitLoading() {
                                private int counter = 0;

                                @Override
                                public void onCompleted(int totalMarkersInInit) {
                                    // The 100 ms sleep runs on the caller's thread before handing
                                    // over to the UI thread, where counter and completed are read
                                    // for the progress and final decisions.
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            counter++;
                                            // Completes after the last marker reports. Success
                                            // needs every marker loaded (completed == size); any
                                            // failed download turns into a single 'Error to load
                                            // markers' error.
                                            if (counter >= markers.size()) {
                                                if (completed == markers.size())
                                                    getAvailableMarkers(new ResultInterface() {
                                                        @Override
                                                        public void onResult(boolean success, Object result) {
                                                            if (success) {
                                                                // Collects target names of all persisted markers, so
                                                                // removeUnavailableMarkers can drop those the server
                                                                // no longer lists. The listener then receives the
                                                                // server's active list.
                                                                ArrayList<String> availableMarkers = (ArrayList<String>) result;
                                                                ArrayList<String> availableTargetMarkers = new ArrayList<>();
                                                                for (Marker marker : arrayMarkerFound) {
                                                                    availableTargetMarkers.add(marker.getTarget().getN());
                                                                }
                                                                removeUnavailableMarkers(availableMarkers, availableTargetMarkers, null, null, activity);
                                                                if (initListener != null)
                                                                    initListener.onReady(availableMarkers, null);
                                                            } else {
                                                                if (initListener != null)
                                                                    initListener.onError("Error to load available markers");
                                                            }
                                                        }
                                                    });
                                                else {
                                                    if (initListener != null)
                                                        initListener.onError("Error to load markers");
                                                }
                                            } else {
                                                if (initListener != null) {
                                                    // Integer percentage of markers loaded so far. For
                                                    // example, 3 of 8 gives 300 / 8 = 37.
                                                    initListener.onLoadingPercent((completed * 100) / markers.size());
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Same 401 handling as in initHybrid: the in-memory config is reset,
                            // then the error text is routed through onFailure.
                            if (response.code() == 401)
                                Utils.copyProperties(new Init(), initParams);
                            try {
                                onFailure(call, new Throwable(response.errorBody().string()));
                            } catch (IOException e) {
                                onFailure(call, new Throwable("Error"));
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Init> call, Throwable t) {
                        if (initListener != null)
                            initListener.onError(t.getMessage());
                        // Online mode has no offline fallback. Only statistics start, and only
                        // when a client secret survives from a saved config.
                        if (!Utils.isNullOrWhiteSpaces(initParams.getClientSecret()))
                            statisticsManager.start();
                    }
                });
            }
        });
    }

    private String getJsonConfigDecrypted(String clientKey, String configFile, Activity activity) {
        String jsonConfigDecrypted = null;
        try {
            // The decryption key is derived from the client key by hashing it twice, so the
            // bundled config is tied to the client key it was built for.
            String decryptKey = CryptLib.SHA256(CryptLib.md5(clientKey), 32);
            String jsonConfig = UtilFiles.readFileFromAssets(activity, configFile);
            jsonConfigDecrypted = CryptLib.decryptMessage(jsonConfig, decryptKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception from reading or decrypting is logged and turned into a null result, which
        // the caller checks for.
        return jsonConfigDecrypted;
    }

    private void readOfflineMarker(final Activity context, final InitLoading initLoadingListener) {
        // Reset before the request so the count covers this run only.
        completed = 0;
        ApiCallBuilder.createCall(Api.class, getEndpoint()).postStartup(initParams.getIdApp()).enqueue(new Callback<Startup>() {
            @Override
            public void onResponse(Call<Startup> call, Response<Startup> response) {
                if (response.isSuccessful()) {
                    Startup startup = response.body();
                    // A missing marker array becomes an empty list, so markers.size() below and in
                    // the init callbacks never sees null.
                    if (startup.getMarkers() == null)
                        startup.setMarkers(new ArrayList<Startup.MarkersBean>());
                    // Copied into the persisted offlineMarkers object and saved before any
                    // download starts, so the listing survives even if downloads fail.
                    Utils.copyProperties(startup, offlineMarkers);
                    persister.update();
                    markers = offlineMarkers.getMarkers();
                    // The loop only enqueues downloads from a background task. Their callbacks
                    // arrive later in any order, and each increments completed before reporting.
                    // With no markers, the else branch below reports once with completed = 0.
                    if (markers.size() > 0) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                for (int i = 0; i < markers.size(); i++) {
                                    final Startup.MarkersBean markerBean = markers.get(i);
                                    // Markers whose files are already on disk count as completed
                                    // at once, with no network call.
                                    if (!markerBean.hasOfflineFiles(context)) {
                                        Api apiEndpoint = ApiCallBuilder.createCall(Api.class, getEndpoint());
                                        apiEndpoint.downloadFile(markerBean.getUrl()).enqueue(new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                if (response.isSuccessful()) {
                                                    // The zip is written to the marker's zip path and
                                                    // unpacked with a null destination, which leaves the
                                                    // choice of output location to UtilFiles.unzip.
                                                    UtilFiles.writeFileFromResponseBody(context, response, LorbenorUtils.getMarkerZipFile(markerBean.getTitle(), context));
                                                    UtilFiles.unzip(LorbenorUtils.getMarkerZipFile(markerBean.getTitle(), context), null);
                                                    completed++;
                                                    initLoadingListener.onCompleted(completed);
                                                } else {
                                                    // A non-success response goes to onFailure with a
                                                    // null Throwable. That reports progress without
                                                    // incrementing completed, so the marker counts as
                                                    // failed.
                                                    onFailure(call, null);
                                                }
                                            }
                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                initLoadingListener.onCompleted(completed);
                                            }
                                        });
                                    } else {
                                        completed++;
                                        initLoadingListener.onCompleted(completed);
                                    }
                                }
                                return null;
                            }
                        }.execute();
                    } else initLoadingListener.onCompleted(completed);

                } else {
                    // A failed startup request passes its message to the init listener directly.
                    // InitLoading is never called, so the init flow that started it never reaches
                    // onReady.
                    onFailure(call, new Throwable("Error to get startup markers"));
                }
            }

            @Override
            public void onFailure(Call<Startup> call, Throwable t) {
                if (initListener != null)
                    initListener.onError(t.getMessage());
            }
        });
    }

    public void loadOfflineMarkers(final Context context, String assetFolder, String publicFolder, final LoadOfflineMarkersInterface loadOfflineMarkersListener) {
        // Online licenses keep nothing bundled, so the listener gets onReady(null, null) at once
        // without unzipping.
        if (licenseType != Finals.LicenseType.ONLINE) {
            // Clears the static loaded-marker list before unzipping, so the list read in onUnzip
            // reflects only this run.
            UtilsOffline.resetFullOfflineMarkerList();
            UtilsOffline.unzipOfflineMarkers(context, assetFolder, publicFolder, initParams.getIdApp(), new UtilsOffline.UnzipOfflineMarkersInterface() {
                @Override
                public void onUnzip(boolean success, ArrayList<String> markersLoaded, ArrayList<String> markersError) {
                    ArrayList<String> alreadyOfflineLoadedMarkers = UtilsOffline.getFullOfflineMarkerList();
                    // Iterates over a copy because the loop removes expired titles from the
                    // original list.
                    ArrayList<String> alreadyOfflineLoadedMarkersClone = (ArrayList<String>) alreadyOfflineLoadedMarkers.clone();
                    // Narrowed to int seconds to compare with each target's expiry. A target whose
                    // exp is earlier than now is removed from disk, from the found lists and from
                    // the returned loaded and error lists.
                    int epochNow = (int) LorbenorUtils.getEpoch();
                    for (String markerTitle : alreadyOfflineLoadedMarkersClone) {
                        Marker.TargetBean target = UtilsOffline.getTargetForOfflineMarker(markerTitle, context);
                        if (target != null && epochNow > target.getExp()) {
                            removeMarker(markerTitle, context);
                            UtilsOffline.removeMarkerFromLoadedList(markerTitle, markersLoaded, markersError);
                            alreadyOfflineLoadedMarkers.remove(markerTitle);
                        }
                    }
                    // Offline: titles already unpacked on disk but missing from this run's loaded
                    // list are treated as stale and deleted.
                    if (licenseType == Finals.LicenseType.OFFLINE) {
                        ArrayList<String> alreadyOfflineAvailableMarkers = UtilsOffline.getAvailableTargetMarkers(initParams.getIdApp(), context);
                        for (String markerTitle : alreadyOfflineAvailableMarkers) {
                            if (!alreadyOfflineLoadedMarkers.contains(markerTitle))
                                removeMarker(markerTitle, context);
                        }
                        // A limit above 0 caps the number of loaded markers. For example, limit 3
                        // with 4 loaded clears the config and reports an error instead of saving.
                        // A limit of 0 or less means offline markers are not licensed at all.
                        if (initParams.getMarkersLimit() > 0) {
                            if (alreadyOfflineLoadedMarkers.size() > initParams.getMarkersLimit()) {
                                invalidateInit();
                                if (loadOfflineMarkersListener != null)
                                    loadOfflineMarkersListener.onError("Offline markers exceed the allowed limit");
                            } else {
                                UtilsOffline.saveOfflineMarkersOnDisk(alreadyOfflineLoadedMarkers, offlineMarkers, persister);
                            }
                        } else {
                            // With no offline allowance, all media and XML files for this app are
                            // deleted, loaded titles are stripped from the result lists, found
                            // markers are cleared and the config is invalidated.
                            UtilsOffline.deleteAllMediaAndXmlFiles(initParams.getIdApp(), context);
                            if (markersLoaded != null && markersError != null) {
                                for (String markerTitle : markersLoaded) {
                                    UtilsOffline.removeMarkerFromLoadedList(markerTitle, markersLoaded, markersError);
                                    alreadyOfflineLoadedMarkers.remove(markerTitle);
                                }
                            }
                            arrayMarkerFound.clear();
                            invalidateInit();
                            if (loadOfflineMarkersListener != null)
                                loadOfflineMarkersListener.onError("Offline markers are not available");
                        }
                        // onReady is still called after either onError above, with whatever loaded
                        // and error lists remain.
                        if (loadOfflineMarkersListener != null)
                            loadOfflineMarkersListener.onReady(markersLoaded, markersError);
                    } else if (licenseType == Finals.LicenseType.HYBRID) {
                        // Hybrid: the server decides which markers may stay. On request failure
                        // the result is the last cached list, so an unreachable server prunes
                        // against the previous answer.
                        getAvailableMarkers(new ResultInterface() {
                            @Override
                            public void onResult(boolean success, Object result) {
                                ArrayList<String> availableMarkers = (ArrayList<String>) result;
                                // An empty active list, whether from the server or an empty cache,
                                // deletes all offline media and clears found markers.
                                if (!availableMarkers.isEmpty()) {
                                    UtilsOffline.saveOfflineMarkersOnDisk(alreadyOfflineLoadedMarkers, offlineMarkers, persister);
                                    ArrayList<String> alreadyOfflineAvailableMarkers = UtilsOffline.getAvailableTargetMarkers(initParams.getIdApp(), context);
                                    removeUnavailableMarkers(availableMarkers, alreadyOfflineAvailableMarkers, markersLoaded, markersError, context);
                                } else {
                                    UtilsOffline.deleteAllMediaAndXmlFiles(initParams.getIdApp(), context);
                                    arrayMarkerFound.clear();
                                }
                                if (loadOfflineMarkersListener != null)
                                    loadOfflineMarkersListener.onReady(markersLoaded, markersError);
                            }
                        });
                    } else {
                        // Reached for UNKNOWN licenses: after expiry pruning the results are
                        // returned unchanged.
                        if (loadOfflineMarkersListener != null)
                            loadOfflineMarkersListener.onReady(markersLoaded, markersError);
                    }
                }

                @Override
                public void onRequestPermissionsFailed() {
                    if (loadOfflineMarkersListener != null)
                        loadOfflineMarkersListener.onRequestPermissionsFailed();
                }
            });
        } else {
            if (loadOfflineMarkersListener != null)
                loadOfflineMarkersListener.onReady(null, null);
        }
    }

    /**
     * Two passes remove everything the server no longer lists: first the titles found on disk,
     * then the titles in the startup listing. Both loops iterate copies because removeMarker edits
     * offlineMarkers' list. Only hybrid mode also strips titles from the loaded and error lists,
     * which may be null in online mode.
     */
    private void removeUnavailableMarkers(ArrayList<String> availableMarkers, ArrayList<String> alreadyOfflineAvailableMarkers, ArrayList<String> markersLoaded, ArrayList<String> markersError, Context context) {
        ArrayList<String> alreadyOfflineAvailableMarkersClone = (ArrayList<String>) alreadyOfflineAvailableMarkers.clone();
        ArrayList<Startup.MarkersBean> offlineMarkersClone = (ArrayList<Startup.MarkersBean>) offlineMarkers.getMarkers().clone();
        for (String markerTitle : alreadyOfflineAvailableMarkersClone) {
            if (!availableMarkers.contains(markerTitle)) {
                removeMarker(markerTitle, context);
                if (licenseType == Finals.LicenseType.HYBRID)
                    UtilsOffline.removeMarkerFromLoadedList(markerTitle, markersLoaded, markersError);
            }
        }
        for (Startup.MarkersBean marker : offlineMarkersClone) {
            String title = marker.getTitle();
            if (!availableMarkers.contains(title)) {
                removeMarker(title, context);
            }
        }
    }

    /**
     * Gets InitLorbenorInterface.
     *
     * @return the init listener
     */
    public ArInitLorbenorInterface getInitListener() {
        return initListener;
    }

    /**
     * Sets InitLorbenorInterface.
     *
     * @param initListener the init listener
     */
    public void setInitListener(ArInitLorbenorInterface initListener) {
        this.initListener = initListener;
    }

    public ArLorbenorInterface getArListener() {
        return arListener;
    }

    /**
     * Sets ArLorbenorInterface.
     *
     * @param arListener the ar listener
     */
    public void setArListener(ArLorbenorInterface arListener) {
        this.arListener = arListener;
    }

    /**
     * Returns 0 before any startup listing has been stored.
     */
    int getNumTargets() {
        if (offlineMarkers.getMarkers() == null)
            return 0;
        return offlineMarkers.getMarkers().size();
    }

    /**
     * Gets the listener that stops the camera before onPause.
     *
     * @return the stop ar camera listener
     */
    ResultInterface getStopARCameraListener() {
        return stopARCameraListener;
    }

    /**
     * sets the listener to stop the camera before onPause.
     *
     * @param stopARCameraListener the stop ar camera listener
     */
    void setStopARCameraListener(ResultInterface stopARCameraListener) {
        this.stopARCameraListener = stopARCameraListener;
    }

    /**
     * Gets lastMarkerRecognized.
     *
     * @return the last marker recognized
     */
    Marker getLastMarkerRecognized() {
        return lastMarkerRecognized;
    }

    /**
     * Sets lastMarkerRecognized.
     *
     * @param lastMarkerRecognized the last marker recognized
     */
    void setLastMarkerRecognized(Marker lastMarkerRecognized) {
        this.lastMarkerRecognized = lastMarkerRecognized;
    }

    /**
     * Intent to launch the ArActivity.
     *
     * @return Intent
     */
    public Intent intentActivityAr() {
        // Returns null until an init method has stored an Activity.
        if (context != null)
            return new Intent(context, ArActivity.class);
        else return null;
    }


    /**
     * Open marker activity for takeWithMe.
     *
     * @param marker the marker
     */
    public void openMarkerActivity(BLKMarker marker) {
        // The guard lets only one TakeWithMe activity start until isInTakeWithMe is cleared again.
        // Repeated calls in between do nothing.
        if (!isInTakeWithMe) {
            isInTakeWithMe = true;
            Intent intent = new Intent(context, TakeWithMeActivity.class);
            intent.putExtra("markerId", marker.getMarkerId());
            intent.putExtra("lang", Locale.getDefault().getLanguage());
            intent.putExtra("replaceParameters", true);
            context.startActivity(intent);
        }
    }


    /**
     * Open barcode activity.
     *
     * @param barcode      the barcode
     * @param openLinkType the open link type
     */
    public void openBarcodeActivity(BLKBarcode barcode, Finals.OpenLinkType openLinkType) {
        // The prefix test accepts both 'http' and 'https' links. Anything else is reported through
        // arListener.onArError and not opened.
        if (barcode.getUrl().startsWith("http")) {
            // When LorbenorUtils rejects opening the link for the current license type, the
            // missing-network dialog is shown instead.
            if (LorbenorUtils.canOpenMarkerAction(barcode.getUrl(), Finals.ActionType.OPENLINK, licenseType, context)) {
                canFrameBarcode = false;
                // INTERNAL opens ActionActivity with the URL and a serialized OPENLINK action,
                // stored as the enum ordinal. Any other type hands the URL to the system with
                // ACTION_VIEW.
                if (openLinkType == Finals.OpenLinkType.INTERNAL) {
                    Intent intent = new Intent(context, ActionActivity.class);
                    // In that flag's case the activity is told the barcode came from the
                    // visualized-campaigns list, and a vc_barcode_viewed stats broadcast with the
                    // URL as arg is sent.
                    if (barcodeViewedFromVisualizedCampaigns) {
                        isInTakeWithMe = true;
                        intent.putExtra("barcodeViewedFromVisualizedCampaigns", true);
                        sendLocalBroadcast(context, "ar-stats-action", new Pair[]{
                                new Pair<>("name", BroadcastAction.vc_barcode_viewed.toString()),
                                new Pair<>("arg", barcode.getUrl())
                        });
                    }
                    intent.putExtra("url", barcode.getUrl());
                    intent.putExtra("lang", Locale.getDefault().getLanguage());
                    Marker.TargetBean.ActBean actBean = new Marker.TargetBean.ActBean();
                    actBean.setAtt(Finals.ActionType.OPENLINK.ordinal());
                    intent.putExtra("action", new Gson().toJson(actBean));
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(barcode.getUrl()));
                    context.startActivity(intent);
                }
            } else {
                // The dialog reports its own visibility through onDialogMissingNetworkShowing,
                // which keeps it from being shown twice while open. The other callbacks are no-ops
                // here.
                if (!dialogMissingNetworkShowed) {
                    LorbenorUtils.showDialogMissingNetwork(context, licenseType, new Marker.OnActionPerformed() {
                        @Override
                        public void onVideoReplay() {

                        }

                        @Override
                        public void onDialogMissingNetworkShowing(boolean b) {
                            dialogMissingNetworkShowed = b;
                        }

                        @Override
                        public void onNeedWriteStoragePermission() {

                        }

                        @Override
                        public void onNeedCallPhonePermission() {

                        }

                        @Override
                        public void onBitmapChange(Bitmap bitmap) {

                        }
                    });
                }
            }
        } else {
            if (arListener != null)
                arListener.onArError("Can't open " + barcode.getUrl() + " as url");
        }

    }


    /**
     * Removes every trace of a title: the matching found marker from all three found lists, every
     * startup entry with that title, and every file in the data folder whose name begins with the
     * title. The lookup builds a Marker from the title and relies on Marker equality to find the
     * stored instance.
     */
    private void removeMarker(String title, Context context) {
        Marker marker = new Marker(title);
        if (arrayMarkerFound.contains(marker)) {
            marker = arrayMarkerFound.get(arrayMarkerFound.indexOf(marker));
            arrayMarkerFound.remove(marker);
            arrayMarkerFoundInThisSession.remove(marker);
            markersFoundInThisSession.remove(marker);
        }
        // Iterates a copy so entries can be removed from the live list, which may hold several
        // beans with the same title.
        if (offlineMarkers.getMarkers() != null) {
            ArrayList<Startup.MarkersBean> offlineMarkersList = offlineMarkers.getMarkers();
            ArrayList<Startup.MarkersBean> dataBeanCopy = (ArrayList<Startup.MarkersBean>) offlineMarkersList.clone();
            for (Startup.MarkersBean markerBean : dataBeanCopy) {
                if (markerBean.getTitle().equals(title))
                    offlineMarkersList.remove(markerBean);
            }
        }
        // Guarded because this helper can run when no persister has been created yet.
        if (persister != null)
            persister.update();
        // Prefix match: for example title 'poster' deletes 'poster.zip' and 'poster_media' alike.
        for (File fileInFolder : LorbenorUtils.getDataFolder(context).listFiles())
            if (fileInFolder.getName().startsWith(title)) {
                UtilFiles.forceDelete(fileInFolder);
            }
    }

    /**
     * Remove a specific marker from markers found.
     *
     * @param blkMarker the marker
     */
    public void removeMarker(BLKMarker blkMarker) {
        // Unlike the title-based helper, online startup entries are removed but offline ones only
        // lose their marker data, so their bundled files stay listed. The target zip and folder
        // are deleted, and nothing happens when the marker was never found.
        Marker marker = new Marker(blkMarker.getMarkerId());
        if (arrayMarkerFound.contains(marker)) {
            marker = arrayMarkerFound.get(arrayMarkerFound.indexOf(marker));
            ArrayList<Startup.MarkersBean> offlineMarkersList = offlineMarkers.getMarkers();
            ArrayList<Startup.MarkersBean> dataBeanCopy = (ArrayList<Startup.MarkersBean>) offlineMarkersList.clone();
            for (Startup.MarkersBean markerBean : dataBeanCopy) {
                if (markerBean.getTitle().equals(marker.getTarget().getN())) {
                    if (markerBean.isOnLine()) offlineMarkersList.remove(markerBean);
                    else {
                        offlineMarkersList.get(offlineMarkersList.indexOf(markerBean)).setMarker(null);
                    }
                }
            }
            arrayMarkerFound.remove(marker);
            arrayMarkerFoundInThisSession.remove(marker);
            markersFoundInThisSession.remove(marker);
            // Clears the last recognized marker if it is the one being removed, so it no longer
            // refers to deleted content.
            if (lastMarkerRecognized != null && lastMarkerRecognized.equals(marker))
                this.lastMarkerRecognized = null;
            persister.update();
            UtilFiles.forceDelete(LorbenorUtils.getTargetZipFile(marker.getTarget().getN(), context));
            UtilFiles.forceDelete(LorbenorUtils.getTargetFolder(marker.getTarget().getN(), context));
        }
    }

    /**
     * Remove a specific barcode from barcode found.
     *
     * @param blkbarcode the blkbarcode
     */
    public void removeBarcode(BLKBarcode blkbarcode) {
        // Changes only the in-memory list. The removal is saved on the next persister.update()
        // call.
        arrayBarcodeFound.remove(blkbarcode);
    }

    public ArrayList<BLKMarker> getViewedMarkers() {
        arrayListMarkerViewed.clear();
        for (Marker marker : arrayMarkerFound) {
            arrayListMarkerViewed.add(new BLKMarker(marker));
        }
        return arrayListMarkerViewed;
    }

    public ArrayList<BLKBarcode> getViewedBarcodes() {
        // A shallow copy, so callers can reorder it without touching the persisted list, but the
        // barcode objects are shared.
        return (ArrayList<BLKBarcode>) arrayBarcodeFound.clone();
    }

    public ArrayList<Object> getViewedContents() {
        ArrayList<Object> viewedObjects = new ArrayList<>();
        viewedObjects.addAll(getViewedMarkers());
        viewedObjects.addAll(getViewedBarcodes());
        // Merges markers and barcodes into one list sorted by date, oldest first. Any element that
        // is not a BLKMarker is cast to BLKBarcode.
        Collections.sort(viewedObjects, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                BLKMarker blkMarker1 = null, blkMarker2 = null;
                BLKBarcode barcode1 = null, barcode2 = null;
                if (o1 instanceof BLKMarker) {
                    blkMarker1 = (BLKMarker) o1;
                } else {
                    barcode1 = (BLKBarcode) o1;
                }
                if (o2 instanceof BLKMarker) {
                    blkMarker2 = (BLKMarker) o2;
                } else {
                    barcode2 = (BLKBarcode) o2;
                }
                if (blkMarker1 == null) {
                    if (blkMarker2 == null) {
                        return barcode1.getDate().compareTo(barcode2.getDate());
                    } else {
                        return barcode1.getDate().compareTo(blkMarker2.getDate());
                    }
                } else {
                    if (blkMarker2 == null) {
                        return blkMarker1.getDate().compareTo(barcode2.getDate());
                    } else {
                        return blkMarker1.getDate().compareTo(blkMarker2.getDate());
                    }
                }
            }
        });
        return viewedObjects;
    }

    /**
     * Update title for barcode.
     *
     * @param blkBarcode  the blk barcode
     * @param newUrlTitle the new url title
     */
    public void updateBlkBarcodeTitle(BLKBarcode blkBarcode, String newUrlTitle) {
        blkBarcode.setTitle(newUrlTitle);
        // remove and add again before saving the persister
        arrayBarcodeFound.remove(blkBarcode);
        // Re-adding moves the barcode to the end of the list.
        arrayBarcodeFound.add(blkBarcode);
        persister.update();
    }


    public void downloadMarker(final String markerId, final boolean force, final ArLorbenorDownloadMarkerInterface listener) {
        // Only one download runs at a time. A second call during a download reports
        // onCompleted(false) at once, without queueing.
        if (isDownloading) {
            if (listener != null)
                listener.onCompleted(false);
            return;
        }
        isDownloading = true;
        Marker dummyMarker = new Marker(markerId);
        // Without force, a marker already in the found list reports success with no network call.
        // With force it is fetched and unpacked again.
        if (!force & arrayMarkerFound.contains(dummyMarker)) {
            isDownloading = false;
            if (listener != null)
                listener.onCompleted(true);
            return;
        }
        MarkerFinder markerFinder = new MarkerFinder(context);
        markerFinder.setName(markerId);
        // MarkerFinder asks the server for the marker by name, with upd set to 0.
        markerFinder.setUpd(0);
        Api api = ApiCallBuilder.createCall(Api.class, getEndpoint());
        Call<Marker> call = api.postMarkerFinder((JsonObject) new JsonParser().parse(new Gson().toJson(markerFinder)));
        call.enqueue(new Callback<Marker>() {
            @Override
            public void onResponse(Call<Marker> call, Response<Marker> response) {
                final Marker marker = response.body();
                // An error status has no body
                if (marker == null) {
                    onFailure(call, null);
                    return;
                }
                // Downloads the zip from the marker target's pk value into the target zip path, on
                // a background task.
                new UtilFiles.AsyncDownloader(context, marker.getTarget().getPk(), LorbenorUtils.getTargetZipFile(markerId, context)) {
                    @Override
                    protected void onProgressUpdate(Long... values) {
                        super.onProgressUpdate(values);
                        // Progress is the first value as a percentage of the second. For example,
                        // 250 of 1000 gives 25.
                        if (listener != null)
                            listener.onLoadingPercent((int) ((100 * values[0]) / values[1]));
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (success) {
                            UtilFiles.unzip(LorbenorUtils.getTargetZipFile(markerId, context), LorbenorUtils.getTargetFolder(markerId, context));
                            // The first-reading date is set only the first time a marker is added.
                            // A forced re-download keeps the original entry and its date.
                            if (!arLorbenor.arrayMarkerFound.contains(marker)) {
                                marker.setFirstReadingDate(System.currentTimeMillis());
                                arLorbenor.arrayMarkerFound.add(marker);
                            }
                            // Added to the session list on every successful download, even a
                            // repeat.
                            arLorbenor.arrayMarkerFoundInThisSession.add(marker);
                        }
                        // Cleared on both success and failure before the listener runs, so the
                        // listener may start another download.
                        isDownloading = false;
                        if (listener != null)
                            listener.onCompleted(success);
                    }
                }.execute();
            }

            @Override
            public void onFailure(Call<Marker> call, Throwable t) {
                // Also reached for error responses, whose body is null. Either way the busy flag
                // is released.
                isDownloading = false;
                if (listener != null)
                    listener.onCompleted(false);
            }
        });
    }

    /**
     * Perform an Error for ArLorbenorInterface.
     *
     * @param errorMsg the error msg
     */
    protected void arError(String errorMsg) {
        if (arListener != null)
            arListener.onArError(errorMsg);
    }

    protected Bitmap getLastBitmap() {
        return lastBitmap;
    }

    protected void setLastBitmap(Bitmap lastBitmap) {
        this.lastBitmap = lastBitmap;
    }

    /**
     * Is flash on boolean.
     *
     * @return the boolean
     */
    public boolean isFlashOn() {
        return flash;
    }

    /**
     * Switch flash on/off
     */
    public void switchFlash() {
        try {
            // The flag is flipped first and flipped back if the Vuforia camera rejects the torch
            // change, so isFlashOn keeps matching the actual state.
            flash = !flash;
            CameraDevice.getInstance().setFlashTorchMode(flash);
        } catch (RuntimeException e) {
            e.printStackTrace();
            flash = !flash;
        }
    }

    protected void setScannerAnimation(Drawable drawableToAnimate, Animation animationToApply, Activity context) {
        // Inflates a new camera_overlay layout and sets the drawable and animation on its
        // scan_line view.
        RelativeLayout relativeLayout = (RelativeLayout) View.inflate(context, R.layout.camera_overlay, null);
        ImageView imageToAnimate = relativeLayout.findViewById(R.id.scan_line);
        imageToAnimate.setImageDrawable(drawableToAnimate);
        imageToAnimate.setAnimation(animationToApply);
    }

    /**
     * set progress circle color for wait time in Ar
     */
    public void setColorProgressCircle(int colorProgressBar) {
        this.colorProgressBar = colorProgressBar;
    }

    /**
     * used to clean Ar cache
     */
    public void cleanArCache(Context context) {
        // Resets recognition state and marker data in memory, deletes the data folder's contents,
        // then persists the emptied lists in one update.
        lastMarkerRecognized = null;
        // online markers are removed, offline ones only lose their marker data
        ArrayList<Startup.MarkersBean> offlineMarkersList = offlineMarkers != null ? offlineMarkers.getMarkers() : new ArrayList<Startup.MarkersBean>();
        ArrayList<Startup.MarkersBean> dataBeanCopy = (ArrayList<Startup.MarkersBean>) offlineMarkersList.clone();
        for (Startup.MarkersBean markerBean : dataBeanCopy) {
            if (markerBean.isOnLine()) offlineMarkersList.remove(markerBean);
            else offlineMarkersList.get(offlineMarkersList.indexOf(markerBean)).setMarker(null);
        }
        // Deletes the data folder's contents, including every downloaded target and offline marker
        // file, but keeps the folder itself.
        cleanArCache(LorbenorUtils.getDataFolder(context));
        arrayMarkerFound.clear();
        arrayBarcodeFound.clear();
        markersFoundInThisSession.clear();
        arrayMarkerFoundInThisSession.clear();
        persister.update();
    }

    /**
     * used to get size of Ar cache
     */
    public long getArFolderSize(Context context) {
        // The size UtilFiles.getFileSize reports for the data folder, the same folder cleanArCache
        // empties.
        return UtilFiles.getFileSize(LorbenorUtils.getDataFolder(context));
    }

    /**
     * used to read webview parameters read owner from WebViewPreferences and parse it in HashMap<String,Strings>
     *
     * @return HashMap<String, String> containing webview parameters
     */
    public HashMap<String, String> readHashMapWebViewParameters() {
        // Returns null both when no Activity is stored yet and when nothing has been saved, so
        // callers must handle null.
        if (context != null) {
            String jsonWebParam = Utils.readHashMapWebViewParameters(context);
            if (!Utils.isNullOrWhiteSpaces(jsonWebParam))
                return Utils.jsonToHashMap(jsonWebParam);
        }
        return null;
    }

    /**
     * used to write a parameters to HashMap and convert it in json to save it in webview preference
     *
     * @param key   key of parameters
     * @param value value of parameters
     */
    public void writeWebViewParameter(String key, String value) {
        // The keys 'token', 'longitude' and 'latitude' are silently ignored. Other keys are merged
        // into the saved map, replacing any existing value.
        if (!key.equals("token") && !key.equals("longitude") && !key.equals("latitude")) {
            HashMap<String, String> map = readHashMapWebViewParameters();
            if (map == null)
                map = new HashMap<String, String>();
            map.put(key, value);
            Utils.writeHashMapWebViewParameters(context, Utils.hashMapToJson(map));
        }
    }

    /**
     * used to remove a parameter from HashMap if exist
     *
     * @param key key of parameter to be removed
     */
    public void removeWebViewParameter(String key) {
        HashMap<String, String> map = readHashMapWebViewParameters();
        // Writes only when the key exists, so removing an absent key leaves the stored preference
        // untouched.
        if (map != null && map.containsKey(key)) {
            map.remove(key);
            Utils.writeHashMapWebViewParameters(context, Utils.hashMapToJson(map));
        }
    }

    /**
     * used to gets parameters of a given key
     *
     * @param key key of parameter
     * @return parameters of given key
     */
    public String getWebViewParameterFromKey(String key) {
        HashMap<String, String> map = readHashMapWebViewParameters();
        if (map != null)
            return map.get(key);
        return null;
    }

    /**
     * used to gets the parameters keys saved
     *
     * @return Arraylist containing all the keys parameters
     */
    public ArrayList<String> getWebViewParametersKeys() {
        // Returns null when nothing is saved, but an empty list when a saved map has no keys.
        HashMap<String, String> map = readHashMapWebViewParameters();
        if (map != null) {
            ArrayList<String> keys = new ArrayList<>();
            for (Map.Entry<String, String> entry : map.entrySet())
                keys.add(entry.getKey());
            return keys;
        } else
            return null;
    }

    /**
     * used to clear all the webview parameters saved in webview preference
     */
    public void clearWebViewParameters(Context context) {
        // The map is read through the stored Activity but written through the context argument.
        // When nothing is saved, nothing is written.
        HashMap<String, String> map = readHashMapWebViewParameters();
        if (map != null) {
            map.clear();
            Utils.writeHashMapWebViewParameters(context, Utils.hashMapToJson(map));
        }
    }

    public ArLorbenorTWMInterface getTWMListener() {
        return twmListener;
    }

    /*TWM STUFF*/
    public void setTWMListener(ArLorbenorTWMInterface twmListener) {
        this.twmListener = twmListener;
    }

    public ArLorbenorActionInterface getActionListener() {
        return actionListener;
    }

    /*ACTION LISTENER STUFF*/
    public void setActionListener(ArLorbenorActionInterface actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Downloads by default. Only a listener that returns an explicit non-null Boolean can veto or
     * confirm a marker download.
     */
    boolean shouldDownloadMarker(BLKMarker blkMarker) {
        if (blkMarker != null && arListener != null) {
            Boolean shouldDownloadMarker = arListener.shouldDownloadMarker(blkMarker);
            if (shouldDownloadMarker != null)
                return shouldDownloadMarker;
        }
        return true;
    }

    /**
     * Is share enabled boolean.
     *
     * @return the boolean
     */
    public boolean isShareEnabled() {
        return shareEnabled;
    }

    /**
     * Sets whether share is enabled.
     *
     * @param shareEnabled flag setting
     */
    public void setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
    }

    /**
     * Constant names are sent as the 'name' extra of local stats broadcasts, as
     * openBarcodeActivity does with vc_barcode_viewed.
     */
    enum BroadcastAction {
        marker_download_ended,
        start_ar_matching,
        ar_video_ended,
        action_performed,
        ar_display_texture,
        twm_display_texture,
        vc_display_texture,
        ar_display_video,
        twm_display_video,
        vc_display_video,
        open_link_caccia,
        ar_barcode_viewed,
        vc_barcode_viewed,
        ar_activity,
        twm_activity,
        action_activity,
        browser_from_webview
    }

    static void sendLocalBroadcast(Context context, String filterAction, Pair<String, String>... extras) {
        HashMap<String, String> hm = LorbenorUtils.getHashMapFromPairArray(extras);
        Intent intent = new Intent(filterAction);
        // A markerActionId extra is folded into arg and removed. For example, arg 'x' with
        // markerActionId '7' is sent as arg 'x|7'. Without an arg it becomes 'null|7'.
        if (hm.containsKey("markerActionId")) {
            hm.put("arg", hm.get("arg") + "|" + hm.get("markerActionId"));
            hm.remove("markerActionId");
        }

        for (Map.Entry<String, String> entry : hm.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        // Adds the default domain only when the extras did not supply one.
        if (intent.getStringExtra("domain") == null)
            intent.putExtra("domain", "AR_SDK");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void getAvailableMarkers(final ResultInterface markersListener) {
        Api api = ApiCallBuilder.createCall(Api.class, getEndpoint());
        // Builds the full URL, the endpoint plus 'markers/' plus the app id, as an argument to the
        // call.
        Call<ResponseMarkers> call = api.getMarkers(getEndpoint() + "markers/" + initParams.getIdApp());
        call.enqueue(new Callback<ResponseMarkers>() {
            @Override
            public void onResponse(Call<ResponseMarkers> call, Response<ResponseMarkers> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Only hybrid mode stores the active list. The cached list is both persisted
                    // and returned, so the caller and the failure fallback share that object.
                    if (licenseType == Finals.LicenseType.HYBRID) {
                        arrayStringMarkerAvailable.clear();
                        arrayStringMarkerAvailable.addAll(response.body().getActiveMarkerList());
                        persister.update();
                    }
                    if (markersListener != null)
                        markersListener.onResult(true, (licenseType == Finals.LicenseType.HYBRID) ? arrayStringMarkerAvailable : response.body().getActiveMarkerList());
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseMarkers> call, Throwable t) {
                // Failure still passes the cached list, which is empty unless an earlier hybrid
                // run stored one. The false flag is what tells callers the server did not answer.
                if (markersListener != null)
                    markersListener.onResult(false, arrayStringMarkerAvailable);
            }
        });

    }

    /**
     * Receives the running count of successfully loaded markers. It is called once per startup
     * marker whether it loaded or not, and once when there are none.
     */
    interface InitLoading {
        void onCompleted(int totalMarkersInInit);
    }

    public String getDeviceId() {
        if (basicInfo == null)
            basicInfo = new BasicInfo();
        // The ID is created lazily as a random UUID and persisted, so it stays the same across
        // launches. When one must be created, initPersister has to have run first.
        if (basicInfo.getDeviceId() == null || basicInfo.getDeviceId().isEmpty()) {
            basicInfo.setDeviceId(UUID.randomUUID().toString());
            persister.update();
        }
        return basicInfo.getDeviceId();
    }
}
