package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

/**
 * One entry of a package's link.json: the path of a linked package (its last segment is the
 * package id) and the menu path to open in it.
 */
public class LinkJsonItem {
    private final String path;
    private final String[] menu;

    public LinkJsonItem(String path, String[] menu) {
        this.path = path;
        this.menu = menu;
    }

    /**
     * The id of the linked package: the last segment of its path.
     */
    public String getPackageId() {
        if (path == null) {
            return null;
        }
        String value = path.replace('\\', '/');
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value.substring(value.lastIndexOf('/') + 1);
    }

    public String[] getMenu() {
        return menu;
    }
}
