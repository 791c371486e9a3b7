package com.vuforia;

import java.io.File;

/**
 * Stand-in for a Vuforia device data set: load succeeds when the data set's XML file exists.
 */
public class DataSet {

    public static final class STORAGE_TYPE {
        public static final int STORAGE_ABSOLUTE = 2;
    }

    public boolean load(String path, int storageType) {
        return path != null && new File(path).isFile();
    }
}
