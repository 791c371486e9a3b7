/*
 * Builds an initialization payload: a timestamp in seconds plus a DeviceInfo filled from the
 * Activity, the build constants and the ArLorbenor instance. The constructor is private, so code
 * outside the class gets instances from the static initialize. It fills the plain fields on the
 * calling thread and copies the token into ad_token on an AsyncTask's background thread. Back on
 * the main thread it tries to attach a location-based Geo, then hands the same object to the
 * InitializeInterface callback. The callback's boolean says whether a location fix was obtained;
 * the request object goes with both true and false.
 */
package sdk.blinkar.models;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import sdk.blinkar.ArLorbenor;
import sdk.blinkar.StatisticsManager;
import sdk.blinkar.lib.ResultInterface;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.lib.UtilsGmsHms;

public class InitRequest {
    /**
     * Epoch time in whole seconds; initialize divides milliseconds by 1000, truncating, so 12999
     * ms becomes 12.
     */
    @Expose
    @SerializedName("timestamp")
    private long timestamp;
    /**
     * Created by the constructor, so initialize can assign DeviceInfo fields straight away without
     * a null check.
     */
    @SerializedName("device_info")
    @Expose
    private DeviceInfo device_info;

    /**
     * Private, so outside this class `new` cannot be used and initialize is the factory that fills
     * the fields.
     */
    private InitRequest() {
        this.device_info = new DeviceInfo();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public DeviceInfo getDevice_info() {
        return device_info;
    }

    public void setDevice_info(DeviceInfo device_info) {
        this.device_info = device_info;
    }

    /**
     * Must be called on the main thread, because AsyncTask.execute requires it and the permission
     * check and location request run in onPostExecute there. The result reaches
     * initializeInterface only after that asynchronous work, and the activity is used again inside
     * the location callback.
     */
    public static void initialize(Activity activity, final InitializeInterface initializeInterface) {
        final InitRequest result = new InitRequest();
        result.timestamp = System.currentTimeMillis() / 1000;
        result.device_info.lang = StatisticsManager.getLanguage(activity);
        result.device_info.os_type = "Android";
        result.device_info.model = Utils.getDeviceModel();
        result.device_info.sdk_version = ArLorbenor.getCurrentLorbenorSDKVersion();
        // Same "Ver. <release> API-<sdk int>" format that Session.vos uses, built from the running
        // device's build constants.
        result.device_info.os_version = "Ver. " + Build.VERSION.RELEASE + " API-" + Build.VERSION.SDK_INT;
        result.device_info.app_package = activity.getApplicationContext().getPackageName();
        // The token is the device id from the ArLorbenor instance; ad_token copies it below.
        result.device_info.token = ArLorbenor.getInstance().getDeviceId();

        // The background step only copies token into ad_token; the Geo and permission work waits
        // for onPostExecute so it runs on the main thread with the token already set.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The device token doubles as the advertising token
                    result.device_info.ad_token = result.device_info.token;
                } catch (Exception e) {
                    result.device_info.ad_token = result.device_info.token;
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A fresh Geo is attached before any check, so geo is non-null in the result even
                // when permission is missing or no fix arrives; its values then stay as a new Geo
                // leaves them.
                result.device_info.geo = new Geo();
                try {
                    // Both fine and coarse location must be granted; if either is denied the
                    // callback gets false at once and no location request is made.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        UtilsGmsHms.getGmsHmsLocation(activity, new ResultInterface() {
                            @Override
                            public void onResult(boolean success, Object obj) {
                                if (success) {
                                    // obj is cast to Location, so on success the helper must
                                    // deliver a Location or this line throws ClassCastException.
                                    Location location = (Location) obj;
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    // A coordinate of exactly zero on either axis counts as no
                                    // usable fix: for (0.0, 12.5) the lookups are skipped and geo
                                    // keeps its fresh values, yet true is still reported below.
                                    if (latLng.getLatitude() != 0 && latLng.getLongitude() != 0) {
                                        // An IOException from the lookups is only printed, and
                                        // success is still reported. Lat and lon are set first,
                                        // so a failing lookup leaves them set and only cap or
                                        // country unset.
                                        try {
                                            result.device_info.geo.setLat(latLng.getLatitude());
                                            result.device_info.geo.setLon(latLng.getLongitude());
                                            result.device_info.geo.setCap(Utils.getPostalCode(latLng, activity));
                                            result.device_info.geo.setCountry(Utils.getCountry(latLng, activity));
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    initializeInterface.onInitialized(true, result);
                                } else {
                                    // A failed location request reports false but still passes
                                    // result, whose other device fields are already filled.
                                    initializeInterface.onInitialized(false, result);
                                }
                            }
                        });
                    } else {
                        initializeInterface.onInitialized(false, result);
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException from the permission check or from starting the
                    // location request becomes a false result instead of escaping onPostExecute.
                    initializeInterface.onInitialized(false, result);
                }
                super.onPostExecute(aVoid);
            }
        };
        task.execute();
    }

    public class DeviceInfo {
        @Expose
        @SerializedName("lang")
        private String lang;
        @Expose
        @SerializedName("os_type")
        private String os_type;
        @Expose
        @SerializedName("model")
        private String model;
        @Expose
        @SerializedName("os_version")
        private String os_version;
        @Expose
        @SerializedName("app_package")
        private String app_package;
        @Expose
        @SerializedName("carrier")
        private String carrier;
        @Expose
        @SerializedName("token")
        private String token;
        @Expose
        @SerializedName("geo")
        private Geo geo;
        @Expose
        @SerializedName("sdk_version")
        private String sdk_version;
        @Expose
        @SerializedName("connecion_type")
        private String connecion_type;
        @Expose
        @SerializedName("ad_token")
        private String ad_token;


        public DeviceInfo() {

        }

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public String getOs_type() {
            return os_type;
        }

        public void setOs_type(String os_type) {
            this.os_type = os_type;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getOs_version() {
            return os_version;
        }

        public void setOs_version(String os_version) {
            this.os_version = os_version;
        }

        public String getApp_package() {
            return app_package;
        }

        public void setApp_package(String app_package) {
            this.app_package = app_package;
        }

        public String getCarrier() {
            return carrier;
        }

        public void setCarrier(String carrier) {
            this.carrier = carrier;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public Geo getGeo() {
            return geo;
        }

        public void setGeo(Geo geo) {
            this.geo = geo;
        }

        public String getSdk_version() {
            return sdk_version;
        }

        public void setSdk_version(String sdk_version) {
            this.sdk_version = sdk_version;
        }

        public String getConnecion_type() {
            return connecion_type;
        }

        public void setConnecion_type(String connecion_type) {
            this.connecion_type = connecion_type;
        }

        public String getAd_token() {
            return ad_token;
        }

        public void setAd_token(String ad_token) {
            this.ad_token = ad_token;
        }
    }

}
