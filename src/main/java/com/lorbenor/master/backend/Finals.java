package com.lorbenor.master.backend;

/**
 * Constants shared by the base app: asset names, preference keys and the enums the clone JSON
 * uses. Enum names are the strings written in the JSON, so Gson maps them as they are.
 */
public class Finals {

    /**
     * Clone description and dictionary folder inside the assets. Each dictionary file is named by
     * its language code, for example "dictionaries/en.json".
     */
    public static final String CLONE_FILE = "clone.json";
    public static final String DICTIONARIES_FOLDER = "dictionaries";

    /**
     * Every value the base app keeps across restarts lives in this one preferences file.
     */
    public static final String PREFERENCES_NAME = "master_preferences";
    public static final String PREF_FAVOURITES = "favouritesList";
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_VIDEO_FIRST_TIME = "videoFirstTime";

    public enum ActionType {
        HOME,
        LINK,
        SETTINGS,
        PAGE,
        LIST,
        FLASH,
        BACK,
        NOTIFICATION_CENTER,
        SHARE,
        VIDEO,
        DRAWER
    }

    public enum ActionSubType {
        SCAN,
        AUDIO,
        INTERNAL,
        EXTERNAL,
        STARRED,
        BEACOTINI
    }

    public enum ScanType {
        ALL,
        AR,
        BARCODE
    }

    /**
     * How the home scanner buttons wait for AR: PROGRESSIVE shows loading overlays, VISIBILITY
     * hides the buttons, NONE only disables them.
     */
    public enum ScanButtonBehavior {
        PROGRESSIVE,
        VISIBILITY,
        NONE
    }
}
