/*
 * Models one tracked session: identifiers, device and locale data, timing values and a list of
 * Actions, written by Gson under the @SerializedName keys. tempAction and Action.start carry no
 * @Expose. An action is opened with createTempAction and moved into the list by closeAction, which
 * does nothing when none is open. Two sessions are equal when start and target_name match,
 * whatever their actions.
 */
package sdk.blinkar.models;

import android.app.Activity;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import sdk.blinkar.Finals;
import sdk.blinkar.StatisticsManager;
import sdk.blinkar.lib.LorbenorUtils;

public class Session {
    @Expose
    @SerializedName("aid")
    private int aid;
    @Expose
    @SerializedName("mtype")
    private int mtype;
    @Expose
    @SerializedName("session_type")
    private int session_type;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("target_name")
    private String target_name;
    @Expose
    @SerializedName("app_version")
    private String app_version;
    @Expose
    @SerializedName("lan")
    private String lan;
    /**
     * The no-arg constructor sets -1 to mark dpi as not yet known; the Activity constructor reads
     * it from StatisticsManager.
     */
    @Expose
    @SerializedName("dpi")
    private int dpi;
    @Expose
    @SerializedName("dev")
    private int dev;
    @Expose
    @SerializedName("devn")
    private String devn;
    @Expose
    @SerializedName("vos")
    private String vos;
    /**
     * Part of the identity used by equals and hashCode, so changing it while the session is a
     * HashSet member or HashMap key makes the entry unreachable.
     */
    @Expose
    @SerializedName("start")
    private long start;
    @Expose
    @SerializedName("start_bitmap")
    private long start_bitmap;
    @Expose
    @SerializedName("end")
    private long end;
    @Expose
    @SerializedName("spent_video")
    private float spent_video;
    @Expose
    @SerializedName("spent_bitmap")
    private float spent_bitmap;
    @Expose
    @SerializedName("actions")
    private ArrayList<Action> actions;
    @Expose
    @SerializedName("lat")
    private double lat;
    @Expose
    @SerializedName("lon")
    private double lon;
    /**
     * Both constructors start cap at "00000" and country at "XX"; they keep those values until the
     * setters replace them.
     */
    @Expose
    @SerializedName("cap")
    private String cap;

    @Expose
    @SerializedName("country")
    private String country;

    /**
     * Holds at most one open action between createTempAction and closeAction.
     */
    private Action tempAction;

