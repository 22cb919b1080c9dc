/*
 * Drives one data stream page of a diagnostic session: device pages arrive through onProcess or
 * onProcessDummy, a header mark of 0xFF asks for the visible row window, and any other page is
 * parsed into rows, merged into the lastCDSMessage snapshot and sent to the front end through
 * onNotification. User input and screen button clicks change the window, the focused row, custom
 * reference saving and the exit request, and processShow turns the latest input into the selection
 * answered to the device. Custom reference ranges are stored in a database under a path built from
 * the diagnostic path and the page title. When the model profile turns the native stream off, or
 * the device flag is 0, onUserInput, onProcessDummy and onExit hand over to a PtCdsOldProcessor,
 * which onEnter always enters as well.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.INotificationListener;
import com.draronex.appcore.database.CdsReferenceValueDb;
import com.draronex.appcore.diagnosis.DiagnosticMessage.CDSMessage;
import com.draronex.appcore.diagnosis.DiagnosticMessage.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.RVScrollState;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ByteUtils.Finder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.MyExport;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The page-handling and input methods are synchronized on this object, and the window, focus and
 * reference flags are atomics shared between the input path and the page path.
 */
public class PtCdsProcessor extends DiagnosisProcessor implements INotificationListener<DiagnosticMessage.CDSMessage>, RVScrollState {

	/**
	 * Number of rows on the latest page, taken from the header item count.
	 */
	private int rowCount;
	/**
	 * Row count of the last first page; it caps the focus index sent in processVisibleRange.
	 */
	private int lastrowCount = 0;
	/**
	 * Start and end of the visible row window, set from user input and read by processShow and
	 * processVisibleRange; both are created in onEnter.
	 */
	private AtomicInteger cdsRangeFromIndex;
	private AtomicInteger cdsRangeToIndex;
	/**
	 * Row focused with key -1; -1 means none, and any other value overrides the header focus.
	 */
	private AtomicInteger lastActRowIndex;
	/**
	 * True while the next page counts as a first page; processShow copies it into showMode.
	 */
	private AtomicBoolean isFirstPostToFrontEnd;
	/**
	 * Snapshot that later updates of the same page merge into; it is handed to the context, the
	 * recorder and the exporter.
	 */
	private CDSMessage lastCDSMessage;
	private UserInput lastInput;
	/**
	 * Set by key -3 after saving, so the next processShow reloads the references from the
	 * database.
	 */
	private AtomicBoolean saveReferenceData = new AtomicBoolean(false);
	/**
	 * True when the database holds custom references for the current page path.
	 */
	private AtomicBoolean mIsCustomContainReference = new AtomicBoolean(false);
	/**
	 * Inclusive window of the last processShow, used by saveReference2Db to pick the rows to save.
	 */
	private AtomicInteger mTopIndex = new AtomicInteger(0);
	private AtomicInteger mBottomIndex = new AtomicInteger(0);
	/**
	 * Custom references of the current page, keyed by "name(unit)".
	 */
	HashMap<String, String> mMapReference = new HashMap<String, String>();
	/**
	 * Prefix of the database path, built in onEnter.
	 */
	private String cdsPathFlag;
	/**
	 * Exit requested by key 0xFFFC; cleared when processShow answers 0xFFFC.
	 */
	private boolean delayExit = false;
	/**
	 * Rows parsed from the latest page; the copy sent to the front end takes its rows from here.
	 */
	private CDSMessage mTmpCdsMsg;
	// 是否启用新的数据流
	private Boolean supportNativeStream;
	/**
	 * Device flag from the last page header: 0 hands work to the old processor, 1 selects the
	 * native screen and message code 102, and -1 means none has been received yet.
	 */
	private int flag = -1;
	private PtCdsOldProcessor oldProcessor;
	/**
	 * Set on key 0xFFFC when the default fragment was showing; read once in onExit.
	 */
	private boolean keyExit;
	private RVScrollState impl;

