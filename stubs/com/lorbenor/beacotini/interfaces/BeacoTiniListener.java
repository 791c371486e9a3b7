// Stand-in for the beacon SDK (com.lorbenor.beacotini): callbacks of the beacon service.
package com.lorbenor.beacotini.interfaces;

import com.lorbenor.beacotini.models.TiniModel;

import java.util.ArrayList;

public interface BeacoTiniListener {

    void onError(String s);

    void onBeaconFound(TiniModel tiniModel);

    void onMessageReceived(TiniModel tiniModel);

    /**
     * Asked before a beacon's notification shows; false suppresses it.
     */
    boolean onNotificationShow(TiniModel tiniModel);

    void onOpenMessage(TiniModel tiniModel);

    void onBeaconsChange(ArrayList<TiniModel> beacons);
}