    /**
     * Used where no Activity is at hand: token, lan and app_version stay null, dev is
     * DEVICE_UNKNOWN and dpi is -1.
     */
    public Session() {
        this.actions = new ArrayList<>();
        this.dev = Finals.DeviceType.DEVICE_UNKNOWN.getValue();
        this.dpi = -1;
        this.vos = "Ver. " + Build.VERSION.RELEASE + " API-" + Build.VERSION.SDK_INT;
        this.tempAction = null;
        this.cap = "00000";
        this.country = "XX";
        // Manufacturer and model joined by one space, read from Build at construction.
        this.devn = Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Fills token, app version, dpi, language and device type from StatisticsManager using the
     * activity, with the same cap and country defaults as the no-arg constructor.
     */
    private Session(Activity activity, int aid, int mtype, int session_type, String target_name) {
        this.aid = aid;
        this.token = StatisticsManager.getToken(activity);
        this.mtype = mtype;
        this.session_type = session_type;
        this.target_name = target_name;
        this.app_version = StatisticsManager.getAppVersion(activity);
        this.actions = new ArrayList<>();
        this.dpi = StatisticsManager.getDpi(activity);
        this.vos = "Ver. " + Build.VERSION.RELEASE + " API-" + Build.VERSION.SDK_INT;
        this.lan = StatisticsManager.getLanguage(activity);
        this.tempAction = null;
        this.cap = "00000";
        this.country = "XX";
        this.devn = Build.MANUFACTURER + " " + Build.MODEL;
        this.dev = StatisticsManager.getDevice(activity);

    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public int getMtype() {
        return mtype;
    }

    public void setMtype(int mtype) {
        this.mtype = mtype;
    }

    public int getSession_type() {
        return session_type;
    }

    public void setSession_type(int session_type) {
        this.session_type = session_type;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStart_bitmap() {
        return start_bitmap;
    }

    public void setStart_bitmap(long start_bitmap) {
        this.start_bitmap = start_bitmap;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public float getSpent_video() {
        return spent_video;
    }

    public void setSpent_video(float spent_video) {
        this.spent_video = spent_video;
    }

    public float getSpent_bitmap() {
        return spent_bitmap;
    }

    public void setSpent_bitmap(float spent_bitmap) {
        this.spent_bitmap = spent_bitmap;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTarget_name() {
        return target_name;
    }

    public void setTarget_name(String target_name) {
        this.target_name = target_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    /**
     * Returns the list itself, so changes made by the caller show up in this session and in its
     * serialized actions.
     */
    public ArrayList<Action> getActions() {
        return actions;
    }

    /**
     * Passing null makes the next closeAction with an open action throw NullPointerException when
     * it adds to the list.
     */
    public void setActions(ArrayList<Action> actions) {
        this.actions = actions;
    }

    public int getDev() {
        return dev;
    }

    public void setDev(int dev) {
        this.dev = dev;
    }

    public String getDevn() {
        return devn;
    }

    public void setDevn(String devn) {
        this.devn = devn;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public String getVos() {
        return vos;
    }

    public void setVos(String vos) {
        this.vos = vos;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLan() {
        return lan;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public Action getTempAction() {
        return tempAction;
    }

    public void setTempAction(Action tempAction) {
        this.tempAction = tempAction;
    }

    /**
     * Replaces any open action without closing it, so a replaced action never reaches actions.
     */
    public void createTempAction(Action action) {
        this.tempAction = action;
    }

    /**
     * Order matters: the end time is applied before the action is stored, and tempAction is
     * cleared afterwards so a second call adds nothing.
     */
    public void closeAction(long endActionTime) {
        if (tempAction != null) {
            tempAction.setTimeByEndValue(endActionTime);
            addAction(tempAction);
            tempAction = null;
        }
    }

    private void addAction(Action action) {
        actions.add(action);
    }

    @Override
    public String toString() {
        // Lists only ids and timing values; token, location and actions are left out.
        return "aid:" + this.aid + " start" + this.start + " end " + this.end + " start bitmap" + this.start_bitmap +
                " spent video " + this.spent_video + " spent bitmap: " + this.spent_bitmap;
    }

    /**
     * Compares only start and target_name; two null target names count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Session session = (Session) o;

        if (start != session.start) return false;
        return target_name != null ? target_name.equals(session.target_name) : session.target_name == null;

    }

    @Override
    public int hashCode() {
        // Matches equals by mixing only target_name and start; the 64-bit start is folded into an
        // int by XORing its high and low halves, e.g. 0x100000002 gives 1 ^ 2 = 3.
        int result = target_name != null ? target_name.hashCode() : 0;
        result = 31 * result + (int) (start ^ (start >>> 32));
        return result;
    }

    /**
     * Static nested class, so an Action can be built without a Session.
     */
    public static class Action {
        @Expose
        @SerializedName("aid")
        private int aid;
        @Expose
        @SerializedName("atype")
        private int atype;
        @Expose
        @SerializedName("time")
        private long time;
        @Expose
        @SerializedName("x")
        private float x;
        @Expose
        @SerializedName("y")
        private float y;

        private long start;

        public Action(Marker.TargetBean.ActBean action) {
            this.aid = action.getAid();
            // Stores the enum ordinal, so reordering ActionType's constants changes the numbers
            // recorded for existing action types.
            this.atype = action.getActionType().ordinal();
            this.start = LorbenorUtils.getEpoch();
            this.x = action.getX();
            this.y = action.getY();
        }

        private Action(int aid, int type, float x, float y) {
            this.aid = aid;
            this.atype = type;
            this.x = x;
            this.y = y;

            this.start = System.currentTimeMillis();
        }

        public int getAid() {
            return aid;
        }

        public void setAid(int aid) {
            this.aid = aid;
        }

        public int getAtype() {
            return atype;
        }

        public void setAtype(int atype) {
            this.atype = atype;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public void setTimeByEndValue(long endTime) {
        }

        @Override
        public String toString() {
            // Leaves out start.
            return "action id: " + aid + " atype:" + atype + " x: " + x + " y: " + y + " time: " + time;
        }
    }
}
