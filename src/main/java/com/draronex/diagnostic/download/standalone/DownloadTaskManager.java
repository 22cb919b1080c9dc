package com.draronex.diagnostic.download.standalone;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.download.AdvanceHttpDownloader;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs download tasks in this process, one after the other in the order they were added, and
 * reports them to its listener on the download thread.
 */
public class DownloadTaskManager {
    private static final String TAG = "DownloadTaskManager";

    private final IDownloadTaskListener listener;
    private final ExecutorService executor;

    public DownloadTaskManager(IDownloadTaskListener listener) {
        this.listener = listener;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Queues a task; false when it has no URL or no target folder.
     */
    public boolean addTask(final DownloadParameter parameter) {
        if (parameter == null || parameter.getUrls() == null || parameter.getUrls().length == 0
                || TextUtils.isEmpty(parameter.getTargetDir())) {
            return false;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Taken from the pool on this thread, so no other task reuses it before the
                    // listener has seen the end of this one.
                    AdvanceHttpDownloader downloader = AdvanceHttpDownloader.newInstance(parameter, listener);
                    downloader.setContext(ContextHolder.getContext());
                    try {
                        downloader.download();
                    } catch (Exception e) {
                        Log.e(TAG, "download task failed: " + e.getMessage(), e);
                    }
                    try {
                        listener.onDownloadTaskCompleted(downloader);
                    } catch (Exception e) {
                        Log.e(TAG, "onDownloadTaskCompleted failed: " + e.getMessage(), e);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "add task failed: " + e.getMessage(), e);
            return false;
        }
    }
}
