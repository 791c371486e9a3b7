package sdk.blinkar.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import sdk.blinkar.ArFragment;
import sdk.blinkar.ArLorbenor;
import sdk.blinkar.models.LatLng;

/**
 * General helpers: strings, permissions, device, location lookups, web view parameters, sharing.
 */
public class Utils {
    private static final String WEBVIEW_PREFERENCES = "WebViewPreferences";
    private static final String WEBVIEW_PARAMETERS = "webViewParameters";

    public static boolean isNullOrWhiteSpaces(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Copies every field of source, from its class and its superclasses, into destination. Static
     * and transient fields are skipped, so observers registered on destination stay. destination
     * must be of source's class or a subclass of it.
     */
    public static void copyProperties(Object source, Object destination) {
        if (source == null || destination == null)
            return;
        Class<?> classe = source.getClass();
        while (classe != null && classe != Object.class) {
            if (classe.isInstance(destination)) {
                for (Field field : classe.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                        continue;
                    try {
                        field.setAccessible(true);
                        field.set(destination, field.get(source));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            classe = classe.getSuperclass();
        }
    }

    /**
     * The string resId in the given locale, whatever the app's current locale.
     */
    public static String getStringByLocal(Context context, int resId, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    /**
     * Whether the storage permission is granted.
     */
    public static boolean hasWriteStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G920F", without repeating a manufacturer the model
     * already names.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null && model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT)))
            return model;
        return manufacturer + " " + model;
    }

    /**
     * Galaxy S6, S6 edge and S6 edge+ models.
     */
    public static boolean isGalaxyS6() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.ROOT);
        return model.startsWith("SM-G920") || model.startsWith("SM-G925") || model.startsWith("SM-G928");
    }

    /**
     * Height in pixels of the system navigation bar, 0 when the system names none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    private static Address getAddress(LatLng latLng, Context context) throws IOException {
        List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latLng.getLatitude(), latLng.getLongitude(), 1);
        if (addresses == null || addresses.isEmpty())
            return null;
        return addresses.get(0);
    }

    /**
     * Country code of the place, "XX" when unknown (the placeholder Session uses). Blocks on the
     * geocoder.
     */
    public static String getCountry(LatLng latLng, Context context) throws IOException {
        Address address = getAddress(latLng, context);
        if (address == null || isNullOrWhiteSpaces(address.getCountryCode()))
            return "XX";
        return address.getCountryCode();
    }

    /**
     * Postal code of the place, "00000" when unknown (the placeholder Session uses). Blocks on the
     * geocoder.
     */
    public static String getPostalCode(LatLng latLng, Context context) throws IOException {
        Address address = getAddress(latLng, context);
        if (address == null || isNullOrWhiteSpaces(address.getPostalCode()))
            return "00000";
        return address.getPostalCode();
    }

    /**
     * getPostalCode on a worker thread; the result comes back on the main thread.
     */
    public static void getAsyncPostalCode(final LatLng latLng, final Context context, final ResultInterface resultInterface) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String postalCode = null;
                try {
                    postalCode = getPostalCode(latLng, context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = postalCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultInterface.onResult(result != null, result);
                    }
                });
            }
        }).start();
    }

    public static String hashMapToJson(HashMap<String, String> map) {
        return new Gson().toJson(map);
    }

    public static HashMap<String, String> jsonToHashMap(String json) {
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    /**
     * The stored web view parameters as JSON, null when none are stored.
     */
    public static String readHashMapWebViewParameters(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(WEBVIEW_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(WEBVIEW_PARAMETERS, null);
    }

    public static void writeHashMapWebViewParameters(Context context, String json) {
        SharedPreferences preferences = context.getSharedPreferences(WEBVIEW_PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putString(WEBVIEW_PARAMETERS, json).apply();
    }

    /**
     * Copies the image at path to the share file and opens the share chooser for it with
     * requestCode. The file is removed by LorbenorUtils.deleteShareImage once the app is back.
     * The preparing listener hears when the chooser is about to open.
     */
    public static void shareBitmap(String path, int requestCode, Activity activity, ArFragment.PreparingInterface preparingInterface) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            if (preparingInterface != null)
                preparingInterface.onPrepared();
            return;
        }
        File shareFile = LorbenorUtils.getShareImageFile(activity);
        try (OutputStream out = new FileOutputStream(shareFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            if (preparingInterface != null)
                preparingInterface.onPrepared();
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shareFile);
        ArLorbenor.getInstance().lastShareUri = uri.toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (preparingInterface != null)
            preparingInterface.onPrepared();
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }
}
