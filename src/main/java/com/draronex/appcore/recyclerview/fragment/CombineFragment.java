/*
 * Shows a chosen set of diagnostic data-stream items as a two-column grid and plots each one as a
 * coloured line on a CombineLineView. Each CDSMessage passed to update() either rebuilds the item
 * list, IdMap and line list together, or copies new values into the existing items by pgId. It
 * then appends each value as a point to that item's line. mCDSItems, IdMap and mListXLine stay
 * aligned by index and are cleared together on every reset path. Button clicks handle pausing,
 * zooming, leaving and CSV export; ending an export goes through a confirm dialog that can rename
 * or preview the exported file.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.XLine;
import com.draronex.appcore.recyclerview.activity.ConfirmDialog;
import com.draronex.appcore.recyclerview.activity.CsvRenameDialog;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.TimeRecordUtil;
import com.draronex.appcore.recyclerview.adapter.CommonAdapter;
import com.draronex.appcore.recyclerview.adapter.CommonViewHolder;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.widget.SimpleDividerItemDecoration;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class CombineFragment extends BaseFragment implements View.OnClickListener, CommonAdapter.OnBindDataListener<DiagnosticMessage.CDSMessage.CDSItem> {
    RecyclerView lv;
    /**
     * When true, value-only updates in update() are dropped; a full relist and onHiddenChanged set
     * it back to false.
     */
    boolean isStreamPaused = false;
    CombineLineView lineView;
    TextView tv_checked_count, tv_total_count;
    ImageView imgshowLine;
    LinearLayout layout_head;
    TextView lab_ZoomOut, lab_ZoomIn;

    Button btn_exit, btn_stop,btn_record_data,btn_export_data;
    LinearLayout layoutCheckNumber,layoutRecord; //已选择的数据流项
    private TextView labPathValue, labFrameValue;
    private TimeRecordUtil timeRecordUtil;
    private TextView labRecordTimeValue;

    /**
     * Holds one XLine per IdMap entry, filled in IdMap iteration order; showLine reads it at the
     * index that IdMap gives for a pgId.
     */
    ArrayList<XLine> mListXLine = new ArrayList<>();
    /**
     * Time in milliseconds of the last chart refresh accepted by isEnable2ShowLineChart.
     */
    private long lastShowLineChartTime = 0;
    /**
     * Counts messages received while an export runs; it resets to 0 when the export stops.
     */
    private int frameNumber;
    private boolean isDataStreamExport;
    private CsvRenameDialog dialog;
    int zoomY = 1;
    /**
     * Matches digits with an optional single dot followed by at least one digit: "12", "3.5" and
     * ".5" pass, but "-1", "5." and "1e3" do not.
     */
    Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
    private boolean enterFragment = false;
    int ZoomXNumber = 1;
    ArrayList<DiagnosticMessage.CDSMessage.CDSItem> mCDSItems = new ArrayList<>();
    /**
     * The adapter wraps mCDSItems itself, so any change to that list must be followed by a notify
     * call; bind and layout callbacks come back to this fragment.
     */
    CommonAdapter<DiagnosticMessage.CDSMessage.CDSItem> adapter = new CommonAdapter<>(mCDSItems, this);

    ConfirmDialog confirmDialog;

    public CombineFragment() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_combine_layout;
    }

    @Override
    public void onBackPressed() {
        // Clears the data, resets the chart zoom and writes the reset zoom levels back into the
        // labels, leaving the fragment ready for a fresh list.
        isStreamPaused = false;
        mCDSItems.clear();
        IdMap.clear();
        mListXLine.clear();
        if (lineView != null) {
            lineView.reset();
            lab_ZoomIn.setText("X" + lineView.getZoomXNumber());
            lab_ZoomOut.setText("X" + lineView.getZoomY());
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    @Override
    public void initViews() {
        UMengHelper.onEvent(UMengEvent.DSCombine);
        isStreamPaused = false;
        lv = (RecyclerView)findViewById(R.id.lv);
        GridLayoutManager layoutManager = new GridLayoutManager(ContextHolder.getContext(), 2);
        lv.addItemDecoration(new SimpleDividerItemDecoration(ContextHolder.getContext(), 0, 0));
        lv.setLayoutManager(layoutManager);
        //关闭条目变更动画
        RecyclerView.ItemAnimator itemAnimator = lv.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        lineView = (CombineLineView) findViewById(R.id.lineView);
        layout_head = (LinearLayout) findViewById(R.id.layout_head);
        tv_checked_count = (TextView) findViewById(R.id.tv_checked_count);
        tv_total_count = (TextView) findViewById(R.id.tv_total_count);
        imgshowLine = (ImageView) findViewById(R.id.imgshowLine);
        imgshowLine.setBackgroundResource(R.mipmap.img_up);
        lab_ZoomOut = (TextView) findViewById(R.id.lab_ZoomOut);
        lab_ZoomIn = (TextView) findViewById(R.id.lab_ZoomIn);
        btn_export_data = (Button) findViewById(R.id.btn_export_data);
        btn_record_data = (Button) findViewById(R.id.btn_record_data);
        layoutRecord = (LinearLayout) findViewById(R.id.layoutRecord);
        layoutCheckNumber = (LinearLayout) findViewById(R.id.layoutCheckNumber);
        btn_exit = (Button) findViewById(R.id.btn_exit);
        btn_stop = (Button) findViewById(R.id.btn_stop);
        labPathValue = (TextView) findViewById(R.id.labPathValue);
        labFrameValue = (TextView) findViewById(R.id.labFrameValue);
        labRecordTimeValue = (TextView) findViewById(R.id.labRecordTimeValue);
        btn_export_data.setOnClickListener(this);
        btn_record_data.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        btn_stop.setOnClickListener(this);
        findViewById(R.id.layoutX).setOnClickListener(this);
        findViewById(R.id.layoutY).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        imgshowLine.setOnClickListener(this);

        // Casts the host to DataStreamActivity. If a recording is already running when the views
        // are built, the record button starts its animation.
        if (((DataStreamActivity) getActivity()).isRecordingDataStream()) {
            showAnimation(findViewById(R.id.btn_record_data));
        }
    }

    @Override
    protected void initData() {
        super.initData();
        //主动退出确认框
        confirmDialog = new ConfirmDialog();
        // On confirm, the callback ends the export and, if the returned file exists, opens a
        // rename dialog for it.
        confirmDialog.setOnClickListener(() -> {
            final String name = stopDataStreamExport(findViewById(R.id.btn_export_data));

            File fileExport = new File(name);
            if (fileExport.exists()) {
                String parentPath = fileExport.getParent();
                dialog = new CsvRenameDialog(fileExport.getName());
                dialog.setInputResult(new CsvRenameDialog.CSVNameInputResult() {
                    @Override
                    public void save(String fileNewName) {
                        File fileNew = null;
                        boolean renameResult = false;
                        // Inserts a timestamp before the extension, so "trip.csv" becomes
                        // "trip_<millis>.csv"; a name without ".csv" gets "_<millis>.csv"
                        // appended. The toast appears only if the rename worked.
                        if (fileNewName.endsWith(".csv")) {
                            fileNew = new File(parentPath, fileNewName.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
                            renameResult = fileExport.renameTo(fileNew);
                        } else {
                            fileNew = new File(parentPath, fileNewName + "_" + System.currentTimeMillis() + ".csv");
                            renameResult = fileExport.renameTo(fileNew);
                        }
                        Log.e("csvcsvcsvcsvcsv1", "" + renameResult);
                        if (renameResult) {
                            Toast.makeText(CombineFragment.this.getContext(), getResources().getString(R.string.data_csv_collect_text), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void preview(String fileNewName) {
                        File fileNew = null;
                        boolean renameResult = false;
                        if (fileNewName.endsWith(".csv")) {
                            fileNew = new File(parentPath, fileNewName.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
                            renameResult = fileExport.renameTo(fileNew);
                        } else {
                            fileNew = new File(parentPath, fileNewName + "_" + System.currentTimeMillis() + ".csv");
                            renameResult = fileExport.renameTo(fileNew);
                        }
                        Log.e("csvcsvcsvcsvcsv2", "" + fileNew.getName());
                        if (renameResult) {
                            String csvPath = fileNew.getAbsolutePath();
                            Intent intent = new Intent(getContext(), CSVDataTraceActivity.class);
                            intent.putExtra("csvFilePath", csvPath);
                            intent.putExtra("previewEnter", true);
                            startActivity(intent);
                        }
                    }
                });
                dialog.show();
            }
            // Restores the toolbar that the export button hid when the export started.
            layoutRecord.setVisibility(View.GONE);
            layoutCheckNumber.setVisibility(View.VISIBLE);
            btn_record_data.setVisibility(View.VISIBLE);
            btn_export_data.setVisibility(View.VISIBLE);
            btn_exit.setVisibility(View.VISIBLE);
            btn_stop.setVisibility(View.VISIBLE);
        });


        // lv was found in initViews, so this needs initViews to have run first.
        lv.setAdapter(adapter);

    }

    @Override
    public void enterFragment() {
        super.enterFragment();
        enterFragment = true;
    }

    @Override
    public void exit() {
        super.exit();
        isStreamPaused = false;
        // Stops the chart's refresh before onBackPressed clears the data and resets the chart.
        lineView.stopRefreshUI();
        onBackPressed();
    }

    @Override
    public void onBindViewHolder(DiagnosticMessage.CDSMessage.CDSItem model, CommonViewHolder viewHolder, int type, int position) {
        int id;
        viewHolder.setText(R.id.labshowItemName, model.name);
        viewHolder.setText(R.id.labshowItemValue, model.value);
        // With two columns, positions 2, 3, 6 and 7 are the second and fourth rows, so the first
        // eight cells alternate row colours. Position 8 onward always uses ds_item_bg_1.
        id = position == 2 || position == 3 || position == 6 || position == 7 ? R.color.ds_item_bg_2 : R.color.ds_item_bg_1;
        viewHolder.getView(R.id.item_layout).setBackgroundResource(id);

        // The swatch colour cycles with the position modulo 7, e.g. position 9 uses Colors[2].
        id = CombineLineView.Colors[position % 7];
        ImageView img = (ImageView) viewHolder.getView(R.id.imgColor);
        img.setBackgroundColor(id);
    }

    @Override
    public int getLayoutId(int type) {
        return R.layout.item_combine_layout;
    }


    private void initLine() {
        // Makes one XLine per IdMap entry with its id, its key as hexId and the next colour from
        // Colors, starting again at index 0 when the colours run out.
        if (mListXLine != null || mListXLine.size() == 0) {
            int index = 0;
            for (Map.Entry<Long, Integer> entry : IdMap.entrySet()) {
                int id = entry.getValue();
                Long hexid = entry.getKey();
                XLine xLine = new XLine();
                xLine.id = id;
                xLine.hexId = hexid;
                xLine.lineColor = CombineLineView.Colors[index];
                mListXLine.add(xLine);
                index++;
                //颜色用完后循环使用
                if (index >= CombineLineView.Colors.length) index = 0;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only on the first show after enterFragment(): it unpauses, gives the chart the
        // current lines and restarts its refresh.
        if (!hidden && enterFragment) {
            isStreamPaused = false;
            enterFragment = false;
            lineView.setmListXLine(mListXLine);
            lineView.refreshUI(false);
            ((Button) findViewById(R.id.btn_stop)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
        }
    }


    private void showLine() {
        boolean isReflash = false;
        // The number of points a line keeps is zoomX times the chart's x count, or 170 when there
        // is no chart.
        int maxScale = lineView != null ? lineView.getZoomX() * lineView.getXcount() : 170;
        for (int index = 0; index < mCDSItems.size(); index++) {
            // Items whose pgId has no IdMap entry have no line and are skipped.
            if (!IdMap.containsKey(mCDSItems.get(index).pgId)) continue;
            int key = IdMap.get(mCDSItems.get(index).pgId);
            XLine xLine = mListXLine.get(key);
            xLine.setMaxScale(maxScale);
            // A value that cannot be parsed, such as "N/A", is plotted as 0.
            float value = 0;
            String strvalue = mCDSItems.get(index).value;
            try {
                value = Float.parseFloat(strvalue);
            } catch (Exception ex) {
            }
            xLine.addPoint(value);
            // The chart redraws only once at least one line has two or more points to join.
            if (xLine.getSize() > 1)
                isReflash = true;
        }
        if (lineView != null && isReflash) {
            lineView.startRefreshUI();
            lineView.updataY();
        }
    }


    @Override
    protected synchronized void update(DiagnosticMessage.CDSMessage data) {
        if (this.mCDSItems == null) return;
        //导出数据流
        if (isDataStreamExport) {
            ++frameNumber;
            labFrameValue.setText("" + frameNumber);
        }
        // An empty list or a message with showMode set starts a full rebuild: clear everything,
        // copy the new items, then rebuild IdMap and the lines.
        if (mCDSItems.size() == 0 || data.showMode) {  //重新列出表
            mCDSItems.clear();
            IdMap.clear();
            mListXLine.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            Collections.addAll(mCDSItems, data.items);
            if (adapter != null) {
                // The first visible range is capped at 8 items, e.g. 5 items gives (0, 5) and 20
                // items give (0, 8).
                showVisibleRange(0, mCDSItems.size() < 8 ? mCDSItems.size() : 8);
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
            addIdMap(mCDSItems);
            initLine();
            isStreamPaused = false;
        } else {
            // Pausing stops only value updates; a rebuild above still goes ahead and unpauses.
            if (isStreamPaused) return;
            //处于显示状态,更新数据项value值
            if (data.items != null) {
                int size = data.items.length;
                for (int i = 0; i < size; i++) {
                    if (IdMap.containsKey(data.items[i].pgId)) {
                        int key = IdMap.get(data.items[i].pgId);
                        mCDSItems.get(key).value = data.items[i].value;
                        mCDSItems.get(key).unit = data.items[i].unit;
                        // A one-item message refreshes just that row. Larger messages refresh the
                        // inclusive window winLeftIndex..winRightIndex, e.g. 4..9 refreshes 6
                        // rows.
                        if (size == 1)
                            adapter.notifyItemChanged(key);
                    }
                }
                if (size > 1)
                    adapter.notifyItemRangeChanged(data.winLeftIndex, data.winRightIndex - data.winLeftIndex + 1);
            }
        }
        if (tv_checked_count != null) {
            // Both labels show the adapter count, e.g. "6/" and "6", since every listed item
            // counts as chosen.
            tv_checked_count.setText(adapter.getItemCount() + "/");
            tv_total_count.setText("" + adapter.getItemCount());
        }
        showLine();
    }


    /**
     * 限制更新时间间隔， 目前定为400毫秒
     */
    @Override
    protected boolean isEnable2ShowLineChart() {
        // Returns true at most once per 400 ms window; the first call is always true because the
        // stored time starts at 0.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShowLineChartTime > 400) {
            lastShowLineChartTime = currentTime;
            return true;
        } else
            return false;
    }

    @Override
    public boolean isNumeric(String str) {
        // Null or empty text is not numeric; otherwise the whole string must match the pattern.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (!pattern.matcher(str).matches()) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // This runs for every click, and the export branch hides it again further down.
        layoutCheckNumber.setVisibility(View.VISIBLE);
        if (v.getId() == R.id.btn_exit) {
            // Pauses and clears all shared lists, then asks scrollState, if set, to switch to the
            // SHOW_SELECT view.
            isStreamPaused = true;
            mCDSItems.clear();
            IdMap.clear();
            mListXLine.clear();
            adapter.notifyDataSetChanged();
            if (scrollState != null)
                scrollState.onSetFragment(ShowType.SHOW_SELECT, null, null);

        } else if (v.getId() == R.id.btn_stop) {
            // Toggles pause, so the button text switches between replay and stop, and the chart's
            // refresh is paused or resumed to match.
            isStreamPaused = (!isStreamPaused);
            ((Button) findViewById(R.id.btn_stop)).setText(isStreamPaused ? R.string.btn_replay : R.string.btn_stop);
            lineView.refreshUI(isStreamPaused);
        } else if (v.getId() == R.id.imgshowLine) {
            if (layout_head.getVisibility() == View.VISIBLE)
                layout_head.setVisibility(View.GONE);
            else
                layout_head.setVisibility(View.VISIBLE);
            imgshowLine.setBackgroundResource(layout_head.getVisibility() == View.VISIBLE ? R.mipmap.img_up : R.mipmap.img_dow);
        } else if (v.getId() == R.id.layoutX) {
            lineView.setZoomX();
            lineView.invalidate();
            lab_ZoomIn.setText("X" + lineView.getZoomXNumber());
        } else if (v.getId() == R.id.layoutY) {
            lineView.setZoomY();
            lineView.invalidate();
            lab_ZoomOut.setText("X" + lineView.getZoomY());
        } else if (v.getId() == R.id.btn_refresh) {
            // Resetting the chart returns both zoom levels to 1, so the labels are set straight to
            // "X1".
            lineView.reset();
            lab_ZoomIn.setText("X1");
            lab_ZoomOut.setText("X1");
        } else if (v.getId() == R.id.btn_export_data) {
            layoutRecord.setVisibility(View.VISIBLE);
            layoutCheckNumber.setVisibility(View.GONE);
            btn_record_data.setVisibility(View.GONE);
            btn_exit.setVisibility(View.GONE);
            btn_stop.setVisibility(View.GONE);
            UMengHelper.onEvent(UMengEvent.DSExportCSV);
            // The first press starts an export; a press during an export shows the confirm dialog,
            // and that dialog ends it.
            if (!isDataStreamExport) {
                startDataStreamExport(v);
            } else {
                confirmDialog.show();
            }
            layoutCheckNumber.setVisibility(View.GONE);
        } else if (v.getId() == R.id.btn_record_data) {
            doProcessDataStreamRecord(v);
        }

    }


    /**
     * Needs an attached activity. It starts the elapsed-time display, shows the export folder and
     * asks the package runner to start exporting under the localized title.
     */
    private void startDataStreamExport(View v) {
        if (getActivity() != null) {
            isDataStreamExport = true;
            timeRecordUtil = new TimeRecordUtil(labRecordTimeValue);
            timeRecordUtil.start();
            String path = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext());
            labPathValue.setText(path);
            String title = getResources().getString(R.string.data_stream_Export_title);
            ((DataStreamActivity) getActivity()).getCustomApplication().getDiagnosticPackageRunner().startDataStreamExport(title);
            showAnimation(v);
        }
    }

    /**
     * Returns the path that the runner reports for the exported file, or "" when there is no
     * activity or no export is running. It also stops the timer and resets the frame count.
     */
    private String stopDataStreamExport(View v) {
        if (getActivity() != null && isDataStreamExport) {
            isDataStreamExport = false;
            timeRecordUtil.stop();
            frameNumber = 0;
            if (v != null)
                closeAnimation(v);
            return ((DataStreamActivity) getActivity()).getCustomApplication().getDiagnosticPackageRunner().stopDataStreamExport();
        }
        return "";
    }
}
