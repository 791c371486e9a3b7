package sdk.blinkar.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Position sent with the device info. Fields stay unset (null or 0) until a location is found.
 */
public class Geo {
    @Expose
    @SerializedName("cap")
    private String cap;
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("lat")
    private double lat;
    @Expose
    @SerializedName("lon")
    private double lon;

    public void setCap(String cap) {
        this.cap = cap;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
