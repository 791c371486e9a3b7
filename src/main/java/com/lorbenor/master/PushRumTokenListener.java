/*
 * Receives the result of push token registration and ignores both success and error.
 */
package com.lorbenor.master;

import it.lorbenor.sdkpush.models.PushRumApiListener;

class PushRumTokenListener implements PushRumApiListener {

    /**
     * Back-reference to the init listener that requested the token.
     */
    PushRumListener pushRumListener;

    PushRumTokenListener(PushRumListener pushRumListener) {
        this.pushRumListener = pushRumListener;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(String s) {
    }
}
