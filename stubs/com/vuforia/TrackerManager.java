package com.vuforia;

import java.util.HashMap;

/**
 * Stand-in for the Vuforia tracker manager: it creates, hands out and drops one tracker per type.
 * Only the object tracker type exists.
 */
public class TrackerManager {

    private static final TrackerManager instance = new TrackerManager();

    private final HashMap<Type, Tracker> trackers = new HashMap<>();

    public static TrackerManager getInstance() {
        return instance;
    }

    public synchronized Tracker initTracker(Type type) {
        if (type != ObjectTracker.getClassType())
            return null;
        Tracker tracker = trackers.get(type);
        if (tracker == null) {
            tracker = new ObjectTracker();
            trackers.put(type, tracker);
        }
        return tracker;
    }

    public synchronized Tracker getTracker(Type type) {
        return trackers.get(type);
    }

    public synchronized boolean deinitTracker(Type type) {
        return trackers.remove(type) != null;
    }
}
