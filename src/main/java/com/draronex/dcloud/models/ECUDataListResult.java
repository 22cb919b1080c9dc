package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * A page of the ECU files of the device's store.
 */
public class ECUDataListResult implements Serializable {

    private List<EcuFile> ecuFiles;

    public List<EcuFile> getEcuFiles() {
        return ecuFiles;
    }

    public void setEcuFiles(List<EcuFile> ecuFiles) {
        this.ecuFiles = ecuFiles;
    }

    public static class EcuFile implements Serializable {

        public String FileName;

        /**
         * Download URL of the file.
         */
        public String FileUrl;

        public long FileSize;

        /**
         * Set on the device when a local copy of the file is present.
         */
        public boolean localExists;
    }
}
