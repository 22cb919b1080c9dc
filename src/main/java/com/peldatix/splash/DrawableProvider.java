package com.peldatix.splash;

import android.graphics.drawable.Drawable;

/**
 * Gives the splash animation its frames by name.
 */
public abstract class DrawableProvider {

    /**
     * @return the frame, null when it cannot be loaded
     */
    public abstract Drawable getDrawable(String name);
}
