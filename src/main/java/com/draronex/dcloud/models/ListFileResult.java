package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * One folder of the ECU data store: its sub-folders (commonPrefixes, each ending with "/") and its
 * files.
 */
public class ListFileResult implements Serializable {

    public String parent_abs_path;

    public List<String> commonPrefixes;

    public String marker;

    public int maxKeys;

    public String nextMarker;

    public List<ObjectSummary> objectSummaries;

    public static class ObjectSummary implements Serializable {

        /**
         * Path of the file in the store, e.g. "bmw/e90/dme.bin".
         */
        public String key;

        public long size;

        /**
         * Milliseconds since the epoch.
         */
        public long lastModified;

        /**
         * Set on the device when a local copy of the file is present.
         */
        public boolean localExists;
    }
}
