package sdk.blinkar.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of the markers call: the names of the markers still active for the app.
 */
public class ResponseMarkers {
    @Expose
    @SerializedName("active_markers")
    private ArrayList<String> activeMarkerList;

    public ArrayList<String> getActiveMarkerList() {
        return activeMarkerList;
    }
}
