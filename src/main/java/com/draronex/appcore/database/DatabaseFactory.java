package com.draronex.appcore.database;

import com.draronex.diagnostic.fwcom.ContextHolder;

/**
 * Holds the single application database shared by every DatabaseManager.
 */
public class DatabaseFactory {
    private static ApplicationDatabase instance;

    public static synchronized ApplicationDatabase getInstance() {
        if (instance == null) {
            instance = new ApplicationDatabase(ContextHolder.getContext());
        }
        return instance;
    }
}
