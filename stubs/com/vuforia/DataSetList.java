/*
 * The tracker's list of active data sets; at returns null for an index out of range.
 */
package com.vuforia;

import java.util.ArrayList;

/**
 * Stand-in for the Vuforia list of active data sets.
 */
public class DataSetList {

    private final ArrayList<DataSet> dataSets = new ArrayList<>();

    public DataSet at(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    boolean contains(DataSet dataSet) {
        return dataSets.contains(dataSet);
    }

    void add(DataSet dataSet) {
        dataSets.add(dataSet);
    }

    boolean remove(DataSet dataSet) {
        return dataSets.remove(dataSet);
    }
}
