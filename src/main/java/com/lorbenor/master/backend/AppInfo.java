package com.lorbenor.master.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorbenor.master.lib.ResultInterface;
import com.lorbenor.master.lib.Utils;
import com.lorbenor.master.models.CloneInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Process-wide state of the base app: the clone description, the dictionaries, the chosen
 * language and the favourites. Favourites and language are kept in the preferences file named
 * Finals.PREFERENCES_NAME.
 */
public class AppInfo {

    private static AppInfo instance;

    public CloneInfo cloneInfo;
    /**
     * Marker ids and barcode URLs the user starred, in one list.
     */
    public ArrayList<String> favouritesList = new ArrayList<>();

    private HashMap<String, HashMap<String, String>> dictionaries = new HashMap<>();
    private String language;
    private VideoFirstTime videoFirstTime;

    private AppInfo() {
    }

    public static synchronized AppInfo getInstance() {
        if (instance == null)
            instance = new AppInfo();
        return instance;
    }

    /**
     * Reads favourites and language. A missing favourites entry leaves an empty list.
     */
    public void loadPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Finals.PREFERENCES_NAME, Context.MODE_PRIVATE);

        ArrayList<String> favourites = new Gson().fromJson(preferences.getString(Finals.PREF_FAVOURITES, null), new TypeToken<ArrayList<String>>() {}.getType());
        favouritesList = favourites == null ? new ArrayList<String>() : favourites;
        language = preferences.getString(Finals.PREF_LANGUAGE, null);
    }

    /**
     * Writes favourites and language at once (commit), so a restart right after still finds them.
     */
    public void savePreferences(Context context) {
        context.getSharedPreferences(Finals.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(Finals.PREF_FAVOURITES, new Gson().toJson(favouritesList))
                .putString(Finals.PREF_LANGUAGE, language)
                .commit();
    }

    /**
     * Reads assets/clone.json into cloneInfo. The result is posted to the main thread, so the
     * caller's screen is built before it arrives. success is false if the file cannot be read.
     */
    public void loadJsonClone(Context context, final ResultInterface listener) {
        boolean success = false;
        try {
            cloneInfo = new Gson().fromJson(readAsset(context, Finals.CLONE_FILE), CloneInfo.class);
            success = cloneInfo != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        postResult(listener, success);
    }

    /**
     * Reads assets/dictionaries/LANGUAGE.json for every language the clone lists. A dictionary is
     * a flat JSON object from keys such as "$_home_text1" to texts. Languages whose file cannot
     * be read are left out, and success is false.
     */
    public void loadJsonDictionaries(Context context, final ResultInterface listener) {
        boolean success = true;
        dictionaries = new HashMap<>();

        for (String lang : cloneInfo.getLanguages()) {
            try {
                HashMap<String, String> dictionary = new Gson().fromJson(readAsset(context, Finals.DICTIONARIES_FOLDER + "/" + lang + ".json"), new TypeToken<HashMap<String, String>>() {}.getType());
                if (dictionary != null)
                    dictionaries.put(lang, dictionary);
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }

        postResult(listener, success);
    }

    /**
     * Chooses the language: the stored one if it has a dictionary, else the device language, else
     * the clone's default. The choice is applied to the app's locale.
     */
    public void adjustLanguages(Context context) {
        if (language == null || !dictionaries.containsKey(language)) {
            String deviceLanguage = Locale.getDefault().getLanguage();

            if (dictionaries.containsKey(deviceLanguage))
                language = deviceLanguage;
            else if (dictionaries.containsKey(cloneInfo.getDefaultLanguage()))
                language = cloneInfo.getDefaultLanguage();
        }

        if (language != null)
            Utils.applyApplicationLanguage(context, language);
    }

    /**
     * The dictionary of the chosen language, or null before the dictionaries are loaded.
     */
    public HashMap<String, String> currentDictionary() {
        return language == null ? null : dictionaries.get(language);
    }

    public HashMap<String, String> getDictionary(String language) {
        return dictionaries.get(language);
    }

    public ArrayList<String> getLanguages() {
        return cloneInfo.getLanguages();
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Sets and stores the language and applies it to the app's locale.
     */
    public void setLanguage(Context context, String language) {
        this.language = language;
        savePreferences(context);
        Utils.applyApplicationLanguage(context, language);
    }

    public VideoFirstTime getVideoFirstTime() {
        return videoFirstTime;
    }

    public void setVideoFirstTime(VideoFirstTime videoFirstTime) {
        this.videoFirstTime = videoFirstTime;
    }

    /**
     * A key found in the dictionary gives its text; any other text, and every text when there is
     * no dictionary, comes back unchanged.
     */
    public static String getTranslatedText(String text, HashMap<String, String> dictionary) {
        if (dictionary == null)
            return text;

        String translated = dictionary.get(text);
        return translated == null ? text : translated;
    }

    /**
     * The text the layout gives the view is its key. It is kept in the view's tag on the first
     * call, so a later call, e.g. after a language change, translates from the key again. A null
     * dictionary means the current one.
     */
    public static void translateTextView(TextView textView, HashMap<String, String> dictionary, AppInfo appInfo) {
        if (textView.getTag() == null)
            textView.setTag(textView.getText().toString());

        textView.setText(getTranslatedText(textView.getTag().toString(), dictionary != null ? dictionary : appInfo.currentDictionary()));
    }

    /**
     * The content description the layout gives the view is its key. Its translation names a
     * drawable, e.g. "icon_scanner_en"; an unknown name leaves the image unchanged.
     */
    public static void translateImageView(ImageView imageView, HashMap<String, String> dictionary, AppInfo appInfo) {
        if (imageView.getTag() == null)
            imageView.setTag(imageView.getContentDescription().toString());

        String name = getTranslatedText(imageView.getTag().toString(), dictionary != null ? dictionary : appInfo.currentDictionary());
        Context context = imageView.getContext();
        int id = context.getResources().getIdentifier(Utils.removeExtension(name), "drawable", context.getPackageName());
        if (id != 0)
            imageView.setImageResource(id);
    }

    private static String readAsset(Context context, String path) throws IOException {
        InputStream inputStream = context.getAssets().open(path);
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, read);
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }

    private static void postResult(final ResultInterface listener, final boolean success) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(success, null);
            }
        });
    }

    /**
     * The video shown once on the first launch. type INTERNAL means url names a raw resource,
     * e.g. "help.mp4"; anything else means url is a full address. The context is the caller's;
     * describing the video needs nothing from it.
     */
    public static class VideoFirstTime {
        private Finals.ActionSubType type;
        private String url;

        public VideoFirstTime(Finals.ActionSubType type, String url, Context context) {
            this.type = type;
            this.url = url;
        }

        public Finals.ActionSubType getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }
}
