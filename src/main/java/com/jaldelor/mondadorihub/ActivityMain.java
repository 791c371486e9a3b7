/*
 * Customizes the inherited main scanning activity: it configures the AR scanner around the base
 * onCreate, checks Wi-Fi when the splash animation ends, and sends each found barcode through a
 * remote lookup. barcodeFound posts the cleaned URL to an endpoint, and the reply decides whether
 * the link opens in an external app or in the internal viewer. Barcodes picked from the drawer
 * without a marker take the same path. The isAlreadyWorking and calledFromDrawer flags are shared
 * between the drawer callback and the asynchronous reply, and both are cleared once a request
 * finishes. The "showDialog" preference links the splash dialog to deleteData, which turns the
 * dialog back on.
 */
package com.jaldelor.mondadorihub;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorbenor.master.backend.AppInfo;
import com.lorbenor.master.backend.DrawerItemInterface;
import com.lorbenor.master.backend.Finals;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sdk.blinkar.ArLorbenor;
import sdk.blinkar.BLKBarcode;
import sdk.blinkar.BLKMarker;
import sdk.blinkar.api.ApiCallBuilder;

public class ActivityMain extends com.lorbenor.master.ActivityMain {
    /**
     * Lets only one lookup run at a time: it is set before the request is enqueued and cleared in
     * both onResponse and onFailure.
     */
    private boolean isAlreadyWorking = false;
    /**
     * Marks a lookup started from the drawer; it chooses which broadcast name is sent when an
     * external link opens.
     */
    private boolean calledFromDrawer = false;
    private ActivityMain mActivity;
    private AppInfo appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        appInfo = AppInfo.getInstance();
        appInfo.setVideoFirstTime(new AppInfo.VideoFirstTime(Finals.ActionSubType.INTERNAL, "help.mp4", mActivity));
        super.onCreate(savedInstanceState);

        ArLorbenor.getInstance().setShareEnabled(false);
        setShowFavoriteIconOnlyIfMatchingSomething(true);
        // Scan length in milliseconds, so 30000 is 30 seconds.
        setLengthScanTime(30000L);

        setDrawerItemInterface(new DrawerItemInterface() {
            @Override
            public boolean onActionSelected(View v, BLKMarker blkMarker, BLKBarcode blkBarcode) {
                boolean callOpenBarcodeActivity = true;
                if (blkMarker == null) {
                    // Set before barcodeFound so that the reply handler sends
                    // "vc_barcode_externally_viewed" instead of the "ar_" name.
                    calledFromDrawer = true;
                    barcodeFound(blkBarcode);
                    callOpenBarcodeActivity = false;
                }
                return callOpenBarcodeActivity;
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        findViewById(R.id.imageViewHomeLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.edu-portal.example")));
            }
        });
    }

