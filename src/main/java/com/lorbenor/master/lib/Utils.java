package com.lorbenor.master.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.lorbenor.master.backend.Finals;

import java.util.Locale;

/**
 * Small helpers of the base app.
 */
public class Utils {

    /**
     * Only ASCII spaces are ignored, as in the SDK's own check.
     */
    public static boolean isNullOrWhiteSpaces(String s) {
        return s == null || s.replaceAll(" ", "").isEmpty();
    }

    /**
     * value, or fallback when value is null.
     */
    public static <T> T coalesce(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * "help.mp4" becomes "help". A name without a dot is returned as it is.
     */
    public static String removeExtension(String fileName) {
        if (fileName.lastIndexOf('.') < 0)
            return fileName;
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    /**
     * Class name of the custom screen for a layout, in the package of the context's class. Each
     * "_"-separated part is capitalised and prefix is put in front unless the name already starts
     * with it. For example "page_info" with "Fragment" gives "...FragmentPageInfo", and
     * "fragment_contacts" gives "...FragmentContacts".
     */
    public static String getNameFromLayout(String layout, Context context, String prefix) {
        StringBuilder name = new StringBuilder();
        for (String part : layout.split("_")) {
            if (!part.isEmpty())
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }

        String className = name.toString().startsWith(prefix) ? name.toString() : prefix + name;
        return context.getClass().getPackage().getName() + "." + className;
    }

    /**
     * Returns the stored flag as "true" or "false", or null if the first-time video was never
     * handled.
     */
    public static String readVideoFirstTime(Context context) {
        return preferences(context).getString(Finals.PREF_VIDEO_FIRST_TIME, null);
    }

    public static void writeVideoFirstTime(Context context, boolean value) {
        preferences(context).edit().putString(Finals.PREF_VIDEO_FIRST_TIME, String.valueOf(value)).commit();
    }

    /**
     * Applies the language stored by AppInfo, if any.
     */
    public static void readAndApplyApplicationLanguage(Context context) {
        String language = preferences(context).getString(Finals.PREF_LANGUAGE, null);
        if (!isNullOrWhiteSpaces(language))
            applyApplicationLanguage(context, language);
    }

    /**
     * Makes language the default locale and the locale of the context's resources, so texts read
     * afterwards, including the SDK's, come in that language.
     */
    public static void applyApplicationLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static float DPfromPX(int px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static int PXfromDP(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Draws the image in one colour, keeping its shape.
     */
    public static void changeImageViewColor(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(Finals.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
