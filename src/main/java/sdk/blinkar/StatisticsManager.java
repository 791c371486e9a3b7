/*
 * Collects usage statistics in one shared instance. startSession opens a Session filled with app,
 * device and locale data, plus location when permission allows. Timing methods and startAction or
 * stopAction add viewing times and timed actions to that session. stopSession queues sessions
 * lasting over 2 epoch units in arraySessions. sendToServer posts each queued session as JSON, and
 * loadingSessions blocks a second post while one is pending. pauseSession closes everything after
 * 10 seconds unless resumeSession runs first.
 */
package sdk.blinkar;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sdk.blinkar.api.Api;
import sdk.blinkar.api.ApiCallBuilder;
import sdk.blinkar.lib.LorbenorUtils;
import sdk.blinkar.lib.Persister;
import sdk.blinkar.lib.ResultInterface;
import sdk.blinkar.lib.Utils;
import sdk.blinkar.lib.UtilsGmsHms;
import sdk.blinkar.models.LatLng;
import sdk.blinkar.models.Marker;
import sdk.blinkar.models.Session;

//singleton that collects sessions and actions and uploads finished sessions
public class StatisticsManager  {


    protected static volatile StatisticsManager ourInstance = new StatisticsManager();

    public static StatisticsManager getInstance(){
        return ourInstance;
    }

    public Persister.PersisterObservableArray persistedSessionList;
    /**
     * Finished sessions waiting for upload; created lazily, and an entry leaves only after a
     * successful response.
     */
    public ArrayList<Session> arraySessions;
    /**
     * Sessions with a request in flight; either callback, success or failure, removes the entry.
     */
    protected ArrayList<Session> loadingSessions;
    /**
     * Kept so resumeSession can restart the same action after a pause closed the session;
     * endAction clears it.
     */
    protected Marker.TargetBean.ActBean lastMarkerAction;

    /**
     * Static and shared by all callers. Null means no session is open, and startBitmapViewing and
     * resumeSession then reopen one from the last values.
     */
    public static Session currentSession;
    /**
     * At most one action is open at a time; startAction ignores new actions until stopAction
     * clears this.
     */
    protected Session.Action currentAction;
    private StatisticsManager(){
        persistedSessionList = new Persister.PersisterObservableArray();
        loadingSessions = new ArrayList<>();
    }

    //last values used to restart a session
    protected Finals.SessionType lastSessionType;
    protected Marker lastMarker;
    protected ArLorbenor lastArLorbenor;
    /**
     * Start of the latest action; startAction passes it to stopAction so an immediately closed
     * action gets a zero duration.
     */
    protected long startLastAction;

    public static String getAppVersion(Activity context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "nd";
    }

