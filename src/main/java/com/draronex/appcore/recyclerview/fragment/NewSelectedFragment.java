/*
 * Shows a chosen subset of live data-stream items in a RecyclerView that can switch between a
 * vertical list and a two-column grid, and runs the pause, record, CSV export and
 * back-to-all-parameters buttons above it. update() is the data path: when the list is empty or a
 * message has showMode set, the list is rebuilt from the message, and otherwise only the values
 * and units of items already present are overwritten, matched through IdMap by pgId. Export state
 * is kept in isDataStreamExport, frameNumber and timeRecordUtil, and is ended through the confirm
 * dialog, which hands back the file for renaming or preview. Hiding and showing the fragment turns
 * the toolbar buttons off and on and saves and restores the adapter's expanded row.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.activity.ConfirmDialog;
import com.draronex.appcore.recyclerview.activity.CsvRenameDialog;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.recyclerview.activity.TimeRecordUtil;
import com.draronex.appcore.recyclerview.adapter.DataStreamAdapter;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.widget.SimpleDividerItemDecoration;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewSelectedFragment extends BaseFragment implements View.OnClickListener, ConfirmDialog.DialogOnClickListener {

    private RecyclerView recyclerView;
    private DataStreamAdapter mAdapter;
    /**
     * Backing list shared with the adapter, which receives it cast to ArrayList, so it must stay
     * an ArrayList and be changed in place with clear/addAll rather than replaced.
     */
    private List<DiagnosticMessage.CDSMessage.CDSItem> mCDSItems;
    private TextView tvCheckedCount, tvTotalCount;
    Button btn_show_all_line;

    private TextView labPathValue, labFrameValue, labRecordTimeValue;
    private File fileExport;
    private String parentPath;
    View tv_item_reference_value;
    View tv_item_reference_value_line;
    /**
     * True between startDataStreamExport and stopDataStreamExport; it decides whether the export
     * button starts an export or asks for confirmation, and whether update() counts frames.
     */
    private boolean isDataStreamExport;
    View layout_column;
    /**
     * Number of update() calls seen while exporting, shown in labFrameValue and reset to 0 when
     * the export stops.
     */
    private int frameNumber;
    /**
     * While true, update() drops incremental messages, but an empty list or a showMode message
     * still rebuilds the view.
     */
    private boolean isStreamPaused = false;
    View layoutRecord, layoutCheckNumber;
    TimeRecordUtil timeRecordUtil = null;
    ConfirmDialog confirmDialog;
    CsvRenameDialog dialog;
    /**
     * Set only when update() rebuilds the list; the curve-fusion button copies it as the template
     * for the message it sends.
     */
    DiagnosticMessage.CDSMessage lastcdsMessage = null;
    /**
     * Set by onBackPressed and the show-all button so that the next showMode message switches to
     * the default fragment instead of redrawing this list.
     */
    private boolean isExit;

    @Override
    public void init(DataStreamActivity activity) {
        super.init(activity);
        UMengHelper.onEvent(UMengEvent.DSCustom);
        mCDSItems = new ArrayList<>();
        mAdapter = new DataStreamAdapter(activity, (ArrayList<DiagnosticMessage.CDSMessage.CDSItem>) mCDSItems, true);
        IdMap.clear();
        refreshView();

    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_select_new;
    }

    @Override
    public void initViews() {
        layout_column = findViewById(R.id.layout_column);
        btn_show_all_line = findViewById(R.id.btn_show_all_line);
        layoutRecord = findViewById(R.id.layoutRecord);
        tvCheckedCount = findViewById(R.id.tv_checked_count);
        tvTotalCount = findViewById(R.id.tv_total_count);
        recyclerView = findViewById(R.id.recycler_view);
        labPathValue = findViewById(R.id.labPathValue);
        labFrameValue = findViewById(R.id.labFrameValue);
        labRecordTimeValue = findViewById(R.id.labRecordTimeValue);
        layoutCheckNumber = findViewById(R.id.layoutCheckNumber);
        tv_item_reference_value = findViewById(R.id.tv_item_reference_value);
        tv_item_reference_value_line = findViewById(R.id.tv_item_reference_value_line);
        btnEnabled(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (activity != null && activity.isRecordingDataStream()) {
            showAnimation(findViewById(R.id.btn_record_data));
        } else {
            closeAnimation(findViewById(R.id.btn_record_data));
        }
        if (!hidden) {
            btnEnabled(true);
            // Hands the index saved on the last hide back to the adapter, then resets the field to
            // -1 so nothing is pending.
            mAdapter.setmExpandedItemIndex(mExpandedItemIndex);
            mExpandedItemIndex = -1;
            // While threshold entries are shown, the curve and export buttons are removed from the
            // layout.
            if (activity.isThresholdEntriesShow()) {
                findViewById(R.id.btn_curve_fusion).setVisibility(View.GONE);
                findViewById(R.id.btn_export_data).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_curve_fusion).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_export_data).setVisibility(View.VISIBLE);
            }
            // Scrolling to the position already at the top makes the list lay out again;
            // showVisibleRange runs 150 ms later, after that layout.
            int firstVisibleItemPosition = getFirstVisiblePosition(recyclerView);
            if (firstVisibleItemPosition != -1) {
                recyclerView.scrollToPosition(firstVisibleItemPosition);//解决收起布局
                handler.postDelayed(() -> {
                    showVisibleRange(recyclerView);
                }, 150);
            }
        } else {
            btnEnabled(false);

            // The expanded index is read before resetExpand clears it, so the expansion can be
            // restored when the fragment is shown again.
            mExpandedItemIndex = mAdapter.getmExpandedItemIndex();
            mAdapter.resetExpand();
            mAdapter.setResetInit();

        }
        ((Button) findViewById(R.id.btn_pause_data)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
    }


    @Override
    protected void initData() {
        // The dialog's listener is this fragment, so confirming it lands in the no-argument
        // onClick().
        confirmDialog = new ConfirmDialog();
        confirmDialog.setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(), 0, 0));
        mAdapter.setResetInit();
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void bindEvents() {
        findViewById(R.id.btn_show_all).setOnClickListener(this);
        findViewById(R.id.btn_curve_fusion).setOnClickListener(this);
        findViewById(R.id.btn_export_data).setOnClickListener(this);
        findViewById(R.id.btn_record_data).setOnClickListener(this);
        findViewById(R.id.btn_pause_data).setOnClickListener(this);
        btn_show_all_line.setOnClickListener(this);//切换布局
        mAdapter.setOnItemOperateListener(this);
        mAdapter.setOnItemClickListener((view1, position) -> {

        });
        // Each time scrolling comes to rest, the range now on screen is passed to
        // showVisibleRange.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    showVisibleRange(recyclerView);
                }
            }
        });
    }

    /**
     * Switches the five toolbar buttons together; btn_show_all_line is not included.
     */
    private void btnEnabled(boolean enabled) {
        findViewById(R.id.btn_show_all).setEnabled(enabled);
        findViewById(R.id.btn_curve_fusion).setEnabled(enabled);
        findViewById(R.id.btn_export_data).setEnabled(enabled);
        findViewById(R.id.btn_record_data).setEnabled(enabled);
        findViewById(R.id.btn_pause_data).setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isExit = true;
        mAdapter.setShowGraphLine(false);
        btn_show_all_line.setText(R.string.exchange_graph);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        isStreamPaused = false;
        if (mAdapter != null) {
            mAdapter.setPause(isStreamPaused);
            mAdapter.setResetInit();
        }
        btnEnabled(false);

    }

    @Override
    public void exit() {
        super.exit();
        itemViewCacheSize = false;
        stopDataStreamExport(findViewById(R.id.btn_export_data));
    }

    @Override
    public boolean getIsPause() {
        return isStreamPaused;
    }

    @Override
    public void onClick(View v) {
        // onBackPressed runs first to reset layout and pause state, then the dialog is shown and a
        // UserInput with the fixed code 65532 goes to scrollState when one is set.
        if (v.getId() == R.id.btn_show_all) {
            onBackPressed();//手动返回按键之后回调表头方法
            DataStreamActivityRpc.getActivity().dialogShow();
            DiagnosisProcessor.UserInput user = new DiagnosisProcessor.UserInput(65532, null);
            if (scrollState != null) {
                scrollState.onBtnClick(user);
            }
            isExit = true;
        } else if (v.getId() == R.id.btn_curve_fusion) {

            // The current selection is copied into an array to become the items of a copy of
            // lastcdsMessage; showMode is set on the original before copying, so the copy carries
            // it into the SHOW_LINE fragment.
            DiagnosticMessage.CDSMessage.CDSItem[] cdsItems = new DiagnosticMessage.CDSMessage.CDSItem[mCDSItems.size()];
            mCDSItems.toArray(cdsItems);
            lastcdsMessage.showMode = true;
            DiagnosticMessage.CDSMessage cdsMessage = lastcdsMessage.copy();
            cdsMessage.items = cdsItems;
            if (scrollState != null) {//切换布局
                scrollState.onSetFragment(ShowType.SHOW_LINE, cdsMessage, null);
            }
        } else if (v.getId() == R.id.btn_pause_data) {
            UMengHelper.onEvent(UMengEvent.DSPause);
            // Pause is a toggle shared with the adapter, so rows stop updating as well.
            isStreamPaused = !isStreamPaused;
            mAdapter.setPause(isStreamPaused);
            ((Button) findViewById(R.id.btn_pause_data)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
        } else if (v.getId() == R.id.btn_record_data) {
            doProcessDataStreamRecord(v);
            UMengHelper.onEvent(UMengEvent.DSRecording);
        } else if (v.getId() == R.id.btn_export_data) {
            // The record panel replaces the other buttons before the branch; when an export is
            // already running, the confirm dialog is shown and onClick() restores the buttons once
            // it is confirmed.
            layoutRecord.setVisibility(View.VISIBLE);
            layoutCheckNumber.setVisibility(View.GONE);
            findViewById(R.id.btn_show_all).setVisibility(View.GONE);
            findViewById(R.id.btn_curve_fusion).setVisibility(View.GONE);
            findViewById(R.id.btn_record_data).setVisibility(View.GONE);
            findViewById(R.id.btn_pause_data).setVisibility(View.GONE);
            UMengHelper.onEvent(UMengEvent.DSExportCSV);
            if (!isDataStreamExport) {
                startDataStreamExport(v);
            } else {
                confirmDialog.show();
            }
        } else if (v.getId() == R.id.btn_show_all_line) {
            // The layout manager is picked from the mode before it is flipped: in list mode this
            // switches to a 2-column grid, in graph mode back to a vertical list.
            if (!mAdapter.isShowGraphLine()) {
                btn_show_all_line.setText(R.string.exchange_list);
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                recyclerView.setLayoutManager(layoutManager);
            } else {
                btn_show_all_line.setText(R.string.exchange_graph);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                recyclerView.setLayoutManager(linearLayoutManager);

            }
            // setResetInit runs before the flag is flipped; the column header is then shown only
            // in list mode, and the visible range is refreshed 150 ms later after the new layout.
            mAdapter.setResetInit();
            mAdapter.setShowGraphLine(!mAdapter.isShowGraphLine());
            layout_column.setVisibility(mAdapter.isShowGraphLine() ? View.GONE : View.VISIBLE);
            handler.postDelayed(() -> {
                showVisibleRange(recyclerView);
            }, 150);

        }
    }

    @Override
    public void onClick() {
        String localPath = stopDataStreamExport(findViewById(R.id.btn_export_data));
        fileExport = new File(localPath);
        if (fileExport.exists()) {
            parentPath = fileExport.getParent();
            dialog = new CsvRenameDialog(fileExport.getName());
            dialog.setInputResult(new CsvRenameDialog.CSVNameInputResult() {
                @Override
                public void save(String fileNewName) {
                    boolean is;
                    // The timestamp goes before the extension: "trip.csv" and "trip" both become
                    // "trip_<millis>.csv". replace changes every ".csv", so "a.csv.csv" gets two
                    // timestamps.
                    if (fileNewName.endsWith(".csv")) {
                        File file = new File(parentPath, fileNewName.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
                        is = fileExport.renameTo(file);
                    } else {
                        File file = new File(parentPath, fileNewName + "_" + System.currentTimeMillis() + ".csv");
                        is = fileExport.renameTo(file);
                    }
                    // The rename result is logged, and the toast is shown only when the rename
                    // succeeded.
                    Log.e("csvcsvcsvcsvcsv1", "" + is);
                    if (is) {
                        Toast.makeText(getContext(), getResources().getString(R.string.data_csv_collect_text), Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void preview(String fileNewName) {
                    boolean is;
                    File file;
                    if (fileNewName.endsWith(".csv")) {
                        file = new File(parentPath, fileNewName.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
                        is = fileExport.renameTo(file);
                    } else {
                        file = new File(parentPath, fileNewName + "_" + System.currentTimeMillis() + ".csv");
                        is = fileExport.renameTo(file);
                    }
                    Log.e("csvcsvcsvcsvcsv2", "" + file.getName());
                    if (is) {
                        String filePath = file.getAbsolutePath();
                        Intent intent = new Intent(getContext(), CSVDataTraceActivity.class);
                        intent.putExtra("csvFilePath", filePath);
                        intent.putExtra("previewEnter", true);
                        startActivity(intent);
                    }
                }
            });
            dialog.show();

        }
        layoutRecord.setVisibility(View.GONE);
        layoutCheckNumber.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_show_all).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_curve_fusion).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_record_data).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_pause_data).setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Button) findViewById(R.id.btn_pause_data)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
        // When the adapter has an expanded row, it is scrolled into view and the visible range is
        // refreshed 100 ms later.
        if (mAdapter.getExpandedIndex() != -1) {
            recyclerView.scrollToPosition(mAdapter.getExpandedIndex());//防止自动折叠
            handler.postDelayed(() -> {
                showVisibleRange(recyclerView);
            }, 100);
        }
    }

    @Override
    public void refreshView() {
        super.refreshView();
        if (mAdapter != null) {
            mAdapter.setResetInit();
        }
    }

    /**
     * Does nothing unless the RPC activity is present; otherwise it sets the flag, starts the
     * elapsed-time display, shows the export directory, starts the runner's export under a
     * localized title and animates the button.
     */
    private void startDataStreamExport(View btn) {
        if (DataStreamActivityRpc.getActivity() != null) {
            isDataStreamExport = true;
            timeRecordUtil = new TimeRecordUtil(labRecordTimeValue);
            timeRecordUtil.start();
            String exportPath = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(getContext());
            labPathValue.setText(exportPath);
            String exportTitle = ContextHolder.getContext().getResources().getString(R.string.data_stream_Export_title);
            DataStreamActivityRpc.getActivity().getCustomApplication().getDiagnosticPackageRunner().startDataStreamExport(exportTitle);
            showAnimation(btn);
        }
    }

    /**
     * Returns the runner's export path, or an empty string when no export is running or the RPC
     * activity is absent; timer and frame count stop only in the running case.
     */
    private String stopDataStreamExport(View btn) {
        if (DataStreamActivityRpc.getActivity() != null && isDataStreamExport) {
            isDataStreamExport = false;
            timeRecordUtil.stop();
            frameNumber = 0;
            if (btn != null) {
                closeAnimation(btn);
            }
            return DataStreamActivityRpc.getActivity().getCustomApplication().getDiagnosticPackageRunner().stopDataStreamExport();
        }
        return "";
    }

    /**
     * Set after the first incremental update sizes the item view cache, and cleared by exit().
     */
    private boolean itemViewCacheSize = false;

    @Override
    protected void update(DiagnosticMessage.CDSMessage data) {
        if (mCDSItems == null) return;
        if (isDataStreamExport) {
            labFrameValue.setText("" + (++frameNumber));
        }
        // Rebuilds when the list is empty or the message has showMode set; list and IdMap are
        // cleared together so the indexes stay in line.
        if (mCDSItems.size() == 0 || data.showMode) {
            mCDSItems.clear();
            IdMap.clear();
            mAdapter.notifyDataSetChanged();
            // A showMode message arriving after back or show-all leaves the list empty and hands
            // the data to the default fragment.
            if (data.showMode && isExit) {//点击所有参数返回监听
                isExit = false;
                if (scrollState != null) {//切换布局
                    mAdapter.setShowGraphLine(false);
                    scrollState.onSetFragment(ShowType.SHOW_DEFAULT, data, null).refreshView();
                }
            } else {//界面绘制
                Collections.addAll(mCDSItems, data.items);
                // The first range covers at most nine rows: with 5 items it is 0..4, with 20 items
                // 0..8.
                showVisibleRange(0, mCDSItems.size() < 8 ? mCDSItems.size() - 1 : 8);
            }
            lastcdsMessage = data;
            addIdMap(mCDSItems);
            mAdapter.showReferenceValue(data.hasReference);

            mAdapter.notifyDataSetChanged();
        } else {
            if (isStreamPaused) return;
            // Done once, so every row can stay bound in the cache instead of being rebound each
            // frame.
            if (!itemViewCacheSize && recyclerView != null) {
                recyclerView.setItemViewCacheSize(mAdapter.getItemCount());
                itemViewCacheSize = true;
                //在首次获取数据时设置一次
            }
            //刷新相关数据
            int length = data.items.length;
            for (int i = 0; i < length; i++) {
                // Items whose pgId is not in IdMap are ignored; matched rows get only their value
                // and unit replaced.
                if (IdMap.containsKey(data.items[i].pgId)) {
                    int indexDefault = IdMap.get(data.items[i].pgId);
                    mCDSItems.get(indexDefault).value = data.items[i].value;
                    mCDSItems.get(indexDefault).unit = data.items[i].unit;
                    // A single-item message notifies its own row here; longer messages are
                    // notified once after the loop.
                    if (length == 1) {
                        mAdapter.notifyItemChanged(indexDefault);
                    }
                }
            }
            //手动需要刷新范围
            if (length > 1) {
                // The window is inclusive at both ends: winLeftIndex 3 and winRightIndex 10 notify
                // 8 rows starting at 3.
                mAdapter.notifyItemRangeChanged(data.winLeftIndex, data.winRightIndex - data.winLeftIndex + 1);
            }

        }

        // tvCheckedCount is null until initViews has run, so the counters are skipped before then;
        // the total comes from DataStreamActivity.getCount().
        if (tvCheckedCount != null) {
            tv_item_reference_value.setVisibility(data.hasReference ? View.VISIBLE : View.GONE);
            tv_item_reference_value_line.setVisibility(data.hasReference ? View.VISIBLE : View.GONE);
            tvCheckedCount.setText(mAdapter.getItemCount() + "");
            if (DataStreamActivityRpc.getActivity() != null) {
                tvTotalCount.setText("/" + ((DataStreamActivity) getActivity()).getCount());
            }
        }

    }

    @Override
    public void onExpandOrColl(int pos) {
        super.onExpandOrColl(pos);
        handler.postDelayed(() -> {
            showVisibleRange(getFirstVisiblePosition(recyclerView), getlastVisiblePosition(recyclerView));
        }, 150);
    }
}
