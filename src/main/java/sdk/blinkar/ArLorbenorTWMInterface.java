package sdk.blinkar;

/**
 * Set by the take-with-me screen while it is shown.
 */
public interface ArLorbenorTWMInterface {
    void onFinishRequested();
}
