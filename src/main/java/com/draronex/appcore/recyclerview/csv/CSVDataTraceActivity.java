/*
 * Reads a CSV file named in the launching intent, turns each data row into a named series of
 * timestamped points, and shows one line chart per series on the right and each series' value at a
 * shared cursor index on the left. Both lists are backed by the single list rightChartlintData, so
 * every change to it is followed by notifying both adapters. Moving the cursor on one chart
 * records the index, shows the seconds elapsed since that series' first point, moves the cursor on
 * every other bound chart through viewAndData, and refreshes the left list. A battery listener is
 * registered in initData and removed in onDestroy; without an event, the level is read from the
 * system.
 */
package com.draronex.appcore.recyclerview.csv;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.R;
import com.draronex.appcore.battery.BatteryEntity;
import com.draronex.appcore.battery.IElectricQuantityListener;
import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.activity.BaseActivity;
import com.draronex.appcore.recyclerview.activity.EnsureDialog;
import com.draronex.appcore.recyclerview.adapter.CommonAdapter;
import com.draronex.appcore.recyclerview.adapter.CommonViewHolder;
import com.draronex.appcore.recyclerview.widget.BatteryView;
import com.draronex.appcore.recyclerview.widget.SimpleDividerItemDecoration;
import com.draronex.appcore.widgetview.ChartLineView;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.FormatUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CSVDataTraceActivity extends BaseActivity implements IElectricQuantityListener {
  
  private TextView atvTitle;
  
  private TextView tvSourceFileName;
  
  private TextView tvXAxisValue;
  
  private RelativeLayout rvLeftTotal;
  private LinearLayout llLeftPart;
  private RecyclerView rvYdataInfo;
  
  private RecyclerView rvChartLineTotal;
  
  private ImageView imgLeftOpenState;
  
  private BatteryView mBatteryView;
  private TextView tvBatteryValue;
  
  /**
   * Shared by both adapters, so adding or clearing rows changes both lists at once.
   */
  List<CsvItemBean> rightChartlintData = new ArrayList<>();
  private CommonAdapter<CsvItemBean> rightSideyChartLineDataAdapter;
  
  private CommonAdapter<CsvItemBean> leftSideCompareYDataAdapter;
  
  private String csvFilePath;
  /**
   * Cursor point index read by the left list's bind to pick each series' value; since
   * lastCompareIndex also starts at 0, a first callback with index 0 returns early.
   */
  private int compareIndex = 0;
  private int lastCompareIndex = 0;
  
  /**
   * Maps each bound chart view to its series; put replaces the value for a recycled view, so a
   * view always points at the series it last showed.
   */
  private Map<ChartLineView, CsvItemBean> viewAndData = new HashMap<>();
  
  /**
   * Starts true to match the expanded left panel of the layout.
   */
  private boolean drawerOpened = true;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityManager.getInstance().addActivity(this);
    // Passing 0 for both animations shows the screen without a transition.
    this.overridePendingTransition(0, 0);
    setContentView(R.layout.activity_csv_data_trace);
    // The bind listeners from initEvent are set before the lists are laid out after onCreate, so
    // rows parsed in initData are bound with them.
    initViews();
    initData();
    initEvent();
  }
  
  private void initViews() {
    atvTitle = findViewById(R.id.labtitle);
    atvTitle.setText(R.string.txt_csv_data_view);
    tvSourceFileName = findViewById(R.id.tv_file_name);
    tvXAxisValue = findViewById(R.id.tv_x_axis_value);
    rvLeftTotal = findViewById(R.id.rv_left_total);
    llLeftPart = findViewById(R.id.ll_left_part);
    imgLeftOpenState = findViewById(R.id.img_left_open_state);
    rvYdataInfo = findViewById(R.id.rcy_y_data_info);
    rvChartLineTotal = findViewById(R.id.rcy_chartline);
    mBatteryView = findViewById(R.id.battery_view);
    tvBatteryValue = findViewById(R.id.tv_battery_value);
    
    LinearLayoutManager rspeed = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    rvChartLineTotal.setLayoutManager(rspeed);
    rightSideyChartLineDataAdapter = new CommonAdapter<>(rightChartlintData);
    rvChartLineTotal.setAdapter(rightSideyChartLineDataAdapter);
    
    LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    rvYdataInfo.setLayoutManager(manager);
    // Same backing list as the chart adapter, giving one compare row per chart.
    leftSideCompareYDataAdapter = new CommonAdapter<>(rightChartlintData);
    rvYdataInfo.addItemDecoration(new SimpleDividerItemDecoration(this, 10, 13));
    rvYdataInfo.setAdapter(leftSideCompareYDataAdapter);
    // Null makes setBatteryStatus query the system, so a level shows before the first battery
    // callback.
    setBatteryStatus(null);
  }
  
  private void initData() {
    ApplicationContext dataContext = ApplicationContext.getApplicationContext();
    if (dataContext != null && dataContext.getElectricQuantityManager() != null) {
      dataContext.getElectricQuantityManager().addEventListener(this);
    }
    csvFilePath = getIntent().getStringExtra("csvFilePath");
    // When true, leaving the screen needs confirmation in a dialog.
    previewEnter = getIntent().getBooleanExtra("previewEnter", false);
    // With no path, the axis shows 0 and the chart list is hidden without reading any file.
    if (TextUtils.isEmpty(csvFilePath)) {
      tvXAxisValue.setText("0");
      rightChartlintData.clear();
      rvChartLineTotal.setVisibility(View.GONE);
      return;
    }
    // requireNonNull throws if readAllLine returns null; the label shows only the file name when
    // the file exists, otherwise the raw path.
    updateViewInfo(Objects.requireNonNull(FileUtils.readAllLine(csvFilePath)));
    File src = new File(csvFilePath);
    tvSourceFileName.setText(src.exists() ? src.getName() : csvFilePath);
  }
  
  boolean previewEnter = false;
  
  @Override
  public void onBackPressed() {
    closeActivity();
  }
  
  private void closeActivity() {
    // In preview mode the activity is removed and finished only from the dialog's click listener;
    // removing it from ActivityManager undoes the addActivity in onCreate.
    if (previewEnter) {
      final EnsureDialog dialog = new EnsureDialog(this);
      dialog.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ActivityManager.getInstance().removeActivity(CSVDataTraceActivity.this);
          finish();
        }
      });
      dialog.showDia();
    } else {
      ActivityManager.getInstance().removeActivity(this);
      finish();
    }
  }
  
  private void initEvent() {
    
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeActivity();
      }
    });
    
    imgLeftOpenState.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerOpened = !drawerOpened;
        imgLeftOpenState.setImageResource(drawerOpened ? R.mipmap.img_state_close : R.mipmap.img_state_open);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rvLeftTotal.getLayoutParams();
        // Raw pixel widths for the expanded and collapsed panel; the chart list is then rebound so
        // its rows are redrawn after the width change.
        params.width = drawerOpened ? 220 : 45;
        llLeftPart.setVisibility(drawerOpened ? View.VISIBLE : View.GONE);
        rvLeftTotal.setLayoutParams(params);
        rightSideyChartLineDataAdapter.notifyDataSetChanged();
      }
    });
    rightSideyChartLineDataAdapter.setOnBindDataListener(new CommonAdapter.OnBindDataListener() {
      @Override
      public void onBindViewHolder(Object model, CommonViewHolder viewHolder, int type, final int position) {
        final CsvItemBean bean = (CsvItemBean) model;
        // The unit is appended after a full-width bar only when it is non-empty.
        viewHolder.setText(R.id.tv_y_title, bean.name + (!TextUtils.isEmpty(bean.unit) ? (" \uff5c " + bean.unit) : ""));
        ChartLineView clv = (ChartLineView) viewHolder.getView(R.id.clv_line_chart);
        ChartLineView.CompareDataIndexListener compareChangeListener = new ChartLineView.CompareDataIndexListener() {
          @Override
          public void compareIndex(float currenX, int viewId, int index, List<XPoint> xPoints, CsvItemBean dataItem) {
            // Stored before the equality check so the left list reads the latest index even when
            // the rest is skipped.
            compareIndex = index;
            if (lastCompareIndex == compareIndex) {
              return;
            }
            lastCompareIndex = compareIndex;
            // Bounds-checked against the moving chart's own points; e.g. times 1000 and 3500 at
            // index 0 and the cursor give (3500 - 1000) / 1000 = 2.50 seconds.
            if (index < xPoints.size()) {
              float curSeconds = (xPoints.get(index).time - xPoints.get(0).time) / 1000.f;
              DecimalFormat df = FormatUtils.getDecimalFormat("##0.00");
              String value = df.format(curSeconds);
              /***********开始时间 - 当前时间**************/
              tvXAxisValue.setText(value);
              for (Map.Entry<ChartLineView, CsvItemBean> entry : viewAndData.entrySet()) {
                if (entry == null) {
                  continue;
                }
                CsvItemBean bean = entry.getValue();
                // CsvItemBean does not override equals, so this skips by identity only the chart
                // that raised the event.
                if (bean.equals(dataItem)) {
                  continue;
                }
                ChartLineView clv = entry.getKey();
                clv.updateItem(currenX, compareIndex, bean);
              }
            }
            // Runs even when the index is past the moving series, so rows re-read compareIndex and
            // show 0 where it is out of range.
            leftSideCompareYDataAdapter.notifyDataSetChanged();
          }
        };
        // Position, tag, series and map entry are refreshed on every bind, since a recycled view
        // may now show another row.
        bean.viewId = position;
        clv.setTag(bean);
        clv.addListValue(bean);
        viewAndData.put(clv, bean);
        clv.SetCompareDataIndexListener(compareChangeListener);
      }
      
      @Override
      public int getLayoutId(int type) {
        return R.layout.item_stream_chartline;
      }
    });
    
    leftSideCompareYDataAdapter.setOnBindDataListener(new CommonAdapter.OnBindDataListener() {
      @Override
      public void onBindViewHolder(Object model, CommonViewHolder viewHolder, int type, int position) {
        CsvItemBean bean = (CsvItemBean) model;
        String title = bean.name;
        // Keeps the text before the first full-width colon, e.g. "Speed：km" gives "Speed".
        if (title.contains("\uff1a")) {
          title = title.split("\uff1a")[0];
        }
        viewHolder.setText(R.id.tvCompareTitle, title);
        // A series shorter than the cursor index shows "0".
        viewHolder.setText(R.id.tvCompareValue, (compareIndex < bean.xPoints.size()) ? "" + bean.xPoints.get(compareIndex).data : "0");
      }
      
      @Override
      public int getLayoutId(int type) {
        return R.layout.item_y_compare_layout;
      }
    });
  }
  
  private void updateViewInfo(List<String> lineDataWithTitle) {
    rightChartlintData.clear();
    leftSideCompareYDataAdapter.notifyDataSetChanged();
    // Both views are told the list is empty before parsing, so a failed parse never leaves stale
    // rows bound.
    rightSideyChartLineDataAdapter.notifyDataSetChanged();
    
    int size = lineDataWithTitle.size();
    // An empty file or a header alone leaves both lists empty and the chart visibility unchanged.
    if (size <= 1) {
      return;
    }
    // first line is the header; each further line is name,unit,value#time,...
    for (int i = 1; i < lineDataWithTitle.size(); i++) {
      CsvItemBean bean = new CsvItemBean();
      String wholeLine = lineDataWithTitle.get(i);
      // Lines without the name and unit fields and the trailing comma are skipped. The limit keeps
      // the empty field after the trailing comma, which subList below drops.
      List<String> list = Arrays.asList(wholeLine.split(",", -1));
      if (list.size() < 3) {
        continue;
      }
      bean.name = list.get(0);
      bean.unit = list.get(1);
      /*********填充当前数据所对应的XPoint*******/
      List<String> xDatas = list.subList(2, list.size() - 1);
      List<XPoint> xPoints = new ArrayList<>();
      for (String xData : xDatas) {
        XPoint point = new XPoint();
        if (xData.contains("#")) {
          // Field layout is value#time.
          String[] values = xData.split("#");
          float value;
          try {
            point.time = Long.parseLong(values[1]);
            value = Float.parseFloat(values[0]);
          } catch (Exception e) {
            // An unparsable value becomes 0; a missing or unparsable time leaves the point's
            // default time.
            value = 0;
          }
          point.data = value;
          xPoints.add(point);
        } else {
          // One field without '#' aborts the whole file: series parsed from earlier lines are
          // discarded and the chart list is hidden.
          tvXAxisValue.setText("0");
          rightChartlintData.clear();
          rvChartLineTotal.setVisibility(View.GONE);
          notifyUIupdate();
          return;
        }
      }
      bean.xPoints = xPoints;
      rightChartlintData.add(bean);
      // The charts become visible once at least one series has been parsed.
      rvChartLineTotal.setVisibility(View.VISIBLE);
    }
    // Clears the caller's list, so the list returned by readAllLine must support clear().
    lineDataWithTitle.clear();
    notifyUIupdate();
  }
  
  private void notifyUIupdate() {
    rightSideyChartLineDataAdapter.notifyDataSetChanged();
    leftSideCompareYDataAdapter.notifyDataSetChanged();
  }
  
  public void setBatteryStatus(BatteryEntity entity) {
    if (null == entity) {
      entity = getDefaultBatteryEntity();
    }
    // Status 1 means charging or full and shows the charging icon.
    findViewById(R.id.iv_battery_charging).setVisibility(entity.getStatus() == 1 ? View.VISIBLE : View.GONE);
    mBatteryView.setBattery(entity.getMeasure());
    tvBatteryValue.setText(entity.getMeasure() + "%");
  }
  
  private BatteryEntity getDefaultBatteryEntity() {
    BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
    // Reuses the shared instance when present, so the values set below also land in it.
    BatteryEntity bean = BatteryEntity.getInstance();
    if (null == bean) {
      bean = new BatteryEntity();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        // 电量剩余
        bean.setMeasure(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        // 获取是否在充电
        Intent batteryStatusIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isChargingOrFull = status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL;
        bean.setStatus(isChargingOrFull ? 1 : 0);
      } catch (Exception e) {
      }
    }
    return bean;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    ApplicationContext dataContext = ApplicationContext.getApplicationContext();
    if (dataContext != null && dataContext.getElectricQuantityManager() != null) {
      // Pairs with the addEventListener in initData so the manager no longer calls back into this
      // destroyed screen.
      dataContext.getElectricQuantityManager().removeEventListener(this);
    }
    if (null != rightChartlintData) {
      rightChartlintData.clear();
    }
  }
  
  @Override
  public void onCallBackBattery(final BatteryEntity mBattery) {
    // A null entity falls back to the system query in setBatteryStatus.
    setBatteryStatus(mBattery);
  }
}
