package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.appcore.datastreamplay.DataStreamExporter;
import com.draronex.appcore.datastreamplay.DataStreamRecorder;
import com.draronex.appcore.zoo.ZooAdvanceQueueAlgProcessor;
import com.draronex.appcore.zoo.ZooProcessorBase;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches the frames of a V1 engine to one processor per screen (pt) type. A frame of another
 * type than the current one exits the current processor and enters the new one first.
 * <p>
 * Screen types: 1 menu, 2 grid, 3 info, 4 message, 5 input, 6 multiple input, 7 file, 8 version,
 * 9 trouble codes, 10 data stream, 11 actuation, 12 control, 13 list, 14 end, 15 table, 16 TPMS
 * serial, 18 hex, 19 programming, 22 hidden function, 23 PDF, 24 power graph, 26 picture, 30 tips,
 * 31 smart input, 32 shelf, 33 form, 34 smart check, 35 text list, 36 voltage/temperature,
 * 37 topology, 42 new form, 43 TPMS; 17 are the engine's cloud requests, answered by the zoo
 * processor. A frame of a type with no processor is dropped.
 * <p>
 * Threading: frames are processed on the caller's thread, in order; the user's input runs on the
 * context's single-thread executor, so a processor waiting for input inside a frame (the end
 * screen) does not block it.
 */
public class V1DiagnosisProcessor {
    private static final String TAG = "V1DiagnosisProcessor";
    private static final int ZOO_TYPE = 17;

    private final ProcessorContext context;
    private final Map<Integer, DiagnosisProcessor> processors = new HashMap<>();
    private final ZooProcessorBase zooProcessor = new ZooAdvanceQueueAlgProcessor();
    private volatile DiagnosisProcessor currentProcessor;
    private int currentType = -1;
    private volatile boolean alive;

    public V1DiagnosisProcessor(ProcessorContext context) {
        this.context = context;
        add(new PtMenuProcessor(context, 1));
        add(new PtGridProcessor(context, 2));
        add(new PtInfoProcessor(context, 3));
        add(new PtMsgProcessor(context, 4));
        add(new PtInputProcessor(context, 5));
        add(new PtMultInputProcessor(context, 6));
        add(new PtFileProcessor(context, 7));
        add(new PtVerProcessor(context, 8));
        add(new PtDtcProcessor(context, 9));
        add(new PtCdsProcessor(context, 10));
        add(new PtActProcessor(context, 11));
        add(new PtCtrlProcessor(context, 12));
        add(new PtListProcessor(context, 13));
        add(new PtEndProcessor(context, 14));
        add(new PtPlayProcessor(context, 15));
        add(new PtTpmsProcessor(context, 16));
        add(new PtHexProcessor(context, 18));
        add(new PtProgProcessor(context, 19));
        add(new PtHiddenProcessor(context, 22));
        add(new PtPdfProcessor(context, 23));
        add(new PtGraphProcessor(context, 24));
        add(new PtPicProcessor(context, 26));
        add(new PtTipsProcessor(context, 30));
        add(new PtSinputProcessor(context, 31));
        add(new PtShelfProcessor(context, 32));
        add(new PtFormProcessor(context, 33));
        add(new PtSmartProcessor(context, 34));
        add(new PtTlistProcessor(context, 35));
        add(new PtVTValueProcessor(context, 36));
        add(new PtTopoProcessor(context, 37));
        add(new PtFormNewProcessor(context, 42));
        add(new PtTpmsNewProcessor(context, 43));
    }

    private void add(DiagnosisProcessor processor) {
        processors.put(processor.getPtType(), processor);
    }

    /**
     * A package starts running.
     */
    public synchronized void onAppRun(DiagnosticPackageInfo packageInfo) {
        Log.d(TAG, "app run: " + (packageInfo == null ? null : packageInfo.getApplicationId()));
        currentProcessor = null;
        currentType = -1;
        alive = true;
    }

    /**
     * The package ended: data stream recording and export stop with it.
     */
    public synchronized void onAppExit(DiagnosticPackageInfo packageInfo) {
        Log.d(TAG, "app exit: " + (packageInfo == null ? null : packageInfo.getApplicationId()));
        alive = false;
        stopDataStreamRecord();
        stopDataStreamExport();
    }