    public static String getToken(Activity activity){
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getPushToken(Activity activity){
        return "";
    }

    public static String getLanguage(Activity activity){
        // The locale string is split on underscores and the second part is preferred. it_IT gives
        // IT, while a bare en has no index 1, throws, and gives en.
        String[] language = activity.getResources().getConfiguration().locale.toString().split("_");
        try{
            return language[1];
        }catch (Exception e){
            return language[0];
        }
    }

    public static int getDevice(Activity activity){
        int dpi = getDpi(activity);
        // The shorter screen side in dp decides. 411 gives DEVICE_SMARTPHONE's 600, while 0 or
        // anything from 450 up gives DEVICE_TABLET's 700; DEVICE_UNKNOWN is never returned.
        if(dpi>0 && dpi<450)
            return Finals.DeviceType.DEVICE_SMARTPHONE.getValue();
        return Finals.DeviceType.DEVICE_TABLET.getValue();
    }

    public static int getDpi(Activity activity){
        try{
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Gives the shorter screen side in dp, not a density. 1080 by 2340 pixels at density
            // 2.625 gives about 411 by 891, so 411; any failure gives 100.
            float dpWidth  = metrics.widthPixels / metrics.density;
            float dpHeight = metrics.heightPixels / metrics.density;
            return (int) ((dpWidth <dpHeight) ? dpWidth : dpHeight);
        }catch (Exception e){
            return 100;
        }
    }


    public void start(){
        sendToServer();
    }

    public void startSession(final Finals.SessionType sessionType, Marker marker, final ArLorbenor arLorbenor){
        // Queued sessions are flushed first. If a session is already open nothing else happens, so
        // an open session is never replaced.
        sendToServer();
        if(currentSession == null) {
            lastSessionType = sessionType;
            lastMarker = marker;
            lastArLorbenor = arLorbenor;
            final Session newSession = new Session();
            newSession.setStart(LorbenorUtils.getEpoch());
            newSession.setSession_type(sessionType.ordinal());
            newSession.setTarget_name(marker.getTarget().getN());
            newSession.setToken(getToken(arLorbenor.context));
            newSession.setMtype(marker.getTargetType().ordinal());
            newSession.setApp_version(getAppVersion(arLorbenor.context));
            newSession.setAid(ArLorbenor.getInstance().initParams.getIdApp());
            newSession.setLan(getLanguage(arLorbenor.context));
            newSession.setDpi(getDpi(arLorbenor.context));
            // When the locale has no country, the whole locale in upper case is used; for example,
            // en gives EN.
            if (Utils.isNullOrWhiteSpaces(Locale.getDefault().getCountry()))
                newSession.setCountry(Locale.getDefault().toString().toUpperCase());
            else
                newSession.setCountry(Locale.getDefault().getCountry());

            if (ActivityCompat.checkSelfPermission(arLorbenor.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(arLorbenor.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                // The location may arrive after this method returns and is written into the same
                // object, which by then is currentSession. A geocoding IOException keeps the
                // coordinates but leaves the locale country in place.
                UtilsGmsHms.getGmsHmsLocation(arLorbenor.context, new ResultInterface() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        if (success) {
                            Location location = (Location) result;
                            if (location != null) {
                                newSession.setLat(location.getLatitude());
                                newSession.setLon(location.getLongitude());

                                try {
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    newSession.setCountry(Utils.getCountry(latLng, arLorbenor.context));
                                    newSession.setCap(Utils.getPostalCode(latLng, arLorbenor.context));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
            }
            currentSession = newSession;

        }

    }

    public void startBitmapViewing(){
        //init currentSession if it is null
        if(currentSession==null)
            startSession(lastSessionType, lastMarker, lastArLorbenor);

        // A zero start_bitmap means not yet set, so only the first call records the time.
        if(currentSession.getStart_bitmap()==0)
            currentSession.setStart_bitmap(LorbenorUtils.getEpoch());

    }

    public void stopVideoViewing(){
        if(currentSession!=null && currentSession.getSpent_video() == 0)
            StatisticsManager.currentSession.setSpent_video(LorbenorUtils.getEpoch()- currentSession.getStart());
    }
    private void stopBitmapViewing(){
        if(currentSession.getSpent_bitmap()==0)
            currentSession.setSpent_bitmap(LorbenorUtils.getEpoch() - currentSession.getStart_bitmap());
    }



    public void stopSession(long currentEpoch){

        if(currentSession!=null){
            // A session that never showed a bitmap records video time from the session start;
            // otherwise bitmap time is measured from start_bitmap.
            if (currentSession.getStart_bitmap()==0)
                stopVideoViewing();
            else
                stopBitmapViewing();

            currentSession.setEnd(currentEpoch);

            // Only sessions longer than 2 epoch units are kept: start 100 with end 102 is dropped,
            // while end 103 is queued.
            if((currentSession.getEnd() - currentSession.getStart())>2) {
                if (arraySessions == null)
                    arraySessions = new ArrayList<>();
                arraySessions.add(currentSession);
            }

            currentSession = null;
        }
        // Runs even when no session was open, so every stopSession call also retries pending
        // uploads.
        sendToServer();
    }

    //uploads stored sessions that are not already being sent
    public void sendToServer(){
        if(ArLorbenor.getInstance().statisticsAreEnabled && ArLorbenor.endpointIsValid()) {
            if (arraySessions == null)
                arraySessions = new ArrayList<>();
            // Loops over a copy because the response callback removes entries from arraySessions.
            ArrayList<Session> localSession = (ArrayList<Session>) arraySessions.clone();
            for (final Session session : localSession) {
                if (loadingSessions == null)
                    loadingSessions = new ArrayList<>();

                // A session already posted and awaiting its answer is skipped, so each session has
                // at most one request pending.
                if (!loadingSessions.contains(session)) {

                    loadingSessions.add(session);
                    ApiCallBuilder.createCall(Api.class, ArLorbenor.getEndpoint())
                            .postSession((JsonObject) new JsonParser().parse(new Gson().toJson(session)))
                            .enqueue(new Callback<Session>() {
                                @Override
                                public void onResponse(Call<Session> call, Response<Session> response) {
                                    // An error answer leaves the session stored, to be sent again
                                    if (response.isSuccessful())
                                        arraySessions.remove(session);
                                    loadingSessions.remove(session);
                                }

                                @Override
                                public void onFailure(Call<Session> call, Throwable t) {
                                    loadingSessions.remove(session);
                                }
                            });
                }
            }
        }
    }

    //manages start actions (each action needs currentSession)
    public void startAction(Marker.TargetBean.ActBean markerAction){
        //required resumingSession
        lastMarkerAction = markerAction;
        // Makes sure a session is open. When resumeSession has to reopen one, it calls startAction
        // with lastMarkerAction, which is this same action. currentAction may therefore already be
        // set when the check below runs.
        resumeSession();
        if(currentAction==null) {
            currentAction = new Session.Action(markerAction);
            startLastAction = currentAction.getStart();

            //these actions (and mailto:/tel: links) are closed right away
            switch (markerAction.getActionType()){
                case OPENLINK:
                    if(markerAction.getArg()!=null) {
                        // A null argument list, or a first argument starting with mailto: or tel:,
                        // falls through to the immediate close; any other link stays open until
                        // stopAction.
                        if (!(markerAction.getArg().get(0)).startsWith("mailto:") && !(markerAction.getArg().get(0)).startsWith("tel:"))
                            break;
                    }

                case ACTPLAYVIDEOAR:
                case OPENEXTAPP:
                case SAVEINPHOTOS:
                case OPENEXTBROWSE:
                    //stop current action without updating it
                    stopAction(startLastAction);
                    break;
            }

        }
    }

    //manages stop action, stop action has saving duration time, and updates current session when not null
    public void stopAction(long currentEpoch){
        // Without an open session the action stays pending. The duration is end minus start; for
        // example, start 100 and end 130 give 30.
        if(currentAction != null && currentSession != null){
            currentAction.setTime(currentEpoch - currentAction.getStart());
            currentSession.getActions().add(currentAction);
            currentAction = null;
        }
    }

    //flag made to check if are pending actions
    public boolean hasAction(){
        return (currentAction != null);
    }


    //MANAGES SESSION RUNNING IN BACKGROUND (when less than 10 seconds returns)
    protected boolean paused = false;
    public void pauseSession(){
        paused = true;
        final long pausedTime = LorbenorUtils.getEpoch();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Closes the action and session only if resumeSession has not cleared paused
                // during the 10000 ms. Both take the pause moment as their end, so the waiting
                // time is not counted.
                if(paused) {
                    stopAction(pausedTime);
                    stopSession(pausedTime);
                }
            }
        }, 10000);
    }
    public void resumeSession(){
        if(currentSession == null) {
            // A session closed by the pause timeout is reopened from the last values, together
            // with the last action.
            startSession(lastSessionType, lastMarker, lastArLorbenor);
            if(lastMarkerAction!=null)
                startAction(lastMarkerAction);
        }
        paused = false;
    }


    public void endAction(){
        stopAction(LorbenorUtils.getEpoch());
        // Forgetting the action stops resumeSession from restarting it.
        lastMarkerAction = null;
    }
}
