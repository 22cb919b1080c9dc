/*
 * Drives a page that shows voltage and temperature readings and sends chosen limits back to the
 * device. onProcess sends messages whose fixed-header mark is 255 to processVisibleRange, which
 * echoes the message back with an empty body. All other messages go to processShow. It parses the
 * two groups into currentMessage, posts only the items that changed to the front end with code 36,
 * then replies with a selected index taken from lastInput and the four limit strings. onEnter must
 * run before any processing because it creates currentMessage and isFirstPostToFrontEnd. The limit
 * fields are shared between onUserInput and processShow under synchronized(this).
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.INotificationListener;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PtVTValueProcessor extends DiagnosisProcessor implements INotificationListener<DiagnosticMessage.VTValueMessage>
{
    /**
     * Full cached state of both groups across calls; each new reading is compared against it to
     * decide which items to send.
     */
    private DiagnosticMessage.VTValueMessage currentMessage;
    /**
     * The four limit fields start empty, and empty means "not set yet". processShow fills them
     * from the device's values, and a four-parameter user input overwrites them. onExit never
     * clears them, so they carry over to the next visit.
     */
    private volatile String mstrVoltageMin = "";
    private volatile String mstrVoltageMax = "";
    private volatile String mstrTemperatureMin = "";
    private volatile String mstrTemperatureMax = "";
    /**
     * Most recent input, read by processShow to pick the reply's selected index; cleared on exit.
     */
    private UserInput lastInput;
    /**
     * True at the start of each visit; onNotification clears it after the first post.
     */
    private AtomicBoolean isFirstPostToFrontEnd;

    protected PtVTValueProcessor(ProcessorContext context, int currentActionNodeId)
    {
        super(context, currentActionNodeId);
    }

    @Override
    protected void onEnter(int lastActionNodeId)
    {
        // After onExit the cache is null, so a new visit starts empty: every array is reallocated
        // (setting all) and every item counts as changed.
        if (currentMessage == null) {
            currentMessage = new DiagnosticMessage.VTValueMessage();
        }
        // Created on first entry, and only reset on later entries.
        if (isFirstPostToFrontEnd == null) {
            isFirstPostToFrontEnd = new AtomicBoolean(true);
        } else {
            isFirstPostToFrontEnd.set(true);
        }
    }

    @Override
    protected void onExit(int nextActionNodeId)
    {
        // Dropping the cache forces the next visit to resend every item.
        currentMessage = null;
        lastInput = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient driver, SharedMessage message, DAVMNotification notification)
    {
        // Mark 255 takes the short echo path; any other mark is parsed as a display page.
        if (message.getHeader().getFixedHeader().getMark() == 255) {
            processVisibleRange(driver, message);
        } else {
            processShow(driver, message);
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient driver, SharedMessage message, DummyDAVMNotification notification)
    {
        // Neither helper reads the driver or notification, so passing null runs the same logic in
        // dummy mode.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput)
    {
        // Stored before the key checks, so processShow sees even a key-65532 input.
        lastInput = userInput;
        boolean hasUserInput = (userInput.getParameters() != null && userInput.getParameters().length > 0);

        // Returns at once for this key, without touching the limits.
        if (userInput.getKey() == 65532) {
            return true;
        }

        if (userInput.getKey() == -1 && hasUserInput) {
            // Only exactly four parameters replace the limits; any other count is ignored.
            // Consuming inside the lock keeps the update and the consume together.
            if (userInput.getParameters().length == 4) {
                // 参数依次为：电压最小值、电压最大值、温度最小值、温度最大值
                synchronized (this) {
                    mstrVoltageMin = userInput.getParameters()[0];
                    mstrVoltageMax = userInput.getParameters()[1];
                    mstrTemperatureMin = userInput.getParameters()[2];
                    mstrTemperatureMax = userInput.getParameters()[3];
                    lastInput.consume();
                }
                return true;
            }
        }

        // Every path returns true.
        return true;
    }

    @Override
    public void onNotification(DiagnosticMessage.VTValueMessage data)
    {
        String jsonBody = isFirstPostToFrontEnd.get() ? data.toJsonString() : data.toJsonString();
        isFirstPostToFrontEnd.set(false);

        // The JSON body and code 36 go on the shared global message, which is then posted.
        getContext().getGlobalDiagnosticMessage().setBody(jsonBody);
        getContext().getGlobalDiagnosticMessage().setCode(36);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    private void processVisibleRange(DAVMServiceClient drive, SharedMessage message)
    {
        // Resets item and focus index, sets selected index 65529, and clears the body. The message
        // is then serialized into the global buffer, and its bytes and a timestamp are posted to
        // the DAVM.
        message.getHeader().getFixedHeader().setItemIndex(0);
        message.getHeader().getFixedHeader().setFocusIndex(0);
        message.getHeader().getFixedHeader().setSelectedIndex(65529);

        message.setBody(null);
        message.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().postMessageToDAVMAutoReset();
    }

    private void processShow(DAVMServiceClient drive, SharedMessage message)
    {
        // 处理标题
        currentMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());

        // 处理正文
        int groupCount = message.getHeader().getFixedHeader().getItemCount();
        // Reading starts at the body offset; every read below advances the finder in order, so the
        // order of reads must match the message layout.
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());

        // 跳过前面的各项
        for (int i = 0; i < groupCount; i++) {
            // Each leading record is one array plus three C-strings. The header's item count tells
            // how many to skip; their contents are not used.
            finder.skipNextArray();
            finder.skipNextCString();
            finder.skipNextCString();
            finder.skipNextCString();
        }

        // Set to true only when a group's item array is reallocated because its count changed.
        currentMessage.all = false;

        if (currentMessage.voltage == null) {
            currentMessage.voltage = new DiagnosticMessage.VTValueMessage.GroupItem();
        }

        // 处理电压组
        String groupLabel = finder.nextCString("UTF-8");
        groupLabel = MiscUtils.deleteSpecifiedCharactersForJsonFast(groupLabel);
        // Masking reads the short as unsigned, so a raw -1 becomes 65535 rather than a negative
        // count that would skip the loop.
        int itemCount = finder.nextShort() & 0xFFFF; // 按无符号数读取
        String min, max;
        List<DiagnosticMessage.VTValueMessage.Item> items = null;
        List<DiagnosticMessage.VTValueMessage.Item> temperatureItems = null;

        if (itemCount > 0) {
            items = new ArrayList<>(itemCount);

            // A new array has null slots, so each item is created with an empty value and is
            // reported as changed on this pass.
            if (currentMessage.voltage.items == null || currentMessage.voltage.items.length != itemCount) {
                currentMessage.voltage.items = new DiagnosticMessage.VTValueMessage.Item[itemCount];
                currentMessage.all = true;
            }

            // Each item is two C-strings: a label (held in min) and a value (held in max). An item
            // joins the update list when its cached value is empty, or when the new value is
            // non-empty and differs. Example: cached "12.5", new "12.6" is sent; cached "12.5",
            // new "" is not sent, but the cache still becomes "".
            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                if (currentMessage.voltage.items[itemIndex] == null)
                    currentMessage.voltage.items[itemIndex] = new DiagnosticMessage.VTValueMessage.Item();
                min = finder.nextCString("UTF-8");
                max = finder.nextCString("UTF-8");
                min = MiscUtils.deleteSpecifiedCharactersForJsonFast(min);
                max = MiscUtils.deleteSpecifiedCharactersForJsonFast(max);

                // 判断如果value为空或为null，或者value有变化时才加入数据
                if (TextUtils.isEmpty(currentMessage.voltage.items[itemIndex].value)
                        || (!TextUtils.isEmpty(max) && !TextUtils.equals(max, currentMessage.voltage.items[itemIndex].value))) {
                    // add to updated list
                    DiagnosticMessage.VTValueMessage.Item updatedItem = new DiagnosticMessage.VTValueMessage.Item();
                    updatedItem.id = itemIndex;
                    updatedItem.text = min;
                    updatedItem.value = max;
                    items.add(updatedItem);
                }

                // The cache is always overwritten, whether or not the item was reported.
                currentMessage.voltage.items[itemIndex].id = itemIndex;
                currentMessage.voltage.items[itemIndex].text = min;
                currentMessage.voltage.items[itemIndex].value = max;
            }
        }

        currentMessage.voltage.title = groupLabel;
        // The group's min and max strings follow its items.
        currentMessage.voltage.min = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
        currentMessage.voltage.max = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

        if (currentMessage.temperature == null) {
            currentMessage.temperature = new DiagnosticMessage.VTValueMessage.GroupItem();
        }

        // 处理温度组
        groupLabel = finder.nextCString("UTF-8");
        groupLabel = MiscUtils.deleteSpecifiedCharactersForJsonFast(groupLabel);
        // The temperature group has the same layout as the voltage group: a label, an unsigned
        // item count, label/value pairs, then min and max.
        itemCount = finder.nextShort() & 0xFFFF; // 按无符号数读取

        if (itemCount > 0) {
            temperatureItems = new ArrayList<>(itemCount);

            if (currentMessage.temperature.items == null || currentMessage.temperature.items.length != itemCount) {
                currentMessage.temperature.items = new DiagnosticMessage.VTValueMessage.Item[itemCount];
                currentMessage.all = true;
            }

            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                if (currentMessage.temperature.items[itemIndex] == null)
                    currentMessage.temperature.items[itemIndex] = new DiagnosticMessage.VTValueMessage.Item();
                min = finder.nextCString("UTF-8");
                max = finder.nextCString("UTF-8");
                min = MiscUtils.deleteSpecifiedCharactersForJsonFast(min);
                max = MiscUtils.deleteSpecifiedCharactersForJsonFast(max);

                // 判断如果value为空或为null，或者value有变化时才加入数据
                if (TextUtils.isEmpty(currentMessage.temperature.items[itemIndex].value)
                        || (!TextUtils.isEmpty(max) && !TextUtils.equals(max, currentMessage.temperature.items[itemIndex].value))) {
                    DiagnosticMessage.VTValueMessage.Item updatedItem = new DiagnosticMessage.VTValueMessage.Item();
                    updatedItem.id = itemIndex;
                    updatedItem.text = min;
                    updatedItem.value = max;
                    temperatureItems.add(updatedItem);
                }

                currentMessage.temperature.items[itemIndex].id = itemIndex;
                currentMessage.temperature.items[itemIndex].text = min;
                currentMessage.temperature.items[itemIndex].value = max;
            }
        }

        currentMessage.temperature.title = groupLabel;
        currentMessage.temperature.min = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
        currentMessage.temperature.max = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

        // 直接post出去

        DiagnosticMessage.VTValueMessage messageToFrontEnd = new DiagnosticMessage.VTValueMessage();

        // Titles, the all flag and the group min/max are copied in full, but only changed items
        // are included.
        messageToFrontEnd.title = currentMessage.title;
        messageToFrontEnd.all = currentMessage.all;

        messageToFrontEnd.voltage = new DiagnosticMessage.VTValueMessage.GroupItem();
        messageToFrontEnd.voltage.title = currentMessage.voltage.title;
        messageToFrontEnd.voltage.min = currentMessage.voltage.min;
        messageToFrontEnd.voltage.max = currentMessage.voltage.max;

        // With no changes, items stays null in the outgoing group.
        if (items != null && items.size() > 0) {
            messageToFrontEnd.voltage.items = new DiagnosticMessage.VTValueMessage.Item[items.size()];
            messageToFrontEnd.voltage.items = items.toArray(messageToFrontEnd.voltage.items);
        }

        messageToFrontEnd.temperature = new DiagnosticMessage.VTValueMessage.GroupItem();
        messageToFrontEnd.temperature.title = currentMessage.temperature.title;
        messageToFrontEnd.temperature.min = currentMessage.temperature.min;
        messageToFrontEnd.temperature.max = currentMessage.temperature.max;

        if (temperatureItems != null && temperatureItems.size() > 0) {
            messageToFrontEnd.temperature.items = new DiagnosticMessage.VTValueMessage.Item[temperatureItems.size()];
            messageToFrontEnd.temperature.items = temperatureItems.toArray(messageToFrontEnd.temperature.items);
        }

        // Posts to the front end synchronously, before the device reply is built.
        onNotification(messageToFrontEnd);

        UserInput input = lastInput;
        boolean hasUserInput = (input != null && input.isValid());
        // Defaults to 65529. Key 65532 passes through, and any other key except 65529 is used
        // as-is unless negative. For example, the threshold key -1 becomes 65529, and key 3
        // becomes 3. With no valid input, the default stands.
        int nextSelectedIndex = 65529; // 默认值

        if (hasUserInput) {
            if (input.getKey() == 65532) {
                nextSelectedIndex = 65532;
            } else if (input.getKey() != 65529) {
                nextSelectedIndex = input.getKey();

                if (nextSelectedIndex < 0) {
                    nextSelectedIndex = 65529;
                }
            }

            // Consumed after use.
            input.consume();
        }

        //等待0.05秒，
        MiscUtils.sleep(50);

        String temperatureMin, temperatureMax;

        // 以下变量的读写需要同步
        synchronized (this) {
            // Any limit still empty falls back to the device value just parsed.
            if (TextUtils.isEmpty(mstrVoltageMin)) {
                mstrVoltageMin = currentMessage.voltage.min;
            }

            if (TextUtils.isEmpty(mstrVoltageMax)) {
                mstrVoltageMax = currentMessage.voltage.max;
            }

            if (TextUtils.isEmpty(mstrTemperatureMin)) {
                mstrTemperatureMin = currentMessage.temperature.min;
            }

            if (TextUtils.isEmpty(mstrTemperatureMax)) {
                mstrTemperatureMax = currentMessage.temperature.max;
            }

            // Copying all four inside the lock gives the reply a consistent set, even if
            // onUserInput replaces them concurrently.
            min = mstrVoltageMin;
            max = mstrVoltageMax;
            temperatureMin = mstrTemperatureMin;
            temperatureMax = mstrTemperatureMax;
        }

        // The user-profile culture goes to buildMessageBody with the limits in the order voltage
        // min, voltage max, temperature min, temperature max.
        String unitCulture = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment()
                .getSettings().getUserProfile().getCulture();
        byte[] rawBody = buildMessageBody(new String[] { min, max, temperatureMin, temperatureMax }, unitCulture);

        // The incoming message is reused as the reply: new selected index and body, serialized
        // into the global buffer, stamped with the time and posted.
        message.getHeader().getFixedHeader().setSelectedIndex(nextSelectedIndex);
        message.setBody(rawBody);
        message.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().postMessageToDAVMAutoReset();
    }
}