    @Override
    public void executeSplash() {
        super.executeSplash();

        // The listener is attached after the base splash has run, so the Wi-Fi check happens when
        // the splash view's animation ends.
        findViewById(R.id.includeSplash).animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                SharedPreferences mSettings= mActivity.getSharedPreferences(mActivity.getPackageName(), MODE_PRIVATE);
                // Defaults to true, so the dialog appears on first launch and on every later
                // splash until the user picks the positive button.
                boolean showDialog = mSettings.getBoolean("showDialog", true);

                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                //INSTANCE NOT NULL
                boolean isConnected = false;
                // A null NetworkInfo means there is no active network, so isConnected stays false.
                if (networkInfo != null) {
                    //DEFINE TYPE OF CONNECTION
                    isConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                            networkInfo.isConnectedOrConnecting();
                }
                // Only Wi-Fi counts as connected: on mobile data isConnected is still false, and
                // the dialog shows unless it was turned off.
                if (!isConnected && showDialog) {
                    new AlertDialog.Builder(mActivity)
                            .setCancelable(false)
                            .setMessage(AppInfo.getTranslatedText("$_home_dialogData_message", appInfo.currentDictionary()))
                            .setPositiveButton(AppInfo.getTranslatedText("$_home_dialogData_si", appInfo.currentDictionary()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive choice stores false, so later splashes skip the
                                    // dialog until deleteData sets the flag back to true.
                                    mSettings.edit().putBoolean("showDialog", false).apply();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(AppInfo.getTranslatedText("$_home_dialogData_no", appInfo.currentDictionary()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The negative choice opens the system Wi-Fi settings and
                                    // leaves the flag true, so the dialog comes back on the next
                                    // splash.
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            }).show();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void deleteData() {
        // Writes true to the same preferences file and key that the splash check reads, so the
        // Wi-Fi dialog can appear again.
        SharedPreferences mSettings= mActivity.getSharedPreferences(mActivity.getPackageName(), MODE_PRIVATE);
        mSettings.edit().putBoolean("showDialog", true).apply();
    }

    @Override
    public void barcodeFound(final BLKBarcode blkBarcode) {
        final String originalUrl = blkBarcode.getUrl();
        String url = (originalUrl == null ? "" : originalUrl).replaceAll(" ", "");
        if (!url.startsWith("http")){
            url = "http://" + url;
        }

        final String finalUrl = url;
        // The request carries the normalized URL. It is built on every call but only enqueued when
        // no other lookup is pending.
        Call<ResponseLink> call = ApiCallBuilder.createCall(Api.class, "https://qr.edu-portal.example/api/assets/").postIsExternal(finalUrl);
        // A barcode found while a lookup is pending is dropped, not queued.
        if (!isAlreadyWorking) {
            isAlreadyWorking = true;
            call.enqueue(new Callback<ResponseLink>() {
                @Override
                public void onResponse(Call<ResponseLink> call, Response<ResponseLink> response) {
                    if (response.isSuccessful()) {
                        ResponseLink responseLink = response.body();
                        // A non-empty redirect replaces the barcode's URL; otherwise the
                        // normalized URL is used. Either way, the barcode holds the value to open
                        // until it is restored below.
                        if (responseLink.getRedirect() != null && !responseLink.getRedirect().isEmpty()) {
                            blkBarcode.setUrl(responseLink.getRedirect());
                        } else {
                            blkBarcode.setUrl(finalUrl);
                        }
                        // Duplicates are pruned after the URL is changed here, and again after the
                        // original URL is restored at the end.
                        removeDuplicateBarcodes();
                        if (responseLink.getTitle() != null && !responseLink.getTitle().trim().isEmpty()) {
                            arLorbenor.updateBlkBarcodeTitle(blkBarcode, responseLink.getTitle());
                        }
                        // An external link is first reported with a local broadcast and then
                        // opened by the system viewer. If no app handles the intent, the barcode
                        // falls back to the internal viewer.
                        if (responseLink.isExternal()) {
                            try {
                                sendLocalBroadcast(calledFromDrawer ?
                                                "vc_barcode_externally_viewed" :
                                                "ar_barcode_externally_viewed",
                                        blkBarcode.getUrl(), ActivityMain.this);
                                calledFromDrawer = false;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(blkBarcode.getUrl()));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                // No app opens the link, so it opens internally instead.
                                arLorbenor.openBarcodeActivity(blkBarcode, sdk.blinkar.Finals.OpenLinkType.INTERNAL);
                            }
                        } else {
                            calledFromDrawer = false;
                            arLorbenor.openBarcodeActivity(blkBarcode, sdk.blinkar.Finals.OpenLinkType.INTERNAL);
                        }
                    } else {
                        calledFromDrawer = false;
                        arLorbenor.openBarcodeActivity(blkBarcode, sdk.blinkar.Finals.OpenLinkType.INTERNAL);
                    }
                    // Whichever branch ran, the flags are cleared and the scanned URL is put back,
                    // so the viewed barcode keeps its original value.
                    calledFromDrawer = false;
                    isAlreadyWorking = false;
                    blkBarcode.setUrl(originalUrl);
                    removeDuplicateBarcodes();
                }

                @Override
                public void onFailure(Call<ResponseLink> call, Throwable t) {
                    // On failure the barcode opens internally with its unchanged URL, because
                    // setUrl is only called in onResponse.
                    arLorbenor.openBarcodeActivity(blkBarcode, sdk.blinkar.Finals.OpenLinkType.INTERNAL);
                    isAlreadyWorking = false;
                    calledFromDrawer = false;
                    blkBarcode.setUrl(originalUrl);
                }
            });
        }
    }

    private void removeDuplicateBarcodes() {
        // For each viewed barcode, copies are removed while more than one equal entry remains. The
        // list is fetched again after each removal so that the frequency count sees the change.
        ArrayList<BLKBarcode> viewedBarcodes = arLorbenor.getViewedBarcodes();
        for (BLKBarcode barcode : arLorbenor.getViewedBarcodes()) {
            while (Collections.frequency(viewedBarcodes, barcode) > 1) {
                arLorbenor.removeBarcode(barcode);
                viewedBarcodes = arLorbenor.getViewedBarcodes();
            }
        }
    }

    private static void sendLocalBroadcast(String name, String barcodeUrl, Context context) {
        // Sent only inside the app through LocalBroadcastManager, with domain "APP", the event
        // name, and the barcode URL as "arg".
        Intent intent = new Intent("app-select-content-action");
        intent.putExtra("domain", "APP");
        intent.putExtra("name", name);
        intent.putExtra("arg", barcodeUrl);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
