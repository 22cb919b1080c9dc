package com.draronex.appcore.recyclerview.csv;

import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The CSV files of the data stream export folder.
 */
public class CsvFileUtil {

    /**
     * Absolute paths of the "*.csv" files in the export folder, newest first; empty when there
     * are none.
     */
    public static List<String> getCsvFiles() {
        List<String> paths = new ArrayList<>();
        String dir = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext());
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return paths;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".csv")) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }
}
