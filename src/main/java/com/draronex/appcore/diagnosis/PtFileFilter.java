/*
 * Accepts files by a semicolon-separated list of wildcard patterns. "*" accepts every entry.
 * Otherwise hidden names are rejected, directories pass, and a regular file passes when its whole
 * name matches any pattern once each "*" becomes a match-anything regex.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public class PtFileFilter implements FileFilter {
    String[] Filters;

    public PtFileFilter(String fileFilter) {
        if(fileFilter.equals("*")) {
            // An empty array makes accept return true for every entry, hidden files included.
            Filters = new String[0];
        } else {
            if(fileFilter.contains(";")) {
                Filters = fileFilter.split(";");
            } else {
                Filters = new String[] { fileFilter };
            }
        }
    }

    @Override
    public boolean accept(File file) {
        if(Filters == null || Filters.length == 0) return true;
        //skip hidden files
        if(file.getName().startsWith(".")) return false;
        if(file.isFile()) {
            boolean valid = false;
            for(String filter : Filters) {
                filter = fixRegexString(filter);
                // matches needs the full name, and other regex characters stay active, so "*.txt"
                // matches "notes.txt" and also "notestxt".
                valid = file.getName().matches(filter);
                if(valid) break;
            }
            return valid;
        }
        return true;
    }

    private String fixRegexString(String regex) {
        if(TextUtils.isEmpty(regex) || regex.equals("*"))
            regex = "[\\s\\S]*";
        else if(regex.indexOf("*") >= 0)
            regex = regex.replace("*", "[\\s\\S]*");
        return regex;
    }
}
