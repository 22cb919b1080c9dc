/*
 * Turns each TPMS message body from DAVM into a TpmsNewMessage, sends it to the front end as JSON,
 * and passes user choices back to DAVM. onProcess reads the body strictly in order: fixed bytes,
 * then counted lists of menu items, menus with buttons, tires, program items, sensor info and car
 * info. After posting, it may unlock the context, based on tire activation and programming state.
 * onUserInput depends on the lastSharedMessage and isActivate that onProcess left behind. It
 * reuses that message's header to send packed parameters back.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

/**
 * 新版TPMS处理器
 * 解析DAVM发来的TPMS消息并转发给前端，将用户输入回传给DAVM
 */
public class PtTpmsNewProcessor extends DiagnosisProcessor {

  /**
   * Kept from the latest onProcess call; onUserInput writes its reply into this message, so
   * onProcess must run before any input arrives.
   */
  private SharedMessage lastSharedMessage;
  /**
   * The latest user input, held so that a later message with an activating tire can unlock with
   * its key and consume it.
   */
  private UserInput lastinput;
  /**
   * 创建处理器实例（指定处理单元ID）
   *
   * @param context 上下文
   */
  protected PtTpmsNewProcessor(ProcessorContext context, int processorType) {
    super(context, processorType);
  }

  /**
   * Rebuilt for each message, so no read position carries over between messages.
   */
  ByteUtils.Finder finder = null;
  /**
   * Set on every onProcess call and read by onUserInput to decide whether input is sent at once or
   * only stored.
   */
  boolean isActivate = false;

