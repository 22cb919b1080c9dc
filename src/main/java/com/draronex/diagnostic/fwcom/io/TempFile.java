package com.draronex.diagnostic.fwcom.io;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.download.DowLoadLogHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A download written piece by piece that can be resumed. Its state (TempFileInfo) is kept per URL
 * in the download log (DowLoadLogHelper) on every sync() and close(), and dropped once the file is
 * complete or deleted.
 *
 * open() writes straight into the target file; openRandom() writes into "target~", which
 * renameDownloadFile() turns into the target once it is complete.
 */
public class TempFile {
    private static final String TAG = "TempFile";
    private static final String TEMP_SUFFIX = "~";

    private final TempFileInfo info;
    private RandomAccessFile file;

    private TempFile(TempFileInfo info) {
        this.info = info;
    }

    /**
     * Resumes the recorded download of the same URL and target when its data is still there;
     * otherwise starts the given one from the beginning.
     */
    public static TempFile createOrLoad(TempFileInfo info) {
        TempFileInfo record = null;
        try {
            record = DowLoadLogHelper.getInstance().getRecord(info.getUrl());
        } catch (Exception e) {
            Log.e(TAG, "cannot read download record: " + e.getMessage());
        }
        if (record != null && TextUtils.equals(record.getTargetPath(), info.getTargetPath())) {
            long written = Math.max(new File(record.getTargetPath()).length(),
                    new File(record.getTargetPath() + TEMP_SUFFIX).length());
            if (record.getCurrentSize() > 0 && record.getCurrentSize() <= written) {
                info.setTotalSize(record.getTotalSize());
                info.setCurrentSize(record.getCurrentSize());
                if (!TextUtils.isEmpty(record.getHash())) {
                    info.setHash(record.getHash());
                }
                return new TempFile(info);
            }
        }
        info.setCurrentSize(0);
        return new TempFile(info);
    }

    public TempFileInfo getFileInfo() {
        return info;
    }

    /**
     * The file name of a URL: its last path part, decoded, without query or fragment.
     */
    public static String getUrlFileNameEx(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.d(TAG, "name not decoded: " + name);
        }
        return name;
    }

    /**
     * Opens the target file at the resume position.
     */
    public boolean open() {
        return openAt(info.getTargetPath());
    }

    /**
     * Opens "target~" at the resume position.
     */
    public boolean openRandom() {
        return openAt(info.getTargetPath() + TEMP_SUFFIX);
    }

    private boolean openAt(String path) {
        close();
        try {
            File target = new File(path);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file = new RandomAccessFile(target, "rw");
            // drop whatever was written after the last recorded position
            file.setLength(info.getCurrentSize());
            file.seek(info.getCurrentSize());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "open " + path + " failed: " + e.getMessage());
            file = null;
            return false;
        }
    }

    /**
     * Appends data and advances the current size.
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (file == null) {
            throw new IOException("temp file is not open");
        }
        file.write(buffer, offset, length);
        info.setCurrentSize(info.getCurrentSize() + length);
    }

    /**
     * Flushes the data to storage and records the position.
     */
    public void sync() {
        if (file != null) {
            try {
                file.getFD().sync();
            } catch (IOException e) {
                Log.e(TAG, "sync failed: " + e.getMessage());
            }
        }
        saveRecord();
    }

    /**
     * Closes the file; a complete download loses its record, an incomplete one keeps it.
     */
    public void close() {
        if (file == null) {
            return;
        }
        try {
            file.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed: " + e.getMessage());
        }
        file = null;
        if (isComplete()) {
            removeRecord();
        } else {
            saveRecord();
        }
    }

    /**
     * Moves a complete "target~" to the target.
     */
    public boolean renameDownloadFile() {
        String temp = info.getTargetPath() + TEMP_SUFFIX;
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e.getMessage());
            }
            file = null;
        }
        boolean renamed = FileUtils.renameFile(temp, info.getTargetPath());
        if (renamed) {
            removeRecord();
        }
        return renamed;
    }

    /**
     * Drops the data written so far and the record; the next attempt starts from zero.
     */
    public void delete() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e.getMessage());
            }
            file = null;
        }
        FileUtils.deleteFile(info.getTargetPath());
        FileUtils.deleteFile(info.getTargetPath() + TEMP_SUFFIX);
        info.setCurrentSize(0);
        removeRecord();
    }

    private boolean isComplete() {
        return info.getTotalSize() > 0 && info.getCurrentSize() >= info.getTotalSize();
    }

    private void saveRecord() {
        try {
            DowLoadLogHelper.getInstance().saveOrupdate(info);
        } catch (Exception e) {
            Log.e(TAG, "cannot save download record: " + e.getMessage());
        }
    }

    private void removeRecord() {
        try {
            DowLoadLogHelper.getInstance().delete(info.getUrl());
        } catch (Exception e) {
            Log.e(TAG, "cannot remove download record: " + e.getMessage());
        }
    }
}
