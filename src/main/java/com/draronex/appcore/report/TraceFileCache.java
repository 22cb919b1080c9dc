/*
 * Keeps one shared, synchronized list of pending trace paths per root string. The list is loaded
 * from the JSON file when the instance is first created, and the whole list is written back after
 * every change that actually alters it. Instances come only from getInstance, so every user of the
 * same root string shares one list and one file.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trace files under one trace root that are still to be uploaded. The list is kept as a JSON
 * array of paths in "&lt;root&gt;/tracecache.json", so it survives a restart.
 */
public class TraceFileCache {
    private static final String CACHE_FILE = "tracecache.json";
    /**
     * Keyed by the exact root string passed to getInstance; instances are never removed.
     */
    private static final Map<String, TraceFileCache> instances = new HashMap<>();

    private final String cacheFile;
    private final List<String> items;

    private TraceFileCache(String root) {
        this.cacheFile = root + File.separator + CACHE_FILE;
        this.items = new ArrayList<>();
        File file = new File(cacheFile);
        // A missing, empty or unparseable file leaves the list empty, and the next change then
        // writes the file from that empty start.
        if (file.exists()) {
            String text = FileUtils.readAllText(file, "UTF-8");
            if (!TextUtils.isEmpty(text)) {
                try {
                    List<String> saved = JSON.parseArray(text, String.class);
                    if (saved != null) {
                        items.addAll(saved);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized TraceFileCache getInstance(String root) {
        TraceFileCache cache = instances.get(root);
        if (cache == null) {
            cache = new TraceFileCache(root);
            instances.put(root, cache);
        }
        return cache;
    }

    /**
     * A copy of the cached paths.
     */
    public synchronized List<String> allItems() {
        return new ArrayList<>(items);
    }

    public synchronized void addItem(String path) {
        // Empty paths and paths already present are ignored, so adding the same path twice stores
        // it once.
        if (TextUtils.isEmpty(path) || items.contains(path)) {
            return;
        }
        items.add(path);
        save();
    }

    public synchronized void removeItem(String path) {
        if (items.remove(path)) {
            save();
        }
    }

    public synchronized void removeItems(List<String> paths) {
        // Saves only when at least one path was removed; a null list, or paths that are not
        // cached, change nothing.
        if (paths != null && items.removeAll(paths)) {
            save();
        }
    }

    private void save() {
        FileUtils.writeFile(cacheFile, JSON.toJSONString(items), false, "UTF-8");
    }
}
