/*
 * Receives data stream messages through update. A showMode message selects the item and rebuilds
 * the chart from the points handed in as obj; each later message adds the selected item's new
 * value as a point and refreshes its label, value and unit. The zoom controls change the chart's X
 * or Y scale through the diagram manager, and the labels then show the factors the view reports.
 * exit stops the chart's redraw and drops the manager and item, so a later open starts over.
 */
package com.draronex.appcore.recyclerview.fragment;

import android.view.View;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.draronex.appcore.recyclerview.widget.DynamicDiagramManagerEx;

import java.util.List;

/**
 * Full-screen chart of one data stream item. It is opened with a one-item showMode message and
 * the item's earlier points as obj; later messages add the item's new values, found by pgId.
 * Back returns to the page it came from (DataStreamActivity).
 */
public class ZoomSelectFragment extends BaseFragment implements View.OnClickListener {

    private CombineLineView lineView;
    private TextView tvLabel, tvValue, tvUnit, labZoomX, labZoomY;
    private DynamicDiagramManagerEx diagramManager;
    /**
     * The selected item: null until a showMode message or after exit, and its value and unit are
     * overwritten in place by each matching update.
     */
    private DiagnosticMessage.CDSMessage.CDSItem item;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_zoom_select;
    }

    @Override
    public void initViews() {
        lineView = (CombineLineView) findViewById(R.id.line_chart);
        tvLabel = (TextView) findViewById(R.id.tv_item_label);
        tvValue = (TextView) findViewById(R.id.tv_item_value);
        tvUnit = (TextView) findViewById(R.id.tv_item_unit);
        labZoomX = (TextView) findViewById(R.id.lab_ZoomIn);
        labZoomY = (TextView) findViewById(R.id.lab_ZoomOut);
    }

    @Override
    protected void bindEvents() {
        findViewById(R.id.layoutX).setOnClickListener(this);
        findViewById(R.id.layoutY).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks before the chart has started, or after exit, do nothing.
        if (diagramManager == null) {
            return;
        }
        if (v.getId() == R.id.layoutX) {
            diagramManager.setScaleX();
        } else if (v.getId() == R.id.layoutY) {
            diagramManager.setScaleY();
        } else if (v.getId() == R.id.btn_refresh) {
            diagramManager.resetScale();
        }
        showScale();
    }

    @Override
    protected void update(DiagnosticMessage.CDSMessage data) {
        if (data.items == null || data.items.length == 0) {
            return;
        }
        // showMode replaces the item and restarts the chart even while one is shown; other
        // messages are ignored until an item is chosen, and while paused.
        if (data.showMode) {
            item = data.items[0];
            startChart();
        } else {
            if (item == null || pause) {
                return;
            }
            for (DiagnosticMessage.CDSMessage.CDSItem newItem : data.items) {
                // Only the first item with the same pgId is taken; the rest of the message is
                // skipped.
                if (newItem.pgId == item.pgId) {
                    item.value = newItem.value;
                    item.unit = newItem.unit;
                    addValue();
                    break;
                }
            }
        }
        // Also runs after a message with no matching item, redrawing the unchanged item.
        showItem();
    }

    @SuppressWarnings("unchecked")
    private void startChart() {
        if (lineView == null) {
            return;
        }
        // Refresh is stopped and the view reset before a new manager binds its own line to the
        // view.
        lineView.stopRefreshUI();
        lineView.reset();
        diagramManager = new DynamicDiagramManagerEx(lineView);
        if (obj instanceof List) {
            diagramManager.addPoints((List<XPoint>) obj);
        }
        lineView.startRefreshUI();
        showScale();
    }

    private void addValue() {
        if (diagramManager == null) {
            return;
        }
        float value = 0;
        try {
            value = Float.parseFloat(item.value);
        } catch (Exception e) {
            // a non-numeric value is drawn as 0, as on the list pages
        }
        DataStreamCache cache = activity != null ? activity.getDataStreamCache().get(item.hexid) : null;
        // With a cache entry the range is the item's running max and min; without one it collapses
        // to the value itself, e.g. 12.5 gives max 12.5 and min 12.5.
        diagramManager.addEntry(cache != null ? cache.max : value, cache != null ? cache.min : value, value);
        if (cache != null && cache.customValue) {
            // Both threshold strings must parse as floats when customValue is set, or this throws
            // NumberFormatException.
            diagramManager.addReferenceLine(Float.parseFloat(cache.sillMax), Float.parseFloat(cache.sillMin));
        }
    }

    private void showItem() {
        if (tvLabel == null || item == null) {
            return;
        }
        tvLabel.setText(item.name);
        tvValue.setText(item.value);
        tvUnit.setText(item.unit);
    }

    private void showScale() {
        if (diagramManager != null && labZoomX != null) {
            labZoomX.setText("X" + diagramManager.getScaleXText());
            labZoomY.setText("X" + diagramManager.getScaleYText());
        }
    }

    @Override
    public void exit() {
        super.exit();
        if (lineView != null) {
            lineView.stopRefreshUI();
        }
        // With the manager gone, later clicks and values are no-ops until a new showMode message.
        diagramManager = null;
        item = null;
    }
}
