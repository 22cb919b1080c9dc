package com.peldatix.splash;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

/**
 * Plays the start frames, sorted by name, as the activity's window background, one every
 * FRAME_INTERVAL ms, and keeps the last frame shown when done. Runs on the main thread.
 */
public class SplashAnimation {
    private static final String TAG = "SplashAnimation";

    private static final int FRAME_INTERVAL = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String[] frames;
    private final DrawableProvider provider;
    private Activity activity;
    private int index;
    /**
     * How long the first frame stays the first time the animation is played, -1 for the interval
     */
    private int firstTimeFirstFrameInterval = -1;
    private boolean played;
    private Drawable lastFrame;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (index >= frames.length) {
                return;
            }
            int delay = FRAME_INTERVAL;
            if (index == 0 && !played && firstTimeFirstFrameInterval >= 0) {
                delay = firstTimeFirstFrameInterval;
            }
            show(frames[index]);
            index++;
            if (index < frames.length) {
                handler.postDelayed(this, delay);
            } else {
                played = true;
            }
        }
    };

    public SplashAnimation(Activity activity, String[] frames, DrawableProvider provider) {
        this.activity = activity;
        this.frames = frames == null ? new String[0] : frames.clone();
        Arrays.sort(this.frames);
        this.provider = provider;
    }

    /**
     * Plays on another activity (the one that replaced the first).
     */
    public void changeActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFirstTimeFirstFrameInterval(int interval) {
        this.firstTimeFirstFrameInterval = interval;
    }

    /**
     * Plays from the first frame.
     */
    public void start() {
        handler.removeCallbacks(next);
        index = 0;
        handler.post(next);
    }

    /**
     * Stops at the current frame.
     */
    public void pause() {
        handler.removeCallbacks(next);
    }

    /**
     * Stops and shows the last frame.
     */
    public void stop() {
        handler.removeCallbacks(next);
        if (index < frames.length && frames.length > 0) {
            index = frames.length;
            show(frames[frames.length - 1]);
            played = true;
        }
    }

    /**
     * Lets go of the last frame shown; the window keeps drawing it until its background changes.
     */
    public void closeLastFrameStream() {
        lastFrame = null;
    }

    private void show(String frame) {
        Drawable drawable = provider.getDrawable(frame);
        if (drawable == null) {
            Log.e(TAG, "no frame " + frame);
            return;
        }
        lastFrame = drawable;
        if (activity != null && !activity.isFinishing()) {
            activity.getWindow().setBackgroundDrawable(drawable);
        }
    }
}
