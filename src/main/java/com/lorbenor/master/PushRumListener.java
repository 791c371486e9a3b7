/*
 * Waits for push SDK initialisation to succeed, then registers the device token through a
 * PushRumTokenListener. Init errors are ignored.
 */
package com.lorbenor.master;

import it.lorbenor.sdkpush.PushRum;
import it.lorbenor.sdkpush.models.PushRumApiListener;

//PushRum Sdk implementation
class PushRumListener implements PushRumApiListener {

    ActivityMain activity;
    PushRum pushRum;

    PushRumListener(ActivityMain activity, PushRum pushRum) {
        this.activity = activity;
        this.pushRum = pushRum;
    }

    @Override
    public void onSuccess() {
        // Token registration runs only after initialisation has succeeded.
        pushRum.addToken(new PushRumTokenListener(this));
    }

    @Override
    public void onError(String s) {
    }
}
