package sdk.blinkar.ar.ArApplication;

/**
 * A failure of the AR session. The code tells the step that failed (0 engine init, 2 trackers
 * init, 3 tracker data load, 4 data unload, 5 trackers deinit, 6 camera); the string is the
 * message shown to the listener.
 */
public class ArApplicationException extends Exception {

    private static final long serialVersionUID = 2L;

    private int mCode = -1;
    private String mString = "";

    public ArApplicationException(int code, String description) {
        super(description);
        mCode = code;
        mString = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getString() {
        return mString;
    }
}
