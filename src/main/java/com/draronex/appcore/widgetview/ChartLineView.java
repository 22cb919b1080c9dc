/*
 * Draws a single-series line chart of timestamped samples taken from a CsvItemBean, with five
 * labelled value levels, a time axis in seconds and a touch-driven readout. addListValue or
 * updateItem copy the samples into mLines and redraw. onLayout fixes the plot geometry. onDraw
 * runs drawScale, which computes rounded bounds, draws axes and gridlines, then calls drawLine,
 * drawIndexLine and drawRectangle in that order. onTouchEvent only records the touch x and the
 * showRectangle and dispatch flags; the sample is chosen during drawing, reported to the listener,
 * and updateItem accepts such an index and x to show the same selection.
 */
package com.draronex.appcore.widgetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draronex.appcore.recyclerview.LineUtils;
import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.diagnostic.fwcom.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartLineView extends View {
    private int mWidth;
    private int viewWidth;
    private int viewHeight;
    private int mHeight;

    /**
     * Colour table with a single entry; initPaint takes entry 0 for the series stroke.
     */
    public static final int[] Colors = {
            Color.parseColor("#0770EB"),
    };
    /**
     * Bottom band below the time axis that holds its labels, set in onLayout to an eighth of the
     * view height.
     */
    private int distBottom = 0;
    private int mStartWidth;
    /**
     * Horizontal margin in pixels on both sides, with the left one holding the value labels; the
     * plot spans OffsetX to mWidth - OffsetX.
     */
    private float OffsetX = 55;
    /**
     * Top margin; the plot runs from OffsetY down to mHeight + OffsetY, where the time axis sits.
     */
    private float OffsetY = 15;
    private Paint mPaint, mPaintBottomTome, mPaintIndexText, mPaintRect;
    private ArrayList<XPoint> mLines = null;
    private Paint mPaintTextIndex;
    private Paint mPaintUnit;
    /**
     * Length in pixels of each value-axis tick, drawn leftwards from the axis.
     */
    private float scaleLine = 5;
    private boolean showRectangle = false;
    /**
     * Number of equal time-axis divisions, which gives scaleNumber + 1 labels.
     */
    private int scaleNumber = 10;
    private float rectangleX, rectangleY;
    private CompareDataIndexListener listener;
    /**
     * Axis bounds rounded by LineUtils, recomputed on every draw; drawLine measures heights from
     * minValue.
     */
    private float maxValue, minValue;
    private boolean realDataDrawed = false;
    /**
     * Whether drawIndexLine may call the listener; lift and out-of-bounds touches clear it.
     */
    private boolean dispatch = true;
    private CsvItemBean mCsvItemBean;
    private Context mContext;

    public ChartLineView(Context context) {
        this(context, null);
    }

    public ChartLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initPaint();
    }

    public void SetCompareDataIndexListener(CompareDataIndexListener listener) {
        this.listener = listener;
    }


    /**
     * Takes the spec sizes whatever the mode, so under AT_MOST (wrap_content) the view fills the
     * largest size offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int viewWidth = widthSpecSize;
        int viewHeight = heightSpecSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    long touchET;
    float touchEY;

    /**
     * Consumes every event. A touch above or below the view, or outside the horizontal plot range,
     * hides the marker and stops listener calls; inside the range, down and move show the marker
     * and up hides it. The x is stored before these checks and becomes a sample only in
     * drawIndexLine during the redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rectangleX = event.getX();
        if (event.getY() < 0 || event.getY() > this.getHeight()) {
            showRectangle = false;
            dispatch = false;
            invalidate();
            return true;
        }

        if (rectangleX >= OffsetX) {
            if (rectangleX > mWidth - OffsetX) {
                showRectangle = false;
                dispatch = false;
                invalidate();
                return true;
            }
        } else {
            showRectangle = false;
            invalidate();
            dispatch = false;
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showRectangle = true;
                dispatch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                showRectangle = true;
                dispatch = true;
                break;
            case MotionEvent.ACTION_UP:
                showRectangle = false;
                dispatch = false;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Derives the plot geometry from the laid-out size; a 480 px high view gives distBottom 60 and
     * mHeight 480 - 60 - 15 = 405.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
		mWidth = getWidth();
        distBottom = getHeight() / 8;
        mHeight = (int) (getHeight() - distBottom - OffsetY);
        mStartWidth = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
    }


    /**
     * Called once from the constructor; mPaintTextIndex strokes the series, and mPaintUnit draws
     * grey dashed gridlines with 8 px dashes and 3 px gaps.
     */
    public void initPaint() {
        mPaintRect = new Paint();
        mPaintRect.setAntiAlias(true);

        mPaintIndexText = new Paint();
        mPaintIndexText.setAntiAlias(true);
        mPaintBottomTome = new Paint();
        mPaintBottomTome.setAntiAlias(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaintTextIndex = new Paint();
        mPaintTextIndex.setAntiAlias(true);
        mPaintTextIndex.setStyle(Paint.Style.STROKE);
        mPaintTextIndex.setStrokeWidth(1.3f);
        int index = 0;
        mPaintTextIndex.setColor(Colors[index]);
        mLines = new ArrayList<XPoint>();

        mPaintUnit = new Paint();
        mPaintUnit.setAntiAlias(true);
        mPaintUnit.setStyle(Paint.Style.STROKE);
        mPaintUnit.setColor(Color.parseColor("#D3D3D3"));
        mPaintUnit.setStrokeWidth(1);
        PathEffect effect = new DashPathEffect(new float[]{8, 3}, 0);
        mPaintUnit.setPathEffect(effect);
    }

    /**
     * Draws nothing at all until there are samples.
     */
    private void drawScale(Canvas canvas) {
        if (mLines == null || mLines.size() == 0) return;

        // LineUtils turns the raw extremes into axis bounds, and the range is cut into four equal
        // bands; with bounds 0 and 100 and mHeight 400, each band is 25 units and 100 px tall.
        maxValue = LineUtils.getMaxValue(getRealMaxValue());
        minValue = LineUtils.getMinValue(getRealMinValue());

        float valueDistance = maxValue - minValue;
        float shanghuw = 4;
        float valueDiff = valueDistance / shanghuw; //values
        float yUint = mHeight * 1.0f / (shanghuw * 1.0f); //px

        mPaint.setColor(Color.parseColor("#666666"));

        // axes
        canvas.drawLine(OffsetX, OffsetY, OffsetX, mHeight + OffsetY, mPaint);
        canvas.drawLine(OffsetX, mHeight + OffsetY, mWidth - OffsetX, mHeight + OffsetY, mPaint);
        // Labels start at maxValue on the top tick and drop by valueDiff per step, so steps 0 to 4
        // give five labels, ending at minValue on the time axis.
        float _y = OffsetY;
        float _x = OffsetX - scaleLine;
        float _tempValueScale = maxValue;
        String _txt = "";
        Rect _rect = new Rect();
        mPaint.setColor(Color.parseColor("#0044ff"));
        // Label height is measured once and used to centre every label vertically on its tick.
        mPaint.getTextBounds(String.valueOf(_tempValueScale), 0, String.valueOf(_tempValueScale).length(), _rect);
        float textHeight = 1.0f * _rect.height();
        for (int i = 0; i <= shanghuw; i++) {
            mPaint.setColor(Color.parseColor("#0044ff"));
            canvas.drawLine(OffsetX, _y, _x, _y, mPaint);
            _txt = FormatUtils.getDecimalFormat("##0.00").format(_tempValueScale);
            _tempValueScale = _tempValueScale - valueDiff;
            mPaint.getTextBounds(_txt, 0, _txt.length(), _rect);
            canvas.drawText(_txt, _x - _rect.width(), _y + textHeight / 2, mPaintBottomTome);
            // The fifth level lies on the time axis, so it gets no dashed gridline.
            if (i != 4) {
                Path path = new Path();
                path.moveTo(OffsetX, _y);
                path.lineTo(mWidth - OffsetX, _y);
                canvas.drawPath(path, mPaintUnit);
            }
            _y = _y + yUint;
        }

        // bottom line
        mPaint.setColor(Color.parseColor("#D3D3D3"));
        float xUint = (mWidth - 2 * OffsetX) / scaleNumber;

        // The time span is taken from the first and last samples, so the labels assume mLines is
        // in time order.
        long tempMinX = mLines.get(0).time;
        long tempMaxX = mLines.get(mLines.size() - 1).time;
        // The step comes from integer division and each label shows step * i / 1000 seconds; a
        // span of 12345 gives a step of 1234, so the last label reads 12.34 s.
        long scaleX = (tempMaxX - tempMinX) / scaleNumber;
        float curentX = OffsetX;
        Rect rect = new Rect();
        for (int i = 0; i <= scaleNumber; i++) {
            String str = scaleX * i / 1000f + " s";
            mPaintBottomTome.getTextBounds(str, 0, str.length(), rect);
            mPaintBottomTome.setColor(Color.parseColor("#0044ff"));
            canvas.drawText(str, curentX - rect.width() / 2, mHeight + OffsetY + rect.height() * 2, mPaintBottomTome);
            curentX = curentX + xUint;
        }

        // yUint / valueDiff is pixels per value unit, 4 in the example above. drawLine must come
        // before the other two calls because it refills allPoints, which both of them read.
        drawLine(canvas, mWidth - 2 * OffsetX, yUint / valueDiff);

        drawIndexLine(canvas);

        drawRectangle(canvas);
    }

    /**
     * Places each sample at an x in proportion to its time since the first sample, and at a y
     * raised from the plot bottom by its distance from minValue times yrate. Every position is
     * recorded in allPoints under its list index. With yrate 4, mHeight 400 and minValue 0, a
     * value of 50 lands at y = 400 - 200 + 15 = 215.
     */
    private void drawLine(Canvas canvas, float width, float yrate) {
        int point_index = 0;
        allPoints.clear();

        float yMin = minValue;
        Path path = new Path();
        int latestIndex = mLines.size() - 1;
        long xcoord_total = mLines.get(latestIndex).time - mLines.get(0).time;
        long preX = mLines.get(0).time;
        // Pixels per time unit across the plot width; x then advances by each gap between
        // consecutive times, so uneven sampling shows as uneven spacing.
        float xrate = width / xcoord_total;
        float preY = mLines.get(0).data;
        float x = OffsetX;
        float y = (mHeight - (Math.abs(preY - yMin) * yrate) + OffsetY);

        PointF_EX exPoint = new PointF_EX();
        exPoint.point = new PointF(x, y);
        exPoint.Xpoint = mLines.get(0);
        allPoints.put(point_index, exPoint);

        point_index += 1;
        path.moveTo(x, y);
        for (int i = 1; i < mLines.size(); i++) {

            XPoint point = mLines.get(i);
            long X = point.time;
            float Y = point.data;
            x = x + (X - preX) * xrate;
            preX = X;
            y = (mHeight - (Math.abs(Y - yMin) * yrate) + OffsetY); //pixel point
            exPoint = new PointF_EX();
            exPoint.point = new PointF(x, y);
            exPoint.Xpoint = mLines.get(i);
            allPoints.put(point_index, exPoint);
            point_index += 1;

            path.lineTo(x, y);
        }
        canvas.drawPath(path, mPaintTextIndex);
    }

    /**
     * Resolves the stored touch x to a sample and marks it with a red dot and a drop line to the
     * axis. It snaps rectangleX and rectangleY to that point, which drawRectangle then uses to
     * place the tooltip, and reports the sample to the listener.
     */
    private void drawIndexLine(Canvas canvas) {
        //selectPoint
        if (rectangleX < OffsetX) {
            return;
        }

        // Runs only while a finger is on the plot; after lift, drawRectangle alone keeps showing
        // the last selection.
        if (showRectangle) {
            PointF point;
            PointF_EX exPoint;
            float w = (mWidth - 2 * OffsetX) / (mLines.size() - 1);
            float index;
            // The touch position maps to a sample index by assuming equal horizontal spacing per
            // sample, not by time. With an 891 px plot and 100 samples, w is 9, so a touch at
            // OffsetX + 90 picks index 10.
            index = (rectangleX - OffsetX) / w;
            indexInteract = Math.round(index);
            // The lookup skips both drawing and the listener call when no point is recorded at the
            // rounded index.
            if (allPoints.containsKey(indexInteract)) {
                exPoint = allPoints.get(indexInteract);
                mPaint.setColor(Color.RED);
                rectangleX = exPoint.point.x;
                rectangleY = exPoint.point.y;
                point = exPoint.point;
                canvas.drawCircle(exPoint.point.x, exPoint.point.y, 8, mPaint);

                mPaint.setStrokeWidth(2);
                canvas.drawLine(point.x, point.y, point.x, mHeight + OffsetY, mPaint);
                if (listener != null && dispatch) {
                    // Passes the snapped pixel x, this view's id, the sample index, the sample
                    // list and the bean.
                    listener.compareIndex(rectangleX, getId(), indexInteract, mLines, mCsvItemBean);
                }
            }
        }
    }

    /**
     * Index of the selected sample, set from touch in drawIndexLine or by updateItem; 0 is the
     * first sample and the initial value, and it suppresses the tooltip.
     */
    private int indexInteract;

    /**
     * Maps each sample index to its on-screen point and source sample; each drawLine rebuilds it.
     */
    Map<Integer, PointF_EX> allPoints = new HashMap<Integer, PointF_EX>();

    /**
     * Draws a tooltip box 180 px wide and a third of mHeight tall, showing the selected sample's
     * time since the first sample in seconds and its value with the bean's unit, then redraws the
     * red marker. It runs on every draw, with or without a touch, so the last selection stays
     * visible.
     */
    private void drawRectangle(Canvas canvas) {


        if (indexInteract == 0) return;
        mPaintRect.setColor(Color.parseColor("#E5E1EBFA"));

        int RectangleWidth = 180;
        int RectangleHeightInt = (mHeight / 3);
        float top = 0;
        float left = 0;
        float right = 0;
        float bottom = 0;

        int pointTopHeight = 14;
        float startX;
        float endX;

        mPaintIndexText.setColor(Color.parseColor("#333333"));
        mPaintIndexText.setTextSize(14);
        mPaintIndexText.setAntiAlias(true);

        String offsetValue;
        PointF_EX startPointPX;
        PointF_EX endPointPX;
        float offsetTimeF;

        startPointPX = allPoints.get(0);
        endPointPX = allPoints.get(indexInteract);
        // With no point or sample at the index, only a marker is drawn, and only if the key
        // exists.
        if (endPointPX == null || endPointPX.Xpoint == null) {
            if (allPoints.containsKey(indexInteract)) {
                PointF_EX point = allPoints.get(indexInteract);
                mPaint.setColor(Color.RED);
                rectangleX = point.point.x;
                rectangleY = point.point.y;
                PointF endP = point.point;
                canvas.drawCircle(point.point.x, point.point.y, 6, mPaint);
                mPaint.setStrokeWidth(2);
                canvas.drawLine(endP.x, endP.y, endP.x, mHeight + OffsetY, mPaint);
            }
            return;
        }

        // Divides the time difference by 1000 for a seconds readout; a selected time 2500 after
        // the first sample shows "X : 2.50 (s)".
        offsetTimeF = (float) (endPointPX.Xpoint.time - startPointPX.Xpoint.time) / 1000;
        String startStr = "X : " + FormatUtils.getDecimalFormat("##0.00").format(offsetTimeF) + " (s)";
        // The unit suffix is added only when the bean's unit is non-empty; mCsvItemBean is the
        // bean last given to addListValue or updateItem.
        offsetValue = "Y : " + endPointPX.Xpoint.data + ((TextUtils.isEmpty(mCsvItemBean.unit) ? "" : (" ｜ " + mCsvItemBean.unit)));

        // The box sits to the right of the point unless it would cross the right plot edge, in
        // which case it ends at the point instead; a point left of OffsetX anchors the box at the
        // axis.
        if ((rectangleX + RectangleWidth) > (mWidth - OffsetX)) { //偏移中心位置
            startX = rectangleX - RectangleWidth;
            endX = rectangleX;

            left = startX;
            right = endX;
            // The top starts at the point's y; if the box would pass the view bottom, it is moved
            // up so its bottom sits OffsetY above the view's edge.
            top = rectangleY;
            if (top < 0) {
                top = 0;
            }
            bottom = top + RectangleHeightInt;
            if (bottom > getHeight()) {
                bottom = getHeight() - OffsetY;
                top = bottom - RectangleHeightInt;
            }
        } else if (rectangleX < OffsetX) {
            endX = OffsetX + RectangleWidth;
            startX = OffsetX;

            left = startX;
            right = endX;
            top = rectangleY;
            if (top < 0) {
                top = 0;
            }

            bottom = top + RectangleHeightInt;
            if (bottom > getHeight()) {
                bottom = getHeight() - OffsetY;
                top = bottom - RectangleHeightInt;
            }

        } else {
            endX = rectangleX + RectangleWidth;
            startX = rectangleX;

            left = startX;
            right = endX;
            top = rectangleY;

            if (top < 0) {
                top = 0;
            }
            bottom = top + RectangleHeightInt;
            if (bottom > getHeight()) {
                bottom = getHeight() - OffsetY;
                top = bottom - RectangleHeightInt;
            }
        }


        canvas.drawRect(left, top, right, bottom, mPaintRect);
        // Text rows start a sixth of the box height down, are indented 25 px and lie 14 px apart.
        int paddingTop = RectangleHeightInt / 6;
        canvas.drawText(startStr, left + 25, top + pointTopHeight + paddingTop, mPaintIndexText);
        canvas.drawText(offsetValue, left + 25, top + pointTopHeight * 2 + paddingTop, mPaintIndexText);


        // The marker is drawn after the box so that it stays on top of it.
        if (allPoints.containsKey(indexInteract)) {
            PointF_EX exPoint = allPoints.get(indexInteract);
            mPaint.setColor(Color.RED);

            rectangleX = exPoint.point.x;
            rectangleY = exPoint.point.y;
            PointF point = exPoint.point;
            canvas.drawCircle(exPoint.point.x, exPoint.point.y, 6, mPaint);
            mPaint.setStrokeWidth(2);
            canvas.drawLine(point.x, point.y, point.x, mHeight + OffsetY, mPaint);
        }

    }


    /**
     * Rounds the bounds with LineUtils the same way drawScale does, then hands them to
     * LineUtils.getAverageReal.
     */
    private int getAverageLine(float max, float min) {
        int maxInt = LineUtils.getMaxValue(max);
        int minInt = LineUtils.getMinValue(min);
        return LineUtils.getAverageReal(maxInt, minInt);
    }


    /**
     * Same rounding, handed to LineUtils.calculateNumberReal.
     */
    private int calculateNumberLine(float max, float min) {
        int maxnew = LineUtils.getMaxValue(max);
        int minnew = LineUtils.getMinValue(min);
        return LineUtils.calculateNumberReal(maxnew, minnew);
    }


    /**
     * Seeds with the first sample and keeps the largest value; an empty list gives 0.
     */
    private float getRealMaxValue() {
        float max = 0;
        for (int i = 0; i < mLines.size(); i++) {
            if (i == 0) {
                max = mLines.get(i).data;
            } else {
                if (mLines.get(i).data > max) {
                    max = mLines.get(i).data;
                }
            }
        }
        return max;
    }


    /**
     * Mirrors getRealMaxValue, keeping the smallest value; an empty list gives 0.
     */
    private float getRealMinValue() {
        float min = 0;
        for (int i = 0; i < mLines.size(); i++) {
            if (i == 0) {
                min = mLines.get(i).data;
            } else {
                if (mLines.get(i).data < min) {
                    min = mLines.get(i).data;
                }
            }
        }
        return min;
    }

    /**
     * Called from drawIndexLine for each redraw while a finger selects a sample.
     */
    public interface CompareDataIndexListener {
        void compareIndex(float x, int id, int index, List<XPoint> lists, CsvItemBean itemBean);
    }

    /**
     * Clears the sample list and hands out that same list for the caller to fill; no redraw is
     * requested.
     */
    public ArrayList<XPoint> createLine() {
        mLines.clear();
        return mLines;
    }


    /**
     * Copies the bean's points into the reused list, replacing earlier samples, and redraws.
     */
    public void addListValue(CsvItemBean csvItemBean) {
        this.mCsvItemBean = csvItemBean;
        if (mLines == null)
            mLines = new ArrayList<XPoint>();

        mLines.clear();
        mLines.addAll(csvItemBean.xPoints);
        invalidate();
    }

    /**
     * Shows a selection made elsewhere by setting the touch x and sample index before redrawing.
     * showRectangle is left unchanged, so on a view not being touched only drawRectangle acts, and
     * it draws the tooltip without calling the listener.
     */
    public void updateItem(float pX, int index, CsvItemBean csvItemBean) {
        this.mCsvItemBean = csvItemBean;
        if (mLines == null)
            mLines = new ArrayList<XPoint>();
        this.rectangleX = pX;
        mLines.clear();
        indexInteract = index;
        mLines.addAll(csvItemBean.xPoints);
        invalidate();
    }

    /**
     * Pairs a sample with the pixel position drawLine computed for it.
     */
    public static class PointF_EX {
        public PointF point;
        public XPoint Xpoint;
    }
}
