// Stand-in for the push service SDK (it.lorbenor.sdkpush): result of a PushRum call.
package it.lorbenor.sdkpush.models;

public interface PushRumApiListener {

    void onSuccess();

    void onError(String s);
}