  @Override
  protected void onProcess(DAVMServiceClient davmServiceClient,
      SharedMessage sharedMessage, DAVMNotification notification) {
    lastSharedMessage = sharedMessage;
    finder = new ByteUtils.Finder();
    finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

    int mflag = sharedMessage.getHeader().getFixedHeader().getFlag();
    DiagnosticMessage.TpmsNewMessage tpmsNewMessage = new DiagnosticMessage.TpmsNewMessage();
    tpmsNewMessage.flag = mflag;

    // Each single byte is masked to 0..255, so a byte 0xFF reads as 255, not -1; every count below
    // therefore allows at most 255 entries.
    int curMenuType = finder.nextByte() & 0xFF;
    int idBase = finder.nextByte() & 0xFF;
    int pressureUnit = finder.nextByte() & 0xFF;
    int tempUnit = finder.nextByte() & 0xFF;
    int tireSelect = finder.nextByte() & 0xFF;

    tpmsNewMessage.curMenuType = curMenuType;
    tpmsNewMessage.idBase = idBase;
    tpmsNewMessage.pressureUnit = pressureUnit;
    tpmsNewMessage.tempUnit = tempUnit;
    tpmsNewMessage.tireSelect = tireSelect;

    int menuItemNum = finder.nextByte() & 0xFF;

    tpmsNewMessage.menuItems = new DiagnosticMessage.TpmsNewMessage.MenuItem[menuItemNum];
    for (int i = 0; i < menuItemNum; i++) {
      int menuType = finder.nextByte() & 0xFF;
      // Each nextCString and nextByte call moves the shared read position, so the read order here
      // must match the field order in the body exactly.
      String menuText = finder.nextCString("UTF-8");
      int flag = finder.nextByte()& 0xFF;

      tpmsNewMessage.menuItems[i] = new DiagnosticMessage.TpmsNewMessage.MenuItem();
      tpmsNewMessage.menuItems[i].menuType = menuType;
      tpmsNewMessage.menuItems[i].menuText = menuText;
      tpmsNewMessage.menuItems[i].flagMenu = flag;
    }

    int menusNum = finder.nextByte() & 0xFF;

    tpmsNewMessage.menus = new DiagnosticMessage.TpmsNewMessage.TpmsMenu[menusNum];
    for (int j = 0; j < menusNum; j++) {
      int menuType = finder.nextByte() & 0xFF;
      tpmsNewMessage.menus[j] = new DiagnosticMessage.TpmsNewMessage.TpmsMenu();
      tpmsNewMessage.menus[j].menuType = menuType;
      int buttonsNum = finder.nextByte() & 0x0FF;
      tpmsNewMessage.menus[j].buttons = new DiagnosticMessage.TpmsNewMessage.TpmsButton[buttonsNum];

      for (int k = 0; k < buttonsNum; k++) {
        String btnName = finder.nextCString("UTF-8");
        int btnId = (int) finder.nextInt();
        // Any nonzero byte counts as enabled.
        boolean isEnabled = finder.nextByte() == 0 ? false : true;

        DiagnosticMessage.TpmsNewMessage.TpmsButton tpmsButton = new DiagnosticMessage.TpmsNewMessage.TpmsButton();
        tpmsButton.btnName = btnName;
        tpmsButton.btnId = btnId;
        tpmsButton.isEnabled = isEnabled;

        tpmsNewMessage.menus[j].buttons[k] = tpmsButton;
      }
    }

    int tiresNum = finder.nextByte() & 0xFF;
    tpmsNewMessage.tires = new DiagnosticMessage.TpmsNewMessage.TpmsTire[tiresNum];
    for (int i = 0; i < tiresNum; i++) {
      int activeState = finder.nextByte() & 0xFF;
      String activeId = finder.nextCString("UTF-8");
      int activeIdType = finder.nextByte() & 0xFF;
      String OBDID = finder.nextCString("UTF-8");
      int obdType = finder.nextByte() & 0xFF;
      String programID = finder.nextCString("UTF-8");
      String programSn = finder.nextCString("UTF-8");
      String pressure = finder.nextCString("UTF-8");
      int pressureType = finder.nextByte() & 0xFF;
      String sensorInfoFreq = finder.nextCString("UTF-8");
      String sensorInfoTemp = finder.nextCString("UTF-8");
      String batteryInfo = finder.nextCString("UTF-8");
      int batteryType = finder.nextByte() & 0xFF;
      int bubbleType = finder.nextByte() & 0xFF;
      String bubbleInfo = finder.nextCString("UTF-8");

      tpmsNewMessage.tires[i] = new DiagnosticMessage.TpmsNewMessage.TpmsTire();
      tpmsNewMessage.tires[i].activeState = activeState;
      tpmsNewMessage.tires[i].activeId = activeId;
      tpmsNewMessage.tires[i].activeIdType = activeIdType;
      tpmsNewMessage.tires[i].OBDID = OBDID;
      tpmsNewMessage.tires[i].obdType = obdType;
      tpmsNewMessage.tires[i].programID = programID;
      tpmsNewMessage.tires[i].programSn = programSn;
      tpmsNewMessage.tires[i].pressure = pressure;
      tpmsNewMessage.tires[i].pressureType = pressureType;
      tpmsNewMessage.tires[i].sensorInfoFreq = sensorInfoFreq;
      tpmsNewMessage.tires[i].sensorInfoTemp = sensorInfoTemp;
      tpmsNewMessage.tires[i].batteryInfo = batteryInfo;
      tpmsNewMessage.tires[i].batteryType = batteryType;
      tpmsNewMessage.tires[i].bubbleType = bubbleType;
      tpmsNewMessage.tires[i].bubbleInfo = bubbleInfo;
    }

    // These values are read here, in body order, but stored on the message further down; moving
    // the reads would shift every later field.
    int Diagnosised = finder.nextByte() & 0xFF;
    int DTCNum = finder.nextByte() & 0xFF;
    int DTCType = finder.nextByte() & 0xFF;
    int progInfoTire = finder.nextByte() & 0xFF;
    int progInfoState = finder.nextByte() & 0xFF;
    String progInfo = finder.nextCString("UTF-8");
    int progProc = finder.nextByte() & 0xFF;

    int progItemsNum = finder.nextByte() & 0xFF;
    tpmsNewMessage.progItems = new DiagnosticMessage.TpmsNewMessage.ProgItem[progItemsNum];
    for (int i = 0; i < progItemsNum; i++) {
      String programID = finder.nextCString("UTF-8");
      String programSn = finder.nextCString("UTF-8");

      tpmsNewMessage.progItems[i] = new DiagnosticMessage.TpmsNewMessage.ProgItem();
      tpmsNewMessage.progItems[i].programID = programID;
      tpmsNewMessage.progItems[i].programSn = programSn;
    }

    // Only the exact value 0x01 turns learning on, and only then do a title and content string
    // follow in the body; otherwise neither is read nor set.
    int menuLearnTemp = finder.nextByte() & 0xFF;
    boolean menuLearn = menuLearnTemp == 0x01 ? true : false;
    tpmsNewMessage.menuLearn = menuLearn;
    if(menuLearn) {
      String menuLearnTitle = finder.nextCString("UTF-8");
      String menuLearnContent = finder.nextCString("UTF-8");
      tpmsNewMessage.menuLearnTitle = menuLearnTitle;
      tpmsNewMessage.menuLearnContent = menuLearnContent;
    }

    tpmsNewMessage.DTCNum = DTCNum;
    tpmsNewMessage.DTCType = DTCType;

    tpmsNewMessage.progInfoTire = progInfoTire;
    tpmsNewMessage.progInfoState = progInfoState;
    tpmsNewMessage.progInfo = progInfo;
    tpmsNewMessage.progProc = progProc;

    tpmsNewMessage.Diagnosised = Diagnosised;

    // The ORIG and DRARONEX sensor-info blocks each start with a title string, followed by a count
    // and key/value string pairs.
    tpmsNewMessage.sensorInfoTitleORIG = finder.nextCString("UTF-8");
    int sensorInfoNumOrig = finder.nextByte() & 0xFF;
    tpmsNewMessage.origs = new DiagnosticMessage.TpmsNewMessage.SensorInfoOrig[sensorInfoNumOrig];
    for (int i = 0; i < sensorInfoNumOrig; i++) {
      String sensorInfoKeyORIG = finder.nextCString("UTF-8");
      String sensorInfoValueORIG = finder.nextCString("UTF-8");

      tpmsNewMessage.origs[i]=new DiagnosticMessage.TpmsNewMessage.SensorInfoOrig();
      tpmsNewMessage.origs[i].sensorInfoKeyORIG = sensorInfoKeyORIG;
      tpmsNewMessage.origs[i].sensorInfoValueORIG = sensorInfoValueORIG;
    }

    tpmsNewMessage.sensorInfoTitleDRARONEX = finder.nextCString("UTF-8");
    int sensorInfoNumDraroNex = finder.nextByte() & 0xFF;
    tpmsNewMessage.sensorInfoXtools = new DiagnosticMessage.TpmsNewMessage.SensorInfoDraronex[sensorInfoNumDraroNex];
    for (int i = 0; i < sensorInfoNumDraroNex; i++) {
      String sensorInfoKeyDRARONEX = finder.nextCString("UTF-8");
      String sensorInfoValueDRARONEX = finder.nextCString("UTF-8");

      tpmsNewMessage.sensorInfoXtools[i] = new DiagnosticMessage.TpmsNewMessage.SensorInfoDraronex();
      tpmsNewMessage.sensorInfoXtools[i].sensorInfoKeyDRARONEX = sensorInfoKeyDRARONEX;
      tpmsNewMessage.sensorInfoXtools[i].sensorInfoValueDRARONEX = sensorInfoValueDRARONEX;
    }

    int carInfoNum = finder.nextByte()& 0xFF;
    tpmsNewMessage.carInfos=new DiagnosticMessage.TpmsNewMessage.CarInfo[carInfoNum];
    for (int i = 0; i < carInfoNum; i++) {
      tpmsNewMessage.carInfos[i]=new DiagnosticMessage.TpmsNewMessage.CarInfo();
      String make = finder.nextCString("UTF-8");
      String model = finder.nextCString("UTF-8");
      String year = finder.nextCString("UTF-8");
      tpmsNewMessage.carInfos[i].make = make;
      tpmsNewMessage.carInfos[i].model = model;
      tpmsNewMessage.carInfos[i].year = year;
    }
    // 发送数据给前端

    postDiagnosticMessageToFrontEnd(tpmsNewMessage);
    // Reset before scanning, so an activation found in an earlier message never leaks into this
    // one.
    isActivate = false;
    if(tpmsNewMessage.tires.length>0) {
      for (int i = 0; i < tpmsNewMessage.tires.length; i++) {
        // Only the low nibble is tested: activeState 0x21 gives 1 and activates, while 0x12 gives
        // 2 and does not.
        if ((tpmsNewMessage.tires[i].activeState & 0x000F) == 0x01) {
          isActivate = true;
          break;
        }
      }
    }

    // No tire activating and progInfoState nibble 1 unlocks with 65529. An activating tire unlocks
    // with the stored input's key if it is still valid, consuming it, and otherwise with 65529. If
    // neither condition holds, there is no unlock.
    if((tpmsNewMessage.progInfoState & 0x000F )== 0x01 || (isActivate)) {
      if (!isActivate) {
        this.getContext()
            .unlock(65529);
      } else {
        if (lastinput != null && lastinput.isValid()) {
          this.getContext().unlock(lastinput.getKey());
          lastinput.consume();
        } else {
          this.getContext()
              .unlock(65529);
        }
      }
    }
  }


