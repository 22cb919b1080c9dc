package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.handle.DummyRemoteNotifyHandler;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The VM of an ordinary (schema V1) package. Its main runnable loads the package's engine library
 * through MyExport.loadDynamic, which plays the package until it ends. Each screen the engine
 * prepares goes to the client as a 0x78 frame (the shared screen, MyExport.saveToData); the
 * client's reply frames are restored into the shared screen and its unlock commands set the
 * selected key, and either releases the engine. GET_DIAGNOSTIC_PATH answers with a 0x79 frame of
 * code 1 holding the path; the engine's user messages (2 the VIN scan begins, 3 the VIN) go out
 * as 0x79 frames of their code. The run ends with the package's end screen (type 14); when the engine
 * returns without having shown one (the library did not load, or a forced stop of a package
 * without one), the VM sends an empty end screen so the run still ends.
 * <p>
 * Run parameters: the motor directory, then the menu route of a link run, which the engine opens
 * from the package's first screen on (getMenuRoute).
 */
public class DummyVMNative extends DummyVM<NativeMessage> implements DiagnosisNativeCallback {

    private static final String TAG = "DummyVMNative";

    private static final byte FRAME_MESSAGE_TYPE = 0x78;
    private static final byte USER_MESSAGE_TYPE = 0x79;
    private static final byte USER_MESSAGE_DIAGNOSTIC_PATH = 1;
    private static final int PT_END = 14;

    private final ClientResourceQueue<NativeMessage> fromNativeQueue;
    private volatile MyExportEnvironment environment;
    private volatile boolean endScreenSent;
    private static volatile String[] menuRoute = new String[0];

    public DummyVMNative(Context context,
                         long clientId,
                         DiagnosticPackageInfo packageInfo,
                         EventExecutorGroup executors,
                         String[] runParameters) {
        super(context, packageInfo, executors, runParameters);
        this.setClientId(clientId);

        fromNativeQueue = new ClientResourceQueue<>(clientId);
        setReader(fromNativeQueue.getReader());
        setMainRunnable(new EngineRunnable(this));
    }

    @Override
    public void buildPipeline(DummyMessageHandlerPipeline<NativeMessage> pipeline) {
        pipeline.addHandler(new DummyRemoteNotifyHandler());
    }

    /**
     * The engine's environment (made at app start by LegacyVCIDevice, else here) points at this
     * package, and this VM hears the engine's screens.
     */
    @Override
    protected void onStart() throws Exception {
        fromNativeQueue.clear();
        endScreenSent = false;
        MyExportEnvironment env = MyExport.getEnvironment();
        if (env == null) {
            env = new MyExportEnvironment(getRuntimeContext());
        }
        env.setPackageInfo(getPackageInfo());
        env.addCallback(this);
        MyExport.setEnvironment(env);
        environment = env;
        String[] parameters = getRunParameters();
        menuRoute = parameters.length > 1 ? Arrays.copyOfRange(parameters, 1, parameters.length) : new String[0];
        super.onStart();
    }

    /**
     * Ends the package: the engine shows its end screen, if it did not yet, and returns. A forced
     * stop keeps listening, so that end screen still reaches the client.
     */
    @Override
    protected void stopDiagnosticApplication(boolean isForced) {
        Log.i(TAG, "DummyVM(native) stopping " + (isForced ? "forced" : "normal"));
        MyExport.CloseDynamicLibrary();
        MyExportEnvironment env = environment;
        if (!isForced && env != null) {
            env.removeCallback(this);
        }
    }

    /**
     * A reply frame of the client: it becomes the shared screen (with the selected key) and the
     * engine goes on.
     */
    @Override
    public void handleMessage(NativeMessage message) {
        if (message == null || message.getType() != FRAME_MESSAGE_TYPE || message.getBody() == null) {
            return;
        }
        byte[] body = message.getBody();
        if (message.getSize() > 0 && message.getSize() < body.length) {
            body = Arrays.copyOf(body, message.getSize());
        }
        MyExport.restoreFromData(body);
        MyExport.shareUnlock();
    }

    /**
     * UNLOCK_WITH_SELECTED_KEY "key" or "key,itemIndex,focusIndex" releases the engine with that
     * key; GET_DIAGNOSTIC_PATH sends the path of the current screen.
     */
    @Override
    public boolean control(String command, String actionParam) {
        if ("UNLOCK_WITH_SELECTED_KEY".equals(command) && actionParam != null) {
            String[] values = actionParam.split(",");
            MyExport.shareSetSel(Integer.parseInt(values[0].trim()));
            if (values.length >= 3) {
                MyExport.shareSetIndex(Integer.parseInt(values[1].trim()));
                MyExport.shareSetFocus(Integer.parseInt(values[2].trim()));
            }
            MyExport.shareUnlock();
            return true;
        }
        if ("GET_DIAGNOSTIC_PATH".equals(command)) {
            String path = MyExport.getDiagPath(MiscUtils.reverseCulture(getPackageInfo().getSelectedCulture()));
            send(USER_MESSAGE_TYPE, USER_MESSAGE_DIAGNOSTIC_PATH,
                    (path == null ? "" : path).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return super.control(command, actionParam);
    }

    /**
     * On the engine's thread: the shared screen goes out as a frame.
     */
    @Override
    public void onNativeMessagePrepared() {
        byte[] frame = MyExport.saveToData();
        if (frame == null || frame.length == 0) {
            return;
        }
        if ((frame[0] & 0xFF) == PT_END) {
            endScreenSent = true;
        }
        send(FRAME_MESSAGE_TYPE, (byte) 0, frame);
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int ratio) {
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int ratio) {
    }

    @Override
    public void onCloseDynamicLibraryCompleted() {
        Log.d(TAG, "engine closed " + getPackageInfo().getApplicationId());
    }

    /**
     * On the engine's thread: a user message of the package goes out as a frame of its code.
     */
    @Override
    public void onNativeUserMessage(int code, byte[] content) {
        send(USER_MESSAGE_TYPE, (byte) code, content);
    }

    private void runEngine() {
        String assembly = environment.getDiagnosisPackageAssembly();
        String dir = new File(assembly).getParent() + File.separator;
        Log.i(TAG, "engine runs " + dir);
        boolean played = MyExport.loadDynamic(dir);
        if (!endScreenSent) {
            Log.e(TAG, "engine ended without an end screen (" + (played ? "stopped" : "not loaded") + ")");
            SharedMessage end = new SharedMessage();
            end.getHeader().getFixedHeader().setType(PT_END);
            ByteBuf buffer = Unpooled.buffer();
            end.writeBuffer(buffer);
            endScreenSent = true;
            send(FRAME_MESSAGE_TYPE, (byte) 0, ByteBufUtil.getBytes(buffer));
            buffer.release();
        }
        environment.removeCallback(this);
    }

    /**
     * Called by the engine when it starts playing: the menu texts to open, one menu after another.
     */
    private static String[] getMenuRoute() {
        return menuRoute;
    }

    private void send(byte type, byte code, byte[] body) {
        NativeMessage message = NativeMessage.newInstance();
        message.setType(type);
        message.setCode(code);
        message.setBody(body);
        message.setSize((short) body.length);
        fromNativeQueue.enqueue(message);
    }

    private static class EngineRunnable extends DummyVMMainRunnable<NativeMessage> {
        EngineRunnable(DummyVMNative vm) {
            super(vm);
        }

        @Override
        public void run() {
            ((DummyVMNative) getVM()).runEngine();
        }
    }
}
