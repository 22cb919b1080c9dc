package com.draronex.diagnostic.dpack;

import android.content.Context;

import com.draronex.diagnostic.dpack.cache.FilePackageCacheEx;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;

/**
 * Builds the package caches.
 */
public class PackageCacheFactory {

    /**
     * A cache of the packages installed under the package root, with texts in the culture; it
     * holds them on return.
     */
    public static IPackageCache buildFilePackageCacheEx(String culture, Context context) {
        IPackageCache cache = new FilePackageCacheEx(culture, DiagnosticPackageFileManager.getInstalledPackageRoot(context));
        cache.init();
        return cache;
    }
}
