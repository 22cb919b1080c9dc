/*
 * Links DAVM to a serial port. The message flag picks the step: 0 powers the VCI and opens the
 * port, 1 sends a frame and waits for a reply, 2 sets the reply timeout. Every step answers DAVM
 * by rewriting the incoming message, with a selected index and new body, and posting it through
 * the global buffer. Serial frames reach onReceive through the listener given at open, and receive
 * takes the first one within lastTimeout milliseconds.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.serialport.ISerialMessage;
import com.draronex.appcore.serialport.SerialPortUtils;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.LegacyVCIChannelParameterBuilder;
import com.draronex.legacycore.PrintLogUtils;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 传感器子系统 与DAVM服务通讯
 */
public class PtTpmsProcessor extends DiagnosisProcessor implements ISerialMessage{

  /**
   * 创建处理器实例（指定处理单元ID）
   *
   * @param context 上下文
   */
  protected PtTpmsProcessor(ProcessorContext context, int processorType) {
    super(context, processorType);
  }

  private static final String TAG = "PtTpms";

  /**
   * Single shared SerialPortUtils instance; init opens it with this object as the listener.
   */
  private SerialPortUtils serialPort = SerialPortUtils.getInstance();
  /**
   * Set by setTimeout; while it is still 0, the wait loop in receive never runs and no reply is
   * taken.
   */
  private long lastTimeout;
  /**
   * Filled by onReceive and drained by receive.
   */
  private ConcurrentLinkedQueue<byte[]> mQueue = new ConcurrentLinkedQueue<>();
  private boolean isReceive;
  /**
   * Read once when the object is built, so later changes to the print setting are not seen here.
   */
  boolean isPrint = PrintLogUtils.getInstance().isPrint();
  @Override
  protected void onProcess(DAVMServiceClient davmServiceClient,
      SharedMessage sharedMessage, DAVMNotification notification) {
    // 根据Flag处理
    int flag = sharedMessage.getHeader().getFixedHeader().getFlag();

    // Any other flag value is ignored, and DAVM gets no reply.
    switch (flag) {
      case 0:
        init(sharedMessage);
        break;
      case 1:
        receive(sharedMessage);
        break;
      case 2:
        setTimeout(sharedMessage);
        break;
    }
  }

