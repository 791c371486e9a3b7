package sdk.blinkar;

/**
 * Set by the action screen while it is shown.
 */
public interface ArLorbenorActionInterface {
    void onFinishRequested();
}
