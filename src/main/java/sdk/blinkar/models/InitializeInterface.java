package sdk.blinkar.models;

/**
 * Called once by InitRequest.initialize with the filled request. success is false when no
 * location could be added; the request is usable either way.
 */
public interface InitializeInterface {
    void onInitialized(boolean success, InitRequest initRequest);
}
