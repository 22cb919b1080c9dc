package com.draronex.diagnostic.fs.manager;

import java.io.File;
import java.io.Serializable;

/**
 * Storage node
 * One file or directory as the storage browser shows it.
 */
public class iNode implements Serializable {
    public String name;
    public String path;
    public boolean directory;
    /**
     * Bytes; 0 for a directory
     */
    public long size;
    public long lastModified;
    /**
     * The directory's nodes when listed recursively, else null
     */
    public iNode[] children;

    static iNode of(File file) {
        iNode node = new iNode();
        node.name = file.getName();
        node.path = file.getAbsolutePath();
        node.directory = file.isDirectory();
        node.size = node.directory ? 0 : file.length();
        node.lastModified = file.lastModified();
        return node;
    }
}
