package com.vuforia;

import java.io.File;

/**
 * Stand-in for a Vuforia device data set: load succeeds when the data set's XML file exists.
 */
public class DataSet {

    public static final class STORAGE_TYPE {
        public static final int STORAGE_APP = 0;
        public static final int STORAGE_APPRESOURCE = 1;
        public static final int STORAGE_ABSOLUTE = 2;
    }

    private String path;

    public boolean load(String path, int storageType) {
        if (path == null || !new File(path).isFile())
            return false;
        this.path = path;
        return true;
    }
}