    public boolean isAlive() {
        return alive;
    }

    public DiagnosisProcessor getCurrentProcessor() {
        return currentProcessor;
    }

    /**
     * The engine starts: no screen is current yet.
     */
    public synchronized void enter(int lastType) {
        currentProcessor = null;
        currentType = lastType;
    }

    /**
     * The engine stops: the current processor is exited towards the given type.
     */
    public synchronized void exit(int nextType) {
        DiagnosisProcessor processor = currentProcessor;
        currentProcessor = null;
        currentType = -1;
        if (processor != null) {
            processor.onExit(nextType);
        }
    }

    public void process(DAVMServiceClient client, SharedMessage message, DAVMNotification notification) {
        if (message.getHeader().getFixedHeader().getType() == ZOO_TYPE) {
            zooProcessor.process(context, message);
            return;
        }
        DiagnosisProcessor processor = switchTo(message.getHeader().getFixedHeader().getType());
        if (processor != null) {
            processor.onProcess(client, message, notification);
        }
    }

    public void processDummy(DAVMDummyServiceClient client, SharedMessage message, DummyDAVMNotification notification) {
        if (message.getHeader().getFixedHeader().getType() == ZOO_TYPE) {
            zooProcessor.process(context, message);
            return;
        }
        DiagnosisProcessor processor = switchTo(message.getHeader().getFixedHeader().getType());
        if (processor != null) {
            processor.onProcessDummy(client, message, notification);
        }
    }

    /**
     * Makes the processor of the type current, exiting and entering on a change; null when the
     * type has none.
     */
    private synchronized DiagnosisProcessor switchTo(int type) {
        DiagnosisProcessor next = processors.get(type);
        if (next == null) {
            Log.w(TAG, "no processor for screen type " + type + ", frame dropped");
            return null;
        }
        if (next != currentProcessor) {
            int lastType = currentType;
            if (currentProcessor != null) {
                currentProcessor.onExit(type);
            }
            currentProcessor = next;
            currentType = type;
            next.onEnter(lastType);
        }
        return next;
    }

    /**
     * Hands the input to the current processor on the context's executor.
     */
    public void userInput(final DiagnosisProcessor.UserInput input) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                DiagnosisProcessor processor = currentProcessor;
                if (processor == null) {
                    Log.w(TAG, "input " + input.getKey() + " without a current screen");
                    return;
                }
                try {
                    processor.onUserInput(input);
                } catch (Exception e) {
                    Log.e(TAG, "input " + input.getKey() + " failed", e);
                }
            }
        };
        EventExecutorGroup executors = context.getEventExecutors();
        if (executors != null) {
            executors.submit(task);
        } else {
            task.run();
        }
    }

    // region data stream record and export

    private String newDataStreamFile(String extension) {
        File dir = new File(DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(context.getContext()));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, System.currentTimeMillis() + extension).getPath();
    }

    /**
     * Starts recording the data stream pages to a new record file; true when recording.
     */
    public synchronized boolean startDataStreamRecord() {
        DataStreamRecorder recorder = context.getDataStreamRecorder();
        if (recorder != null && recorder.isRunning()) {
            return true;
        }
        recorder = new DataStreamRecorder(newDataStreamFile(".dsr"));
        context.setDataStreamRecorder(recorder);
        return recorder.start();
    }

    public synchronized void stopDataStreamRecord() {
        DataStreamRecorder recorder = context.getDataStreamRecorder();
        if (recorder != null) {
            recorder.stop();
        }
    }

    /**
     * Starts collecting the data stream for a CSV file with the given title; true when
     * collecting.
     */
    public synchronized boolean startDataStreamExport(String title) {
        DataStreamExporter exporter = context.getDataStreamExporter();
        if (exporter != null && exporter.isRunning()) {
            return true;
        }
        exporter = new DataStreamExporter(title, newDataStreamFile(".csv"));
        context.setDataStreamExporter(exporter);
        return exporter.start();
    }

    /**
     * Writes the CSV file; its path, or null when no export ran.
     */
    public synchronized String stopDataStreamExport() {
        DataStreamExporter exporter = context.getDataStreamExporter();
        if (exporter == null || !exporter.isRunning()) {
            return null;
        }
        String file = exporter.exportFile;
        exporter.stop();
        return file;
    }

    // endregion
}
