package sdk.blinkar.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.Persister;

/**
 * Answer of the startup call: the markers the app tracks on the device. It is persisted, and
 * offline markers found on disk are added to the same list. The list starts empty, before any
 * startup list is read.
 */
public class Startup extends Persister.PersisterObservable {
    @Expose
    @SerializedName("markers")
    private ArrayList<MarkersBean> markers = new ArrayList<>();

    public Startup() {

    }

    public ArrayList<MarkersBean> getMarkers() {
        return markers;
    }

    public void setMarkers(ArrayList<MarkersBean> markers) {
        this.markers = markers;
    }

    /**
     * A startup marker. Those sent by the server are online and carry the url of their zip;
     * those found offline are built from their title alone. Two beans are equal when their
     * titles are equal.
     */
    public static class MarkersBean {
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("url")
        private String url;
        @Expose
        @SerializedName("online")
        private boolean onLine;
        @Expose
        @SerializedName("marker")
        private Marker marker;

        public MarkersBean(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public boolean isOnLine() {
            return onLine;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        /**
         * True when the marker's tracking data (its xml in the data folder) is on disk.
         */
        public boolean hasOfflineFiles(Context context) {
            return LorbenorUtils.getMarkerXmlFile(title, context).exists();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MarkersBean that = (MarkersBean) o;
            return title != null ? title.equals(that.title) : that.title == null;
        }

        @Override
        public int hashCode() {
            return title != null ? title.hashCode() : 0;
        }
    }
}
