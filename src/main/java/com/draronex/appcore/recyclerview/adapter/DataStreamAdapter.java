/*
 * Shows live data-stream items either as table rows or as per-row line charts. The adapter
 * registers itself as its own typed bind listener, so the graph flag and selection mode pick both
 * the view type and the layout. Each bind checks the row's value against user thresholds kept in
 * the activity's reference cache, colours the row, and for the one expanded row feeds the value
 * into a chart manager stored per position. Row controls all route through onClick, which reads
 * the row from the view tag set in bindEvents. Checked state, the expanded index and the pause
 * flag are shared by binding, clicks and the operate-listener callbacks.
 */
package com.draronex.appcore.recyclerview.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.DiagnosticMessage.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.activity.AlertDialogUtils;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.draronex.appcore.recyclerview.widget.DynamicDiagramManagerEx;
import com.draronex.diagnostic.fwcom.CommonUtils;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据流
 */
public class DataStreamAdapter extends CommonAdapter<DiagnosticMessage.CDSMessage.CDSItem>
		implements CommonAdapter.OnMoreBindDataListener<DiagnosticMessage.CDSMessage.CDSItem>,
		View.OnClickListener {

	/**
	 * One index, so at most one row is expanded at a time; -1 means none.
	 */
	private int mExpandedItemIndex = -1;//记录展开的itemindex

	/**
	 * Starts at 0, so the first row carries the highlight flag until another row is clicked.
	 */
	private int mClickedItemIndex = 0;//当前点击的item

	float scaleX = 1f, scaleY = 1f;
	int zoomX = 1, zoomY = 1;
	private DataStreamActivity activity;
	private List<CDSItem> items;//所有的ITEMS
	private boolean showGraphLine;//是否以曲线的形式展示
	boolean isReferenceValue = false;//是否展示参考值。
	private OnItemOperateListener onItemOperateListener;
	private boolean pause;//是否暂停刷新数据
	/**
	 * Keyed by item hexid; assigned in onCreateViewHolder, so it stays null until the first holder
	 * is created.
	 */
	private Map<String, DataStreamCache> mDataStreamCache; //数据流参考值缓存
	private AlertDialogUtils alertDialogUtils;
	/**
	 * Keyed by position; a missing key means unchecked, and isItemChecked inserts false for it.
	 */
	private Map<Integer, Boolean> itemCheckedStatus;//每个下表位置是否被选中。
	/**
	 * Chart manager per adapter position; an entry is replaced when its row's chart view changes,
	 * and setResetInit clears them all.
	 */
	private Map<Integer, DynamicDiagramManagerEx> mDiagramManagerMap;
	private boolean isSelectedMode;//是否是选择模式

	public DataStreamAdapter(DataStreamActivity activity, List<CDSItem> items,
	                         boolean isSelectedMode) {
		super(items);
		this.activity = activity;
		// Because this class implements OnMoreBindDataListener, the typed overload is chosen, so
		// getItemType and getLayoutId both come from here.
		this.setOnBindDataListener(this);
		this.items = items;
		itemCheckedStatus = new HashMap<>();
		mDiagramManagerMap = new HashMap<>();
		this.isSelectedMode = isSelectedMode;
	}

	public void setShowGraphLine(boolean showGraphLine) {
		this.showGraphLine = showGraphLine;
	}

	public boolean isShowGraphLine() {
		return showGraphLine;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
		// Pushes the new state to the expanded row's chart right away instead of waiting for a
		// rebind.
		refreshUI(pause);
	}

	public int getmExpandedItemIndex() {
		return mExpandedItemIndex;
	}

	public void setmExpandedItemIndex(int mExpandedItemIndex) {
		this.mExpandedItemIndex = mExpandedItemIndex;
	}

	@Override
	public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Fetched again on every holder creation, so binds use the activity's current cache map.
		mDataStreamCache = activity.getDataStreamCache();
		return super.onCreateViewHolder(parent, viewType);
	}

	public void setOnItemOperateListener(OnItemOperateListener onItemOperateListener) {
		this.onItemOperateListener = onItemOperateListener;
	}

	@Override
	public void onBindViewHolder(CDSItem model, CommonViewHolder viewHolder, int type, int position) {
		View viewItemSelected = viewHolder.getView(R.id.item_clicked_flag);
		if (viewItemSelected != null) {
			viewItemSelected.setVisibility(position == mClickedItemIndex ? View.VISIBLE : View.GONE);
		}
		viewHolder.setText(R.id.tv_item_unit, model.unit);
		viewHolder.setText(R.id.tv_item_label, (position + 1) + ":" + model.name);
		// In graph mode the cache entry for hexid is expected to exist. The manager is built per
		// position and reused while it still draws on this row's chart view.
		if (showGraphLine) {
			//以曲线图展示
			DataStreamCache cache = mDataStreamCache.get(model.hexid);
			DynamicDiagramManagerEx diagramManagerEx = mDiagramManagerMap.get(position);
			CombineLineView combineLineView = (CombineLineView) viewHolder.getView(R.id.line_chart);
			if (null == diagramManagerEx
					|| combineLineView.hashCode() != diagramManagerEx.hasCodeLine()) {
				// The view is cleared before a new manager takes it over.
				combineLineView.clear();
				diagramManagerEx = new DynamicDiagramManagerEx(combineLineView);
				mDiagramManagerMap.put(position, diagramManagerEx);
			}
			diagramManagerEx.showLineChart();
			// A non-numeric value is plotted as 0; for example "N/A" becomes 0.
			float tmpFloat = 0;
			try {
				tmpFloat = Float.parseFloat(model.value);
			} catch (Exception e) {

			}
			diagramManagerEx.addEntry(cache.max, cache.min, tmpFloat);
			if (cache.customValue) {
				diagramManagerEx.addReferenceLine(Float.parseFloat(cache.sillMax),
						Float.parseFloat(cache.sillMin));
			}
			// Graph mode stops here, so these rows get none of the table colouring or the control
			// listeners set in bindEvents.
			return;

		}
		//以表格形式展示
		viewHolder.setText(R.id.tv_item_value, model.value);
		viewHolder.setText(R.id.tv_item_unit, model.unit);
		if (onItemOperateListener != null) {
			// The listener's pause state wins over the flag set through setPause.
			pause = onItemOperateListener.getIsPause();
		}

		if (isReferenceValue) {
			viewHolder.setText(R.id.tv_item_reference_value, model.ref);
			viewHolder.getView(R.id.tv_item_reference_value).setVisibility(View.VISIBLE);
			viewHolder.getView(R.id.tv_item_reference_value_line).setVisibility(View.VISIBLE);
		} else {
			viewHolder.getView(R.id.tv_item_reference_value).setVisibility(View.GONE);
			viewHolder.getView(R.id.tv_item_reference_value_line).setVisibility(View.GONE);
		}
		DataStreamCache cache = mDataStreamCache.get(model.hexid);
		//参考值颜色初始化
		int colorLabel = activity.getResources().getColor(R.color.color_white_text_int_black);
		int colorValue = activity.getResources().getColor(R.color.common_txt_color);
		if (cache != null && cache.customValue) {
			//阈值
			try {
				// The value must lie within sillMin..sillMax, both ends included; with bounds "10"
				// and "20", 20 passes and 20.5 exceeds. A non-numeric value or bound throws, and
				// the catch keeps the default colours.
				float value = Float.parseFloat(model.value);
				boolean exceed =
						!(Float.compare(value, Float.parseFloat(cache.sillMin)) >= 0 && Float.compare(value,
								Float.parseFloat(cache.sillMax)) <= 0);
				// The cache flag makes the activity and listener hear about each item only on its
				// first crossing; nothing in this class sets it back to false.
				if (!cache.isThresholdExceeded && exceed) {
					cache.isThresholdExceeded = true;
					activity.setThresholdExceeded(true);
					if (onItemOperateListener != null) {
						onItemOperateListener.onThresholdExceededChanged();
					}
				}
				if (exceed) {
					colorLabel = activity.getResources().getColor(R.color.color_text_red);
					colorValue = activity.getResources().getColor(R.color.color_text_red);
				}
			} catch (Exception e) {

			}
		}
		// The warning icon follows only whether a custom threshold exists, not whether it is
		// currently exceeded.
		viewHolder.getView(R.id.iv_item_warning)
				.setVisibility(cache != null && cache.customValue ? View.VISIBLE : View.GONE);
		viewHolder.setTextColor(R.id.tv_item_label, colorLabel);
		viewHolder.setTextColor(R.id.tv_item_value, colorValue);
		boolean isChecked = isItemChecked(position);
		viewHolder.setImageResource(R.id.iv_item_check,
				isChecked ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);

		viewHolder.getView(R.id.ll_item_root)
				.setBackgroundResource(position % 2 == 0 ? R.color.item_bg_dark : R.color.item_bg_light);
		boolean isExpanded = mExpandedItemIndex == position;
		viewHolder.getView(R.id.ll_item_diagram).getVisibility();
		viewHolder.getView(R.id.ll_item_diagram).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		// Only numeric values can be expanded into a chart; a collapsed non-numeric row shows the
		// disabled icon.
		boolean isNumber = CommonUtils.isNumber(model.value);

		if (isExpanded) {
			viewHolder.setImageResource(R.id.btn_item_expand, R.mipmap.ic_unexpand_selected);
		} else {
			viewHolder.setImageResource(R.id.btn_item_expand,
					isNumber ? R.mipmap.ic_expand_selected : R.mipmap.ic_expand_disable);
		}

		// Rows that are neither expanded nor numeric get no new expand listener.
		if (isExpanded || isNumber) {
			viewHolder.getView(R.id.btn_item_expand).setOnClickListener((v) -> {
				// Clicking the expanded row collapses it: the chart stops refreshing and
				// setResetInit drops every manager and clears pause. Clicking any other row makes
				// it the expanded one and restarts the bind counter.
				if (mExpandedItemIndex == position) {
					// 取消展开操作
					mExpandedItemIndex = -1;
					CombineLineView chartLine = (CombineLineView) viewHolder.getView(R.id.line_chart);
					chartLine.stopRefreshUI();
					DynamicDiagramManagerEx diagramManagerEx = mDiagramManagerMap.get(position);
					diagramManagerEx.showLineChart();
					setResetInit();
				} else {
					// 展开操作
					mExpandedItemIndex = position;
					number = 0;
				}
				if (onItemOperateListener != null) {
					onItemOperateListener.onExpandOrColl(position);
				}

				// A full refresh, because both the row that was expanded and the newly expanded
				// row change layout.
				notifyDataSetChanged();
				UMengHelper.onEvent(UMengEvent.DSLineChart);
			});
		}
		if (isExpanded) {
			// The range labels are filled only when the item has a cache entry.
			DataStreamCache cacheRangeValue = mDataStreamCache.get(model.hexid);
			if (null != cacheRangeValue) {
				viewHolder.setText(R.id.tv_item_max, cacheRangeValue.getMax());
				viewHolder.setText(R.id.tv_item_min, cacheRangeValue.getMin());
			}
			showDiagram(model, viewHolder, position);
		}
		// 绑定事件
		bindEvents(viewHolder, position);
	}

	public int getExpandedIndex() {
		return mExpandedItemIndex;
	}

	/**
	 * Acts only on the expanded row's manager; it returns when no row is expanded or no manager
	 * exists yet.
	 */
	private void refreshUI(boolean pause) {
		if (mExpandedItemIndex == -1) {
			return;
		}
		DynamicDiagramManagerEx expandedItemDiagramManager = mDiagramManagerMap.get(mExpandedItemIndex);
		if (null == expandedItemDiagramManager) {
			return;
		}
		boolean tmpPause = pause;
		if (onItemOperateListener != null) {
			// The listener's pause state overrides the argument.
			tmpPause = onItemOperateListener.getIsPause();
		}
		expandedItemDiagramManager.refreshUI(tmpPause);
	}

	public void resetExpand() {
		setResetInit();
	}

	public interface OnItemOperateListener {

		void onItemCheckChange(int checkedCount, int count);

		/**
		 * Called with the position of the row whose expand button was clicked, after the expanded
		 * index has changed.
		 */
		void onExpandOrColl(int previousExpandedIndex);

		/**
		 * 查看大图
		 */
		void onZoomClick(ArrayList<XPoint> xPoints, CDSItem item, int position, boolean wholePause);

		boolean getIsPause();

		/**
		 * 自定义参考值
		 */
		void onCustomValue();

		/**
		 * 当前展开的item
		 */
		void onExpandedItem(int position);

		/**
		 * 超出阈值时
		 */
		void onThresholdExceededChanged();
	}

	@Override
	public void onClick(View view) {
		// Every view routed here gets its row position as a tag in bindEvents.
		int pos = ((int) view.getTag());
		if (view.getId() == R.id.ll_item_top) {
			showItemSelectedStatus(pos);
			return;
		}
		if (view.getId() == R.id.iv_item_check) {
			//是否选择(点击以后的状态)
			boolean isSelect = !isItemChecked(pos);
			int selectCount = getItemCheckedCount();
			// At most 8 rows can be checked. Checking a ninth only shows a toast, while unchecking
			// is always allowed.
			if (selectCount == 8 && isSelect) {
				Toast.makeText(view.getContext(), R.string.toast_ds_check_enough, 0).show();
				return;
			}
			// The checkbox image is updated in place instead of rebinding the row.
			if (view instanceof ImageView) {
				((ImageView) view).setImageResource(
						isSelect ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_unchecked);
			}
			itemCheckedStatus.put(pos, isSelect);
			if (onItemOperateListener != null) {
				onItemOperateListener.onItemCheckChange(getItemCheckedCount(), getItemCount());
			}
			return;
		}
		if (view.getId() == R.id.iv_show_line_chart) {
			if (null == mDiagramManagerMap) {
				return;
			}
			DynamicDiagramManagerEx diagramManagerEx = mDiagramManagerMap.get(pos);
			if (null == diagramManagerEx) {
				return;
			}
			diagramManagerEx.showLineChart();
			// Drops all managers and clears pause, then rebinds the row so showDiagram builds a
			// fresh manager showing the line chart.
			setResetInit();
			notifyItemChanged(pos);
			return;
		}
		if (view.getId() == R.id.iv_show_dashboard) {
			if (null == mDiagramManagerMap) {
				return;
			}
			DynamicDiagramManagerEx diagramManagerEx = mDiagramManagerMap.get(pos);
			if (null == diagramManagerEx) {
				return;
			}
			diagramManagerEx.showDashboard();
			UMengHelper.onEvent(UMengEvent.DSDashboard);
			// Unlike the line-chart switch, the managers are kept, so the dashboard goes on using
			// the existing manager.
			notifyItemChanged(pos);
			return;
		}
		//用户自定义阈值
		DataStreamCache cache;
		// Opens the threshold dialog, prefilled when a custom range exists; its result goes
		// through saveDataStreamInputCache for the same hexid.
		if (view.getId() == R.id.iv_show_prompt || view.getId() == R.id.iv_item_warning) {

			cache = mDataStreamCache.get(items.get(pos).hexid);
			alertDialogUtils = new AlertDialogUtils();
			if (cache.customValue) {
				alertDialogUtils.setValue(cache.sillMin, cache.sillMax);
			}
			alertDialogUtils.setInputResult(
					(sillMin, sillMax) -> saveDataStreamInputCache(items.get(pos).hexid, sillMin, sillMax));
			alertDialogUtils.show();
			UMengHelper.onEvent(UMengEvent.DSThresholdSet);
			return;
		}
		if (view.getId() == R.id.layoutX) {
			DynamicDiagramManagerEx diagramManagerEx = mDiagramManagerMap.get(pos);
			if (null == diagramManagerEx) {
				return;
			}
			// Steps the X zoom, then rebinds the row so showDiagram refreshes the zoom label.
			diagramManagerEx.setScaleX();
			notifyItemChanged(pos);
			UMengHelper.onEvent(UMengEvent.DSLineChartXZoom);
			return;
		}
		if (view.getId() == R.id.layoutY) {
			DynamicDiagramManagerEx diagramManagerEx = mDiagramManagerMap.get(pos);
			if (null == diagramManagerEx) {
				return;
			}
			diagramManagerEx.setScaleY();
			notifyItemChanged(pos);
			UMengHelper.onEvent(UMengEvent.DSLineChartYZoom);
			return;
		}
		if (view.getId() == R.id.btn_refresh) {
			DynamicDiagramManagerEx diagramManagerEx = mDiagramManagerMap.get(pos);
			if (null == diagramManagerEx) {
				return;
			}
			// Resets both zoom factors; the rebind updates the labels.
			diagramManagerEx.resetScale();
			notifyItemChanged(pos);
			return;
		}

	}

	/**
	 * Tags each control with its row so the shared onClick knows which item was hit; a recycled
	 * holder gets its new position on each bind.
	 */
	private void bindEvents(CommonViewHolder viewHolder, int position) {
		//绑定事件与位置
		viewHolder.getView(R.id.iv_item_check).setTag(position);
		viewHolder.getView(R.id.iv_show_line_chart).setTag(position);
		viewHolder.getView(R.id.iv_show_dashboard).setTag(position);
		viewHolder.getView(R.id.iv_show_prompt).setTag(position);
		viewHolder.getView(R.id.iv_show_zoom).setTag(position);
		viewHolder.getView(R.id.layoutX).setTag(position);
		viewHolder.getView(R.id.btn_refresh).setTag(position);
		viewHolder.getView(R.id.layoutY).setTag(position);
		viewHolder.getView(R.id.iv_item_warning).setTag(position);
		viewHolder.getView(R.id.ll_item_top).setTag(position);

		viewHolder.getView(R.id.iv_item_check).setOnClickListener(this);
		viewHolder.getView(R.id.iv_show_line_chart).setOnClickListener(this);
		viewHolder.getView(R.id.iv_show_dashboard).setOnClickListener(this);
		viewHolder.getView(R.id.iv_show_prompt).setOnClickListener(this);
		viewHolder.getView(R.id.layoutX).setOnClickListener(this);
		viewHolder.getView(R.id.layoutY).setOnClickListener(this);
		viewHolder.getView(R.id.btn_refresh).setOnClickListener(this);
		viewHolder.getView(R.id.iv_item_warning).setOnClickListener(this);
		viewHolder.getView(R.id.ll_item_top).setOnClickListener(this);

		// This control gets its own lambda capturing the bound position. It does nothing while
		// paused, and otherwise passes the listener the row's plotted points (empty if no manager
		// exists) and a copy of the item.
		viewHolder.getView(R.id.iv_show_zoom).setOnClickListener((view) -> {
			//全屏查看
			if (pause) {
				return;
			}

			ArrayList<XPoint> xPoints = new ArrayList<>();
			if (null != mDiagramManagerMap && mDiagramManagerMap.containsKey(position)) {
				xPoints = mDiagramManagerMap.get(position).get();
			}
			CDSItem item = items.get(position);
			notifyItemChanged(position);
			if (onItemOperateListener != null) {
				onItemOperateListener.onZoomClick(xPoints, item.copy(), position, pause);
				onItemOperateListener.onExpandedItem(mExpandedItemIndex);
			}
		});
	}

	/**
	 * Rebinds the previously highlighted row first so its flag is hidden, then rebinds the new row
	 * to show it.
	 */
	private void showItemSelectedStatus(int position) {
		//先重置为开始的模式
		notifyItemChanged(mClickedItemIndex);
		mClickedItemIndex = position;
		notifyItemChanged(position);
	}

	/**
	 * 设置是否显示参考值，注意手动刷新UI
	 */
	public void showReferenceValue(boolean isShow) {
		// Only stores the flag; the caller must refresh for rows to change.
		isReferenceValue = isShow;
	}

	/**
	 * 保存用户自定义输入的阈值
	 */
	public void saveDataStreamInputCache(String hexid, String min, String max) {
		// Both strings must parse as floats or nothing is saved; for example min "5" with max
		// "abc" returns early, and the cache keeps its old range.
		DataStreamCache cache = mDataStreamCache.get(hexid);
		try {
			Float.parseFloat(max);
			Float.parseFloat(min);
		} catch (Exception e) {
			return;
		}
		cache.sillMin = min;
		cache.sillMax = max;
		cache.customValue = true;
		// Writes back under the same key; the listener can then refresh the rows.
		mDataStreamCache.put(hexid, cache);
		if (onItemOperateListener != null) {
			onItemOperateListener.onCustomValue();
		}
	}

	/**
	 * 显示展开项的曲线图或表盘
	 */
	private void showDiagram(CDSItem model, CommonViewHolder viewHolder, int position) {
		// A non-numeric value is plotted as 0.
		float tmpFloat = 0;
		try {
			tmpFloat = Float.parseFloat(model.value);
		} catch (Exception e) {

		}
		// Counts expanded-row binds since the last expand, which set it back to 0.
		number++;
		DynamicDiagramManagerEx expandedItemDiagramManager = mDiagramManagerMap.get(position);
		CombineLineView combineLineView = (CombineLineView) viewHolder.getView(R.id.line_chart);
		// Builds a manager with both the chart view and the dashboard view, starting in line-chart
		// mode.
		if (null == expandedItemDiagramManager
				|| combineLineView.hashCode() != expandedItemDiagramManager.hasCodeLine()) {
			combineLineView.clear();
			expandedItemDiagramManager = new DynamicDiagramManagerEx(combineLineView,
					viewHolder.getView(R.id.rl_dashboard));
			expandedItemDiagramManager.showLineChart();
			mDiagramManagerMap.put(position, expandedItemDiagramManager);
		}
		viewHolder.setText(R.id.lab_ZoomIn,
				"X" + expandedItemDiagramManager.getScaleXText());
		viewHolder.setText(R.id.lab_ZoomOut,
				"X" + expandedItemDiagramManager.getScaleYText());
		viewHolder.getView(R.id.iv_show_line_chart)
				.setSelected(expandedItemDiagramManager.isShowLineChart());
		viewHolder.getView(R.id.iv_show_dashboard)
				.setSelected(expandedItemDiagramManager.isShowDashboard());
		// A missing cache entry or an unparsable string ends the update here and prints the stack
		// trace; the labels set above stay.
		try {
			DataStreamCache cache = mDataStreamCache.get(model.hexid);
			// minStr first holds the value combined from the item's max and the cached max, then
			// the combined min; an empty result gives a bound of 0.
			String minStr = CommonUtils.getMaxStr(model.max, cache.getMax());
			float maxValue = !TextUtils.isEmpty(minStr) ? Float.parseFloat(minStr) : 0;
			minStr = CommonUtils.getMaxStr(model.min, cache.getMin());
			float minValue = !TextUtils.isEmpty(minStr) ? Float.parseFloat(minStr) : 0;
			viewHolder.getView(R.id.layout_zoom_group)
					.setVisibility(expandedItemDiagramManager.isShowDashboard() ? View.INVISIBLE : View.VISIBLE);
			viewHolder.getView(R.id.iv_show_zoom).setVisibility(
					expandedItemDiagramManager.isShowDashboard() ? View.INVISIBLE : View.VISIBLE);
			// While paused, labels and visibility still update, but no point is added.
			if (pause) {
				return;
			}
			expandedItemDiagramManager.refreshUI(pause);
			expandedItemDiagramManager.addEntry(minValue, maxValue, tmpFloat);
			if (cache.customValue) {
				//自定义阈值
				expandedItemDiagramManager.addReferenceLine(Float.parseFloat(cache.sillMax),
						Float.parseFloat(cache.sillMin));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemType(int position) {
		// All rows share one view type (1 in graph mode, 0 in table mode), so holders are recycled
		// across rows.
		if (showGraphLine) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getLayoutId(int type) {
		// The layout follows the current flags rather than the type argument.
		if (showGraphLine) {
			return R.layout.item_select_show_line_layout;
		}
		return isSelectedMode ? R.layout.item_select_stream : R.layout.item_default_stream;
	}

	private long lastShowLineChartTime = 0;

	/**
	 * Allows at most one line-chart draw per 500 ms. With the last draw at 1000 ms, a call at 1300
	 * ms gets false and a call at 1600 ms gets true.
	 */
	protected boolean isEnable2ShowLineChart() {
		// 500毫秒内只允许绘制一次走线图
		long now = System.currentTimeMillis() - lastShowLineChartTime;
		if (now > 500) {
			lastShowLineChartTime = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records false for unseen positions, so a count over all rows fills the map for every
	 * position.
	 */
	private boolean isItemChecked(int position) {
		if (itemCheckedStatus == null) {
			itemCheckedStatus = new HashMap<>();
		}
		Boolean isChecked = itemCheckedStatus.get(position);
		if (isChecked == null) {
			itemCheckedStatus.put(position, false);
			return false;
		}
		return isChecked;
	}

	public void setItemChecked(int position) {
		// Does not refresh the row or tell the listener.
		itemCheckedStatus.put(position, true);
	}

	private int number = 0;

	/**
	 * Drops every chart manager, so each chart row builds a new one on its next bind; also clears
	 * the local pause flag.
	 */
	public void setResetInit() {
		pause = false;
		mDiagramManagerMap.clear();
	}

	/**
	 * 获取当前被选中的item数量
	 */
	public int getItemCheckedCount() {
		if (itemCheckedStatus == null) {
			return 0;
		}

		// Walks every position, calling isItemChecked, which adds missing positions as unchecked.
		int count = 0;
		for (int i = 0; i < getItemCount(); i++) {
			if (isItemChecked(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 返回选中item的position
	 */
	public List<String> getCheckedItems() {
		if (itemCheckedStatus == null) {
			return null;
		}
		List<String> result = new ArrayList<>();
		// Positions are returned as strings in ascending order, for example ["0", "3"].
		for (int i = 0; i < getItemCount(); i++) {
			if (isItemChecked(i)) {
				result.add(String.valueOf(i));
			}
		}
		return result;
	}

	/**
	 * 清空选中状态
	 */
	public void clearCheckedItems() {
		if (itemCheckedStatus == null) {
			return;
		}
		// An empty map needs no refresh.
		if (itemCheckedStatus.size() == 0) {
			return;
		}
		itemCheckedStatus.clear();
		notifyDataSetChanged();
	}


}
