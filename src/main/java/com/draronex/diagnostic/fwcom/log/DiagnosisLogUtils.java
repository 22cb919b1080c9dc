/*
 * Process-wide logger that queues byte or string entries from any thread and appends them, on one
 * background thread, to a text file under Diagnosis/Logs on external storage. The singleton is
 * created lazily by a holder class, and its constructor starts the consumer thread. The file name
 * stays empty until init() is called, so init() should run before logging.
 */
package com.draronex.diagnostic.fwcom.log;

import android.os.Environment;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 诊断日志辅助类,封装日志功能
 */
public class DiagnosisLogUtils {
    private SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatMi = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SSS");
    private BlockingQueue<LogModel> queue;
    Thread thread;
    String fileName = "";
    String baseDir ="";

    private DiagnosisLogUtils() {
        queue = new LinkedBlockingDeque<>();
        baseDir = getLogPath();
        thread = new Thread(new LogQueueTask());
        thread.start();
    }

    /**
     * Names the log file from the current time plus .txt; calling it again sends later writes to a
     * new file.
     */
    public void init(){
        String v = format.format(new Date());
        fileName =  v+".txt";
    }

    private static class DiagnosisLogUtilsHolder {
        private static final DiagnosisLogUtils INSTANCE = new DiagnosisLogUtils();
    }

    public final static DiagnosisLogUtils getInstance(){
        return DiagnosisLogUtilsHolder.INSTANCE;
    }

    class LogQueueTask implements Runnable {

        @Override
        public void run() {
            // Runs forever: take() blocks until an entry arrives, and an interrupt is only printed
            // before the loop waits again.
            while(true) {
                try {
                    LogModel logModel = queue.take();
                    save(logModel);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void save(LogModel logModel) {
            // Entries without bytes are written as their raw string, with no time or tag.
            String logText = (logModel.log== null ||logModel.log.length==0) ? logModel.strLog: logs(logModel);
            FileUtils.writeFile(baseDir+File.separator+fileName,logText+"\n",true,"");
        }

        private String logs(LogModel logModel) {
            final byte[] bytes = logModel.log;
            final int len = bytes.length;
            StringBuilder sb = new StringBuilder(bytes.length * 3);
            if (bytes != null && bytes.length > 0) {
                for (int i = 0; i < len; i++) {
                    // Masking with 0xff stops sign extension, so byte -85 prints as "AB " rather
                    // than a negative value.
                    sb.append(String.format(Locale.ENGLISH, "%02X ", bytes[i] & 0xff));
                }
            }
            return logModel.time+"->"+logModel.TAG +":"+ sb.toString();
        }


    }

    public void add(byte[] log,String TAG) {

        // Null or empty byte arrays are dropped here, while the string overload queues even a null
        // string.
        if(log==null || log.length==0) return;

        LogModel model = new LogModel();
        model.log = log;
        model.TAG = TAG;
        // SimpleDateFormat is not thread-safe, so callers on different threads share this instance
        // under its own lock.
        synchronized (formatMi) { model.time = formatMi.format(new Date()); }
        queue.add(model);
    }

    public void add(String log,String TAG) {
        LogModel model = new LogModel();
        model.strLog = log;
        model.TAG = TAG;
        synchronized (formatMi) { model.time = formatMi.format(new Date()); }
        queue.add(model);
    }

    private String getLogPath() {
        return  Environment.getExternalStorageDirectory().getPath()
                + File.separator + "Diagnosis" + File.separator + "Logs";
    }
}
