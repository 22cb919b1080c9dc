/*
 * Turns diagnostic packages for an item-list screen into messages for the front end and returns
 * the visible range, focus and pending user key to the diagnostic side. Packages whose mark is 255
 * only ask for the visible row range, and the answer comes from what user input last recorded. All
 * other packages are parsed in a fixed byte order: rows, then buttons, then an optional extended
 * block. Only rows whose contents changed are sent, and each package is answered through
 * unlockUsedByCdsAct. User input arrives separately through onUserInput and is held in the shared
 * range, focus and input fields until the next package uses it.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.appcore.INotificationListener;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PtActProcessor extends DiagnosisProcessor implements INotificationListener<DiagnosticMessage.ACTMessage> {
    private static final String TAG = "ACT";
    /**
     * Visible range reported by the front end through key -2. It is held in atomics because user
     * input and package processing touch it separately, and it is reset to 0..0 on an empty list
     * or on key 65532.
     */
    private AtomicInteger rangeFromIndex;
    private AtomicInteger rangeToIndex;
    /**
     * Row focused by the user through key -1, or -1 when none is pending. parseFocusIndex uses it
     * at most once and then clears it.
     */
    private AtomicInteger lastActRowIndex;
    /**
     * Row count of the last shown package. It is 0 before any package and after exit, which makes
     * processVisibleRange answer 0..0.
     */
    private int rowCount;
    private DiagnosticMessage.ACTMessage lastACTMessage;
    private FocusIndexInfo focusIndexInfo;
    private UserInput lastInput;
    /**
     * Row objects reused across packages and rebuilt only when the row count changes.
     * ActMessageImprover gets the same references, so fields set after the diff still reach the
     * sent message.
     */
    private DiagnosticMessage.ACTMessage.ACTItem[] lastACTMessageItems;
    private DiagnosticMessage.DTCMessage.ButtonItem[] lastACTMessageButtons;
    /**
     * JSON for each button, recomputed only when that button's text or enabled flag changes.
     * onNotification passes it to toJsonString.
     */
    private String[] actMessageButtonCache;
    private ByteUtils.Finder finder;
    private ActMessageImprover actMessageImprover;

    protected PtActProcessor(ProcessorContext context, int diagnosticType) {
        super(context, diagnosticType);

    }

    @Override
    protected void onEnter(int ptType) {
        UMengHelper.onEvent(UMengEvent.DiagAutomatic);
        if (rangeFromIndex == null) {
            rangeFromIndex = new AtomicInteger(0);
        }

        if (rangeToIndex == null) {
            rangeToIndex = new AtomicInteger(0);
        }
        if (lastActRowIndex == null) {
            lastActRowIndex = new AtomicInteger(-1);
        } else {
            lastActRowIndex.set(-1);
        }

        if (actMessageImprover == null) {
            actMessageImprover = new ActMessageImprover();
        } else {
            actMessageImprover.reset();
        }
        if (ptType != 4) {
            if (focusIndexInfo != null) {//需要清理焦点位置
                focusIndexInfo.reset();
            }
        }
    }

    @Override
    protected void onExit(int ptType) {
        // Clearing the row count makes a visible-range request before the next shown package
        // answer 0..0.
        rowCount = 0;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage sharedMessage, DAVMNotification DAVMNotification) {
        // Mark 255 carries no rows and only asks for the range, so it must not go through parsing.
        if (sharedMessage.getHeader().getFixedHeader().getMark() == 255) {
            processVisibleRange(client, sharedMessage);
        } else {
            processShow(client, sharedMessage);
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient client, SharedMessage sharedMessage, DummyDAVMNotification notification) {
        // The dummy client and notification are not used, and the package takes the same path as a
        // real one.
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        lastInput = userInput;
        // Key 65532 also resets the range and focus state later in endProcessShow, once the key is
        // returned.
        if (lastInput.getKey() == 65532) {
            DataStreamActivityRpc.removeLastPath();
        }
        // Keys -1 and -2 are handled here only when parameters are present. Such input is
        // consumed, so endProcessShow will not return it as a key. The method returns true in
        // every case.
        boolean hasExtra = (userInput.getParameters() != null) && (userInput.getParameters().length > 0);
        if (hasExtra) {
            if (lastInput.getKey() == (-1)) {//如果是act页面的焦点改变，记录这个焦点
                lastActRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                lastInput.consume();
            } else if (lastInput.getKey() == (-2) && userInput.getParameters().length == 2) {//记录可见范围
                rangeFromIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                rangeToIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                lastInput.consume();
            }
        }
        return true;
    }

    @Override
    public void onNotification(DiagnosticMessage.ACTMessage message) {
        // The cached button JSON goes with the message, and code 11 marks it. The message is
        // recycled right after it is posted.
        getContext().getGlobalDiagnosticMessage().setBody(message.toJsonString(actMessageButtonCache));
        getContext().getGlobalDiagnosticMessage().setCode(11);
        getContext().postDiagnosticMessageToFrontEnd();
        message.recycle();
    }

    /**
     * Clamps the stored range to the current row count. For example, with 25 rows and a stored
     * range of 0..0 the end becomes 10 and then 11, so the reply is 0..11. With 5 rows it becomes
     * 5, then 6, and is capped back at 5. A stored end of 30 becomes 25, and a start at or past
     * the row count becomes 0.
     */
    private void processVisibleRange(DAVMServiceClient client, SharedMessage sharedMessage) {
        int flag = 65529;
        int rangStart = 0;
        int rangEnd = 0;

        if (rowCount <= 0) {//rowCount小于等于0
        } else {

            rangStart = rangeFromIndex.get();
            rangEnd = rangeToIndex.get();
            if (rangStart < rowCount)
                ;//如果满足，那么什么也不用做
            else {
                rangStart = 0;//使得rangeStart小于rowCount
            }
            if (rangEnd < rowCount) {//如果小于显示行数，那么满足要求
                if (rangEnd == 0) {//需要设置最大行数为10
                    if (rowCount <= 10) {//如果最大行数还小于10
                        rangEnd = rowCount;//那么只能使rangeEnd=rowCount
                    } else {//最大行数大于10
                        rangEnd = 10;//那么使得最大行数=10
                    }
                }

                // Widens the range by one row past the last visible one. The next check keeps the
                // result within the row count.
                rangEnd = rangEnd + 1;//处理临界状态
                if (rangEnd > rowCount)//如果进一后导致越界
                    rangEnd = rowCount;//使得当前值=最大行数
            } else {//如果大于等于显示行数，那么修复为正确的
                rangEnd = rowCount;
            }
        }
        //我们在这里忽略无效传入，并设置为最大行数
        getContext().unlockUsedByCdsAct(flag, rangStart, rangEnd);
    }

    /**
     * Reads a full list package. The rows, the focus and the buttons are parsed before the change
     * diff, and the extended block is read last because the finder reads the body in order. A row
     * parse failure drops the message, but the reply through endProcessShow is still sent.
     */
    private void processShow(DAVMServiceClient client, SharedMessage sharedMessage) {
        boolean shouldDelete = false;
        int rangStart;
        int rangEnd;
        rangStart = rangeFromIndex.get();
        rangEnd = rangeToIndex.get();

        lastACTMessage = DiagnosticMessage.ACTMessage.newInstance();
        lastACTMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(sharedMessage.getHeader().getTitle());
        rowCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        if (finder == null) {
            finder = new ByteUtils.Finder();
        }
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        // An empty list also clears the range, the pending focus and the change history, so the
        // next non-empty package is treated as a first one.
        if (rowCount <= 0) {
            lastACTMessageItems = null;
            lastACTMessageItems = new DiagnosticMessage.ACTMessage.ACTItem[0];
            lastACTMessage.items = null;
            lastACTMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[0];
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastActRowIndex.set(-1);
            actMessageImprover.reset();
            shouldDelete = false;
        } else {
            shouldDelete = !parseMessageItems(finder);

        }
        // Focus must be set before both branches, because the reply after a failed parse also
        // reads focusIndexInfo.
        parseFocusIndex(sharedMessage);//这里有可能会修复的焦点
        if (!shouldDelete) {

            // Button bytes follow the row bytes, so this parse only works after parseMessageItems
            // has consumed every row.
            parseButtons(finder, sharedMessage);//这里会消耗
            improveItems();
            //判断是否是新UI数据
            if (sharedMessage.getHeader().getInfo().equals("@NEWUIDATA1")) {//使用新UI协议 进行解包
                lastACTMessage.isNew = 0x01;
                // 1字节 状态
                lastACTMessage.status = finder.nextByte();
                // 每个列表项2字节状态
                for (int i = 0; i < lastACTMessageItems.length; i++) {
                    lastACTMessageItems[i].status = finder.nextShort();
                }
                // 1字节 是否有故障码数据
                lastACTMessage.isUpdate = finder.nextByte();
                if (lastACTMessage.isUpdate == 0x01) {//有故障码数据
                    // 2字节 更新索引
                    lastACTMessage.updateIndex = finder.nextShort();
                    // 2字节 当前故障码数量
                    lastACTMessage.dtcCount = finder.nextShort();
                    // Stale codes are dropped first. A count of 0 or less leaves dtcItems null.
                    lastACTMessage.dtcItems = null;
                    if (lastACTMessage.dtcCount > 0) {
                        lastACTMessage.dtcItems = new DiagnosticMessage.SpecMessage.DtcItem[lastACTMessage.dtcCount];
                        for (int i = 0; i < lastACTMessage.dtcCount; i++) {
                            DiagnosticMessage.SpecMessage.DtcItem item = new DiagnosticMessage.SpecMessage.DtcItem();
                            item.code = finder.nextCString("UTF-8");//读取故障码
                            item.text = finder.nextCString("UTF-8");//读取内容
                            item.status = finder.nextCString("UTF-8");
                            item.help = finder.nextCString("UTF-8");
                            item.info = finder.nextCString("UTF-8");
                            lastACTMessage.dtcItems[i] = item;
                        }

                    }
                }
            }

            // winRightIndex carries the focus row rather than a right edge.
            lastACTMessage.winLeftIndex = sharedMessage.getHeader().getFixedHeader().getItemIndex();
            lastACTMessage.winRightIndex = focusIndexInfo.focusIndex;
            onNotification(lastACTMessage);
            // Pauses briefly after posting and before replying to the diagnostic side.
            MiscUtils.sleep(10);//稍微睡眠一下
        } else {
            // Recycled without posting, so no partial list reaches the front end.
            lastACTMessage.recycle();
        }
        endProcessShow(sharedMessage.getHeader().getFixedHeader().getItemIndex(), focusIndexInfo.focusIndex);
    }

    /**
     * Builds the reply to a shown package. The key is 65529 unless valid user input other than a
     * focus change is pending, and that input is consumed so it is returned only once. The remote
     * left index is then pulled into the stored visible range. For example, with a range of 5..15,
     * a left index of 2 becomes 5 and 20 becomes 15.
     */
    private void endProcessShow(int remoteLeftIndex, int remoteFocusIndex) {
        int unlockKey = 65529;
        if (lastInput != null && lastInput.isValid()) {//存在用户有效输入
            if (lastInput.getKey() != (-1)) {//不是焦点改变，那么需要返回输入的key
                unlockKey = lastInput.getKey();
            }
            lastInput.consume();
        }

        int leftIndex = rangeFromIndex.get();
        int rightIndex = rangeToIndex.get();


        //如果leftIndex和rightIndex都是负数，那么不处理
        if (leftIndex >= 0 || rightIndex >= 0) {
            if (remoteLeftIndex < leftIndex) {//如果超出可见范围，那么更正
                remoteLeftIndex = leftIndex;

            } else if (remoteLeftIndex > rightIndex) {
                remoteLeftIndex = rightIndex;

            }
        }
        getContext().unlockUsedByCdsAct(unlockKey, remoteLeftIndex, remoteFocusIndex);
        // After key 65532 is sent back, the range, the pending focus, the row count and the change
        // history start over, as in an empty list.
        if (unlockKey == 65532) {//重置可见范围与焦点状态
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastActRowIndex.set(-1);
            rowCount = 0;
            if (actMessageImprover != null) actMessageImprover.reset();
        }

    }

    /**
     * Diffs the parsed rows against the previous package and puts only the changed or new rows
     * into the message, along with the direction the tracker inferred.
     */
    private void improveItems() {
        actMessageImprover.beginUpdateSession();
        actMessageImprover.approve(lastACTMessageItems);
        actMessageImprover.endUpdateSession();
        List<DiagnosticMessage.ACTMessage.ACTItem> shouldUpdateItems = actMessageImprover.getShouldUpdateItems();
        lastACTMessage.showMode = actMessageImprover.getShowMode();
        lastACTMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[shouldUpdateItems.size()];
        if (shouldUpdateItems.size() > 0) {
            shouldUpdateItems.toArray(lastACTMessage.items);
        }

    }

    /**
     * Focus comes from the package header unless it holds 0xffff. Otherwise the row the user last
     * focused is used. Either way an index at or past the row count resets to 0. For example, with
     * 8 rows and no pending user row, a stored focus of 12 becomes 0.
     */
    private FocusIndexInfo parseFocusIndex(SharedMessage sharedMessage) {
        if (focusIndexInfo == null) {
            focusIndexInfo = new FocusIndexInfo();
        }
        if (sharedMessage.getHeader().getFixedHeader().getFocusIndex() != 0xffff) {
            focusIndexInfo.focusIndex = sharedMessage.getHeader().getFixedHeader().getFocusIndex();
            focusIndexInfo.focusIndexFromDiagnosisPackage = true;
        } else {
            if (lastActRowIndex.get() > -1) {//如果之前传入了焦点行
                focusIndexInfo.focusIndex = lastActRowIndex.get();
                focusIndexInfo.focusIndexFromDiagnosisPackage = false;
            }
            if (focusIndexInfo.focusIndex >= rowCount) {//焦点超出行数，就将其重置为0
                focusIndexInfo.focusIndex = 0;
                focusIndexInfo.focusIndexFromDiagnosisPackage = true;
            }
        }
        lastActRowIndex.set(-1);//使用了，那么就清除之
        return focusIndexInfo;
    }

    private void parseButtons(ByteUtils.Finder finder, SharedMessage sharedMessage) {
        // The button count comes from the header's flag field. Each button is a C string followed
        // by one byte, and any nonzero byte means enabled.
        int buttonCount = sharedMessage.getHeader().getFixedHeader().getFlag();
        // The arrays are reallocated only when the count changes, which also drops the cached JSON
        // of every button.
        if (lastACTMessageButtons == null || lastACTMessageButtons.length != buttonCount) {
            lastACTMessageButtons = new DiagnosticMessage.DTCMessage.ButtonItem[buttonCount];
            actMessageButtonCache = new String[buttonCount];
        }
        DiagnosticMessage.DTCMessage.ButtonItem button;
        for (int i = 0; i < buttonCount; i++) {
            button = lastACTMessageButtons[i];
            if (button == null) {
                button = new DiagnosticMessage.DTCMessage.ButtonItem();
                lastACTMessageButtons[i] = button;
            }
            // Buttons are keyed by position, so button i always has key i.
            button.key = i;
            button.mask = 0;
            String text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            byte status = finder.nextByte();
            boolean enabled = false;
            if (status != 0) {
                enabled = true;
            }
            if (button.text == null || !button.text.equals(text) || button.enabled != enabled) {//不相等，那么刷新Cache集
                button.text = text;
                button.enabled = enabled;
                actMessageButtonCache[i] = button.toJsonString();
            }
        }
    }

    private boolean parseMessageItems(ByteUtils.Finder finder) {

        // Each row is a nested array holding name, value and unit as UTF-8 C strings. Name and
        // value are cleaned for JSON, but the unit is not.
        if (lastACTMessageItems == null || lastACTMessageItems.length != this.rowCount) {//行数有变化时重建
            lastACTMessageItems = null;
            lastACTMessageItems = new DiagnosticMessage.ACTMessage.ACTItem[this.rowCount];
        }

        DiagnosticMessage.ACTMessage.ACTItem item;
        for (int i = 0; i < rowCount; i++) {
            item = lastACTMessageItems[i];
            if (item == null) {
                item = new DiagnosticMessage.ACTMessage.ACTItem();
                lastACTMessageItems[i] = item;
            }
            try {
                finder.nextArray();
                item.id = i;
                item.name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                item.value = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                item.unit = finder.nextCString("UTF-8");
            } catch (Exception exception) {
                Log.d(TAG, "error: " + exception.getMessage());
                return false;
            }
        }
        return true;
    }

    private int getLastVisibleTopIndex() {
        Object lastTopIndexObj = getContext().getEnv("ActTop");
        if (lastTopIndexObj == null) {
            return 0;
        } else {
            return (int) lastTopIndexObj;
        }
    }

    private void setLastVisibleTopIndex(int itemIndex) {
        getContext().setEnv("ActTop", itemIndex);
    }

    /**
     * Holds the current focus row. The boolean records whether the index was taken from the
     * package or forced to 0, rather than picked by the user.
     */
    private class FocusIndexInfo {
        public boolean focusIndexFromDiagnosisPackage;
        public int focusIndex;

        public void reset() {
            focusIndex = 0;
            focusIndexFromDiagnosisPackage = false;
        }
    }

    /**
     * Tracks each row position by its name, value and unit joined into one string, and reports
     * which rows changed and in which direction. It must be used as begin, approve, end, and begin
     * does nothing while a session is still open.
     */
    public static class ActMessageImprover {
        public static final int SHOW_MODE_UNKNOWN = 0;
        public static final int SHOW_MODE_STATIC = 1;
        public static final int SHOW_MODE_DOWN = 2;
        public static final int SHOW_MODE_UP = 3;
        private Map<Integer, String> lastSessionItemFigurePrints;
        private int showMode;
        private List<DiagnosticMessage.ACTMessage.ACTItem> shouldUpdateItems;
        private boolean updateSessionStarted = false;

        /**
         * Clearing the stored strings makes the next approve treat every row as new. showMode is
         * left as it was.
         */
        public void reset() {
            if (lastSessionItemFigurePrints != null) {

                lastSessionItemFigurePrints.clear();
            }
            if (shouldUpdateItems != null) {
                shouldUpdateItems.clear();
            }
        }

        public void beginUpdateSession() {
            if (updateSessionStarted)
                return;
            if (shouldUpdateItems == null) {
                shouldUpdateItems = new ArrayList<>();
            } else {
                shouldUpdateItems.clear();
            }
            if (lastSessionItemFigurePrints == null) {
                lastSessionItemFigurePrints = new HashMap<>();
            }
            updateSessionStarted = true;
            showMode = SHOW_MODE_UNKNOWN;
        }

        /**
         * The first session, and any session with fewer rows than before, records every row and
         * leaves the mode UNKNOWN. Otherwise the mode starts as STATIC. A change in row 0 when
         * there is more than one row sets UP. New rows past the old count set DOWN only if the
         * mode is still STATIC. For example, 3 known rows and 5 incoming with only rows 3 and 4
         * new gives DOWN and sends rows 3 and 4.
         */
        public void approve(DiagnosticMessage.ACTMessage.ACTItem[] items) {
            if (items == null || items.length == 0 || !updateSessionStarted)
                return;
            if (lastSessionItemFigurePrints.size() == 0) {//第一次处理
                for (int i = 0; i < items.length; i++) {
                    // Concatenation without a separator means name "ab" with value "c" matches
                    // name "a" with value "bc".
                    lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                    shouldUpdateItems.add(items[i]);
                }
                showMode = SHOW_MODE_UNKNOWN;
            } else {
                if (items.length < lastSessionItemFigurePrints.size()) {//行数减少，重新记录全部行
                    lastSessionItemFigurePrints.clear();
                    for (int i = 0; i < items.length; i++) {
                        lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                        shouldUpdateItems.add(items[i]);
                    }
                    showMode = SHOW_MODE_UNKNOWN;
                    return;
                }
                //另一种情况，必然是items.length>=lastSessionItemFingerPrints
                showMode = SHOW_MODE_STATIC;//默认为静态
                for (int i = 0; i < items.length; i++) {
                    String nameValueUnit = items[i].name + items[i].value + items[i].unit;
                    if (lastSessionItemFigurePrints.containsKey(i)) {
                        if (!lastSessionItemFigurePrints.get(i).equals(nameValueUnit)) {
                            lastSessionItemFigurePrints.put(i, nameValueUnit);
                            shouldUpdateItems.add(items[i]);
                            // Row 0 is checked first in the loop, so once UP is set, later new
                            // rows cannot switch the mode to DOWN.
                            if (i == 0 && items.length > 1) {//如果第0行被更新了
                                showMode = SHOW_MODE_UP;
                            }
                        }
                    } else {
                        lastSessionItemFigurePrints.put(i, nameValueUnit);
                        shouldUpdateItems.add(items[i]);
                        if (i > 0 && showMode == SHOW_MODE_STATIC) {//如果之前不是静态状态，那么忽略
                            showMode = SHOW_MODE_DOWN;
                        }
                    }

                }
            }
        }

        public void endUpdateSession() {
            if (!updateSessionStarted) return;
            updateSessionStarted = false;
        }

        public int getShowMode() {
            return showMode;
        }

        /**
         * Returns the live list, which the next begin or reset clears, so callers copy it out
         * before that.
         */
        public List<DiagnosticMessage.ACTMessage.ACTItem> getShouldUpdateItems() {
            return shouldUpdateItems;
        }
    }

}
