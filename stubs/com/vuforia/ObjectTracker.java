/*
 * Tracks activated data sets in one list, which getActiveDataSets returns as is; a set activates
 * only once and is destroyed only while inactive.
 */
package com.vuforia;

/**
 * Stand-in for the Vuforia object tracker: it keeps the data sets created and activated on it
 * and owns one target finder.
 */
public class ObjectTracker extends Tracker {

    private static final Type TYPE = new Type();

    private final DataSetList activeDataSets = new DataSetList();
    private final TargetFinder targetFinder = new TargetFinder();

    public static Type getClassType() {
        return TYPE;
    }

    public DataSet createDataSet() {
        return new DataSet();
    }

    public synchronized boolean destroyDataSet(DataSet dataSet) {
        if (activeDataSets.contains(dataSet))
            return false;
        return true;
    }

    public synchronized boolean activateDataSet(DataSet dataSet) {
        if (dataSet == null || activeDataSets.contains(dataSet))
            return false;
        activeDataSets.add(dataSet);
        return true;
    }

    public synchronized boolean deactivateDataSet(DataSet dataSet) {
        return activeDataSets.remove(dataSet);
    }

    public synchronized DataSetList getActiveDataSets() {
        return activeDataSets;
    }

    public TargetFinder getTargetFinder() {
        return targetFinder;
    }
}
