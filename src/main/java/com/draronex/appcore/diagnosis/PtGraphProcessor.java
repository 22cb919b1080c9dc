/*
 * Builds a power-graph message from each incoming packet and keeps earlier cylinder readings as
 * history lines. On first use onProcess creates the message with its help and clear buttons; on
 * later packets it pushes the previous frame's cylinders into a 20-slot cache. It then parses the
 * speed axis, engine speed, Y axis, cylinders, button labels and help text from the body, posts
 * the JSON with code 24, and unlocks with either a default key or the key of a pending user input.
 * onEnter must run first to create the cache, and onExit empties it and drops the message.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * PT曲线图绘制处理器
 */
public class PtGraphProcessor extends DiagnosisProcessor {
    private static final int USER_BUTTON_HELP = 1988;   // 1988-帮助
    private static final int USER_BUTTON_CLEAR = 1987;  // 1987-清除

    /**
     * 历史数据缓存
     */
    class HistoryDataCache {
        private static final int CAPACITY = 20;    // 容量
        private List<DiagnosticMessage.PowerGraphMessage.AirCylinder[]> cache = new ArrayList<>();
        public HistoryDataCache() {
        }
        /**
         * Appends until 20 entries are held, then overwrites slots in rotation from slot 0, so the
         * oldest entry is replaced first. After a wrap, list order follows slot order, not age.
         * Null frames are ignored.
         */
        public void addData(DiagnosticMessage.PowerGraphMessage.AirCylinder[] data) {
            if(data == null)
                return ;

            if(cache.size() < CAPACITY)
                cache.add(data);
            else {
                cache.set(roundIndex, data);
                if(++roundIndex >= CAPACITY)
                    roundIndex = 0;
            }
        }

        public void clear() {
            // Resetting the rotation makes refilling start at slot 0 again.
            roundIndex = 0;
            if(cache != null)
                cache.clear();
        }

        public int size() {
            return cache.size();
        }

        public DiagnosticMessage.PowerGraphMessage.AirCylinder[] getItem(int index) {
            return cache.get(index);
        }

        private int roundIndex = 0;
    }

