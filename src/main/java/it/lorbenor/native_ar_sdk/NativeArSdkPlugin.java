/*
 * Connects Dart code to the ArLorbenor AR scanner through a single method channel. onMethodCall
 * matches the incoming method name and either forwards the call to the SDK or answers it directly.
 * The SDK listener installed after a successful init posts match events to the UI thread, where
 * getHashMapMarker turns each marker into the map Dart receives. Three pieces of state are shared
 * across calls: the Activity captured on attach, the arLorbenor instance, and the downloadMarkers
 * flag that decides which callback reports a match. The engine must attach first, because that
 * creates the channel, and an activity must attach before "initOnline" or "openScanner" can use
 * it.
 */
package it.lorbenor.native_ar_sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import sdk.blinkar.ArLorbenor;
import sdk.blinkar.ArLorbenorInterface;
import sdk.blinkar.ArInitLorbenorInterface;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.BLKMarker;
import sdk.blinkar.Finals;

/**
 * Bridges the "native_ar_sdk" method channel to the ArLorbenor singleton. Dart calls in by method
 * name; events go back out as "onStartMarkerMatch" and "onProgress".
 */
public class NativeArSdkPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Application context from the engine binding; only the "cleanArCache" branch reads it.
     */
    private Context context;
    private MethodChannel methodChannel;
    private ArLorbenor arLorbenor;
    /**
     * Null until onAttachedToActivity runs. It hosts initOnline, startActivity, runOnUiThread and
     * share. Both detach callbacks leave it unchanged, so it keeps the last attached Activity.
     */
    public Activity activity;
    /**
     * Defaults to true, and every callback reads it at the moment it fires. When true, matches are
     * reported from onArStartMatching and onBarcodeFound, and shouldDownloadMarker returns true.
     * When false, shouldDownloadMarker reports the match itself and returns false, and barcodes
     * produce no event.
     */
    private boolean downloadMarkers = true;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The engine's Dart executor serves as the BinaryMessenger for the channel.
        setupChannels(flutterPluginBinding.getFlutterEngine().getDartExecutor(), flutterPluginBinding.getApplicationContext());
    }

    private void setupChannels(BinaryMessenger binaryMessenger, Context context) {
        this.context = context;
        // Activity attachment arrives through a separate callback, so the field starts out null
        // here.
        this.activity = null;
        this.methodChannel = new MethodChannel(binaryMessenger, "native_ar_sdk");
        // Routes every call on "native_ar_sdk" to onMethodCall until onDetachedFromEngine clears
        // the handler.
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    /**
     * Deliberately empty: the old activity reference stays in place until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        // Method names are matched by exact string equality, and any name not listed reaches
        // result.notImplemented().
        if (call.method.equals("initOnline")) {
            // The API key is the string form of whatever argument Dart sent.
            String apiKeyLorbenor = call.arguments().toString();
            // Only this branch sets arLorbenor; the later branches that use it need "initOnline" to
            // have run first.
            this.arLorbenor = ArLorbenor.getInstance();
            // The reply is not sent here. The result is completed inside the callbacks below, so
            // the Dart future stays pending until the SDK invokes one of them.
            this.arLorbenor.initOnline(apiKeyLorbenor, this.activity, new ArInitLorbenorInterface() {
                @Override
                public void onError(String message) {
                    result.error("init error", message, null);
                }

                @Override
                public void onRequestPermissionsFailed() {
                    result.error("init error", "onRequestPermissionsFailed", null);
                }

                @Override
                public void onReady(ArrayList<String> markerSettings, ArrayList<String> barcodeSettings) {
                    // Dart is told that init succeeded before the AR listener is installed, so no
                    // match events can arrive before this reply.
                    result.success(true);
                    NativeArSdkPlugin.this.arLorbenor.setArListener(new ArLorbenorInterface() {
                        // Only onBarcodeFound, onArStartMatching and shouldDownloadMarker forward
                        // anything to Dart. The other handlers post an empty Runnable.
                        @Override
                        public void onArError(String errorCode) {
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public void onRequestPermissionsFailed() {
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public void onLoadingMarker(BLKMarker blkMarker) {
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public void onLoadedMarker(BLKMarker blkMarker) {
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public void onTakeWithMe(BLKMarker blkMarker) {
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public void onVideoEnded(BLKMarker blkMarker) {
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public void onBarcodeFound(final BLKBarcode blkBarcode) {
                            // Flutter expects invokeMethod on a MethodChannel to run on the
                            // platform main thread, so each Dart-bound event is posted through
                            // runOnUiThread.
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, Object> hash;
                                    Log.e("AR_PLUGIN", "onBarcodeFound");
                                    if (NativeArSdkPlugin.this.downloadMarkers) {
                                        // Report the barcode to Dart as a marker
                                        BLKMarker blkMarkerToShow = new BLKMarker();
                                        // For a barcode whose url is "abc", Dart receives markerId
                                        // "barcode_abc", and the texture field carries the url
                                        // itself.
                                        blkMarkerToShow.setMarkerId("barcode_" + blkBarcode.getUrl());
                                        blkMarkerToShow.setTitle(blkBarcode.getTitle());
                                        blkMarkerToShow.setPreviewImage("");
                                        // getHashMapMarker calls getTime() on this date, so the
                                        // barcode's date must be non-null.
                                        blkMarkerToShow.setDate(blkBarcode.getDate());
                                        blkMarkerToShow.setTexture(blkBarcode.getUrl());
                                        hash = NativeArSdkPlugin.this.getHashMapMarker(blkMarkerToShow);
                                        NativeArSdkPlugin.this.methodChannel.invokeMethod("onStartMarkerMatch", hash);
                                    }
                                    Log.e("AR_PLUGIN", "after onBarcodeFound");
                                }
                            });
                        }

                        @Override
                        public void onArStartMatching(final BLKMarker blkMarker) {
                            // This log runs on the SDK's callback thread, before the Runnable is
                            // queued.
                            Log.d("marker", "onArStartMatching");
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("AR_PLUGIN", "onArStartMatching");
                                    if (NativeArSdkPlugin.this.downloadMarkers) {
                                        HashMap<String, Object> hash = NativeArSdkPlugin.this.getHashMapMarker(blkMarker);
                                        NativeArSdkPlugin.this.methodChannel.invokeMethod("onStartMarkerMatch", hash);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onArStopMatching(BLKMarker blkMarker) {
                            Log.d("marker", "onArStopMatching");
                            NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        @Override
                        public Boolean shouldDownloadMarker(final BLKMarker blkMarker) {
                            Log.d("marker", "shouldDownloadMarker");
                            // With downloads disabled the match is reported to Dart here instead
                            if (!NativeArSdkPlugin.this.downloadMarkers) {
                                NativeArSdkPlugin.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap<String, Object> hash = NativeArSdkPlugin.this.getHashMapMarker(blkMarker);
                                        NativeArSdkPlugin.this.methodChannel.invokeMethod("onStartMarkerMatch", hash);
                                    }
                                });
                            }
                            // Worked case with downloadMarkers false: this method posts
                            // "onStartMarkerMatch" and returns false. onArStartMatching then sees
                            // the same flag and posts nothing, so Dart gets one event per match in
                            // either mode.
                            return NativeArSdkPlugin.this.downloadMarkers;
                        }

                        @Override
                        public void onSelfieSnapshotTaken(Bitmap bitmap, String savedPath) {
                        }
                    });
                }

                @Override
                public void onLoadingPercent(int percentLoaded) {
                    // The SDK's integer percentage becomes a fraction for Dart; for example, 50 is
                    // sent as 0.5.
                    NativeArSdkPlugin.this.methodChannel.invokeMethod("onProgress", percentLoaded / 100.0d);
                }
            });
        } else if (call.method.equals("setDownloadsMarkers")) {
            // The new value applies to every later callback, because each handler reads the field
            // when it runs rather than copying it.
            this.downloadMarkers = (Boolean) call.arguments();
            result.success(true);
        } else if (call.method.equals("openScanner")) {
            try {
                // The intent comes from getInstance() rather than the arLorbenor field. Any
                // exception from building or starting it is returned as the error
                // "ar_start_activity".
                this.activity.startActivity(ArLorbenor.getInstance().intentActivityAr());
                result.success(true);
            } catch (Exception e) {
                result.error("ar_start_activity", e.getMessage(), null);
            }
        } else if (call.method.equals("closeScanner")) {
            try {
                // Both references are checked, so closing when no scanner is open is a no-op that
                // still answers true.
                if (this.arLorbenor != null && this.arLorbenor.arActivity != null) {
                    Log.d("AR_PLUGIN", "🔴 Chiudo arActivity...");
                    this.arLorbenor.arActivity.finish();
                } else {
                    Log.d("AR_PLUGIN", "🔴 arActivity è NULL, salto la chiusura");
                }
            } catch (Exception e) {
                // Exceptions are only printed, and the following success call still runs, so Dart
                // always receives true.
                e.printStackTrace();
            }
            result.success(true);
        } else if (call.method.equals("supports64BitAbi")) {
            // The result is true when the device lists at least one 64-bit ABI, and false when the
            // array is null or empty; the 32-bit check below works the same way.
            result.success(Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0);
        } else if (call.method.equals("supports32BitAbi")) {
            result.success(Build.SUPPORTED_32_BIT_ABIS != null && Build.SUPPORTED_32_BIT_ABIS.length > 0);
        } else if (call.method.equals("cleanArCache")) {
            this.arLorbenor.cleanArCache(this.context);
            result.success(true);
        } else if (call.method.equals("removeMarker")) {
            String markerId = call.arguments().toString();
            // A fresh marker carrying only the id is passed to the SDK; its other fields keep
            // their constructor defaults.
            BLKMarker marker = new BLKMarker();
            marker.setMarkerId(markerId);
            this.arLorbenor.removeMarker(marker);
            result.success(true);
        } else if (call.method.equals("removeBarcode")) {
            String url = call.arguments().toString();
            BLKBarcode barcode = new BLKBarcode(url);
            this.arLorbenor.removeBarcode(barcode);
            result.success(true);
        } else if (call.method.equals("getViewedMarkers")) {
            // A null list from the SDK reaches Dart as an empty list rather than null.
            ArrayList<BLKMarker> markerList = this.arLorbenor.getViewedMarkers();
            ArrayList<HashMap<String, Object>> retArray = new ArrayList<>();
            if (markerList != null) {
                Iterator<BLKMarker> markerIterator = markerList.iterator();
                while (markerIterator.hasNext()) {
                    HashMap<String, Object> hash = getHashMapMarker(markerIterator.next());
                    retArray.add(hash);
                }
            }
            result.success(retArray);
        } else if (call.method.equals("getViewedBarcodes")) {
            ArrayList<BLKBarcode> barcodeList = this.arLorbenor.getViewedBarcodes();
            ArrayList<HashMap<String, Object>> retArray = new ArrayList<>();
            if (barcodeList != null) {
                Iterator<BLKBarcode> barcodeIterator = barcodeList.iterator();
                while (barcodeIterator.hasNext()) {
                    BLKBarcode bc = barcodeIterator.next();
                    // Barcode maps carry only title, url and date, which is a different key set
                    // from the marker maps built by getHashMapMarker.
                    HashMap<String, Object> hashObjConverted = new HashMap<>();
                    hashObjConverted.put("title", bc.getTitle());
                    hashObjConverted.put("url", bc.getUrl());
                    // The date is sent as milliseconds since the epoch via Date.getTime().
                    hashObjConverted.put("date", bc.getDate().getTime());
                    retArray.add(hashObjConverted);
                }
            }
            result.success(retArray);
        } else if (call.method.equals("openMarkerActivity")) {
            String markerId = call.arguments().toString();
            BLKMarker blkMarkerToShow = new BLKMarker();
            blkMarkerToShow.setMarkerId(markerId);
            this.arLorbenor.openMarkerActivity(blkMarkerToShow);
            result.success(true);
        } else if (call.method.equals("shareMarker")) {
            String markerId = call.arguments().toString();
            // This is a linear search by markerId. If no viewed marker matches, a new, empty
            // BLKMarker is shared instead.
            ArrayList<BLKMarker> viewedMarkers = this.arLorbenor.getViewedMarkers();
            BLKMarker blkMarkerToShare = new BLKMarker();
            if (viewedMarkers != null) {
                Iterator<BLKMarker> shareIterator = viewedMarkers.iterator();
                while (shareIterator.hasNext()) {
                    BLKMarker viewedMarker = shareIterator.next();
                    if (viewedMarker.getMarkerId().equals(markerId)) {
                        blkMarkerToShare = viewedMarker;
                        break;
                    }
                }
            }
            Log.d("AR_PLUGIN", "blkMarkerToShare --> " + blkMarkerToShare.getTexture());
            // The current activity serves as the context for the share.
            blkMarkerToShare.share(this.activity);
            result.success(true);
        } else if (call.method.equals("markerIsSharable")) {
            String markerId = call.arguments().toString();
            ArrayList<BLKMarker> viewedMarkers = this.arLorbenor.getViewedMarkers();
            BLKMarker blkMarkerToShare = new BLKMarker();
            if (viewedMarkers != null) {
                Iterator<BLKMarker> sharableIterator = viewedMarkers.iterator();
                while (sharableIterator.hasNext()) {
                    BLKMarker viewedMarker = sharableIterator.next();
                    // This uses the same lookup as "shareMarker", so an unmatched id answers with
                    // a fresh marker's isSharable() value.
                    if (viewedMarker.getMarkerId().equals(markerId)) {
                        blkMarkerToShare = viewedMarker;
                        break;
                    }
                }
            }
            Log.d("AR_PLUGIN", "blkMarkerToShare --> " + blkMarkerToShare.getTexture() + " id " + blkMarkerToShare.getMarkerId());
            result.success(blkMarkerToShare.isSharable());
        } else if (call.method.equals("openBarcodeActivity")) {
            String barcodeUrl = call.arguments().toString();
            BLKBarcode blkBarcodeToShow = new BLKBarcode(barcodeUrl);
            // The barcode is opened with Finals.OpenLinkType.INTERNAL; only its url is set.
            this.arLorbenor.openBarcodeActivity(blkBarcodeToShow, Finals.OpenLinkType.INTERNAL);
            result.success(true);
        } else if (call.method.equals("enableStatistics")) {
            boolean enable = (Boolean) call.arguments();
            // The value is written directly into a public field on the SDK instance.
            this.arLorbenor.statisticsAreEnabled = enable;
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Builds the five-key map that Dart receives for a marker, in both "onStartMarkerMatch" events
     * and "getViewedMarkers" results. The date is sent as epoch milliseconds, so it must be
     * non-null.
     */
    private HashMap<String, Object> getHashMapMarker(BLKMarker blkMarkerToShow) {
        HashMap<String, Object> retHash = new HashMap<>();
        retHash.put("markerId", blkMarkerToShow.getMarkerId());
        retHash.put("title", blkMarkerToShow.getTitle());
        retHash.put("previewImage", blkMarkerToShow.getPreviewImage());
        retHash.put("date", blkMarkerToShow.getDate().getTime());
        retHash.put("texture", blkMarkerToShow.getTexture());
        return retHash;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Stops routing calls to this plugin; the channel object itself stays referenced by the
        // field.
        this.methodChannel.setMethodCallHandler(null);
    }
}
