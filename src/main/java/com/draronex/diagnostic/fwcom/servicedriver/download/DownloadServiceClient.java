package com.draronex.diagnostic.fwcom.servicedriver.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.download.AdvanceHttpDownloader;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.IDownloadNotificationAction;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Download service client whose downloads run in this process. Each download() is one request
 * whose URLs are fetched in order; the listener gets START, PROGRESS (when the request asks for
 * progress) and END for each URL, then FINISH once for the request (URL null, no error: the
 * outcome of each URL is in its END). Partly downloaded files are resumed where the server
 * supports ranges; a URL's "md5" query parameter is checked against the file.
 */
public class DownloadServiceClient extends ClientBaseImpl<ExecutorService, DownloadNotification>
        implements IDownloadNotificationAction {
    private static final String TAG = "DownloadServiceClient";
    private static final int DOWNLOAD_THREADS = 3;

    private final List<Task> tasks = new ArrayList<Task>();

    public DownloadServiceClient(Context context, IServiceClientNotify notify) {
        super(context, notify, "DownloadServiceClient");
    }

    @Override
    protected ExecutorService onConnect() {
        final AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(DOWNLOAD_THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Cancels every download and stops the download threads.
     */
    @Override
    protected void onDisconnect(ExecutorService executor) {
        synchronized (tasks) {
            for (Task task : tasks) {
                task.cancelAll();
            }
        }
        executor.shutdown();
    }

    /**
     * Queues the request; false when not connected or the request has no URL or target folder.
     */
    public boolean download(DownloadParameter parameter) {
        ExecutorService executor = getService();
        if (executor == null || parameter == null || parameter.getUrls() == null
                || parameter.getUrls().length == 0 || TextUtils.isEmpty(parameter.getTargetDir())) {
            return false;
        }
        final Task task = new Task(parameter);
        synchronized (tasks) {
            tasks.add(task);
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    runTask(task);
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "download not queued: " + e.getMessage(), e);
            synchronized (tasks) {
                tasks.remove(task);
            }
            return false;
        }
    }

    /**
     * Cancels the URL in every request that holds it; false when none does.
     */
    public boolean cancel(String url) {
        boolean found = false;
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.hasUrl(url)) {
                    task.cancel(url);
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Cancels every request whose user state is the given one; false when none has it.
     */
    public boolean cancelAll(String userState) {
        boolean found = false;
        synchronized (tasks) {
            for (Task task : tasks) {
                if (userState != null && userState.equals(task.parameter.getUserState())) {
                    task.cancelAll();
                    found = true;
                }
            }
        }
        return found;
    }

    private void runTask(Task task) {
        try {
            // Taken from the pool on this thread, so nothing reuses it while this request runs.
            AdvanceHttpDownloader downloader = AdvanceHttpDownloader.newInstance(task.parameter, this);
            downloader.setContext(getContext());
            if (task.start(downloader)) {
                downloader.download();
            } else {
                downloader.recycle();
                postCanceledBeforeStart(task.parameter);
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + e.getMessage(), e);
        } finally {
            synchronized (tasks) {
                tasks.remove(task);
            }
        }

        DownloadNotification finish = new DownloadNotification();
        finish.setServiceName(task.parameter.getServiceName());
        finish.setUserState(task.parameter.getUserState());
        finish.setState("FINISH");
        finish.setProgress(100);
        postResult(finish);
    }

    /**
     * A request cancelled before it started still ends each of its URLs, as cancelled.
     */
    private void postCanceledBeforeStart(DownloadParameter parameter) {
        for (String url : parameter.getUrls()) {
            DownloadNotification end = new DownloadNotification();
            end.setUrl(url);
            end.setServiceName(parameter.getServiceName());
            end.setUserState(parameter.getUserState());
            end.setCanceled(true);
            end.setState("END");
            postResult(end);
        }
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification notification) {
        postResult(copy(notification));
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification) {
        postResult(copy(notification));
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification) {
        postResult(copy(notification));
    }

    /**
     * The downloader goes on changing its notification object, while a listener may keep one and
     * read it later (the package updater queues them): each goes out as a copy of its state now.
     */
    private static DownloadNotification copy(DownloadNotification n) {
        DownloadNotification c = new DownloadNotification();
        c.setUrl(n.getUrl());
        c.setState(n.getState());
        c.setProgress(n.getProgress());
        c.setTotalSize(n.getTotalSize());
        c.setCurrentSize(n.getCurrentSize());
        c.setTargetPath(n.getTargetPath());
        c.setUserState(n.getUserState());
        c.setServiceName(n.getServiceName());
        c.setErrorCode(n.getErrorCode());
        c.setErrorText(n.getErrorText());
        c.setHasError(n.isHasError());
        c.setCanceled(n.isCanceled());
        return c;
    }

    /**
     * One request. Cancels that come before its downloader exists are kept and applied when it
     * starts.
     */
    private static class Task {
        final DownloadParameter parameter;
        private DownloaderBase downloader;
        private boolean canceled;
        private final Set<String> canceledUrls = new HashSet<String>();

        Task(DownloadParameter parameter) {
            this.parameter = parameter;
        }

        boolean hasUrl(String url) {
            if (url == null) {
                return false;
            }
            for (String item : parameter.getUrls()) {
                if (url.equals(item)) {
                    return true;
                }
            }
            return false;
        }

        synchronized void cancel(String url) {
            canceledUrls.add(url);
            if (downloader != null) {
                downloader.cancel(url);
            }
        }

        synchronized void cancelAll() {
            canceled = true;
            if (downloader != null) {
                downloader.setCanceled(true);
            }
        }

        /**
         * False when the whole request was cancelled before it started.
         */
        synchronized boolean start(DownloaderBase value) {
            if (canceled) {
                return false;
            }
            downloader = value;
            for (String url : canceledUrls) {
                value.cancel(url);
            }
            return true;
        }
    }
}