  /**
   * WriteMapNullValue keeps null fields in the JSON. The body and code 43 are set on the shared
   * global message before the post that sends it.
   */
  private void postDiagnosticMessageToFrontEnd(DiagnosticMessage.TpmsNewMessage tpmsNewMessage){
    this.getContext().getGlobalDiagnosticMessage().
        setBody(JSON.toJSONString(tpmsNewMessage,SerializerFeature.WriteMapNullValue));
    this.getContext().getGlobalDiagnosticMessage().setCode(43);
    this.getContext().postDiagnosticMessageToFrontEnd();
  }

  @Override
  protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage sharedMessage,
      DummyDAVMNotification notification) {
    // onProcess never reads the client or the notification, so the dummy path can pass nulls and
    // reuse it unchanged.
    this.onProcess(null, sharedMessage, null);
  }

  @Override
  protected void onEnter(int workingProcessorType) {

  }

  @Override
  protected void onExit(int nextProcessorType) {

  }

  @Override
  protected boolean onUserInput(UserInput input) {
    lastinput = input;
    // The key is written to the header even when nothing ends up being sent.
    lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
    byte[] body_items = null;
    // At least two parameters are needed; a single parameter is ignored. Each parameter is cast to
    // short and packed into 2 bytes, so three parameters give itemCount 3 and a 6-byte body.
    if(input.getIntParameters()!=null&&input.getIntParameters().length>=2){
      int itemCount = input.getIntParameters().length;
      lastSharedMessage.getHeader().getFixedHeader().setItemCount(itemCount);
      body_items = new byte[itemCount*2];
      int pos = 0;
      for(int i=0;i<itemCount;i++) {
        byte[] temp = MiscUtils.toBytes((short)input.getIntParameters()[i]);
        System.arraycopy(temp, 0, body_items, pos, temp.length);
        pos+=temp.length;
      }
    }
    // While a tire is activating, input is only stored in lastinput; the next onProcess unlock
    // uses it. Without parameters, the context is unlocked directly with the input key.
    if(!isActivate) {
      if (body_items != null) {
        lastSharedMessage.setBody(body_items);
        sendShareMessageToDavm();
      } else {
        this.getContext().unlock(input.getKey());
      }
    }
    // Always reports the input as handled, whichever branch ran.
    return true;
  }

  /**
   * Writes lastSharedMessage into the global buffer, copies those bytes with a timestamp into the
   * DAVM parameter, then posts it.
   */
  private void sendShareMessageToDavm() {

    lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());

    getContext().getGlobalDavmParameter().setMessageTime(new Date());
    getContext()
        .getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

    this.getContext().postMessageToDAVMAutoReset();
  }
}
