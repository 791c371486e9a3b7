/*
 * Turns local broadcasts and direct calls into Firebase Analytics SELECT_CONTENT events. start
 * must run before any logging, because it sets firebaseAnalytics and the stored context; until
 * then, logEvent throws NullPointerException. The receiver reads the "domain", "name" and "arg"
 * extras, while the public logEvent fixes the group to "APP". Both paths end in private overloads
 * that put only non-blank values into the Bundle, so GROUP_ID, CONTENT_TYPE and a String ITEM_ID
 * may be missing from an event.
 */
package sdk.blinkar.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BlkAnalytics {

    private FirebaseAnalytics firebaseAnalytics;
    private Context context;
    private BroadcastReceiver broadCastReceiver;
    /**
     * Created when the class loads, so getInstance never returns null, even before start.
     */
    private static volatile BlkAnalytics instance = new BlkAnalytics();

    private BlkAnalytics() {}

    public static BlkAnalytics getInstance() {
        return instance;
    }

    /**
     * One receiver instance is registered for three actions, so every action is handled the same
     * way and the action string itself is never logged.
     */
    public void start(Context context){
        this.context = context;

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        broadCastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra becomes "", which isNullOrWhiteSpaces treats as blank, so the
                // event is sent without GROUP_ID or CONTENT_TYPE.
                String domain = intent.hasExtra("domain") ? intent.getStringExtra("domain") : "";
                String name = intent.hasExtra("name") ? intent.getStringExtra("name") : "";

                if (intent.hasExtra("arg")) {
                    // The arg is read as a plain Object so that the runtime type picks the
                    // overload; a value of any other type, such as a Long, sends no event at all.
                    Object arg = intent.getExtras().get("arg");

                    if (arg instanceof Integer){
                        Integer id = (Integer) arg;
                        logEvent(domain, name, id);
                        // The log uses the singleton's stored context rather than the receiver's,
                        // and prints only when the app has the debuggable flag.
                        if (isDebugMode(BlkAnalytics.instance.context)) {
                            Log.e("FIREBASE_BLK", "DOMAIN: " + domain + " NAME: " + name +
                                            " ARG: " + id);
                        }
                    } else if (arg instanceof String) {
                        String id = (String)arg;
                        logEvent(domain, name, id);
                        if (isDebugMode(BlkAnalytics.instance.context)) {
                            Log.e("FIREBASE_BLK", "DOMAIN: " + domain + " NAME: " + name +
                                            " ARG: " + id);
                        }
                    }
                    // Unknown argument... do nothing
                } else {
                    // Casting null to String picks the String overload, which leaves ITEM_ID out
                    // of the bundle.
                    logEvent(domain, name, (String) null);
                    if (isDebugMode(BlkAnalytics.instance.context)) {
                        Log.e("FIREBASE_BLK", "DOMAIN: " + domain + " NAME: " + name +
                                " ARG: " + "null");
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadCastReceiver, new IntentFilter("drs-send-action"));
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadCastReceiver, new IntentFilter("ar-stats-action"));
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadCastReceiver, new IntentFilter("app-select-content-action"));
    }

    /**
     * The name argument becomes the content type and the domain is fixed to "APP". Any
     * non-Integer, non-null id is cast to String and throws ClassCastException if it is another
     * type.
     */
    public void logEvent(String name, Object id){
        // Examples: 5 takes the Integer path and is stored with putInt; "abc" and null take the
        // String path, and null adds no ITEM_ID.
        if (id instanceof Integer) {
            logEvent("APP", name, (Integer) id);
        } else {
            logEvent("APP", name, (String) id);
        }
    }

    private void logEvent(String group, String name, Integer id){
        Bundle bundle = new Bundle();
        if (!isNullOrWhiteSpaces(group)) {
            bundle.putString(FirebaseAnalytics.Param.GROUP_ID, group);
        }
        if (!isNullOrWhiteSpaces(name)) {
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        }
        // This overload is only reached after an instanceof Integer check, so id is never null
        // here and unboxing cannot fail.
        bundle.putInt(FirebaseAnalytics.Param.ITEM_ID, id);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void logEvent(String group, String name, String id){
        Bundle bundle = new Bundle();
        if (!isNullOrWhiteSpaces(group)) {
            bundle.putString(FirebaseAnalytics.Param.GROUP_ID, group);
        }
        if (!isNullOrWhiteSpaces(name)) {
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        }
        if (!isNullOrWhiteSpaces(id)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        }

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private static boolean isNullOrWhiteSpaces(String s) {
        // Only space characters are removed, so "   " counts as blank but "\t" does not.
        return s == null || s.replaceAll(" ", "").isEmpty();
    }

    private static boolean isDebugMode(Context context) {
        // A null context, meaning start has not run, gives false instead of throwing.
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
