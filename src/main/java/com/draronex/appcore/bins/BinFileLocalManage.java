package com.draronex.appcore.bins;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;

import java.io.File;

/**
 * Keeps the VCI firmware files (*.bin) of the app's assets in files/bins, where the engine and the
 * firmware upgrade look for them: on start each asset bin missing there, or older there than in
 * the assets, is copied over, on the schedule thread.
 */
public class BinFileLocalManage extends FatherBinsManage {

    private static final String TAG = "BinFileLocalManage";
    private static final String BINS_DIR = "bins";
    private static final int MSG_COPY_ASSETS_BINS = 1;

    private final Context context;

    public BinFileLocalManage(ApplicationContext applicationContext) {
        this.context = applicationContext.getContext();
        setBinRootPath(context.getFilesDir().getPath() + File.separator + BINS_DIR);
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        sendScheduleMessage(MSG_COPY_ASSETS_BINS, 0);
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what != MSG_COPY_ASSETS_BINS)
            return;
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list("");
            if (names != null)
                copyAssetsBin2Local(names, assets);
        } catch (Exception e) {
            Log.e(TAG, "copy asset bins failed: " + e.getMessage());
        }
    }
}
