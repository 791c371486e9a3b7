package sdk.blinkar.ar.ArApplication;

import com.vuforia.State;

/**
 * The steps an AR session asks of its owner. ArApplicationSession calls them in order: init,
 * load, start on the way up; stop, unload, deinit on the way down. Each do method reports
 * whether its step worked.
 */
public interface ArApplicationControl {

    // Initializes the trackers
    boolean doInitTrackers();

    // Loads the tracker data sets
    boolean doLoadTrackersData();

    // Starts the trackers
    boolean doStartTrackers();

    // Stops the trackers
    boolean doStopTrackers();

    // Destroys the tracker data sets
    boolean doUnloadTrackersData();

    // Deinitializes the trackers
    boolean doDeinitTrackers();

    // Called when the session init has ended: null on success, otherwise the failure
    void onInitARDone(ArApplicationException e);

    // Called for every tracking update while the session runs
    void onVuforiaUpdate(State state);
}
