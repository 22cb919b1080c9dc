/*
 * Base for data-stream list fragments. onCreateView inflates the subclass layout, creates a
 * Handler, then runs initViews, initData and bindEvents in that order. Incoming CDS messages reach
 * the abstract update through onChange. Visible-range and zoom requests go out through the
 * RVScrollState given to setScrollState. The threshold lamp and the recording icon blink using a
 * shared alpha animation. Subclasses share contentView, scrollState, mExpandedItemIndex, pause and
 * IdMap.
 */
package com.draronex.appcore.recyclerview;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.adapter.DataStreamAdapter;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseFragment extends Fragment implements IDataStreamChange, DataStreamAdapter.OnItemOperateListener {
    protected static final String TAG = "---->fragment:";
    protected Handler handler;
    protected View contentView = null;
    protected DataStreamActivity activity;
    protected RVScrollState scrollState;
    protected int mExpandedItemIndex;
    protected boolean pause;
    /**
     * Maps each item's pgId to its index in the list last passed to addIdMap.
     */
    protected HashMap<Long, Integer> IdMap = new HashMap<>();
    protected int position;
    protected Object obj;
    protected View mThresholdWarningLamp;
    private AlphaAnimation alphaAnimation;

    public abstract int getLayoutRes();

    public abstract void initViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView must be set before initViews runs, because findViewById returns null while
        // contentView is null.
        contentView = inflater.inflate(getLayoutRes(), container, false);
        handler = new Handler();
        initViews();
        initData();
        bindEvents();
        return contentView;
    }

    /**
     * onCreateView does not set this field; doProcessDataStreamRecord reads getActivity() instead.
     */
    public void init(DataStreamActivity activity) {
        this.activity = activity;
    }

    public int getmExpandedItemIndex() {
        return mExpandedItemIndex;
    }

    public void setmExpandedItemIndex(int mExpandedItemIndex) {
        this.mExpandedItemIndex = mExpandedItemIndex;
    }

    public void enterFragment() {

    }

    public void setScrollState(RVScrollState scrollState) {
        this.scrollState = scrollState;
    }

    public void onBackPressed() { }

    /**
     * Pattern: optional digits, an optional dot, then at least one digit. Since matches() must
     * cover the whole string, "12", "3.5" and ".5" pass, while "5.", "-1" and "1e3" fail.
     */
    private final Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");

    public boolean isNumeric(String str) {
        // Null or empty input returns false without running the matcher.
        if (TextUtils.isEmpty(str)) return false;
        Matcher isNum = this.pattern.matcher(str);
        return isNum.matches();
    }


    //停止
    public void exit() {

    }

    private final long lastShowLineChartTime = 0;

    /**
     * 是否可以显示曲线
     */
    protected boolean isEnable2ShowLineChart() {
        return true;
    }

    protected void initData() {

    }

    protected int getlastVisiblePosition(RecyclerView mList) {
        if (mList == null) {
            return -1;
        }
        // Casts the layout manager to LinearLayoutManager; any other layout manager throws
        // ClassCastException. The result is -1 (RecyclerView.NO_POSITION) when no item is laid
        // out.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mList.getLayoutManager();
        return layoutManager.findLastVisibleItemPosition();
    }

    protected int getFirstVisiblePosition(RecyclerView mList) {
        if (mList == null) {
            return -1;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) mList.getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition();
    }

    protected void showVisibleRange(int position, RecyclerView mList) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mList.getLayoutManager();
        int mFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int mLastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        // a position before the visible range extends the range downwards
        if (position >= mFirstVisiblePosition) {
            if (position > mLastVisiblePosition) {
                mLastVisiblePosition = position;
            }
            position = mFirstVisiblePosition;
        }
        // Here position already holds the computed start, even though it is logged as
        // mFirstVisiblePosition.
        Log.d("AC", "mFirstVisiblePosition=" + position + " mLastVisiblePosition=" + mLastVisiblePosition);
        showVisibleRange(position, mLastVisiblePosition);
    }

    protected void showVisibleRange(RecyclerView mList) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mList.getLayoutManager();
        int mFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int mLastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        Log.d("AC", "mFirstVisiblePosition=" + mFirstVisiblePosition + " mLastVisiblePosition=" + mLastVisiblePosition);
        showVisibleRange(mFirstVisiblePosition, mLastVisiblePosition);
    }

    protected void showVisibleRange(int mFirstVisiblePosition, int mLastVisiblePosition) {
        // Sends both ends as decimal strings in a UserInput tagged -2. Nothing is sent while
        // scrollState is null.
        String[] data = {mFirstVisiblePosition + "", mLastVisiblePosition + ""};
        DiagnosisProcessor.UserInput userInput = new DiagnosisProcessor.UserInput(-2, data);
        if (scrollState != null) {
            scrollState.onBtnClick(userInput);
        }
    }

    protected void addIdMap(List<DiagnosticMessage.CDSMessage.CDSItem> mCDSItems) {
        // Clears the map before refilling it, so no stale ids stay behind; if a pgId appears
        // twice, its last index wins.
        IdMap.clear();
        for (int i = 0; i < mCDSItems.size(); i++) {
            IdMap.put(mCDSItems.get(i).pgId, i);
        }
    }

    @Override
    public void onCustomValue() {

    }

    protected void bindEvents() {

    }

    @Override
    public void onChange(DiagnosticMessage.CDSMessage data) {
        // Forwards each change unchanged to the subclass's update.
        update(data);
    }

    protected abstract void update(DiagnosticMessage.CDSMessage data);

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public void setCustomValue(String id, String format, String measureUnit) {

    }

    // finds a view inside the fragment's content view
    protected <T extends View> T findViewById(int id) {
        // Returns null before onCreateView has run.
        if (contentView == null)
            return null;
        return contentView.findViewById(id);
    }

    @Override
    public void onStop() {
        super.onStop();
        // refreshView does nothing here, so this only has an effect in subclasses that override
        // it.
        refreshView();
    }

    public void refreshView() {

    }

    @Override
    public boolean getIsPause() {
        return pause;
    }

    public void setCheckItem(int position) {
        this.position = position;
    }

    public void closeAnimation(View iv) {
        if (null == iv) {
            return;
        }
        iv.clearAnimation();
    }

    public void showAnimation(View iv) {
        if (null == iv) {
            return;
        }
        // Clears any running animation first, so repeated calls replace the blink instead of
        // stacking.
        iv.clearAnimation();
        // Each call builds a fresh animation that fades from full alpha to 0.3 over 1000 ms. A
        // repeat count of -1 (Animation.INFINITE) keeps it blinking until closeAnimation clears
        // it.
        alphaAnimation = new AlphaAnimation(1f, 0.3f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(-1);
        iv.startAnimation(alphaAnimation);
    }

    protected void showThresholdWarningLamp() {

        if (mThresholdWarningLamp == null) {
            return;
        }

        // Skipping an already visible lamp keeps repeated calls on each update from restarting the
        // blink.
        if (mThresholdWarningLamp.getVisibility() == View.VISIBLE) {
            return;
        }

        mThresholdWarningLamp.setVisibility(View.VISIBLE);
        showAnimation(mThresholdWarningLamp);
    }

    protected void hideThresholdWarningLamp() {

        if (mThresholdWarningLamp == null) {
            return;
        }

        // Only an INVISIBLE lamp is skipped; a GONE lamp is also set to INVISIBLE and has its
        // animation cleared.
        if (mThresholdWarningLamp.getVisibility() == View.INVISIBLE) {
            return;
        }
        mThresholdWarningLamp.setVisibility(View.INVISIBLE);
        closeAnimation(mThresholdWarningLamp);
    }

    @Override
    public void onExpandedItem(int position) {
        mExpandedItemIndex = position;
    }

    @Override
    public void onExpandOrColl(int position) {

    }

    @Override
    public void onThresholdExceededChanged() {

    }

    @Override
    public void onItemCheckChange(int checkCount, int selectCount) {

    }

    protected void doProcessDataStreamRecord(View recordingIv) {
        if (getActivity() == null) {
            return;
        }
        // Assumes the host activity is a DataStreamActivity.
        DataStreamActivity pActivity = (DataStreamActivity) getActivity();
        // Toggles recording. Stopping always shows the end toast and stops the blink. On start,
        // the toast, the blink and the UMeng event fire only when startDataStreamRecord returns
        // true, so a failed start leaves the icon still.
        if (pActivity.isRecordingDataStream()) {
            pActivity.stopDataStreamRecord();
            Toast.makeText(getContext(), getResources().getString(R.string.toast_ds_recording_end), Toast.LENGTH_SHORT).show();
            closeAnimation(recordingIv);
        } else {
            if (pActivity.startDataStreamRecord()) {
                Toast.makeText(getContext(), getResources().getString(R.string.toast_ds_recording_start), Toast.LENGTH_SHORT).show();
                showAnimation(recordingIv);
                UMengHelper.onEvent(UMengEvent.DSRecording);
            }
        }
    }

    @Override
    public void onZoomClick(ArrayList<XPoint> points, DiagnosticMessage.CDSMessage.CDSItem item, int pos, boolean pause) {
        // Wraps the single tapped item in a message with showMode set, for the zoom view.
        DiagnosticMessage.CDSMessage msg = new DiagnosticMessage.CDSMessage();
        msg.showMode = true;
        msg.items = new DiagnosticMessage.CDSMessage.CDSItem[1];
        msg.items[0] = item;
        if (scrollState != null) {
            // The fragment returned by onSetFragment receives the pause state and the item
            // position. Nothing happens while scrollState is null.
            BaseFragment newfragment = scrollState.onSetFragment(ShowType.SHOW_ZOOM, msg, points);
            newfragment.pause = pause;
            newfragment.setCheckItem(pos);
        }
    }

    /**
     * 根据CDSItem的checkBoxStatus获取被选中的data
     */
    protected List<String> getSelectedCDSItems(Map<Integer, Boolean> checkBoxStatusMap) {
        List<String> cdsItems = new ArrayList<>();
        // A null or empty map yields an empty list.
        if (checkBoxStatusMap == null || checkBoxStatusMap.size() == 0) {
            return cdsItems;
        }
        // Treats the keys as indices 0 to size-1 and returns the checked ones as strings; for
        // example {0:true, 1:false, 2:true} gives ["0", "2"].
        for (int i = 0; i < checkBoxStatusMap.size(); i++) {
            if (checkBoxStatusMap.get(i)) {
                cdsItems.add(String.valueOf(i));
            }
        }
        return cdsItems;
    }
}
