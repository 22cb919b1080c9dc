/*
 * Answers information queries from the diagnostic VM and sends each reply back on the same
 * SharedMessage. The request body carries a type byte, an ignored byte, a binary array and an
 * ignored string, and onProcess switches on the type byte to build the reply body. Most types put
 * a string in strRet, which is appended as a C string after the C-binary form of binary. Types 0,
 * 6, 7, 8 and 13 build raw bytes instead. Type 2 defers its reply: it stores the message and posts
 * code 100 to the front end, and onUserInput finishes the reply when a key-100 input arrives. The
 * TDS900 and expert types are static, so every instance shares them, and they must be set before a
 * type-0 query.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.thirdservice.QRCodeHelper;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.ThreadWaitUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.legacycore.SharedMessage;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ProductDecouplingProfileStorage;
import com.draronex.settings.UIPackage;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PtInfoProcessor extends DiagnosisProcessor {
    /**
     * Stays 0 until setExpertType is called. Type 0 reports it only while mTDS900Type is negative.
     */
    private static int mExpertType;
    /**
     * A value of -1 means unset, so a type-0 query falls back to mExpertType. Any value of 0 or
     * more takes precedence.
     */
    private static int mTDS900Type = -1;
    /**
     * Holds the type-2 request until onUserInput answers it. A type-2 query must run before a
     * key-100 input is handled.
     */
    private SharedMessage lastSharedMessage;
    /**
     * This is a field rather than a local because the case-12 callback writes to it. It is reset
     * to "" at the start of each request, so string-less types end up with the binary-plus-zero
     * layout.
     */
    private String strRet;

    protected PtInfoProcessor(ProcessorContext processorContext, int ptType) {
        super(processorContext, ptType);
    }

    public static int getTDS900Type() {
        return mTDS900Type;
    }

    public static void setTDS900Type(int iType) {
        mTDS900Type = iType;
    }

    public static void setExpertType(int iType) {
        mExpertType = iType;
    }

    public static int getExpertType() {
        return mExpertType;
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onEnter(int ptType) {
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onExit(int ptType) {
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onProcess(DAVMServiceClient dAVMServiceClient, SharedMessage sharedMessage, DAVMNotification dAVMNotification) {
        // 65530 is the default reply index. Type 16 replaces it with 1 and unknown types replace
        // it with 0.
        sharedMessage.getHeader().getFixedHeader().setSelectedIndex(65530);
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        try {
            // Fields are read in this fixed order. The second byte and the trailing string are
            // consumed only to advance the finder. binary is echoed back by the string types
            // unless a case replaces it, as types 5 and 14 do. Type 13 reads one more short after
            // these fields.
            byte infoType = finder.nextByte();
            finder.nextByte();
            byte[] binary = finder.nextArray();
            finder.nextCString("UTF-8");
            byte[] body = null;
            this.strRet = "";
            switch (infoType) {
                case 0:
                    // Sends 0, 1 and then the chosen type twice. For example, a TDS900 type of 3
                    // gives {0,1,3,3}. With the TDS900 type unset at -1 and an expert type of 2,
                    // it gives {0,1,2,2}.
                    body = new byte[4];
                    body[0] = 0;
                    body[1] = 1;
                    if (getTDS900Type() >= 0) {
                        body[2] = (byte) getTDS900Type();
                        body[3] = (byte) getTDS900Type();
                        break;
                    }
                    body[2] = (byte) getExpertType();
                    body[3] = (byte) getExpertType();
                    break;
                case 1:
                    // The model name comes from the application model on Wild devices and from the
                    // device model everywhere else.
                    if (DeviceCompat.getDeviceType(getContext().getContext()) == DeviceCompat.DeviceType.Wild) {
                        this.strRet = DeviceCompat.getApplicationModel(getContext().getContext());
                    } else {
                        this.strRet = DeviceCompat.getModel(getContext().getContext());
                    }
                    // Three exact model strings are mapped to shorter aliases before the case rule
                    // below is applied.
                    if ("EDU91".equals(this.strRet)) {
                        this.strRet = "E2";
                    }
                    if ("H6 Pro II".equals(this.strRet)) {
                        this.strRet = "H6Pro";
                    }
                    if ("H6ProMaster II".equals(this.strRet)) {
                        this.strRet = "H6ProMaster";
                    }
                    // Every name is upper-cased except those containing the checked substring,
                    // which keep their original case.
                    if (!this.strRet.contains("G2")) {
                        this.strRet = this.strRet.toUpperCase();
                    }
                    break;
                case 2:
                    // The reply is sent later from onUserInput
                    getContext().getGlobalDiagnosticMessage().setBody("");
                    getContext().getGlobalDiagnosticMessage().setCode(100);
                    getContext().postDiagnosticMessageToFrontEnd();
                    // The message is saved after posting to the front end. No reply is sent here,
                    // so the VM waits for onUserInput.
                    this.lastSharedMessage = sharedMessage;
                    return;
                case 3:
                    this.strRet = getContext().getCurrentPackage().getVersionName();
                    break;
                case 4: {
                    // The profile flag is a Boolean, so a null value counts as unsupported, and
                    // this type then answers "1".
                    Boolean supportKC501 = getContext().getApplicationContext().getEnvironmentBuilder()
                            .getEnvironment().getSettings().getModelProfile().getSupportKC501();
                    if (supportKC501 != null && supportKC501) {
                        // The model is upper-cased before the prefix test, so the match ignores
                        // case.
                        boolean isI80Pad = getContext().getApplicationSettings().getUserProfile().getModel()
                                .toUpperCase().startsWith("I80PAD");
                        OperatingResult currentSession = getContext().getApplicationContext().getSessionManager()
                                .getCurrentSession();
                        // The login time defaults to the current time when there is no session, no
                        // result or no CreateTime.
                        Date loginDate = new Date();
                        if (currentSession != null) {
                            LoginServiceResult result = (LoginServiceResult) currentSession.Result;
                            if (result != null && result.CreateTime != null) {
                                loginDate = result.CreateTime;
                            }
                        }
                        // I80PAD sessions created before the cutoff date report "0"
                        Date cutoffDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-04-30 00:00:01");
                        // The reply is "0" only when the model prefix matches and the login time
                        // is earlier than the cutoff. Every other combination answers "1".
                        if (isI80Pad && loginDate.compareTo(cutoffDate) < 0) {
                            this.strRet = "0";
                            break;
                        }
                        this.strRet = "1";
                        break;
                    }
                    this.strRet = "1";
                    break;
                }
                case 5:
                    // Replaces the echoed array with one byte. It is 1 when the channel type is 1
                    // or 8, 0 for any other type or a null channel, and -1 when there is no VCI.
                    // strRet stays "", so the reply is this binary followed by a zero byte.
                    binary = new byte[1];
                    if (getContext().getVci() != null) {
                        IVCIChannel channel = getContext().getVci().getChannel();
                        if (channel != null && (channel.getChannelType() == 1 || channel.getChannelType() == 8)) {
                            binary[0] = 1;
                            break;
                        }
                        binary[0] = 0;
                        break;
                    }
                    binary[0] = -1;
                    break;
                case 6: {
                    AdasProfile adasActivationStatus = getContext().getApplicationContext().getAdasManager()
                            .getAdasActivationStatus();
                    // A missing activation profile is reported the same as inactive, as a single 0
                    // byte.
                    if (adasActivationStatus != null) {
                        body = new byte[1];
                        body[0] = (byte) (adasActivationStatus.isActivate() ? 1 : 0);
                        break;
                    }
                    body = new byte[]{0};
                    break;
                }
                case 7:
                    // The net-port type is cast to one byte, so only its low 8 bits are sent.
                    body = new byte[]{(byte) getContext().getApplicationContext().getEnvironmentBuilder()
                            .getEnvironment().getNetportType()};
                    break;
                case 8: {
                    Boolean supportNewStream = getContext().getApplicationContext().getEnvironmentBuilder()
                            .getEnvironment().getSettings().getModelProfile().getSupportNewStream();
                    body = new byte[1];
                    body[0] = (byte) (supportNewStream != null && supportNewStream.booleanValue() ? 1 : 0);
                    break;
                }
                case 9:
                    // The version code is sent as a decimal string.
                    this.strRet = "" + AppUtils.getVersionCode(getContext().getContext());
                    break;
                case 12:
                    // Blocks until the photo choice delivers its result
                    QRCodeHelper.getInstance(ActivityManager.getInstance().getCurrentActivity())
                            .choicePhoto(result -> this.strRet = result);
                    // The choicePhoto callback sets strRet, and the thread stays blocked until
                    // Wait returns. If the result is empty, the reply falls back to the binary
                    // plus a zero byte.
                    ThreadWaitUtils.getInstance().Wait();
                    break;
                case 13:
                    // Only a following short equal to 10 produces a one-byte body. Any other value
                    // leaves body null, and null is what gets set on the message.
                    if (finder.nextShort() == 10) {
                        Boolean supportNativeStream = getContext().getApplicationContext().getEnvironmentBuilder()
                                .getEnvironment().getSettings().getModelProfile().getSupportNativeStream();
                        body = new byte[1];
                        body[0] = (byte) (supportNativeStream != null && supportNativeStream.booleanValue() ? 1 : 0);
                    }
                    break;
                case 14: {
                    // A short count is followed by that many C strings. The echoed array is
                    // replaced with the support check for these names under the user's culture.
                    int functionCount = finder.nextShort();
                    String[] functions = new String[functionCount];
                    for (int index = 0; index < functionCount; index++) {
                        functions[index] = finder.nextCString("UTF-8");
                    }
                    binary = ProductDecouplingProfileStorage.isDiagnosticSupportFunction(getContext()
                            .getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings()
                            .getUserProfile().getCulture(), functions);
                    break;
                }
                case 16:
                    // Returns the version info as JSON and answers with selected index 1 instead
                    // of 65530.
                    this.strRet = getVersionInfo();
                    sharedMessage.getHeader().getFixedHeader().setSelectedIndex(1);
                    break;
                default:
                    // Unknown types answer with index 0, and since strRet is "", the body is the
                    // echoed binary plus a zero byte.
                    sharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
                    break;
            }
            // Types 0, 6, 7, 8 and 13 already carry a raw body
            if (infoType != 0 && 6 != infoType && 7 != infoType && 8 != infoType && 13 != infoType) {
                byte[] binaryBytes = ByteUtils.convertCBinary(binary);
                // With a non-empty string, type 12 sends only the C-string bytes. Every other type
                // sends the C-binary bytes followed by the C-string bytes. For type 3, that is the
                // request's array in C-binary form followed by the package version name.
                if (!TextUtils.isEmpty(this.strRet)) {
                    byte[] stringBytes = ByteUtils.convertCStringBytes(this.strRet);
                    body = new byte[stringBytes.length];
                    int offset;
                    if (infoType != 12) {
                        body = new byte[binaryBytes.length + stringBytes.length];
                        System.arraycopy(binaryBytes, 0, body, 0, binaryBytes.length);
                        offset = binaryBytes.length + 0;
                    } else {
                        offset = 0;
                    }
                    System.arraycopy(stringBytes, 0, body, offset, stringBytes.length);
                } else {
                    // With no string, the C-binary bytes are followed by a single 0 byte.
                    body = new byte[binaryBytes.length + 1];
                    System.arraycopy(binaryBytes, 0, body, 0, binaryBytes.length);
                    body[binaryBytes.length + 0] = 0;
                }
            }
            // The request message is reused for the reply, so its header, including the selected
            // index set above, goes back unchanged apart from that index.
            sharedMessage.setBody(body);
            sendSharedMessageToDAVM(sharedMessage);
        } catch (Exception e) {
            // Any failure, including a body too short for the reads above, is only logged, and no
            // reply is sent.
            e.printStackTrace();
        }
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onProcessDummy(DAVMDummyServiceClient dAVMDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        // The dummy path reuses the real handler. onProcess never reads the client or the
        // notification, so nulls are acceptable here.
        onProcess(null, sharedMessage, null);
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected boolean onUserInput(DiagnosisProcessor.UserInput userInput) {
        // Only key 100, which answers a pending type-2 query, is handled here. Other keys return
        // false.
        if (userInput.getKey() != 100) {
            return false;
        }
        byte[] binaryBytes = ByteUtils.convertCBinary(new byte[0]);
        byte[] stringBytes = new byte[0];
        try {
            // parameters[0] is the user's text. If encoding fails, the string part is left empty
            // and only the empty C-binary is sent.
            stringBytes = ByteUtils.convertCStringBytes(userInput.getParameters()[0]);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Builds the same layout as the string replies in onProcess: an empty C-binary followed by
        // the C string.
        byte[] body = new byte[binaryBytes.length + stringBytes.length];
        System.arraycopy(binaryBytes, 0, body, 0, binaryBytes.length);
        System.arraycopy(stringBytes, 0, body, binaryBytes.length + 0, stringBytes.length);
        this.lastSharedMessage.setBody(body);
        // Restores the default reply index, matching what onProcess sets for other types.
        this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65530);
        sendSharedMessageToDAVM(this.lastSharedMessage);
        return true;
    }

    private String getVersionInfo() {
        // The VCI type and version are read from the "Version" preferences file.
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance().setFileName("Version");
        HashMap hashMap = new HashMap();
        hashMap.put("DeviceName", DeviceCompat.getModel(getContext().getContext()));
        hashMap.put("DeviceSN", DeviceCompat.getSerialNo(getContext().getContext()));
        hashMap.put("AppVersion", AppUtils.getVerName(getContext().getContext()));
        UIPackage uiPackage = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
        hashMap.put("UiVersion", uiPackage == null ? null : uiPackage.getVersionName());
        String vciType = (String) helper.get("vciType", "");
        // A non-empty VCI type gets a "0x" prefix, and an empty one stays "". The VCI version
        // defaults to -1 when it is absent.
        hashMap.put("VciType", ((TextUtils.isEmpty(vciType) ? "" : "0x") + vciType).toString());
        hashMap.put("VciVersion", helper.get("vciVersion", -1));
        hashMap.put("OSVersion", DeviceCompat.getProductVersion());
        // Package fields are left out when there is no current package. UiVersion is null when
        // there is no UI package.
        if (getContext().getCurrentPackage() != null) {
            hashMap.put("PkgName", getContext().getCurrentPackage().getApplicationId());
            hashMap.put("PkgVersion", getContext().getCurrentPackage().getVersionName());
        }
        // The map is serialized with fastjson. HashMap does not fix key order, so the field order
        // in the JSON can vary.
        return JSON.toJSONString(hashMap);
    }
}
