/*
 * Receives beacon SDK events and passes a one-line description of most of them to
 * ActivityMain.addLog. Notification requests are answered true without looking at the model.
 */
package com.lorbenor.master;

import com.lorbenor.beacotini.interfaces.BeacoTiniListener;
import com.lorbenor.beacotini.models.TiniModel;

import java.util.ArrayList;

//Beacontini Sdk implementation
class BeaconListener implements BeacoTiniListener {

    /**
     * Stored, but only the static addLog is used.
     */
    ActivityMain activity;

    BeaconListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String s) {
        ActivityMain.addLog("onError" + s);
    }

    @Override
    public void onBeaconFound(TiniModel tiniModel) {
        // Beacon discovery logs the model's message, while onMessageReceived logs its content.
        ActivityMain.addLog("onBeaconContentFound " + tiniModel.getMessage());
    }

    @Override
    public void onMessageReceived(TiniModel tiniModel) {
        ActivityMain.addLog("onMessageReceived:" + tiniModel.getContent());
    }

    @Override
    public boolean onNotificationShow(TiniModel tiniModel) {
        // Returns true for every model, whatever its content.
        return true;
    }

    @Override
    public void onOpenMessage(TiniModel tiniModel) {
        ActivityMain.addLog("onOpenMessage");
    }

    @Override
    public void onBeaconsChange(ArrayList<TiniModel> beacons) {
        // beacons must not be null, since size() is called on it.
        ActivityMain.addLog("onBeaconFound: Size List = " + beacons.size());
    }
}
