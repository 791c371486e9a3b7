/*
 * Model carrying a single device id, written by Gson under the "device_id" key and extending
 * Persister.PersisterObservable.
 */
package sdk.blinkar.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sdk.blinkar.lib.Persister;

public class BasicInfo extends Persister.PersisterObservable {
    @Expose
    @SerializedName("device_id")
    protected String deviceId;

    public BasicInfo() {

    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
