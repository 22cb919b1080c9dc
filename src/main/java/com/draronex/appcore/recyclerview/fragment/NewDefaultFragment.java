/*
 * Shows a live diagnostic data stream as a vertical list and lets the user pick rows from it.
 * update takes each CDSMessage: the first message, or one in show mode, rebuilds the shared row
 * list and IdMap, while later messages patch values in place by pgId and redraw only the changed
 * rows. Button clicks turn the checked rows, or the rows over threshold, into a UserInput and pass
 * it to scrollState. They also set isShowSelect, so the next idle scroll does not report a visible
 * range. init must run before initData and bindEvents, because both use the adapter that init
 * creates.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.recyclerview.adapter.DataStreamAdapter;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.draronex.appcore.recyclerview.widget.SimpleDividerItemDecoration;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NewDefaultFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Toggled by the pause button. While true, update drops incremental value messages but still
     * handles rebuild messages. The pause button label follows this flag.
     */
    private boolean isStreamPaused = false;

    private boolean itemViewCacheSize = false;
    private RecyclerView recyclerView;
    /**
     * These two positions are captured in update just before a show-mode message hands the stream
     * over to the selected view.
     */
    private int firstVisiItemIndex = -1;
    private int mLastVisiblePosition = -1;
    public int count;
    DataStreamActivity activity;
    View tv_item_reference_value,tv_item_reference_value_line;
    /**
     * This is the same list instance the adapter was built on in init, so it is cleared and
     * refilled rather than replaced. That keeps the adapter showing it. It is null until init
     * runs, and update returns at once in that case.
     */
    private List<DiagnosticMessage.CDSMessage.CDSItem> mCDSItems = null;
    private TextView tvCheckedCount,tvTotalCount;
    private DataStreamAdapter mAdapter;
    /**
     * Set when a show-selected or threshold request is sent. The next idle scroll then clears it
     * instead of reporting the visible range. It is reset on show, in initViews and on rebuild.
     */
    private boolean isShowSelect = false; // 点击查看所选的item按钮

    /**
     * Creates the empty backing list and the adapter over it, and clears IdMap, so each session
     * starts with no rows or id mappings.
     */
    @Override
    public void init(DataStreamActivity activity) {
        super.init(activity);
        this.activity = activity;
        ArrayList<DiagnosticMessage.CDSMessage.CDSItem> list = new ArrayList<>();
        mCDSItems = list;
        mAdapter = new DataStreamAdapter(activity, list, false);
        IdMap.clear();
    }

    /**
     * Runs on every show or hide. It resyncs the threshold lamp and the record button animation
     * with the activity's current state either way.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onThresholdExceededChanged();
        if (activity != null && activity.isRecordingDataStream()) {
            showAnimation(findViewById(R.id.btn_record_data));
        } else {
            closeAnimation(findViewById(R.id.btn_record_data));
        }
        // On show, restores the scroll position and the expanded row saved on hide, then sets the
        // saved index to -1 to mark that nothing is pending. On hide, it saves the expanded index
        // and collapses the rows.
        if (!hidden) {
            isShowSelect = false;
            setCheckButtonEnable(mAdapter.getItemCheckedCount() > 0);
            int first = getFirstVisiblePosition(recyclerView);
            getlastVisiblePosition(recyclerView);
            if (first != -1) {
                recyclerView.scrollToPosition(first);
                // The visible range is reported 150 ms later, so the scroll has taken effect
                // before positions are read.
                handler.postDelayed(() -> showVisibleRange(recyclerView), 150);
            }
            mAdapter.setmExpandedItemIndex(mExpandedItemIndex);
            mExpandedItemIndex = -1;
        } else {
            mExpandedItemIndex = mAdapter.getmExpandedItemIndex();
            mAdapter.resetExpand();
            mAdapter.setResetInit();
        }

        ((Button) findViewById(R.id.btn_pause_data)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
    }

    @Override
    public void onExpandedItem(int position) {
        super.onExpandedItem(position);
        mExpandedItemIndex = position;
    }

    @Override
    public boolean getIsPause() {
        return isStreamPaused;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_default;
    }

    /**
     * Clears the pause and show-select flags, so a recreated view always starts streaming and
     * reports scroll ranges.
     */
    @Override
    public void initViews() {
        isStreamPaused = false;
        isShowSelect = false;

        tv_item_reference_value = findViewById(R.id.tv_item_reference_value);
        tv_item_reference_value_line = findViewById(R.id.tv_item_reference_value_line);
        tvCheckedCount = (TextView) findViewById(R.id.tv_checked_count);
        tvTotalCount = (TextView) findViewById(R.id.tv_total_count);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mThresholdWarningLamp = findViewById(R.id.iv_threshold_warning_lamp);

        recyclerView.setHasFixedSize(true);// 固定大小
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.requestFocus();
    }

    /**
     * Change animations are turned off, so frequent notifyItemChanged calls redraw values without
     * crossfading rows. Up to 20 views of view type 0 are kept in the recycled pool.
     */
    @Override
    protected void initData() {
        LinearLayoutManager manager =
                new LinearLayoutManager(ContextHolder.getContext(),
                        LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(
                ContextHolder.getContext(), 0, 0));
        recyclerView.setAdapter(mAdapter);
        RecyclerView.RecycledViewPool poll = recyclerView.getRecycledViewPool();
        poll.setMaxRecycledViews(0, 20);
        recyclerView.setRecycledViewPool(poll);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * At most 8 rows can be checked. If 8 are already checked, a toast is shown and nothing
     * changes. For example, with 7 checked out of 40, the call checks the row, scrolls to it and
     * shows "8" and "/40".
     */
    @Override
    public void setCheckItem(int position) {
        if (mAdapter.getCheckedItems().size() == 8) {
            Toast.makeText(ContextHolder.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
            return;
        }
        super.setCheckItem(position);
        mAdapter.setItemChecked(position);
        recyclerView.smoothScrollToPosition(position);
        int itemCheckedCount = mAdapter.getCheckedItems().size();
        int itemCount = mAdapter.getItemCount();
        tvCheckedCount.setText(String.valueOf(itemCheckedCount));
        tvTotalCount.setText("/" + itemCount);
        setCheckButtonEnable(true);
    }

    /**
     * The null check covers a refresh that arrives before init has created the adapter.
     */
    @Override
    public void refreshView() {
        super.refreshView();
        if(mAdapter != null) {
            mAdapter.setResetInit();
            setCheckButtonEnable(mAdapter.getItemCheckedCount() > 0);
        }
    }

    /**
     * The scroll listener reports the visible range only when scrolling settles to idle. That
     * limits range reports to one per gesture.
     */
    @Override
    protected void bindEvents() {
        onThresholdExceededChanged();
        findViewById(R.id.btn_cancel_selected).setOnClickListener(this);
        findViewById(R.id.btn_show_selected).setOnClickListener(this);
        findViewById(R.id.btn_pause_data).setOnClickListener(this);
        mThresholdWarningLamp.setOnClickListener(this);
        mAdapter.setOnItemOperateListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(isShowSelect) {
                        isShowSelect = false;
                        Log.e("---->fragment:", ">>>>>>>>>>>>>>>>>>>>滑动结束,忽略该结果");
                    }else {
                        showVisibleRange(recyclerView);
                    }
                }
            }
        });
    }

    /**
     * Handles four controls: clear the checked rows, show the checked rows, toggle pause, and
     * review the rows over threshold.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel_selected) {
            mAdapter.clearCheckedItems();
            onItemCheckChange(0, mAdapter.getItemCount());
        } else if (v.getId() == R.id.btn_show_selected) {

            // Requires between 1 and 8 checked ids. More than 8 shows the limit toast. Zero, or
            // null, does nothing.
            List<String> checkedItems = mAdapter.getCheckedItems();
            if (checkedItems == null || checkedItems.size() == 0 || checkedItems.size() > 8) {
                if (checkedItems != null && checkedItems.size() > 8) {
                    Toast.makeText(v.getContext(), R.string.toast_ds_check_enough, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            ((DataStreamActivity) getActivity()).dialogShow();
            String[] dataItems = new String[checkedItems.size()];
            for (int i = 0; i < checkedItems.size(); i++) {
                // An empty id stops the request before any UserInput is built.
                if (TextUtils.isEmpty(checkedItems.get(i))) {
                    return;
                }
                dataItems[i] = checkedItems.get(i);
            }
            // 点击查看所选
            isShowSelect = true;
            activity.setThresholdEntriesShow(false);// 是否监控
            DiagnosisProcessor.UserInput input = new DiagnosisProcessor.UserInput(128, dataItems);
            if (scrollState != null) {
                scrollState.onBtnClick(input);
            }
        } else if (v.getId() == R.id.btn_pause_data) {
            // Pausing is also passed to the adapter, and the event is logged through UMengHelper.
            isStreamPaused = !isStreamPaused;
            ((Button) findViewById(R.id.btn_pause_data)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
            mAdapter.setPause(isStreamPaused);
            UMengHelper.onEvent(UMengEvent.DSPause);
        } else if (v.getId() == R.id.iv_threshold_warning_lamp) {
            // Collects, as strings, the IdMap position of every cached entry flagged
            // isThresholdExceeded, looked up by its pdId. An exception while iterating is
            // swallowed and keeps whatever was collected up to that point.
            Map<String, DataStreamCache> mDiagnosticMessage = DataStreamActivityRpc.getActivity().getDataStreamCache();
            List<String> abnormalData = new ArrayList<>();
            try {
                for (Map.Entry<String, DataStreamCache> entry : mDiagnosticMessage.entrySet()) {
                    if (entry.getValue().isThresholdExceeded) {
                        abnormalData.add(String.valueOf(IdMap.get(entry.getValue().pdId)));
                    }
                }
            } catch (Exception ignored) {
            }
            if (abnormalData.size() == 0) {
                return;
            }
            String[] dataItems = new String[abnormalData.size()];
            for (int i = 0; i < abnormalData.size(); i++) {
                if (TextUtils.isEmpty(abnormalData.get(i))) {
                    return;
                }
                dataItems[i] = abnormalData.get(i);
            }
            isShowSelect = true;
            // Unlike the show-selected path, this passes true, so the activity marks the request
            // as a threshold review.
            activity.setThresholdEntriesShow(true);
            Log.d("---->fragment:", "" + dataItems.length);
            DiagnosisProcessor.UserInput input = new DiagnosisProcessor.UserInput(128, dataItems);
            UMengHelper.onEvent(UMengEvent.DSThresholdReview);
            if (scrollState != null) {
                scrollState.onBtnClick(input);
            }
        }
    }

    /**
     * The clear and show-selected buttons are enabled together, because both need at least one
     * checked row.
     */
    private void setCheckButtonEnable(boolean enable) {
        findViewById(R.id.btn_cancel_selected).setEnabled(enable);
        findViewById(R.id.btn_show_selected).setEnabled(enable);
    }

    /**
     * Stops only when the activity reports that a recording is in progress. The animation is
     * cleared only when a view is given.
     */
    private void stopDataStreamRecord(View v) {
        if (getActivity() != null
                && ((DataStreamActivity) getActivity()).isRecordingDataStream()) {
            ((DataStreamActivity) getActivity())
                    .stopDataStreamRecord();
            if (v != null) {
                closeAnimation(v);
            }
        }
    }

    /**
     * The recording animation starts only if the activity reports that recording actually started.
     */
    private void startDataStreamRecord(View v) {
        if (getActivity() != null
                && ((DataStreamActivity) getActivity())
                .startDataStreamRecord()) {
            showAnimation(v);
        }
    }

    @Override
    public void exit() {
        super.exit();
        itemViewCacheSize = false;
        // Unpauses the adapter, so the next session does not begin frozen.
        mAdapter.setPause(false);
    }

    /**
     * The null checks cover callbacks that arrive before initViews has bound the counter views.
     */
    @Override
    public void onItemCheckChange(int checkedItems, int itemCount) {
        if (tvCheckedCount != null && tvTotalCount != null) {
            tvCheckedCount.setText(String.valueOf(checkedItems));
            tvTotalCount.setText("/" + itemCount);
            setCheckButtonEnable(checkedItems > 0);
        }
    }

    @Override
    public void onExpandOrColl(int position) {
        super.onExpandOrColl(position);
        // Waits 150 ms so the expand or collapse layout change settles before the first and last
        // visible positions are read.
        handler.postDelayed(() -> showVisibleRange(getFirstVisiblePosition(recyclerView), getlastVisiblePosition(recyclerView)), 150);

    }


    @Override
    public void onThresholdExceededChanged() {
        // A null activity counts as not exceeded, so the lamp is hidden.
        boolean isThresholdExceeded = activity != null && activity.isThresholdExceeded();
        if (isThresholdExceeded) {
            showThresholdWarningLamp();
        } else {
            hideThresholdWarningLamp();
        }
    }

    @Override
    public void onCustomValue() {
    }

    /**
     * Takes one of three paths. An empty list, or a show-mode message, rebuilds the rows. A
     * show-mode message that arrives while rows already exist hands over to the selected view. Any
     * other message patches values in place unless the stream is paused.
     */
    @Override
    protected void update(DiagnosticMessage.CDSMessage data) {
        try {
            if (mCDSItems == null) return;
            if (mCDSItems.size() == 0 || data.showMode) {
                // Empties the list and IdMap and asks scrollState to switch to SHOW_SELECT with
                // this message. That view does the rebuild, so this method returns early.
                if (mCDSItems.size() != 0 && data.showMode) {
                    firstVisiItemIndex = getFirstVisiblePosition(recyclerView);
                    mLastVisiblePosition = getlastVisiblePosition(recyclerView);
                    mCDSItems.clear();
                    IdMap.clear();
                    mAdapter.notifyDataSetChanged();
                    if (scrollState != null) {
                        scrollState.onSetFragment(ShowType.SHOW_SELECT, data, null);
                    }
                    return;
                }

                // The list is cleared and notified before refilling, so the adapter never binds
                // stale positions against the new items.
                mCDSItems.clear();
                IdMap.clear();
                mAdapter.notifyDataSetChanged();

                Collections.addAll(mCDSItems, data.items);
                // Reports rows 0 to count-1 when fewer than 8 rows exist, otherwise 0 to 8. For
                // example, 5 items give 0..4 and 20 items give 0..8.
                showVisibleRange(0, mCDSItems.size() < 8 ? mCDSItems.size()-1 : 8);

                // A rebuilt list starts with nothing checked, so the counter resets to 0 over the
                // new total.
                onItemCheckChange(0, mAdapter.getItemCount());
                if (recyclerView != null) {
                    int count = mCDSItems.size();
                    // Setting the view cache size to the row count lets every row stay bound off
                    // screen, so scrolling back needs no rebind.
                    recyclerView.setItemViewCacheSize(count);
                    recyclerView.setDrawingCacheEnabled(true);
                    recyclerView.setDrawingCacheQuality(1048576);
                }
                // Builds the id-to-position map that the incremental path below uses to find rows.
                addIdMap(mCDSItems);
                mAdapter.showReferenceValue(data.hasReference);
                isShowSelect = false;
                mAdapter.notifyDataSetChanged();
            } else {
                if (isStreamPaused) {
                    return;
                }
                if(data.items != null) {
                    int count = data.items.length;
                    for (int i = 0; i < data.items.length; i++) {
                        // Items whose pgId is not in IdMap are skipped. Only value and unit are
                        // copied into the existing row.
                        if (IdMap.containsKey(data.items[i].pgId)) {
                            int pos = IdMap.get(data.items[i].pgId);
                            mCDSItems.get(pos).value = data.items[i].value;
                            mCDSItems.get(pos).unit = data.items[i].unit;
                            // A single item redraws just its row. Several items are redrawn as one
                            // range from winLeftIndex to winRightIndex inclusive: for example,
                            // 3..10 gives 8 rows.
                            if (count == 1) mAdapter.notifyItemChanged(pos);
                        }
                    }
                    if (count > 1) {
                        mAdapter.notifyItemRangeChanged(data.winLeftIndex, data.winRightIndex - data.winLeftIndex + 1);
                    }
                }
            }

            // A non-null tvTotalCount means initViews has run, so the header views exist. The
            // reference column is shown only when the message carries reference values.
            if (tvTotalCount != null) {
                tv_item_reference_value.setVisibility(data.hasReference ? View.VISIBLE : View.GONE);
                tv_item_reference_value_line.setVisibility(data.hasReference ? View.VISIBLE : View.GONE);

                if (getActivity() != null) {
                    List<String> items = mAdapter.getCheckedItems();
                    if (items != null) {
                        tvCheckedCount.setText("" + items.size());
                    } else {
                        tvCheckedCount.setText("");
                    }
                    tvTotalCount.setText("/" + mAdapter.getItemCount());

                }
            }

            // Drops the message's item array once it has been used, so processing the same message
            // again finds no items to apply.
            data.items = null;
        } catch (Exception e) {
            // Any failure is only printed. The rows keep whatever updates were applied before it.
            e.printStackTrace();
        }
    }
}
