package sdk.blinkar.ar.ArApplication;

/**
 * A failure of the AR session. The code tells the step that failed (0 engine init, 2 trackers
 * init, 3 tracker data load, 4 data unload, 5 trackers deinit, 6 camera); only the string, the
 * message shown to the listener, is read back.
 */
public class ArApplicationException extends Exception {

    private String mString = "";

    public ArApplicationException(int code, String description) {
        super(description);
        mString = description;
    }

    public String getString() {
        return mString;
    }
}
