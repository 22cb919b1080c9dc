/*
 * Loads a Drawable by file name from the "start-anim" assets folder, returning null when the asset
 * cannot be opened or read.
 */
package com.peldatix.splash;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class ResourceOpenDrawableProvider extends DrawableProvider {
    private Context context;
    public final static String PATH_ANIM = "start-anim";

    public ResourceOpenDrawableProvider(Context c) {
        this.context = c;
    }

    @Override
    public Drawable getDrawable(String pic) {
        Drawable get = null;
        SoftReference<Drawable> softRef = null;
        // try-with-resources closes the asset stream once decoding ends, whether it succeeds or
        // throws.
        try (InputStream istr = this.context.getResources().getAssets().open(PATH_ANIM + File.separator + pic)) {
            Drawable tempDrawable = Drawable.createFromStream(istr, "bg");
            // The soft reference is read while tempDrawable still holds the drawable, so get is
            // that same object; createFromStream can itself return null for undecodable data.
            softRef = new SoftReference<>(tempDrawable);
            get = softRef.get();
        } catch (IOException e) {
            e.printStackTrace();
            get = null;
        }
        return get;
    }
}
