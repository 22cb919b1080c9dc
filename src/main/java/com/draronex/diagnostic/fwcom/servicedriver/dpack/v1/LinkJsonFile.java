package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A package's link.json (UTF-8): one object or an array of objects, each with "path" (the linked
 * package, whose last segment is its id) and "menu" (the menu path to open there, an array of
 * texts or one text). A missing or unreadable file has no items.
 */
public class LinkJsonFile {
    private static final String TAG = "LinkJsonFile";

    private final List<LinkJsonItem> items = new ArrayList<LinkJsonItem>();

    public LinkJsonFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        try {
            String text = FileUtils.readAllText(file, "UTF-8");
            text = text == null ? "" : text.trim();
            if (text.startsWith("[")) {
                JSONArray array = JSON.parseArray(text);
                for (int i = 0; i < array.size(); i++) {
                    addItem(array.getJSONObject(i));
                }
            } else if (text.startsWith("{")) {
                addItem(JSON.parseObject(text));
            }
        } catch (Exception e) {
            Log.e(TAG, "unreadable " + path + ": " + e.getMessage());
        }
    }

    private void addItem(JSONObject object) {
        if (object == null) {
            return;
        }
        String[] menu = null;
        Object value = object.get("menu");
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            menu = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                menu[i] = array.getString(i);
            }
        } else if (value != null) {
            menu = new String[]{value.toString()};
        }
        items.add(new LinkJsonItem(object.getString("path"), menu));
    }

    /**
     * The entry that links the package with this id; null when there is none.
     */
    public LinkJsonItem getItemByPackageId(String packageId) {
        if (packageId == null) {
            return null;
        }
        for (LinkJsonItem item : items) {
            if (packageId.equalsIgnoreCase(item.getPackageId())) {
                return item;
            }
        }
        return null;
    }
}
