/*
 * Runs the self-test as a dummy VM. Each result reported by SelfTester is turned into messages for
 * the UI. While the VM is running, results are queued as NativeMessages on fromNativeQueue, which
 * backs this VM's read channel. When it is not running, a DummyDAVMNotification is sent through
 * the remote client's service instead. onStart resets state, starts the read channel and launches
 * SelfTester with the package keywords parsed as integers. Stopping stops SelfTester unless the
 * failure flag is set.
 */
package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.util.Log;

import com.peldatix.selftest.ISelfTestNotify;
import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.handle.DummyRemoteNotifyHandler;
import com.draronex.diagnostic.fwcom.ClientResourceQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class DummyVMSelfTest extends DummyVM<NativeMessage> implements ISelfTestNotify {

    private static final String TAG = "DummyVMSelfTest";

    /**
     * A set failure flag makes stopDiagnosticApplication skip its cleanup. onStart clears it.
     */
    private AtomicBoolean isFailed;

    /**
     * Messages enqueued here are read by the VM's own read channel, which is created from this
     * queue's reader in the constructor.
     */
    private ClientResourceQueue<NativeMessage> fromNativeQueue;

    private SelfTester selfTester;

    /**
     * Uses the base constructor without a reader, then attaches the queue's reader, because the
     * queue depends on clientId.
     */
    public DummyVMSelfTest(Context context,
                           long         clientId,
                           DiagnosticPackageInfo packageInfo,
                           EventExecutorGroup executors,
                           String[] runParameters) {
        super(context, packageInfo, executors, runParameters);
        this.setClientId(clientId);

        isFailed = new AtomicBoolean(false);
        fromNativeQueue = new ClientResourceQueue<>(clientId);


        // Accepted because readChannel is still null at this point.
        setReader(fromNativeQueue.getReader());
        selfTester = new SelfTester(context, this);
    }

    @Override
    protected void stopDiagnosticApplication(boolean isForced) {

        // Stops SelfTester and logs only when the failure flag is not set.
        if (isFailed.get()) return;

        selfTester.stop();
        Log.i(TAG, "DummyVM(SelfTest) stopping " + (isForced ? "forced" :
                "normal"));

    }


    @Override
    public void buildPipeline(DummyMessageHandlerPipeline<NativeMessage> pipeline) {
        pipeline.addHandler(new DummyRemoteNotifyHandler());
    }

    /**
     * Incoming messages are ignored. Processing is left to the pipeline's handler.
     */
    @Override
    public void handleMessage(NativeMessage message) {
    }

    @Override
    protected void onStart() throws Exception {
        // Clears leftovers from a previous run before the read channel starts consuming the queue.
        isFailed.set(false);
        fromNativeQueue.clear();
        super.onStart();

        // Each keyword must be a decimal integer string. For example, {"3","7"} becomes {3, 7}. A
        // non-numeric keyword throws NumberFormatException out of onStart before SelfTester
        // starts.
        int[] key = new int[getPackageInfo().getKeywords().length];

        for (int i = 0; i <getPackageInfo().getKeywords().length; i++ ) {
            key[i] = Integer.valueOf(getPackageInfo().getKeywords()[i]);
        }
        selfTester.start(key,null);


    }


    @Override
    public boolean control(String command, String actionParam) {
        Log.d(TAG,command +" "+ actionParam);
        return super.control(command, actionParam);
    }

    /**
     * Queues an optional text message, then a result message. If SelfTester reports it is no
     * longer running, it also queues the end message. Any exception is printed and reported as
     * false.
     */
    private boolean notifyTestResult(String item, int step, boolean testResult){
        try {
            NativeMessage msgReq = NativeMessage.newInstance();
            msgReq.setType((byte)0x79);

            // The text message is skipped when item is empty. It carries the item's bytes in the
            // platform default charset, with the size set to their length.
            if(!"".equals(item)){
                // send string to ui
                NativeMessage stringMsg = NativeMessage.newInstance();
                stringMsg.setType((byte)0x79);
                stringMsg.setCode((byte)0x06);
                stringMsg.setBody(item.getBytes());
                stringMsg.setSize((short) item.getBytes().length);
                fromNativeQueue.enqueue(stringMsg);
            }

            // send result to ui
            msgReq.setCode((byte)0x05);
            // Body is two bytes: step cast to byte and 1 or 0 for the result. A step above 127
            // wraps around, for example 200 becomes -56.
            msgReq.setBody(new byte[] {(byte) step, (byte) (testResult ? 1 : 0)});
            msgReq.setSize((short) 2);
            fromNativeQueue.enqueue(msgReq);


            // stop and end selftest
            if(!selfTester.getState()){
                // Runs after the last result message, so the end message always follows it in the
                // queue.
                notifySelfTestEnd(item ,step,testResult);
            }
            return true;

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Used when the VM is not running. It sends a notification with code 5 while SelfTester is
     * still running and code 3 once it has stopped, and the content is null in both branches.
     */
    private void notifyTestResultLow(String item, int step, boolean testResult){
        //status code
        int result = selfTester.getState() ? 5 : 3;
        Object[] line = null;

        DummyDAVMNotification msgReq = DummyDAVMNotification.newInstance();
        msgReq.setAppId(getPackageInfo().getApplicationId());
        msgReq.setMessageTime(new Date());
        msgReq.setMessageType(0x79);
        msgReq.setMessageCode(result);
        if(line != null && line.length > 0){
            msgReq.setMessageContent(null);
        } else{
            msgReq.setMessageContent(null);
        }
        // If no remote client was set, the call throws inside this try and the exception is only
        // printed.
        try{
            // remote service
            getRemoteClient().getClient().serviceNotify(msgReq, "DummyDAVMNotification");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Callback from SelfTester for each finished test item. It picks a route to the UI depending
     * on whether the VM is running.
     */
    @Override
    public void onSelfTestItemResult(String item, int step, boolean testResult) {
        // notify ui
        if(!isRunning()){
            notifyTestResultLow(item,step,testResult);
        }else{
            notifyTestResult(item,step,testResult);
        }
    }

    /**
     * Queues a message with code 0x03 after the results.
     */
    private boolean notifySelfTestEnd(String item, int step, boolean testResult){
        try {
            NativeMessage msg = NativeMessage.newInstance();
            msg.setType((byte)0x79);
            msg.setCode((byte)0x03);
            msg.setBody(new byte[] {});
            msg.setSize((short) 2);

            fromNativeQueue.enqueue(msg);
            return true;

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

}
