/*
 * Holds one local backup folder listing as filled by the backup search: the folder's path, its
 * subfolders by path and name, and its files with path, name and size.
 */
package com.draronex.appcore.ecudata;

import java.util.ArrayList;
import java.util.List;

public class EcuDataLocalModel {

    public List<Dir> dirs = new ArrayList<Dir>();
    public List<EcuFile> files = new ArrayList<EcuFile>();
    public String parentPath;

    public static class Dir{
        public String path;
        public String dirName;
    }

    public static class EcuFile{
        public String filePath;
        public String fileName;
        public long size;
    }
}
