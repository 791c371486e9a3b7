/*
 * Shows audio SDK initialisation errors as a short toast on the activity, and ignores the ready
 * notice.
 */
package com.lorbenor.master;

import android.widget.Toast;

import sdk.blinkar.audiorecognition.AudioInitListener;

//AR-Audio Sdk
class AudioInitErrorListener implements AudioInitListener {

    ActivityMain activity;

    AudioInitErrorListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String s) {
        // Uses mActivity, which onCreate sets before this listener is created.
        Toast.makeText(activity.mActivity, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReady() {

    }
}
