package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.XLine;
import com.draronex.appcore.recyclerview.XPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart of one data stream item: its values as one line in a CombineLineView (zoom, reset and a
 * reference band there), or as a gauge inside the dashboard container. One of the two shows; the
 * line chart is the start. Call from the UI thread.
 */
public class DynamicDiagramManagerEx {

    private final CombineLineView lineView;
    private final ViewGroup dashboard;
    private final XLine line = new XLine();
    private GaugeView gaugeView;
    private boolean showLineChart = true;

    public DynamicDiagramManagerEx(CombineLineView lineView) {
        this(lineView, null);
    }

    public DynamicDiagramManagerEx(CombineLineView lineView, View dashboard) {
        this.lineView = lineView;
        this.dashboard = (ViewGroup) dashboard;
        line.lineColor = CombineLineView.Colors[5];
        lineView.setmListXLine(line);
    }

    public void showLineChart() {
        showLineChart = true;
        lineView.setVisibility(View.VISIBLE);
        if (dashboard != null) {
            dashboard.setVisibility(View.GONE);
        }
        // a hidden chart view drops its lines (CombineLineView.refreshUI)
        if (!lineView.contains(line)) {
            lineView.setmListXLine(line);
        }
    }

    /**
     * Without a dashboard container the line chart stays.
     */
    public void showDashboard() {
        if (dashboard == null) {
            return;
        }
        showLineChart = false;
        if (gaugeView == null) {
            gaugeView = new GaugeView(dashboard.getContext());
            dashboard.addView(gaugeView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        lineView.setVisibility(View.GONE);
        dashboard.setVisibility(View.VISIBLE);
    }

    public boolean isShowLineChart() {
        return showLineChart;
    }

    public boolean isShowDashboard() {
        return !showLineChart;
    }

    /**
     * Adds the value now; max and min are the item's range so far, which the axis or the gauge
     * scale keeps in view.
     */
    public void addEntry(float max, float min, float value) {
        line.iniValue(max, min);
        if (showLineChart) {
            if (!lineView.contains(line)) {
                lineView.setmListXLine(line);
            }
            line.addPoint(value);
            lineView.startRefreshUI();
        } else if (gaugeView != null) {
            gaugeView.setValue(min, max, value);
        }
    }

    /**
     * Earlier points, oldest first, e.g. the history of another chart of the same item.
     */
    public void addPoints(List<XPoint> points) {
        line.addPoint(new ArrayList<>(points));
    }

    public void addReferenceLine(float max, float min) {
        line.setReferenceLine(true);
        line.setReferenceLineMaxValue(max);
        line.setReferenceLineMinValue(min);
    }

    public void refreshUI(boolean pause) {
        if (showLineChart) {
            lineView.refreshUI(pause);
        }
    }

    public void setScaleX() {
        lineView.setZoomX();
        lineView.invalidate();
    }

    public void setScaleY() {
        lineView.setZoomY();
        lineView.invalidate();
    }

    public void resetScale() {
        lineView.reset();
        lineView.invalidate();
    }

    public String getScaleXText() {
        return String.valueOf(lineView.getZoomXNumber());
    }

    public String getScaleYText() {
        return String.valueOf(lineView.getZoomY());
    }

    /**
     * A copy of the line's points.
     */
    public ArrayList<XPoint> get() {
        return new ArrayList<>(line.getmLines());
    }

    /**
     * Identifies the chart view this manager draws on.
     */
    public int hasCodeLine() {
        return lineView.hashCode();
    }

    /**
     * Half-circle gauge: grey scale from min to max, blue arc up to the value, the value below.
     */
    private static class GaugeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float min;
        private float max;
        private float value;

        GaugeView(Context context) {
            super(context);
        }

        void setValue(float min, float max, float value) {
            this.min = min;
            this.max = max;
            this.value = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float radius = Math.min(w / 2f, h * 0.7f) * 0.85f;
            float stroke = Math.max(4f, radius / 6f);
            float cx = w / 2f;
            float cy = h * 0.75f;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

            float span = max - min;
            float fraction = span > 0 ? (value - min) / span : 0f;
            fraction = Math.max(0f, Math.min(1f, fraction));

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.parseColor("#D0D0D0"));
            canvas.drawArc(oval, 180f, 180f, false, paint);
            paint.setColor(Color.parseColor("#128AC6"));
            canvas.drawArc(oval, 180f, 180f * fraction, false, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(12f, radius / 3f));
            canvas.drawText(String.valueOf(value), cx, cy, paint);
            paint.setTextSize(Math.max(10f, radius / 6f));
            canvas.drawText(String.valueOf(min), cx - radius, cy + stroke + paint.getTextSize(), paint);
            canvas.drawText(String.valueOf(max), cx + radius, cy + stroke + paint.getTextSize(), paint);
        }
    }
}
