/*
 * Handles control requests from the diagnostic VM. The first two body bytes pick an operation and
 * a value, and some operations read further fields from the body. Depending on the operation it
 * switches network interfaces, starts or stops log tracing, records the vehicle system id and
 * diagnosis path, copies a file and rewrites the reply body, switches or connects the VCI channel,
 * forwards button and record data to the front end, or saves and deletes dynamic call handles. The
 * body reader lives in a field so changeNetwork can keep reading from it, and the path stored in
 * operatingRecord is reused later by operation 7. Operations 4 and 5 unlock the context and
 * return; every other path ends by sending the message back to the VM.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.draronex.DraronexManager;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.IPUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PtCtrlProcessor extends DiagnosisProcessor {

    private final static String TAG = "PtCtrlProcessor";

    /**
     * Diagnosis path from the last operation 2 message. It is kept across messages so a later
     * operation 7 can put it in its record, and it stays empty until such a message arrives.
     */
    private String operatingRecord = "";

    /**
     * Reader over the current body. onProcess sets it at the start and clears it at the end, and
     * changeNetwork reads static IP fields from it, so it only holds usable data while onProcess
     * runs.
     */
    ByteUtils.Finder finder = null;

    protected PtCtrlProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);
    }

    @Override
    protected void onProcess(DAVMServiceClient sc, SharedMessage sharedMessage,
                             DAVMNotification notification) {

        finder = new ByteUtils.Finder();
        // Reading starts at the body index, so any bytes before it are not part of the request.
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        try {
            //first byte is opType
            byte opType = finder.nextByte();

            //second byte is value
            byte value = finder.nextByte();

            // Masking turns the signed byte into 0..255, so byte 0x85 selects 133 instead of -123
            // and falls to default. The value byte stays signed in the cases below.
            switch ((int) opType & 0xff) {
                case 0:
                    //change supported network
                    changeNetwork(getContext().getContext(), value);
                    break;

                case 1://start or stop log trace
                    // Zero stops logging, and any other value, negative ones included, starts
                    // tracing.
                    if (value == 0) {
                        Log.e(TAG, "---------->stopLog");
                        getContext().stopLog();
                    } else {
                        Log.e(TAG, "---------->startLogTraceIfNecessary");
                        getContext().startLogTraceIfNecessary();
                    }

                    break;

                case 2://collect vehicle system id and diagnosis path
                    // Only value 0 carries data. Other values leave the body unread and the stored
                    // path unchanged.
                    if (value == 0) {
                        finder.nextArray();

                        long systemId = finder.nextInt();
                        // Stored in the field rather than a local so a later operation 7 can log
                        // it.
                        operatingRecord = finder.nextCString("UTF-8");

                        getContext().getReportManager().getReportDataCollector()
                                .collectVehicleSystemId(systemId);
                        getContext().getReportManager().getReportDataCollector()
                                .collectDiagnosisPath(operatingRecord);

                    }

                    break;

                case 3:
                    if ((int) value == 0) {
                        // Stays 0 unless a copy ends up on disk, and it is reported back through
                        // the fixed header's selected index.
                        int selectedIndex = 0;

                        finder.nextArray();

                        String path = finder.nextCString("utf-8");
                        File file = new File(path);
                        String copyPath = "";
                        // A missing source leaves copyPath empty, so the reply echoes the original
                        // path with index 0.
                        if (file.exists()) {
                            // The target keeps the file name but moves to the app's files
                            // directory, so /x/report.pdf becomes report.pdf under getFilesDir().
                            copyPath = ContextHolder.getContext()
                                    .getFilesDir() + File.separator + file.getName();
                            try {
                                Log.d(TAG, "copy file:" + path);
                                // If copyFile throws, copyPath still holds the planned target, so
                                // only the existence check below decides the index.
                                copyPath = FileUtils.copyFile(path,
                                        copyPath);
                                Log.d(TAG, "copy file finish:" + copyPath);
                            } catch (Exception e) {
                                Log.e(TAG, "error:" + e.getMessage());
                            }

                            if (TextUtils.isEmpty(copyPath) == false && (new File(copyPath))
                                    .exists()) {
                                selectedIndex = 1;
                            }
                        }

                        // reply with the copied path (if any) twice, each zero terminated
                        byte[] pathByteArray = (!TextUtils.isEmpty(copyPath) ? copyPath : path)
                                .getBytes("UTF-8");
                        int pathByteLength =
                                pathByteArray == null ? 0 : pathByteArray.length;
                        // Room for two copies plus a zero after each. A 10-byte path gives 22
                        // bytes: the first copy at 0..9, zero at 10, the second copy at 11..20 and
                        // zero at 21, relying on new arrays starting zeroed.
                        byte[] ex = new byte[(pathByteLength + 1) * 2];
                        System.arraycopy(pathByteArray, 0, ex, 0, pathByteArray.length);
                        ex[pathByteArray.length + 1] = 0x00;
                        System.arraycopy(pathByteArray, 0, ex,
                                pathByteArray.length + 1, pathByteArray.length);
                        ex[pathByteArray.length * 2 + 1] = 0x00;

                        // The rewritten body replaces the request and goes back to the VM at the
                        // end of onProcess.
                        sharedMessage.setBody(ex);
                        sharedMessage.getHeader().getFixedHeader()
                                .setSelectedIndex(selectedIndex);
                    }
                    break;

                case 4:
                    // Stays false for values other than 0 to 2, so those values unlock with 0.
                    boolean connStatus = false;
                    switch (value) {
                        case 0:
                            //change to bluetooth
                            Log.d(TAG, "change channel to bluetooth....");
                            connStatus = getContext().getExtraService().switchVCI(false);

                            break;

                        case 1:
                            //change to ttys
                            Log.d(TAG, "change channel to tty....");
                            connStatus = getContext().getExtraService().switchVCI(true);

                            break;

                        case 2:
                            //connect to network VCI
                            connStatus = getContext().getExtraService().vciConnect();
                            break;

                        default:
                            break;
                    }

                    // The connection result is handed to unlock as 1 or 0.
                    getContext().unlock(connStatus ? 1 : 0);
                    Log.d(TAG, "PT_CTRL unlock on thread:" + Thread.currentThread()
                            .getId());

                    // Returns before the common tail, so no message goes back to the VM, and
                    // finder keeps this reader until the next onProcess replaces it.
                    return;

                case 5:
                    //Pin/Own-PIN button
                    DiagnosticMessage.CtrlMessage<DiagnosticMessage.CtrlPinMessage> ctrPinMsg =
                            new DiagnosticMessage.CtrlMessage<DiagnosticMessage.CtrlPinMessage>();

                    DiagnosticMessage.CtrlPinMessage cpm =
                            new DiagnosticMessage.CtrlPinMessage();
                    // Any nonzero value shows the button.
                    cpm.showBtn = (value != 0);

                    // The raw opType byte becomes the JSON message type, which is 5 here.
                    ctrPinMsg.msgType = opType;
                    ctrPinMsg.data = cpm;

                    getContext().getGlobalDiagnosticMessage()
                            .setBody(JSON.toJSONString(ctrPinMsg));
                    getContext().getGlobalDiagnosticMessage()
                            .setCode(25);

                    getContext().postDiagnosticMessageToFrontEnd();

                    // Unlocks with a fixed value and returns, skipping the reply to the VM like
                    // operation 4.
                    getContext().unlock(0xFFF9);

                    return;

                case 6:
                    //IDM Button
                    finder.nextArray();

                    DiagnosticMessage.CtrlIDMMessage cim =
                            new DiagnosticMessage.CtrlIDMMessage();
                    // The package name string comes before the integer, so the read order must
                    // match the sender's layout.
                    cim.packName = finder.nextCString("utf-8");
                    cim.idm = finder.nextInt();

                    DiagnosticMessage.CtrlMessage<DiagnosticMessage.CtrlIDMMessage> cimMsg =
                            new DiagnosticMessage.CtrlMessage<DiagnosticMessage.CtrlIDMMessage>();
                    cimMsg.msgType = opType;
                    cimMsg.data = cim;

                    getContext().getGlobalDiagnosticMessage()
                            .setBody(JSON.toJSONString(cimMsg));
                    getContext().getGlobalDiagnosticMessage()
                            .setCode(40);

                    getContext().postDiagnosticMessageToFrontEnd();
                    break;


                case 7:
                    //anti-immobilizer
                    finder.nextArray();

                    // Device type, not the request, picks the layout. On TDS900 devices the
                    // payload is a path that is forwarded as is; elsewhere it is a VIN wrapped in
                    // a log record.
                    if (DeviceUtil.isTDS900()) {
                        String path = finder.nextCString("utf-8");

                        getContext().getGlobalDiagnosticMessage().setBody(path);
                        getContext().getGlobalDiagnosticMessage()
                                .setCode(109);
                        getContext().postDiagnosticMessageToFrontEnd();

                    } else {
                        String vin = finder.nextCString("utf-8");

                        DiagnosisLog dl = new DiagnosisLog();
                        // Uses the path from the last operation 2, or an empty string if none has
                        // come yet.
                        dl.diag_path = operatingRecord;
                        // Formatted with the default locale and time zone at the moment of
                        // handling.
                        dl.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                                new Date(System.currentTimeMillis()));
                        dl.vin = vin;
                        // Each record gets its own random id.
                        dl.rep_guid = UUID.randomUUID().toString();
                        dl.model = DeviceCompat.getModel(ContextHolder.getContext());
                        dl.state = "NORMAL";
                        dl.category = "ImmoKey";
                        dl.remarks = "反犯罪操作记录说明";
                        dl.app_ver = getContext().getApplicationContext()
                                .getEnvironmentBuilder().getEnvironment().getAppVersion();
                        dl.ui_ver = getContext().getApplicationContext().getEnvironmentBuilder()
                                .getEnvironment().getUiVersionName();
                        dl.sno = DeviceCompat.getSerialNo(ContextHolder.getContext());
                        dl.pack_id = getContext().getCurrentPackage().getApplicationId();

                        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(dl));
                        getContext().getGlobalDiagnosticMessage()
                                .setCode(41);
                        getContext().postDiagnosticMessageToFrontEnd();
                    }

                    break;

                case 8:

                    finder.nextArray();
                    // The length is one unsigned byte, so a handle holds 0 to 255 bytes; for
                    // example, 0x03 is followed by three handle bytes.
                    int size = finder.nextByte() & 0xFF;

                    Log.d(TAG, "ptctrl:len=" + size);
                    byte[] dynamicCallHandle = new byte[size];

                    for (int i = 0; i < size; i++) {
                        dynamicCallHandle[i] = finder.nextByte();
                        Log.d(TAG, "ptctrl:" + String
                                .format(Locale.ENGLISH, "%02X ", dynamicCallHandle[i] & 0xFF));
                    }

                    MyExport.SaveDynamicCallHandle(dynamicCallHandle);


                    break;

                case 9:
                    finder.nextArray();
                    // Same layout as operation 8, an unsigned length byte and that many bytes, but
                    // here the handle is passed to the delete call.
                    int len = finder.nextByte() & 0xFF;

                    Log.d(TAG, "delete,ptctrl:len=" + len);
                    byte[] byDynamicCallHandle = new byte[len];

                    for (int i = 0; i < len; i++) {
                        byDynamicCallHandle[i] = finder.nextByte();
                        Log.d(TAG, "delete,ptctrl:" + String
                                .format(Locale.ENGLISH, "%02X ", byDynamicCallHandle[i] & 0xFF));
                    }

                    MyExport.DeleteDynamicCallHandle(byDynamicCallHandle);

                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            // A short or malformed body lands here, and the message is still sent back below with
            // whatever body it has at that point.
            e.printStackTrace();
        }

        // Clears the reader once the body has been consumed; changeNetwork must not read from it
        // after this point.
        finder = null;
        // Every path that does not return early ends here, returning the message, possibly with a
        // rewritten body, to the VM.
        sendSharedMessageToDAVM(sharedMessage);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient sc, SharedMessage sharedMessage,
                                  DummyDAVMNotification notification) {
        // onProcess never uses the client or the notification, so the dummy path runs the same
        // logic with nulls.
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected void onEnter(int fromType) {
    }

    @Override
    protected void onExit(int toType) {

    }

    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput input) {
        return false;
    }


    /**
     * Builds one broadcast per call. Values 0 to 3 set the target in the "to" extra, 4 swaps in
     * the DHCP action, and 5 applies a static address first. Any other value, including negative
     * bytes widened to int, still broadcasts the interface-change action with no extra.
     */
    public void changeNetwork(Context context, int value) {
        Intent intent = new Intent();
        intent.setAction("com.draronex.action.IFACECHANGE");

        switch (value) {

            // value 0: change to WIFI
            case 0:
                intent.putExtra("to", "wifi");
                break;

            //value 1: change to ETHERNET
            case 1:
                intent.putExtra("to", "eth0");
                break;

            //value 2: turn on ETHERNET
            case 2:
                intent.putExtra("to", "TurnonEth0");
                break;

            //value 3: turn on WIFI
            case 3:
                intent.putExtra("to", "TurnonWifi");
                break;

            //value 4: DHCP
            case 4:
                // The DHCP request carries a new-task flag and its own action, replacing the one
                // set above.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.draronex.net.dhcp");
                intent.putExtra("dhcp", "dchp");
                break;

            //value 5: static ip
            case 5:
                // Only this case reads more of the body, and it relies on onProcess having set the
                // finder field.
                finder.nextArray();

                // The address arrives as an integer and longToIP turns it into dotted form.
                long address = finder.nextInt();
                // gateway, netmask and dns values are read but not used
                finder.nextInt();
                finder.nextInt();
                finder.nextInt();
                finder.nextInt();

                String ipAddr_str = MiscUtils.longToIP(address);
                // Gateway, mask and DNS come from the device's current network settings, not from
                // the request.
                String gateWay_str = IPUtils.getGateWay();
                String netMask_str = IPUtils.getIpAddrMaskForInterfaces("eth0");
                String dns1_str = IPUtils.getLocalDNS("eth0");
                String dns2_str = IPUtils.getLocalDNS2("eth0");

                Log.d(TAG, "ipAddr=" + ipAddr_str + "\n" + "gateWay=" + gateWay_str + "\n"
                        + "netMask=" + netMask_str + "\n" + "dns1=" + dns1_str + "\n" + "dns2="
                        + dns2_str + "\n");

                try {
                    DraronexManager draronexManager =
                            (DraronexManager) ContextHolder.getContext()
                                    .getSystemService("draronex_service");
                    // Ethernet is turned off and then on, with pauses of 3 s and 2 s, before the
                    // address is applied. These pauses block the calling thread.
                    draronexManager.setEthernetEnabled("off");
                    MiscUtils.sleep(3000);
                    draronexManager.setEthernetEnabled("on");
                    MiscUtils.sleep(2000);
                    draronexManager
                            .setIPaddress(ipAddr_str, netMask_str, gateWay_str, dns1_str,
                                    dns2_str);

                } catch (Exception e) {
                    // A failure here is only printed, and the broadcast below is still sent.
                    e.printStackTrace();
                }
                break;
        }

        // Sent for every value, after any static address change has been tried.
        context.sendBroadcast(intent);
    }

}
