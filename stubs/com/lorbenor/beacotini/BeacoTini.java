// Stand-in for the beacon SDK (com.lorbenor.beacotini): entry point of the beacon service. There is no
// Bluetooth scanner here; beaconInRange plays the part of the radio, and the service's answers
// (listener callbacks, the list of visualized beacons) follow from what it was given.
package com.lorbenor.beacotini;

import android.content.Context;

import com.lorbenor.beacotini.interfaces.BeacoTiniListener;
import com.lorbenor.beacotini.models.TiniModel;

import java.util.ArrayList;

public class BeacoTini {

    private static final BeacoTini instance = new BeacoTini();

    private BeacoTiniListener listener;
    private final ArrayList<TiniModel> beaconsInRange = new ArrayList<>();
    private final ArrayList<TiniModel> visualizedBeacons = new ArrayList<>();

    private BeacoTini() {
    }

    public static BeacoTini getInstance() {
        return instance;
    }

    /**
     * Starts the service with its key.
     */
    public void init(Context context, String key, BeacoTiniListener listener) {
        this.listener = listener;
    }

    /**
     * A beacon came in range: it is reported found with its message, the beacon list changes, and
     * when the listener lets its notification show the beacon counts as visualized.
     */
    public void beaconInRange(TiniModel tiniModel) {
        if (listener == null)
            return;
        beaconsInRange.add(tiniModel);
        listener.onBeaconFound(tiniModel);
        listener.onMessageReceived(tiniModel);
        listener.onBeaconsChange(new ArrayList<>(beaconsInRange));
        if (listener.onNotificationShow(tiniModel))
            visualizedBeacons.add(tiniModel);
    }

    /**
     * Beacons whose notification was shown, oldest first.
     */
    public ArrayList<TiniModel> getVisualizedBeacons() {
        return new ArrayList<>(visualizedBeacons);
    }
}
