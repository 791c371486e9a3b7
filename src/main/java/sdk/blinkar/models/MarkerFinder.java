package sdk.blinkar.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import sdk.blinkar.ArLorbenor;

/**
 * Request body of markerfinder: which marker is asked for, and by which device and app. upd is the
 * last update the caller holds, 0 for none.
 */
public class MarkerFinder {
    @Expose
    @SerializedName("timestamp")
    private long timestamp;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("upd")
    private int upd;
    @Expose
    @SerializedName("lang")
    private String lang;
    @Expose
    @SerializedName("app_package")
    private String app_package;
    @Expose
    @SerializedName("token")
    private String token;

    /**
     * The token is the device id kept by ArLorbenor, so an init must have run before.
     */
    public MarkerFinder(Context context) {
        // Stored in seconds, as in InitRequest.initialize.
        this.timestamp = System.currentTimeMillis() / 1000;
        this.lang = Locale.getDefault().getLanguage();
        this.app_package = context.getPackageName();
        this.token = ArLorbenor.getInstance().getDeviceId();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpd(int upd) {
        this.upd = upd;
    }
}
