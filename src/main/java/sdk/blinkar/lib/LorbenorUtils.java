package sdk.blinkar.lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import sdk.blinkar.ArLorbenor;
import sdk.blinkar.Finals;
import sdk.blinkar.ar.sdk.R;
import sdk.blinkar.models.Marker;

/**
 * SDK helpers: where marker files live in the data folder, time, web view parameters, network
 * checks.
 * <p>
 * Data folder layout for a marker named n: "n_marker.zip" (startup download) unzips to
 * "n_marker.xml" and "n_marker.dat" (tracking data); "n_target.zip" (marker download) unzips to
 * the folder "n_target" (media, with "info.json" for offline markers).
 */
public class LorbenorUtils {
    private static final String DATA_FOLDER = "ar_data";
    private static final String SHARE_FOLDER = "share";
    private static final String SHARE_IMAGE = "share_image.png";

    /**
     * The last image written for sharing, removed by deleteShareImage.
     */
    private static File shareImage;

    /**
     * Folder under the app's files holding every marker file and the persister. Created when
     * missing.
     */
    public static File getDataFolder(Context context) {
        File folder = new File(context.getFilesDir(), DATA_FOLDER);
        if (!folder.exists())
            folder.mkdirs();
        return folder;
    }

    public static File getTargetFolder(String markerName, Context context) {
        return new File(getDataFolder(context), markerName + "_target");
    }

    public static File getTargetZipFile(String markerName, Context context) {
        return new File(getDataFolder(context), markerName + "_target.zip");
    }

    public static File getTargetInfoJsonFile(String markerName, Context context) {
        return new File(getTargetFolder(markerName, context), "info.json");
    }

    public static File getMarkerZipFile(String markerName, Context context) {
        return new File(getDataFolder(context), markerName + "_marker.zip");
    }

    public static File getMarkerXmlFile(String markerName, Context context) {
        return new File(getDataFolder(context), markerName + "_marker.xml");
    }

    /**
     * Seconds since the epoch.
     */
    public static long getEpoch() {
        return System.currentTimeMillis() / 1000;
    }

    public static HashMap<String, String> getHashMapFromPairArray(Pair<String, String>[] pairs) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (pairs != null)
            for (Pair<String, String> pair : pairs)
                hashMap.put(pair.first, pair.second);
        return hashMap;
    }

    static File getShareImageFile(Context context) {
        File folder = new File(context.getCacheDir(), SHARE_FOLDER);
        if (!folder.exists())
            folder.mkdirs();
        shareImage = new File(folder, SHARE_IMAGE);
        return shareImage;
    }

    /**
     * Removes the image written by the last share, if any.
     */
    public static void deleteShareImage() {
        if (shareImage != null) {
            UtilFiles.forceDelete(shareImage);
            shareImage = null;
        }
    }

    /**
     * Fills the placeholders "{key}" of url with the web view parameters: the ones the app wrote,
     * then "token" (the device id) and, when the url asks for them and a location is known,
     * "latitude" and "longitude". Placeholders without a value are left as they are. The result
     * is reported through resultInterface, at once or after the location lookup.
     */
    public static void applyWebViewParameters(final String url, ArLorbenor arLorbenor, Context context, final ResultInterface resultInterface) {
        if (url == null) {
            resultInterface.onResult(false, null);
            return;
        }
        final HashMap<String, String> parameters = new HashMap<>();
        HashMap<String, String> written = arLorbenor.readHashMapWebViewParameters();
        if (written != null)
            parameters.putAll(written);
        if (url.contains("{token}"))
            parameters.put("token", arLorbenor.getDeviceId());
        if (url.contains("{latitude}") || url.contains("{longitude}")) {
            UtilsGmsHms.getGmsHmsLocation(context, new ResultInterface() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (success) {
                        Location location = (Location) result;
                        parameters.put("latitude", String.valueOf(location.getLatitude()));
                        parameters.put("longitude", String.valueOf(location.getLongitude()));
                    }
                    resultInterface.onResult(true, replaceParameters(url, parameters));
                }
            });
        } else {
            resultInterface.onResult(true, replaceParameters(url, parameters));
        }
    }

    private static String replaceParameters(String url, HashMap<String, String> parameters) {
        String result = url;
        for (Map.Entry<String, String> entry : parameters.entrySet())
            if (entry.getValue() != null)
                result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        return result;
    }

    /**
     * Web content (http and https) needs a network connection; local files, mail, phone and app
     * links open without one.
     */
    public static boolean canOpenMarkerAction(String url, Finals.ActionType actionType, Finals.LicenseType licenseType, Context context) {
        if (url != null && url.toLowerCase(Locale.ROOT).startsWith("http"))
            return isNetworkAvailable(context);
        return true;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the user the content needs a connection. The listener hears when the dialog shows and
     * when it goes.
     */
    public static void showDialogMissingNetwork(Context context, Finals.LicenseType licenseType, final Marker.OnActionPerformed onActionPerformed) {
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        Locale locale = Locale.getDefault();
        // Offline and hybrid licences still show the markers on the device.
        int message = licenseType == Finals.LicenseType.ONLINE ? R.string.missing_network_message : R.string.missing_network_message_offline;
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(Utils.getStringByLocal(context, R.string.missing_network_title, locale))
                .setMessage(Utils.getStringByLocal(context, message, locale))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onActionPerformed != null)
                    onActionPerformed.onDialogMissingNetworkShowing(false);
            }
        });
        dialog.show();
        if (onActionPerformed != null)
            onActionPerformed.onDialogMissingNetworkShowing(true);
    }
}
