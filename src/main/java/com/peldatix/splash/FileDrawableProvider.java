package com.peldatix.splash;

import android.graphics.drawable.Drawable;

/**
 * Loads frames from files; the name is the file's path.
 */
public class FileDrawableProvider extends DrawableProvider {

    @Override
    public Drawable getDrawable(String name) {
        return Drawable.createFromPath(name);
    }
}