    /**
     * 构造函数
     */
    protected PtGraphProcessor(ProcessorContext context, int element) {
        super(context, element);
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage,
                             DAVMNotification notification) {
        int index = 0;
        // Buttons are built once per visit. Later packets first save the previous frame's
        // cylinders, so the history never includes the frame being drawn.
        if(lastMessage == null) {
            lastMessage = new DiagnosticMessage.PowerGraphMessage();

            lastMessage.buttons = new DiagnosticMessage.DTCMessage.ButtonItem[2];
            lastMessage.buttons[0] = new DiagnosticMessage.DTCMessage.ButtonItem();
            lastMessage.buttons[0].enabled = true;
            lastMessage.buttons[0].key = USER_BUTTON_HELP;
            lastMessage.buttons[0].mask = 0;
            lastMessage.buttons[1] = new DiagnosticMessage.DTCMessage.ButtonItem();
            lastMessage.buttons[1].enabled = true;
            lastMessage.buttons[1].key = USER_BUTTON_CLEAR;
            lastMessage.buttons[1].mask = 0;
        }
        else {
            cache.addData(lastMessage.airCylinders);
        }

        // 读标题
        lastMessage.title = sharedMessage.getHeader().getTitle();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        // Skips one leading byte, then reads the X axis start, step and line count.
        finder.nextByte();
        long x = finder.nextInt();
        long xInterval = finder.nextInt();
        byte xCount = finder.nextByte();
        // Builds count + 1 lines; for example, start 1000, step 500 and count 4 give 1000, 1500,
        // 2000, 2500, 3000. With fewer than two lines the packet is dropped after the default
        // unlock.
        lastMessage.speedLines = new int[xCount + 1];
        for(int i=0; i<=xCount; i++) {
            lastMessage.speedLines[i] = (int)x;
            x += xInterval;
        }
        if(lastMessage.speedLines.length < 2) {
            getContext().unlock(65529);
            return ;
        }

        // 读取发动机旋转速度
        lastMessage.engineRoteSpeed = new DiagnosticMessage.PowerGraphMessage.EngineRoteSpeed();
        // Skips the index byte, and after the name and unit discards one string.
        finder.nextByte();  //索引0
        lastMessage.engineRoteSpeed.name = finder.nextCString("UTF-8");
        lastMessage.engineRoteSpeed.unit = finder.nextCString("UTF-8");
        finder.nextCString("UTF-8");
        lastMessage.engineRoteSpeed.value = (int) finder.nextInt();
        // Places the engine speed along the X span: with the lines above, a value of 2000 gives
        // (2000 - 1000) / 2000 = 0.5. Values below the first line are clamped to 0.
        int sub = lastMessage.speedLines[lastMessage.speedLines.length - 1] - lastMessage.speedLines[0];
        lastMessage.engineRoteSpeed.percent = (lastMessage.engineRoteSpeed.value - lastMessage.speedLines[0]) * 1.0f / sub;
        if(lastMessage.engineRoteSpeed.percent < 0)
            lastMessage.engineRoteSpeed.percent = 0;
        // 读Y轴
        long y = finder.nextInt();
        long yInterval = finder.nextInt();
        byte yCount = finder.nextByte();
        lastMessage.yLines = new int[yCount + 1];
        for(int i=0; i<=yCount; i++) {
            lastMessage.yLines[i] = (int)y;
            y += yInterval;
        }
        // The Y axis needs a count of at least 2 (three or more lines); otherwise the packet is
        // dropped after the default unlock.
        if(yCount < 2) {
            getContext().unlock(65529);
            return ;
        }

        // 读气缸
        byte airCylinderCount = finder.nextByte();
        lastMessage.airCylinders = new DiagnosticMessage.PowerGraphMessage.AirCylinder[airCylinderCount];
        for(int i=0; i<airCylinderCount; i++) {
            DiagnosticMessage.PowerGraphMessage.AirCylinder airCylinder = new DiagnosticMessage.PowerGraphMessage.AirCylinder();
            airCylinder.id = i;
            // Each cylinder is read as a state byte, a name, two discarded strings and a value.
            // The id is its position in the packet.
            airCylinder.state = finder.nextByte();
            airCylinder.name = finder.nextCString("UTF-8");
            finder.nextCString("UTF-8");
            finder.nextCString("UTF-8");
            airCylinder.value = (int) finder.nextInt();
            lastMessage.airCylinders[i] = airCylinder;
        }

        // The labels arrive with the clear button first, then the help button.
        lastMessage.buttons[1].text = finder.nextCString("UTF-8");
        lastMessage.buttons[0].text = finder.nextCString("UTF-8");
        lastMessage.helpContent = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

        // 历史数据
        lastMessage.historyLines = new ArrayList<>();
        index = 0;
        while(index < cache.size()) {
            lastMessage.historyLines.add(cache.getItem(index));
            ++index;
        }

        // 65529 is the default unlock key. A pending valid input replaces it and is consumed, so
        // it applies only once.
        int lock = 65529;
        if(lastUserInput != null && lastUserInput.isValid()) {
            lock = lastUserInput.getKey();
            lastUserInput.consume();
        }

        // 返回包
        getContext().getGlobalDiagnosticMessage().setBody(lastMessage.toJsonString());
        getContext().getGlobalDiagnosticMessage().setCode(24);
        getContext().postDiagnosticMessageToFrontEnd();
        getContext().unlock(lock);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage,
                                  DummyDAVMNotification notification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Accepts 65532, 0 to 20, and the clear key; it returns false for any other key, including
        // the help key.
        if(userInput.getKey() != 65532 && (userInput.getKey() < 0 || userInput.getKey() > 20) &&
                userInput.getKey() != USER_BUTTON_CLEAR) {
            return false;
        }
        // Clear empties the history at once. Other accepted keys are held until the next packet
        // unlocks with them.
        if(userInput.getKey() == USER_BUTTON_CLEAR) {
            userInput.consume();
            if(cache != null)
                cache.clear();
        }
        else {
            lastUserInput = userInput;
        }
        return true;
    }

    @Override
    protected void onEnter(int fromType) {
        // The cache is created once and survives exits, which only empty it.
        if(cache == null)
            cache = new HistoryDataCache();
    }

    @Override
    protected void onExit(int toType) {
        if(cache != null)
            cache.clear();
        // Dropping the message makes the next onProcess rebuild the buttons instead of saving
        // stale cylinders.
        lastMessage = null;
    }

    private DiagnosisProcessor.UserInput lastUserInput;
    private HistoryDataCache cache;
    private DiagnosticMessage.PowerGraphMessage lastMessage;
}