    /**
     * The old processor is built once with the same context and type and kept for the life of this
     * one.
     */
    protected PtCdsProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
		oldProcessor = new PtCdsOldProcessor(context, ptType);
    }

    @Override
    protected void onEnter(int lastPtType) {
        UMengHelper.onEvent(UMengEvent.DiagReadDS);
        // Read on each entry; the later checks delegate only on an explicit false, so a null value
        // counts as enabled.
        supportNativeStream = getContext().getApplicationSettings().getModelProfile().getSupportNativeStream();

		// The old processor is entered every time, so it is ready if a later flag of 0 or a
		// disabled native stream hands work to it.
		oldProcessor.onEnter(lastPtType);
		// Objects are created only when missing, so the window and the first-page flag survive
		// re-entry; only the focused row is reset to -1 each time.
		if (lastCDSMessage == null)
			lastCDSMessage = new CDSMessage();
		if (this.cdsRangeFromIndex == null)
			this.cdsRangeFromIndex = new AtomicInteger(0);
		if (this.cdsRangeToIndex == null)
			this.cdsRangeToIndex = new AtomicInteger(0);
		if (lastActRowIndex == null)
			lastActRowIndex = new AtomicInteger(-1);
		else
			lastActRowIndex.set(-1);
		if (isFirstPostToFrontEnd == null)
			isFirstPostToFrontEnd = new AtomicBoolean(true);

		// Reference state starts clear, so nothing from an earlier visit counts as already saved.
		mIsCustomContainReference.set(false);
		saveReferenceData.set(false);
		// 在这里构造文件夹路径，存储到全局变量
		try {
			String culture = MiscUtils.reverseCulture(getContext().getCurrentPackage().getSelectedCulture());
			String path = MyExport.getDiagPath(culture);
			// When the path contains "->", everything up to and including the first arrow is
			// replaced by the application id; the result prefixes every reference path as
			// cdsPathFlag->title.
			int index = path.indexOf("->");
			if (index >= 0) {
				path = getContext().getCurrentPackage().getApplicationId() + path.substring(index + 2);
			}
			cdsPathFlag = path;
		} catch (Exception e) {
			// On failure cdsPathFlag keeps its earlier value, which is null on the first entry.
			Log.d("PtCdsProcessor", "can not create reference info");
		}

		// mTmpCdsMsg is set to null by a key exit in onExit and is recreated here.
		if (mTmpCdsMsg == null) {
			mTmpCdsMsg = new CDSMessage();
		}
    }

    @Override
    protected void onExit(int nextPtType) {
		// Same test as in the input and dummy paths: an explicit false for the native stream, or a
		// device flag of 0, means the old processor owns this page.
		if (supportNativeStream != null && !supportNativeStream || flag == 0) {
			oldProcessor.onExit(nextPtType);
			return;
		}
        // The snapshot and input are dropped; onEnter creates a fresh empty snapshot, so the next
        // page replaces it instead of merging into old rows.
        lastCDSMessage = null;
        lastInput = null;
		mIsCustomContainReference.set(false);
		saveReferenceData.set(false);
		mMapReference = null;
		// Only an exit asked for with key 0xFFFC while the default fragment was showing, and with
		// it still showing now, resets the window and counters and closes the data stream screen;
		// the first-page flag becoming true makes the next page a first page.
		if (keyExit) {
		    if (DataStreamActivityRpc.isDefaultFragment()) {
                isFirstPostToFrontEnd.set(true);
                cdsRangeFromIndex.set(0);
                cdsRangeToIndex.set(0);
                rowCount = 0;
                mTmpCdsMsg = null;
                lastrowCount = 0;
                DataStreamActivityRpc.finishDataStream();
            }
        }
		// keyExit lasts for one exit only.
		keyExit = false;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification notification) {
        if (message.getHeader().getFixedHeader().getMark() == 0xFF) {
        	// 请求显示数据
            processVisibleRange(client, message);
            return;
        }
        // Every other page carries rows; processShow also answers the device with the selection.
        processShow(client, message);
    }

    @Override
    protected synchronized void onProcessDummy(DAVMDummyServiceClient client, SharedMessage message, DummyDAVMNotification notification) {
		// Only pages with a mark other than 0xFF update the flag, so a visible-range request
		// leaves the mode of the current page unchanged.
		if (message.getHeader().getFixedHeader().getMark() != 0xFF) {
			flag = message.getHeader().getFixedHeader().getFlag();
		}
		if (supportNativeStream != null && !supportNativeStream || flag == 0) {
			oldProcessor.onProcessDummy(client, message, notification);
			return;
		}
        // The native path drops the dummy client and notification and runs the same handling as
        // for a real device.
        onProcess(null, message, null);
    }

    @Override
    protected synchronized boolean onUserInput(UserInput input) {
		if (supportNativeStream != null && !supportNativeStream || flag == 0) {
			return oldProcessor.onUserInput(input);
		}
		// Every input not handed over is kept as lastInput; processShow reads its key to build the
		// answer and then consumes it.
		lastInput = input;
		boolean hasParam = input.getParameters() != null && input.getParameters().length > 0;
		Log.d("hsz", ">>>>>>>>>>>>>select:key=" + input.getKey() + "," + JSON.toJSONString(input.getParameters()));
		// 0xFFFC asks to leave: the snapshot goes to the context, delayExit makes the next
		// processShow answer 0xFFFC, and keyExit records for onExit whether the default fragment
		// was showing.
		if (input.getKey() == 0xFFFC) {
			getContext().setLastCDSMessage(lastCDSMessage);
			delayExit = true;
			keyExit = DataStreamActivityRpc.isDefaultFragment();
			return true;
        }

		// -3 saves the current window's observed ranges as custom references; with no rows there
		// is nothing to save, and saveReferenceData makes the next processShow reload them from
		// the database.
		if (input.getKey() == -3) {
			// 对自定义的参考值进行持久化,并设置标志
        	if (lastCDSMessage == null || lastCDSMessage.items == null || lastCDSMessage.items.length == 0) {
        	    return true;
            }
			saveReference2Db();
			loadCustomReference();
			saveReferenceData.set(true);
		} else if (hasParam && input.getKey() == -1) {
            lastActRowIndex.set(Integer.valueOf(input.getParameters()[0]));
            if (lastInput != null) {
                lastInput.consume();
            }
        } else if (!hasParam || input.getParameters().length != 2) {
			cdsRangeFromIndex.set(0);
			if (input.getParameters() != null) {
                Log.d("hsz", ">>>>>>>>>>>>>select:" + JSON.toJSONString(input.getParameters()));
                cdsRangeToIndex.set(input.getParameters().length <= 8 ? input.getParameters().length : 8);
            }
        } else if (input.getKey() == -2) {
			cdsRangeFromIndex.set(Integer.valueOf(input.getParameters()[0]));
			cdsRangeToIndex.set(Integer.valueOf(input.getParameters()[1]));
			if (lastInput != null) {
                lastInput.consume();
            }
        } else if (input.getKey() == 128) {
            cdsRangeFromIndex.set(0);
            if (input.getParameters() != null) {
                cdsRangeToIndex.set(input.getParameters().length <= 8 ? input.getParameters().length : 8);
                Log.d("hsz", ">>>>>>>>>>>>>select:" + JSON.toJSONString(input.getParameters()));
            }
        }
        return true;
    }

    /**
     * Each byte becomes two uppercase hex digits with no separator, e.g. {0x0A, 0xFF} gives
     * "0AFF"; null or empty input gives an empty string.
     */
    private static String hexId(byte[] source) {
        if (source == null || source.length <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(source.length * 3);
        for (int i = 0; i < source.length; i++) {
            builder.append(String.format(Locale.ENGLISH, "%02X", source[i] & 0xff));
        }
        return builder.toString();
    }

    @Override
    public synchronized void onNotification(final CDSMessage data) {
        // The local flag is the front-end message code, 102 when the device flag is 1 and 10
        // otherwise; it shadows the field of the same name.
        int flag = this.flag == 1 ? 102 : 10;
    	boolean success = true;
        // Device flag 1 with the native stream on sends the page to the data stream activity,
        // starting that activity first when it is not in front and the context is running.
        if (this.flag == 1 && supportNativeStream != null && supportNativeStream) {
            boolean forground = DataStreamActivityRpc.isForeground();
            if (!forground && getContext().isRuning()) {
                DataStreamActivityRpc.startActivity();
            }
            if (data.showMode) {
                Log.d("hsz", ">>>>>>>>>>>>>>>新页面");
            }
            DataStreamActivityRpc.setRVScrollState(this);
            success = DataStreamActivityRpc.send(data);
            // One send plus up to ten retries with a 200 ms sleep after each failed retry, so a
            // screen that never accepts holds this lock for about two seconds.
            int retryCount = 0;
            while (!success && retryCount < 10) {
                success = DataStreamActivityRpc.send(data);
                retryCount++;
                if (!success) {
                    MiscUtils.sleep(200);
                }
            }
            if (!success) {
                Log.d("hsz", ">>>>>>>>>>>>>>>发送失败");
            }
            // On a first page a synthetic -2 input sets the window to the first rows: 5 items give
            // 0..5, 20 give 0..8, none gives 0..0; lastInput is saved and restored so the user's
            // pending input still reaches processShow.
            if (data.showMode) {
                UserInput pending = lastInput;
                onUserInput(new UserInput(-2, new String[] {"0", "" + (data.items != null && data.items.length < 8 ? data.items.length : (data.items == null ? 0 : 8))}));
                lastInput = pending;
            }
            // The first-page flag clears only after a successful send, so a page that failed to
            // send is sent as a first page again.
            if (success && isFirstPostToFrontEnd.get()) {
                isFirstPostToFrontEnd.set(false);
            }
		} else {
            String message = null;
            // The first post carries the full JSON and later ones call toJsonString(true).
            if (isFirstPostToFrontEnd.get()) {
                message = data.toJsonString();
                isFirstPostToFrontEnd.set(false);
            } else {
                message = data.toJsonString(true);
            }
            getContext().getGlobalDiagnosticMessage().setBody(message);
            getContext().getGlobalDiagnosticMessage().setCode(flag);
            getContext().postDiagnosticMessageToFrontEnd();
        }
        // Recorder and exporter get the merged snapshot, not the copy that was sent.
        if (getContext().getDataStreamRecorder() != null && getContext().getDataStreamRecorder().isRunning()) {
            getContext().getDataStreamRecorder().record(lastCDSMessage);
        }
        if (getContext().getDataStreamExporter() != null && getContext().getDataStreamExporter().isRunning()) {
            getContext().getDataStreamExporter().record(lastCDSMessage);
        }
    }

    private synchronized void processVisibleRange(DAVMServiceClient client, SharedMessage message) {
        int itemIndex = cdsRangeFromIndex.get();
        // lastrowCount -> message.getHeader().Item_Count
		int focusIndex = cdsRangeToIndex.get() + 1 > lastrowCount ? lastrowCount : cdsRangeToIndex.get() + 1;
        message.getHeader().getFixedHeader().setItemIndex(itemIndex);
        message.getHeader().getFixedHeader().setFocusIndex(focusIndex);
        // 0xFFF9 with an empty body answers the request with only the window; the header is
        // encoded into the shared global buffer and its bytes copied into the DAVM parameter
        // before posting.
        message.getHeader().getFixedHeader().setSelectedIndex(0xFFF9);
        message.setBody(null);
        message.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().postMessageToDAVMAutoReset();
    }

    private synchronized void processShow(DAVMServiceClient client, SharedMessage message) {
        int focusIndex;
        int itemIndex = this.cdsRangeFromIndex.get();
        int endIndex = 0;
        endIndex = this.cdsRangeToIndex.get();
        // A window whose start is not below its end becomes start..start+8, e.g. 0..0 after entry
        // turns into 0..8; both ends are inclusive.
        if (itemIndex >= endIndex) {
            endIndex = itemIndex + 8;
        }
        // The window is kept for saveReference2Db, which saves ranges only for these rows.
        mTopIndex.set(itemIndex);
        mBottomIndex.set(endIndex);
        lastCDSMessage.title = MiscUtils
                .deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());
        // Button bits are 1 for help, 2 for user button 1 and 4 for user button 2; e.g. 5 shows
        // help and user button 2.
        int flag = message.getHeader().getFixedHeader().getButton();
        lastCDSMessage.hasHelpBtn = (flag & 1) > 0;
        lastCDSMessage.hasUserBtn1 = (flag & 2) > 0;
        lastCDSMessage.hasUserBtn2 = (flag & 4) > 0;
        // Only an info text of exactly "@REFERENCE" means the body carries device reference
        // values; hasReference may later also become true from custom references.
        lastCDSMessage.hasReference = message.getHeader().getInfo().equals("@REFERENCE");
        lastCDSMessage.hasReferenceReal = lastCDSMessage.hasReference;
        // selectedIndex holds the header's item count, the number of rows in the body.
        int selectedIndex = message.getHeader().getFixedHeader().getItemCount();
        boolean isSelectedChanged = false;
        // References are reloaded after a save, when there is no snapshot yet, or when the row
        // count changed; the same flag later gives the new rows an empty custom value.
        if (saveReferenceData.get()
                || lastCDSMessage.items == null
                || lastCDSMessage.items.length != selectedIndex) {
            saveReferenceData.set(false);
            isSelectedChanged = true;
        } else {
            isSelectedChanged = false;
        }
        if (isSelectedChanged) {
            String path = cdsPathFlag + "->" + lastCDSMessage.title;
            mIsCustomContainReference.set(getContext().getRunner().getCdsReferenceValueDb()
                    .selectCount(path) > 0);
            mMapReference = getContext().getRunner().getCdsReferenceValueDb().select(path);
        }
        // 仅首页记录
        lastCDSMessage.showMode = isFirstPostToFrontEnd.get();
        this.rowCount = selectedIndex;
        // lastrowCount, which caps the focus in processVisibleRange, changes only on a first page.
        if (lastCDSMessage.showMode)
            lastrowCount = selectedIndex;
        boolean keepProcess = true;
        if (this.rowCount > 0) {
        	if (mTmpCdsMsg != null && mTmpCdsMsg.items != null) {
        		mTmpCdsMsg.items = null;
			}
			// A new row array is built for every page, so objects from the previous page are not
			// reused here.
			mTmpCdsMsg.items = new CDSItem[rowCount];
            Finder finder = new Finder();
            // Rows are read in order from the body: id bytes, then name, value, unit and help as
            // UTF-8 C strings; every row is read even outside the window so the finder stays
            // aligned.
            finder.setSource(message.getBody(), message.getBodyIndex());
			for (int i = 0; i < this.rowCount; i++) {
				if (mTmpCdsMsg.items[i] == null) {
					mTmpCdsMsg.items[i] = new CDSItem();
				}
                byte[] id = finder.nextArray();
				// id is the row position; hexid copies the name and is the key used to match rows
				// across updates.
				mTmpCdsMsg.items[i].id = String.valueOf(i);
                mTmpCdsMsg.items[i].pgId = ByteUtils.byteArrayToLongEx(id);
				mTmpCdsMsg.items[i].name = finder.nextCString("UTF-8");
				mTmpCdsMsg.items[i].hexid = mTmpCdsMsg.items[i].name;
				mTmpCdsMsg.items[i].value = finder.nextCString("UTF-8");
				mTmpCdsMsg.items[i].unit = finder.nextCString("UTF-8");
				mTmpCdsMsg.items[i].help = finder.nextCString("UTF-8");
				// Rows outside the inclusive window keep only the parsed fields; their bounds,
				// text and custom value stay null.
				if (itemIndex > i) {
                    continue;
                }
				if (endIndex < i) {
                    continue;
                }
                try {
                    // Custom values carry over between updates of the same page; after a reload
                    // they start empty and loadCustomReference fills them.
                    if (mIsCustomContainReference.get()) {
                        if (isSelectedChanged) {
							mTmpCdsMsg.items[i].custom = "";
                        } else {
							mTmpCdsMsg.items[i].custom = lastCDSMessage.items[i].custom;
                        }
                    }
					// Numeric values get display bounds of ±10%, formatted with the value's own
					// decimals, with the factors swapped for negative values so min stays below
					// max: "20.0" gives min "18.0" and max "22.0", "-20" gives min "-22" and max
					// "-18".
					Float value = getNumberic(mTmpCdsMsg.items[i].value);
                    if (value != null) {
                        String fmt = getFmtString(mTmpCdsMsg.items[i].value);
						if (value < 0.0f) {
							mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, fmt, value * 1.1f);
							mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, fmt, value * 0.9f);
                        } else {
							mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, fmt, value * 1.1f);
							mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, fmt, value * 0.9f);
                        }
						// realMin and realMax start at the reading itself and widen in the merge
						// below.
						mTmpCdsMsg.items[i].realMin = mTmpCdsMsg.items[i].value;
						mTmpCdsMsg.items[i].realMax = mTmpCdsMsg.items[i].value;
						mTmpCdsMsg.items[i].text = null;
                    } else {
						mTmpCdsMsg.items[i].min = null;
						mTmpCdsMsg.items[i].max = null;
						mTmpCdsMsg.items[i].realMin = null;
						mTmpCdsMsg.items[i].realMax = null;
						mTmpCdsMsg.items[i].text = mTmpCdsMsg.items[i].value;
                    }
                } catch (Exception e) {
                    keepProcess = false;
                }
            }
            if (keepProcess) {
				// After the rows come one skipped string and the two user button texts.
				finder.nextCString("UTF-8");
				lastCDSMessage.userBtn1Text = finder.nextCString("UTF-8");
				lastCDSMessage.userBtn2Text = finder.nextCString("UTF-8");
                // 处理参考值
                if (!lastCDSMessage.hasReferenceReal) {
                    lastCDSMessage.showRefBtn = true;
                } else {
                    int count = 0;
                    for (int i = 0; i < rowCount; i++) {
                        // Device references come as three strings per row, origin, min and max,
                        // for every row.
                        String referOrigin = finder.nextCString("UTF-8");
                        String referMin = finder.nextCString("UTF-8");
                        String referMax = finder.nextCString("UTF-8");
						mTmpCdsMsg.items[i].refValue = referOrigin;
						mTmpCdsMsg.items[i].refMin = referMin;
						mTmpCdsMsg.items[i].refMax = referMax;
                        if (TextUtils.isEmpty(referOrigin)) {
                            referOrigin = null;
                        }
                        // A min and max pair is appended as a range: origin "" with 1 and 5 gives
                        // "[1, 5]", origin "OK" gives "OK\n[1, 5]".
                        if (!TextUtils.isEmpty(referMin) && !TextUtils.isEmpty(referMax)) {
                            if (TextUtils.isEmpty(referOrigin)) {
                                referOrigin = "[" + referMin + ", " + referMax + "]";
                            } else {
                                referOrigin += "\n[" + referMin + ", " + referMax + "]";
                            }
                        }
						mTmpCdsMsg.items[i].ref = referOrigin;
                        if (!TextUtils.isEmpty(referOrigin) || (!TextUtils.isEmpty(referMin) && !TextUtils.isEmpty(referMax))) {
                            count++;
                        }
                    }
                    if (count != rowCount) {
                        lastCDSMessage.showRefBtn = true;
                    }
                }

                /**
                 * 对数据进行处理，然后通知给界面
                 */
                try {
                    // A first page, or any page while the snapshot is empty, replaces the snapshot;
                    // later updates merge into it by hexid inside the window.
                    if (lastCDSMessage.showMode || lastCDSMessage.items == null) {
                        // The snapshot gets a shallow copy of the array, so its rows are the same
                        // objects as the tmp rows until the next page builds a new array.
                        lastCDSMessage.items = createAndCopyCdsItem(mTmpCdsMsg.items);
                        loadCustomReference();
                    } else {
                        if (itemIndex < 0) {
                            itemIndex = 0;
                        }
                        // Each new row looks for a snapshot row with the same hexid inside the
                        // window; numeric rows keep the widest bounds seen, so a new realMax of
                        // "25" after an earlier "30" becomes "30" in the new value's format.
                        for (int i = 0; i < mTmpCdsMsg.items.length; i++) {
                            for (int j = itemIndex; j <= endIndex && j < lastCDSMessage.items.length; j++) {
                                if (mTmpCdsMsg.items[i].hexid.equals(lastCDSMessage.items[j].hexid)) {
                                    Float value = getNumberic(mTmpCdsMsg.items[i].value);
                                    if (value != null) {
                                        String fmt = getFmtString(mTmpCdsMsg.items[i].value);
                                        if (!TextUtils.isEmpty(lastCDSMessage.items[j].realMax)) {
                                            try {
                                                float f = Float.parseFloat(mTmpCdsMsg.items[i].realMax);
                                                float ff = Float.parseFloat(lastCDSMessage.items[j].realMax);
                                                if (f < ff) {
                                                    mTmpCdsMsg.items[i].realMax = String.format(Locale.ENGLISH, fmt, ff);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (!TextUtils.isEmpty(lastCDSMessage.items[j].realMin)) {
                                            try {
                                                float f = Float.parseFloat(mTmpCdsMsg.items[i].realMin);
                                                float ff = Float.parseFloat(lastCDSMessage.items[j].realMin);
                                                if (f > ff) {
                                                    mTmpCdsMsg.items[i].realMin = String.format(Locale.ENGLISH, fmt, ff);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (!TextUtils.isEmpty(lastCDSMessage.items[j].max)) {
                                            try {
                                                float f = Float.parseFloat(mTmpCdsMsg.items[i].max);
                                                float ff = Float.parseFloat(lastCDSMessage.items[j].max);
                                                if (f < ff) {
                                                    mTmpCdsMsg.items[i].max = String.format(Locale.ENGLISH, fmt, ff);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (!TextUtils.isEmpty(lastCDSMessage.items[j].min)) {
                                            try {
                                                float f = Float.parseFloat(mTmpCdsMsg.items[i].min);
                                                float ff = Float.parseFloat(lastCDSMessage.items[j].min);
                                                if (f > ff) {
                                                    mTmpCdsMsg.items[i].min = String.format(Locale.ENGLISH, fmt, ff);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        // Text rows collect each distinct reading once, joined by
                                        // "|": "ON" then "OFF" gives "ON|OFF", and a later "ON" is
                                        // already contained and adds nothing.
                                        String text = "";
                                        if (TextUtils.isEmpty(lastCDSMessage.items[j].text)) {
                                            text = mTmpCdsMsg.items[i].text;
                                        } else {
                                            try {
                                                text = lastCDSMessage.items[j].text;
                                                if (text.indexOf(mTmpCdsMsg.items[i].text) < 0) {
                                                    text += "|";
                                                    text += mTmpCdsMsg.items[i].text;
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        mTmpCdsMsg.items[i].text = text;
                                    }
                                    break;
                                }
                            }
                        }
                        // Merged rows replace snapshot rows with the same hexid; rows without a
                        // match are not added. Rows outside the window were not merged: they take
                        // only the new value and keep their bounds, text and custom reference.
                        for (int i = 0; i < mTmpCdsMsg.items.length; i++) {
                            for (int j = 0; j < lastCDSMessage.items.length; j++) {
                                if (lastCDSMessage.items[j].hexid.equals(mTmpCdsMsg.items[i].hexid)) {
                                    if (i < itemIndex || i > endIndex) {
                                        lastCDSMessage.items[j].value = mTmpCdsMsg.items[i].value;
                                    } else {
                                        lastCDSMessage.items[j] = mTmpCdsMsg.items[i];
                                    }
                                    break;
                                }
                            }
                        }
                        // The merged rows came with an empty custom reference after a save or a
                        // change of the row count; the stored ones are filled in again.
                        if (isSelectedChanged) {
                            loadCustomReference();
                        }
                    }
                    // The page counts as having references when the device sent them or the
                    // database holds custom ones for it.
                    lastCDSMessage.hasReference = lastCDSMessage.hasReferenceReal ? true : mIsCustomContainReference.get();
                } catch (Exception e) {
                }
            }
        } else {
            // An empty page also drops the focused row.
            lastActRowIndex.set(-1);
            // A page without rows shows and records none of the rows before it.
            mTmpCdsMsg.items = null;
            lastCDSMessage.items = null;
        }
        // 0xFFFF in the header means no focus and becomes 0; a row chosen with key -1 overrides
        // the header.
        if (message.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF)
            focusIndex = message.getHeader().getFixedHeader().getFocusIndex();
        else
            focusIndex = 0;
        if (lastActRowIndex.get() > -1) {
            focusIndex = lastActRowIndex.get();
        }
        if (keepProcess) {
			// The front end gets the window as set by input, not the widened end used for parsing.
			lastCDSMessage.winLeftIndex = cdsRangeFromIndex.get();
			lastCDSMessage.winRightIndex = cdsRangeToIndex.get();
            // The sent copy carries the snapshot's header fields but the rows just parsed; rows
            // without a device reference show the custom one, and since the row array is a shallow
            // copy, setting ref also changes those row objects in mTmpCdsMsg.
            CDSMessage msg = createAndCopyFromCdsMessage();
            if (msg.items != null) {
                for (int i = 0; i < msg.items.length; i++) {
                    if (TextUtils.isEmpty(msg.items[i].ref)
                            && mIsCustomContainReference.get()) {
                        msg.items[i].ref = msg.items[i].custom;
                    }
                }
            }
        	onNotification(msg);
        }

		// The context gets the snapshot even when the notification was skipped.
		getContext().setLastCDSMessage(lastCDSMessage);
		// The answer defaults to 0xFFF9; an exit key or a pending delayExit answers 0xFFFC once,
		// and other non-negative keys are forwarded, so the negative keys handled in onUserInput
		// never reach the device.
		int select = 0xFFF9;
		if (lastInput != null && lastInput.isValid()) {
			if (lastInput.getKey() == 0xFFFC || delayExit) {
				delayExit = false;
				select = 0xFFFC;
			} else if (lastInput.getKey() != 0xFFF9 && lastInput.getKey() >= 0) {
				select = lastInput.getKey();
			}
			lastInput.consume();
		} else if (delayExit) {
			delayExit = false;
			select = 0xFFFC;
		}
		// Key 128 sends the chosen rows instead: the header is rewritten with selected index
		// 0xFFED and the row count, followed by the row indices sorted ascending as shorts, e.g.
		// parameters 5 and 2 give count 2 then 2, 5; the next page is treated as a first page.
		if (select == 128) {
            isFirstPostToFrontEnd.set(true);
			int[] sels = lastInput.getIntParametersEx();
			int length = sels.length;
			message.getHeader().getFixedHeader().setSelectedIndex(0xFFED);
			message.getHeader().getFixedHeader().setItemCount(length);
			message.getHeader().writeBuffer(getContext().getGlobalBuffer());
			Arrays.sort(sels);
			String sc = "";
			for (int i = 0; i < length; i++) {
				int s = sels[i];
				getContext().getGlobalBuffer().writeShort(s);
				sc += s + ",";
			}
			Log.d("CDS", ">>>>>>>>>>" + sc);
			getContext().getGlobalDavmParameter().setMessageTime(new Date());
			getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
			getContext().postMessageToDAVMAutoReset();
		} else {
            // Answering an exit also makes the next page a first page; unlockUsedByCdsAct gets the
            // selection with the header's item index and the focus.
            if (select == 0xFFFC)
                isFirstPostToFrontEnd.set(true);
            int itemIndex2 = message.getHeader().getFixedHeader().getItemIndex();
            getContext().unlockUsedByCdsAct(select, itemIndex2, focusIndex);
        }
    }

	/**
	 * Only the snapshot's header fields and the latest parsed rows are copied; with no rows the
	 * copy holds an empty array rather than null.
	 */
	private CDSMessage createAndCopyFromCdsMessage() {
    	CDSMessage copy = new CDSMessage();
		copy.title = lastCDSMessage.title;
		copy.hasHelpBtn = lastCDSMessage.hasHelpBtn;
		copy.hasUserBtn1 = lastCDSMessage.hasUserBtn1;
		copy.hasUserBtn2 = lastCDSMessage.hasUserBtn2;
		copy.hasReference = lastCDSMessage.hasReference;
		copy.hasReferenceReal = lastCDSMessage.hasReferenceReal;
		copy.userBtn1Text = lastCDSMessage.userBtn1Text;
		copy.userBtn2Text = lastCDSMessage.userBtn2Text;
		copy.winLeftIndex = lastCDSMessage.winLeftIndex;
		copy.winRightIndex = lastCDSMessage.winRightIndex;
		copy.showRefBtn = lastCDSMessage.showRefBtn;
		copy.showMode = lastCDSMessage.showMode;
		if (mTmpCdsMsg.items != null) {
			copy.items = mTmpCdsMsg.items.clone();
		} else {
    		copy.items = new CDSMessage.CDSItem[0];
		}
		return copy;
	}

	/**
	 * Returns null for an empty source, which the merge treats as no snapshot; otherwise a shallow
	 * copy of the array.
	 */
	private CDSItem[] createAndCopyCdsItem(CDSItem[] src) {
		if (src == null || src.length <= 0)
			return null;
		return src.clone();
	}

	/**
	 * 根据条目获取自定义参考值
	 */
	private void loadCustomReference() {
		// Needs the database flag, a snapshot with rows and a non-empty map; each row is looked up
		// by "name(unit)", e.g. "Speed(km/h)", and rows without an entry keep their custom value.
		if (!mIsCustomContainReference.get())
			return;
		if (lastCDSMessage.items == null || lastCDSMessage.items.length == 0)
			return;
		if (mMapReference.isEmpty()) {
			return;
		}
		for (int i = 0; i < lastCDSMessage.items.length; i++) {
			CDSMessage.CDSItem item = lastCDSMessage.items[i];
			if (item == null) {
				continue;
			}
			String custom = item.name + "(" + item.unit + ")";

			// 赋值
			if (mMapReference.containsKey(custom)) {
				lastCDSMessage.items[i].custom = mMapReference.get(custom);
			}
		}
	}

	/**
	 * 保存数据到数据库
	 *
	 */
	private void saveReference2Db() {
		// Only rows of the last processShow window are saved, clamped to the snapshot's size.
		int from = mTopIndex.get();
		int to = mBottomIndex.get();
		String path = cdsPathFlag + "->" + lastCDSMessage.title;

		List<CdsReferenceValueDb.ReferenceDataBean> reference = new LinkedList<>();
		// 遍历首索引到尾索引
		for (int i = from; i <= to && i >= 0 && i < lastCDSMessage.items.length; i++) {
			CDSMessage.CDSItem item = lastCDSMessage.items[i];
			// A row is skipped when it lacks a name, unit or full observed range, or when the page
			// has device references and this row has its own, so custom ranges go only where no
			// device reference applies.
			if (item == null || item.name == null || item.unit == null
					|| !(lastCDSMessage.hasReferenceReal && TextUtils.isEmpty(item.ref)
					|| !lastCDSMessage.hasReferenceReal) || TextUtils.isEmpty(item.realMin) || TextUtils.isEmpty(item.realMax)) {
				continue;
			}
			CdsReferenceValueDb.ReferenceDataBean bean = new CdsReferenceValueDb.ReferenceDataBean();
			bean.setPath(path);
			bean.setItem(item.name + "(" + item.unit + ")");
			// The stored value is the observed range, e.g. "[18.0, 22.0]", under the same
			// "name(unit)" key that loadCustomReference looks up.
			bean.setRefValue(String.format(Locale.ENGLISH, "[%s, %s]", item.realMin, item.realMax));
			reference.add(bean);
		}
		if (reference.size() > 0) {
			// 入库
			CdsReferenceValueDb.ReferenceDataBean[] dataArray = new CdsReferenceValueDb.ReferenceDataBean[reference.size()];
			// The beans go in as one array; the map is then reloaded for the same path, so
			// loadCustomReference applies what the database holds.
			getContext().getRunner().getCdsReferenceValueDb().insertOrUpdate(reference.toArray(dataArray));
		}

		// 更新当前的数据
		mMapReference = getContext().getRunner().getCdsReferenceValueDb().select(path);
	}

	private String getFmtString(String s) {
		// The format gets as many decimals as follow the first '.' in the value: "3.14" gives
		// "%.2f", "7" gives "%.0f".
		int index = s.indexOf('.');
		if (index >= 0) {
			index = s.length() - index - 1;
		}
		if (index < 0) {
			index = 0;
		}
		return String.format(Locale.ENGLISH, "%%.%df", index);
	}

	/**
	 * 返回两个字符串中按字典序较大的一个
	 */
	private String compareStr(String max, String newMax) {
		// Returns the lexicographically larger string, so "9" wins over "10"; an empty side yields
		// the other.
		if (TextUtils.isEmpty(newMax))
			return max;
		if (TextUtils.isEmpty(max) && !TextUtils.isEmpty(newMax))
			return newMax;
		if (TextUtils.isEmpty(max) && TextUtils.isEmpty(newMax))
			return "";
		return max.compareTo(newMax) <= 0 ? newMax : max;
	}

	private Float getNumberic(String value) {
		// Null for empty or non-numeric text; the integer parse runs only after the float parse
		// fails.
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException ex) {
			try {
				return Integer.parseInt(value) * 1.0f;
			} catch (NumberFormatException ex1) {
			}
		}
		return null;
	}

	@Override
	public void onBtnClick(UserInput input) {
		// Screen clicks are tagged with this processor's type and handled like any other input.
		input.setPtType(getPtType());
		onUserInput(input);
	}

	@Override
	public void finish() {
		// The next page is then treated as a first page: showMode, full JSON and a replaced
		// snapshot.
		isFirstPostToFrontEnd.set(true);
	}

	@Override
	public BaseFragment onSetFragment(ShowType type, CDSMessage msg, Object parent) {
		return null;
	}
}
