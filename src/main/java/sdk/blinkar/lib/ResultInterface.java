package sdk.blinkar.lib;

/**
 * Generic callback: whether the work succeeded and what it produced.
 */
public interface ResultInterface {
    void onResult(boolean success, Object result);
}