  @Override
  protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient,
      SharedMessage sharedMessage, DummyDAVMNotification notification) {
    this.onProcess(null, sharedMessage, null);
  }

  @Override
  protected void onEnter(int workingProcessorType) {

  }

  @Override
  protected void onExit(int nextProcessorType) {

  }

  @Override
  public void onReceive(byte[] data) {
    // Frames left over from an earlier exchange are cleared by receive before it sends.
    mQueue.add(data);
  }

  /**
   * The frame to send is the first array in the body. The reply body is the received frame
   * converted with convertCBinary, with selected index 65530.
   */
  private void receive(SharedMessage sharedMessage){
    ByteUtils.Finder finder = new ByteUtils.Finder();
    finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
    byte[] data_send = finder.nextArray();
    // Cleared before sending, so the poll below can only see frames that arrive after this send.
    mQueue.clear();
    serialPort.send(data_send);
    if(data_send!=null){
      if(isPrint){
        logs(data_send, "serialPort:send->", data_send.length);
      }
    }

    // 在超时时间内轮询串口接收队列
    byte[] receiveData = null;
    final long startTime = System.currentTimeMillis();
    // Polls repeatedly until a frame arrives or lastTimeout passes; only the first frame is kept.
    while ( (System.currentTimeMillis() - startTime) < lastTimeout)
    {
      receiveData = mQueue.poll() ;
      if(receiveData!=null)
        break;

    }
    if (receiveData == null || receiveData.length == 0) {
      Log.e("SerialPort", ">>>>>read data null,receive timeout," + System.currentTimeMillis());
    }

    sharedMessage
        .setBody(ByteUtils.convertCBinary(receiveData));
    sharedMessage.getHeader().getFixedHeader()
        .setSelectedIndex(65530);

    sharedMessage.writeBuffer(this.getContext().getGlobalBuffer());

    getContext().getGlobalDavmParameter().setMessageTime(new Date());
    getContext()
        .getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

    this.getContext().postMessageToDAVMAutoReset();
  }


  /**
   * Powers the VCI on, waits 100 ms, then calls rebootVCI with false.
   */
  private void powerOnIntegratedVCI(boolean withReboot) {
    Context context = ContextHolder.getContext();
    DeviceCompat.isVCIIntegrated(context);
    DeviceCompat.powerOnVCI(context);
    MiscUtils.sleep(100);
    DeviceCompat.rebootVCI(context, false);
  }

  private void logs(byte[] data, String tag, int len) {
    if (data != null && data.length > 0) {

      StringBuilder stringBuilder = new StringBuilder();

      // Formats the first len bytes as space-separated two-digit hex, for example bytes 1 and 255
      // give "01 FF ".
      for (int i = 0; i < len ; i++) {
        String temp;
        temp = String.format(Locale.ENGLISH, "%02X ", data[i] & 0xff);
        stringBuilder.append(temp);
      }
      Log.d(tag, stringBuilder.toString());
    }
  }

  private void init(SharedMessage sharedMessage) {
      powerOnIntegratedVCI(true);
    String SerialPort = null;
    int selectedIndex = 65530;
      // The port comes from the custom model setting, then the tty parameter, then /dev/ttyS4. Any
      // text from the last "|" onward is dropped, so "/dev/ttyS1|x" becomes "/dev/ttyS1".
      SerialPort = this.getContext().getApplicationSettings().getModelProfile().getCustomSerialPort();
      if(TextUtils.isEmpty(SerialPort)){
        SerialPort = LegacyVCIChannelParameterBuilder.getTtyParameter(ContextHolder.getContext());
      }

      if(TextUtils.isEmpty(SerialPort)){
          SerialPort = "/dev/ttyS4";
      }

    if(SerialPort.contains("|")){
        SerialPort = SerialPort.substring(0, SerialPort.lastIndexOf("|"));
    }
    Log.d(TAG, ">>>>>>>>>当前通讯的串口:"+SerialPort);
    try {
      // A failed open changes the reply index from 65530 to 65532; the reply is still sent in both
      // cases.
      serialPort.open(SerialPort, 115200, 0,this);
    } catch (IOException e) {
      selectedIndex = 65532;
      Log.e(TAG, ">>>>>>>>>打开串口失败:"+SerialPort);
    }

    sharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);

    sharedMessage.writeBuffer(this.getContext().getGlobalBuffer());

    getContext().getGlobalDavmParameter().setMessageTime(new Date());
    getContext()
        .getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

    this.getContext().postMessageToDAVMAutoReset();
  }


  private void setTimeout(SharedMessage sharedMessage){
    ByteUtils.Finder finder = new ByteUtils.Finder();
    finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
    lastTimeout = finder.nextInt();
    // The reply body is replaced with two zero bytes and marked with index 65530.
    sharedMessage.setBody(new byte[]{0x00,0x00});
    sharedMessage.getHeader().getFixedHeader().setSelectedIndex(65530);

    sharedMessage.writeBuffer(this.getContext().getGlobalBuffer());

    getContext().getGlobalDavmParameter().setMessageTime(new Date());
    getContext()
        .getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

    this.getContext().postMessageToDAVMAutoReset();

    // Applied only after the reply. Values from 10000 to 60000 ms inclusive become 60000, so 15000
    // turns into 60000, while 5000 and 90000 stay as they are.
    if(lastTimeout>=10*1000&&lastTimeout<=60*1000){
      lastTimeout = 60*1000;
    }
  }

  @Override
  protected boolean onUserInput(UserInput input) {
    // Input is never handled by this processor.
    return false;
  }
}
