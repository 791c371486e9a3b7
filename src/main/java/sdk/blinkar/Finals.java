/*
 * Package-private constants and public enums. BASE_URL, BARCODE_URL and PERSISTER_PASSWORD are
 * decoded from URL-safe Base64 when the class loads. Also held here are request codes, broadcast
 * action names and intent key names. DeviceType, FinderRequestStatus and ActionType each carry an
 * explicit int code and a retrieveByValue lookup. That lookup scans values() in order and returns
 * null when no constant matches.
 */
package sdk.blinkar;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Finals {
    /**
     * Decoded once during class initialization with the URL_SAFE flag, so these encoded values use
     * the - and _ alphabet rather than + and /.
     */
    static final String BASE_URL = new String(Base64.decode("aHR0cHM6Ly93cy5ibGlua2FyLmNsb3VkL2FyL3YxLw", Base64.URL_SAFE), StandardCharsets.UTF_8);
    static final String BARCODE_URL = new String(Base64.decode("aHR0cHM6Ly93czMuYmxpbmthci5jbG91ZC9xci92MS8", Base64.URL_SAFE), StandardCharsets.UTF_8);
    static final String PERSISTER_NAME = "persister";
    static final String PERSISTER_PASSWORD = new String(Base64.decode("YmxpbmthcjE5QEA", Base64.URL_SAFE), StandardCharsets.UTF_8);

    /**
     * Seven permission request codes from 30033 to 30043 plus 30131 for the upload intent. All
     * eight values differ from one another, and a new code must avoid them.
     */
    static final int REQUEST_PERMISSION_CAMERA = 30033;
    static final int REQUEST_PERMISSION_SCREENSHOT = 30034;
    static final int REQUEST_PERMISSION_LOCATION = 30035;
    static final int REQUEST_PERMISSION_SHARE_MARKER = 30040;
    static final int REQUEST_PERMISSION_DOWNLOAD_IMAGE = 30041;
    static final int REQUEST_PERMISSION_CALL_PHONE = 30042;
    static final int REQUEST_PERMISSION_UPLOAD_FILE = 30043;
    static final int INTENT_WEBVIEW_UPLOAD_FILE = 30131;

    static final String STATS_BROADCAST = "ar-stats-action";
    static final String AR_SELFIE_BROADCAST = "ar-selfie-action";

    static final String KEY_BROADCAST_ACTION = "name";
    static final String DRS_BROADCAST = "drs-send-action";
    static final String TOUCH_BROADCAST = "screen-touch-event";

    static final String KEY_MARKER_ID = "arg";
    static final String KEY_MARKER_ACTION_ID = "markerActionId";
    static final String VALUE_DOMAIN_DEFAULT = "AR_SDK";
    static final String KEY_DOMAIN = "domain";

    /**
     * Nine entries: the newline, tab, carriage return, form feed and backspace control characters,
     * then space, double quote, single quote and backslash.
     */
    static final String[] SPECIAL_CHARACTERS = new String[]{"\n", "\t", "\r", "\f", "\b", " ", "\"", "'", "\\"};
    static final String VIDEO_IS_TEXTURE = "tupmnofus\u00f2lgjnsb";
    public enum ArStatus{
        OFF, STARTING, ON;
    }
    public enum DeviceType {
        DEVICE_SMARTPHONE(600),
        DEVICE_TABLET(700),
        DEVICE_UNKNOWN(800);

        /**
         * The code returned by getValue; 600, 700 and 800 are independent of declaration order.
         */
        private final int value;

        DeviceType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants. An unknown code such as 900 returns null rather than
         * DEVICE_UNKNOWN, so callers must handle null.
         */
        public static DeviceType retrieveByValue(int i) {
            for (DeviceType item : DeviceType.values()) {
                if (item.getValue() == i)
                    return item;
            }
            return null;
        }
    }

    public enum FinderRequestStatus {

        ERROR(-1),
        SAME(0),
        AVAILABLE(1),
        NOT_AVAILABLE(2);

        private final int value;

        FinderRequestStatus(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same lookup as DeviceType: -1 gives ERROR, while 3 gives null.
         */
        public static FinderRequestStatus retrieveByValue(int i) {
            for (FinderRequestStatus item : FinderRequestStatus.values()) {
                if (item.getValue() == i)
                    return item;
            }
            return null;
        }
    }

    public enum ShareRequest {
        OVERLAY, PREVIEW
    }

    public enum OpenLinkType {
        INTERNAL, EXTERNAL
    }

    public enum ActionType {

        /**
         * Codes are 0 to 14 plus 99, set explicitly, so reordering constants does not change them.
         * retrieveByValue returns null for any other int, for example 15.
         */
        ERROR(0),
        OPENLINK(1),
        CHANGEBITMAP(2),
        FULLSCREENVIDEO(3),
        FULLSCREENSTREAMVIDEO(4),
        OPENGALLERY(5),
        SAVEINPHOTOS(6),
        ACTGALLERYAR(7),
        OPENPANORAMA_REMOVED(8),
        OPENMAPSPOI(9),
        ACTPLAYVIDEOAR(10),
        OPENEXTAPP(11),
        OPENEXTBROWSE(12),
        SELFIE(13),
        ARSELFIE(14),
        OPENLINK_CACCIA(99);

        private final int value;


        ActionType(int value) {
            this.value = value;
        }

        /**
         * Called with a stored int to get the constant back; a null result means the code is not
         * one of the sixteen above.
         */
        public static ActionType retrieveByValue(int i) {
            for (ActionType item : ActionType.values()) {
                if (item.getValue() == i)
                    return item;
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    public enum TEXTURE_POSITION {
        TX1, TX2, PLAY, BUSY, ERROR, COMPLETED
    }

    public enum TargetType {
        ERROR, TEXTURE, VIDEO, LINK
    }

    public enum TargetFileType {
        TX, VP, CHANGE_BITMAP
    }


    /**
     * StatisticsManager stores ordinal() of these constants in each session, so AR is recorded as
     * 0 and TAKE_WITH_ME as 1. Reordering or inserting constants changes the recorded numbers.
     */
    public enum SessionType {
        AR, TAKE_WITH_ME, CAMPAGNE_VISUALIZZATE;
    }

    public enum LicenseType {
        UNKNOWN, ONLINE, OFFLINE, HYBRID;
    }
}
