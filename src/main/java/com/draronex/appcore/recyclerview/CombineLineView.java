/*
 * Draws several time series on one scrolling chart. Each XLine gets its own vertical axis with six
 * value labels on the left, a row of time labels runs along the bottom, and each line's samples
 * become a path placed by time and value. As a Runnable it reposts itself through a Handler every
 * 10 ms; each pass slides the time labels forward, prunes expired samples and invalidates. onDraw
 * must call drawScale before drawGradLine, because drawGradLine reads the axis position that
 * drawScale stores. startRefreshUI fills the time labels before the first run() is posted, and
 * stopRefreshUI cancels the loop.
 */
package com.draronex.appcore.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 所有XLINE的合并绘制图形
 *
 */
public class CombineLineView extends View implements Runnable {

    private int mWidth;
    private int mHeight;
    private int mStartWidth;

    private static final int MSG_TIME = 10000;
    private float OffsetX = 55f;
    private float OffsetY = 15f;
    /**
     * drawScale adds this to x, so each odd-indexed axis sits this many pixels right of the even
     * one before it; it also shifts that axis's labels left.
     */
    private float sideByLineOffsetY = 8f;

    private float maxValue = 100f;
    private float minValue = 0f;
    private ShowModel showModel = ShowModel.LEFT;
    private int xcount = 10; // x轴坐标最大数量
    /**
     * Each entry pairs a wall-clock time with showTime, a counter that, multiplied by ZoomXNumber,
     * gives the label text in seconds.
     */
    private ArrayList<XText> Ytext = new ArrayList<>(); // x轴时间刻度

    private int distBottom = 0 ; // y轴底部范围
    private float scaleLine = 5;// 坐标刻度线比例

    private int zoomX = Default_ZoomX; // 默认X放大倍数
    public int getDefaultZoomX(){
        return Default_ZoomX;
    }

    private int zoomY = 1; // Y放大倍数
    private int retainSecond = 10;  //屏幕保留秒数
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss");
    private Handler handler = null;

    public CombineLineView(Context context) {
        this(context, null);
    }

    public CombineLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CombineLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    Paint mPaint;
    private long startTime = 0;

    /**
     * Runs from the constructor. The no-argument Handler binds to the looper of the thread that
     * builds the view, and run() then executes on that thread.
     */
    public void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        bigBound = new Rect();
        smallBound = new Rect();
        handler = new Handler();
        isPauseRefresh = false;
    }
    /**
     * Set by refreshUI. While it is true, run() only reschedules itself every 50 ms and skips
     * label updates, pruning and redraw.
     */
    private boolean pauseRefresh = false;
    @Override
    public void run() {
        //暂停更新
        if(pauseRefresh){
            handler.postDelayed(this,50);
            return;
        }

        //更新x轴时间刻度
        if(System.currentTimeMillis() - Ytext.get(0).time > (retainSecond-1)*ZoomXNumber*1000){
            // The condition above fires once the oldest label is more than
            // (retainSecond-1)*ZoomXNumber seconds old, which is 9 s with the defaults. The oldest
            // label is dropped and a new one is appended ZoomXNumber seconds after the newest,
            // with showTime one higher, so the bottom row scrolls by one label. Ytext must be
            // non-empty here, which startRefreshUI ensures.
            Ytext.remove(0);
            long xt = System.currentTimeMillis();
            int ytime = 1 ;
            // Only when the removal left the list empty does the new label fall back to the
            // current time with showTime 1.
            if(Ytext.size() > 0){
                ytime = Ytext.get(Ytext.size() -1).showTime +1;
                xt = Ytext.get(Ytext.size() -1).time +ZoomXNumber*1000;
            }
            XText xText = XText.creatXText(xt,ytime);
            Ytext.add(xText);
        }

        for(int i=0;i<mListXLine.size();i++){
            // Removes samples older than retainSecond*ZoomXNumber seconds (10 s by default, plus
            // XLine's 100 ms margin), so each path spans at most the visible window.
            mListXLine.get(i).checkXPoint(retainSecond*ZoomXNumber);
        }
        invalidate();
        // Reposting keeps the loop alive; stopRefreshUI ends it by removing this callback.
        handler.postDelayed(this,10);
    }

    private long lastRefreshTime = 0 ;
    /**
     * Drops every line but keeps the time labels. Resetting isPauseRefresh lets the next
     * startRefreshUI reseed the labels and repost.
     */
    public void clearLine(){
        isPauseRefresh = false;
        mListXLine.clear();
    }

    /**
     * Empties lines and labels, then seeds xcount fresh labels from now, ZoomXNumber seconds apart
     * with showTime counting up from 0, so drawGradLine still has labels to index after a stop.
     */
    public void clear(){
        mListXLine.clear();
        Ytext.clear();
        isPauseRefresh = false;

        long xt = System.currentTimeMillis();
        startTime = xt;
        int ytime = 0 ;
        for(int i=0;i<xcount;i++){
            XText xText = XText.creatXText(xt,ytime+i);
            Ytext.add(xText);
            xt+=getZoomXNumber()*1000;
        }
    }
    /**
     * True while the refresh loop is started. startRefreshUI returns early when it is already set,
     * so repeated starts neither reseed the labels nor post twice.
     */
    boolean isPauseRefresh = false;
    int updataCount = 0;
    /**
     * These are the raw MeasureSpec sizes, taken whatever the mode; drawGradLine uses them for the
     * right edge and the baseline height.
     */
    private int viewWidth , viewHeight;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int onMWidth = MeasureSpec.getSize(widthMeasureSpec);
        int onMHeight = MeasureSpec.getSize(heightMeasureSpec);
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        viewWidth = onMWidth;
        viewHeight = onMHeight;
        setMeasuredDimension(onMWidth, onMHeight);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = getWidth();
        // A fifth of the height is kept below the plot for the time labels. With a 500 px view,
        // distBottom is 100 and mHeight is 400, so the axes span y 15 to 415.
        distBottom = getHeight()/5;
        mHeight = (getHeight() -  getHeight()/5 );
        mStartWidth = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawScale must run first. It stores laststartX/Y and laststopX/Y, the top and bottom of
        // the rightmost axis, which drawGradLine uses as the plot origin.
        drawScale(canvas);
        drawGradLine(canvas);
    }

    /**
     * 开始刷新UI
     */
    public void startRefreshUI(){
        if(isPauseRefresh)return;
        isPauseRefresh = true;
        // Labels start at now with showTime 0 to xcount-1, ZoomXNumber seconds apart; with the
        // defaults that is ten labels one second apart.
        Ytext.clear();
        long xt = System.currentTimeMillis();
        startTime = xt;
        for(int i=0;i<xcount;i++){
            XText xText = XText.creatXText(xt,i);
            Ytext.add(xText);
            xt+=getZoomXNumber()*1000;
        }
        // Removing first leaves a single pending callback even if a run was already scheduled.
        handler.removeCallbacks(this);
        handler.postDelayed(this,100);
    }

    public void refreshUI(boolean isPause){
        // A hidden view stops the loop and clears all data instead of just pausing.
        if(getVisibility() != View.VISIBLE){
            stopRefreshUI();
            return;
        }
        pauseRefresh = isPause;
    }

    public void stopRefreshUI(){
        handler.removeCallbacks(this);
        isPauseRefresh = false;
        clear();
    }

    private void drawScale(Canvas canvas) {
        float baseY = OffsetY;
        float baseX = OffsetX;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i=0;i<mListXLine.size();i++) {
            XLine line = mListXLine.get(i);
            mPaint.setColor(line.lineColor);
            // Axes are laid out in pairs: index 0 at OffsetX, each odd index sideByLineOffsetY
            // right of its partner, and each later even index OffsetX further on. With the
            // defaults, x is 55, 63, 118, 126.
            baseX += i%2 == 0 ? (i==0 ? 0 : OffsetX) : sideByLineOffsetY;
            canvas.drawLine(baseX,baseY,baseX,mHeight + baseY,mPaint);
            // After the loop these hold the rightmost axis, which drawGradLine treats as the left
            // edge of the data area.
            laststartX = baseX;
            laststartY = baseY;
            laststopX = baseX;
            laststopY = mHeight + baseY;
            // Example for a line with max 37 and min 0: getMaxValue rounds up to 40, the min stays
            // 0 and avg is 8. With zoomY 1 the labels read 40, 32, 24, 16, 8, 0, spaced mHeight/5
            // apart. Each zoomY step above 1 lowers the top by avg.
            int avg = getAverageLine(line.getMaxValue(),line.getMinValue());
            int count = 5;
            int maxValue = LineUtils.getMaxValue(line.getMaxValue())- avg* (zoomY -1);
            int minValue = LineUtils.getMinValue(line.getMinValue());
            // The axis always includes zero, since a positive minimum is pulled down to 0.
            if(minValue > 0){
                minValue = 0;
            }
            // The step is computed by integer division, so a span of 32 gives 6 per step.
            float Val = (maxValue-minValue)/count;
            float dist = mHeight*1f/(1f*count);
            mStartWidth = 0;
            float mStartHeight = maxValue;
            // Only the LEFT model draws ticks and value labels; with RIGHT, only the axis line is
            // drawn.
            if (showModel == ShowModel.LEFT) {
                for (int j = 0; j <= count; j++) {
                    mPaint.setColor(line.lineColor);
                    canvas.drawLine(baseX + mStartWidth, baseY + j * dist, baseX - scaleLine, baseY + j * dist, mPaint);
                    mPaint.setColor(line.lineColor);
                    mPaint.setStrokeWidth(0.5f);
                    // Each label is rounded to one decimal, and the next label is derived from
                    // that rounded value minus Val.
                    float value = Math.round(mStartHeight*10)/10f;
                    String text = String.valueOf(value);
                    mStartHeight = value - Val;
                    float length = mPaint.measureText(text);
                    // A lone line centres its labels on their ticks. With several lines,
                    // even-indexed labels sit just below each tick (above it at the bottom tick, j
                    // == 5), and odd-indexed ones move left and further down so the two axes of a
                    // pair do not overlap.
                    if(mListXLine.size() ==1){
                        canvas.drawText(text, baseX - scaleLine - length, baseY + j * dist + textSize / 3, mPaint);
                    }else{
                        if(i%2 == 0){
                            canvas.drawText(text, baseX - scaleLine - length, baseY + j * dist + ( j == 5 ? -textSize :textSize ) / 2, mPaint);
                        }else {
                            canvas.drawText(text, baseX - scaleLine - length - sideByLineOffsetY, baseY + j * dist + ( j == 5 ? textSize/2 : textSize * 3 / 2), mPaint);
                        }
                    }

                }

            }
        }

    }



    float laststartX,laststartY,laststopX,laststopY;

    /**
     * 画网格刻度线
     */
    private void drawGradLine(Canvas canvas){
        mPaint.setColor(Color.parseColor("#8E8E8E"));
        // Baseline across the data area at the bottom of the axes. viewHeight + OffsetY -
        // distBottom equals mHeight + OffsetY when the measured and laid-out heights agree.
        canvas.drawLine(laststopX,viewHeight + OffsetY-distBottom,viewWidth,viewHeight+OffsetY - distBottom,mPaint);
        if(Ytext.size()==0){
            return;
        }
        if(mListXLine.size() == 0){
            return;
        }
        mPaint.setColor(Color.parseColor("#d0d0d0"));
        float startX = laststopX;
        float startY = laststopY;
        // Gap between time labels: a 1000 px view with the data area starting at 55 and xcount 10
        // gives 94.5 px.
        float dist = (1f * viewWidth - startX) / xcount*1f;
        //绘制横向文字
        mPaint.setColor(Color.parseColor("#A9A9A9"));
        mPaint.setStrokeWidth(0.5f);
        // Ytext must hold at least xcount labels. Label i is centred at laststopX + i*dist and
        // shows showTime*ZoomXNumber seconds.
        for(int i=0;i<xcount;i++){
            startX += dist;
            int time = Ytext.get(i).showTime*ZoomXNumber;
            String text = getDrawText(time);
            float length = mPaint.measureText(text);
            if(i != xcount){
                canvas.drawText(text,startX-dist - length/2,startY + OffsetY , mPaint);
            }else {
                canvas.drawText(text,startX-dist  - length/1,startY + OffsetY, mPaint);
            }
        }

        //绘制最后一个刻度文字
        int time =  (Ytext.get(Ytext.size() -1).showTime+1)*ZoomXNumber;
        // A closing label, one step after the newest showTime, is right-aligned to startX, which
        // equals viewWidth after the loop.
        String text = getDrawText(time);
        float length = mPaint.measureText(text);
        canvas.drawText(text,startX +dist  - dist - length/1,startY + OffsetY, mPaint);

        //数据坐标比率
        float percent1 = (mWidth*1f - laststartX)/(retainSecond*1000*ZoomXNumber*1f);
        // percent1 above is pixels per millisecond, the data width divided by the retained window.
        // For example, (1000 - 55) / 10000 = 0.0945, so one second of samples spans one label gap.
        for(int i=0;i<mListXLine.size();i++){
            XLine line = mListXLine.get(i);
            if(line.getmLines()==null || line.getmLines().size()==0)continue;
            mPaint.setColor(line.lineColor);

            //临时变量 起点位置
            float temp_laststartX = laststartX;
            float temp_laststopX = laststopX;
            float temp_laststopY = laststopY;

            int avg = getAverageLine(line.getMaxValue(),line.getMinValue());
            int count = 5;
            int maxValue = LineUtils.getMaxValue(line.getMaxValue()) - avg* (zoomY -1);
            int minValue = LineUtils.getMinValue(line.getMinValue());
            if(minValue > 0){
                minValue = 0;
            }
            float Val = (maxValue-minValue)/count;
            float dist1 = mHeight*1f/(1f*count);
            // Uses the same scale as drawScale so points match the labels. livenumber is pixels
            // per unit value, e.g. an 80 px step divided by 8 per step gives 10 px.
            float livenumber = (dist1/Val)*1f;// 单位值高度

            mPaint.setColor(line.lineColor);
            mPaint.setStrokeWidth(1.5f);
            //数据起始位置
            if(lastLineY[i] != 0){
                // A nonzero lastLineY[i] is the first point's y from the previous frame, so the
                // path starts there rather than at the axis bottom. lastLineY has eight slots, so
                // the line index must stay below 8.
                temp_laststopY = lastLineY[i];
            }
            // Time deltas are measured from the first sample, so that sample lands exactly on
            // laststartX.
            startTime = line.getmLines().get(0).time;
            float minVa = minValue;


            if(line.isReferenceLine()){
                //需要显示参考线的坐标
                Paint dottPaint = new Paint();
                dottPaint.setColor(Color.RED);
                dottPaint.setStyle(Paint.Style.STROKE);
                dottPaint.setStrokeWidth(2f);
                PathEffect effects = new DashPathEffect(new float[]{5, 3,}, 0);
                dottPaint.setPathEffect(effects);
                Path topPathLine = new Path();
                float absminValue = Math.abs(minVa);
                // Reference bounds map to y the same way as data: laststopY minus (bound + |min|)
                // * livenumber. A bound of 30 with min 0 and 10 px per unit gives 415 - 300 = 115;
                // both dashes run from OffsetX to the right edge.
                float reco = (line.getReferenceLineMaxValue() + (absminValue));
                reco *= livenumber;
                reco = laststopY - reco;

                topPathLine.moveTo(OffsetX,reco);
                topPathLine.lineTo(viewWidth,reco);
                canvas.drawPath(topPathLine,dottPaint);

                //最小值
                topPathLine.reset();
                reco = (line.getReferenceLineMinValue() + (absminValue));
                reco *= livenumber;
                reco = laststopY - reco;
                topPathLine.moveTo(OffsetX,reco);
                topPathLine.lineTo(viewWidth,reco);
                canvas.drawPath(topPathLine,dottPaint);
            }


            float ls = temp_laststartX;
            float le = temp_laststopX;
            int direction = 0;  //上一点相对顶部基线的位置：-1 在上方，0 持平，1 在下方

            // lp is shared across lines, so it is reset before each one.
            lp.reset();
            lp.moveTo(temp_laststopX,temp_laststopY);
            for(int k=0;k<line.getmLines().size();k++){

                float data = line.getmLines().get(k).data;
                long millise = line.getmLines().get(k).time;
                // Both branches give data - minVa, the height above the axis minimum, because
                // minVa is never positive. For example, data -5 with min -10 gives 5.
                float absminValue = Math.abs(data);
                if(data > 0){
                    absminValue += Math.abs(minVa);
                }else {
                    absminValue = data - minVa;
                }
                long startToCurrentTime = millise - startTime;
                // Example: an offset of 20 at 10 px per unit gives 415 - 200 = 215. Values above
                // the axis top are clamped to laststartY.
                le = laststopY - (absminValue)*livenumber;
                ls += startToCurrentTime *percent1;
                startTime = millise;
                if(le < laststartY){
                    le = laststartY;
                }

                if(temp_laststopY < laststartY){
                    direction = -1;
                }else if(temp_laststopY == laststartY){
                    direction = 0;
                }else {
                    direction = 1;
                }
                // Every direction appends the same segment to (ls, le).
                switch (direction){
                    case -1: //最大值区域
                        lp.lineTo(ls, le);
                        break;
                    case 0:

                    case 1:
                        lp.lineTo(ls, le);
                        break;
                }
                // Stores this frame's first y as the start of the next frame's path.
                if(k==0){
                    lastLineY[i] = le;
                }
                temp_laststopY = le;
            }
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(lp,mPaint);


        }
        mPaint.setColor(Color.parseColor("#8E8E8E"));
        // When zoomY exceeds 1, a horizontal line is drawn along the top of the axes, the y where
        // clamped points sit.
        if(zoomY > 1) {
            canvas.drawLine(laststartX, laststartY, viewWidth, OffsetY, mPaint);
        }
    }
    Path lp = new Path();

    /**
     * 将秒数格式化为刻度文字
     */
    private String getDrawText(int mint){
        // Converts seconds to mm:ss, with a leading hh: once an hour is reached: 75 gives 01:15,
        // and 3725 gives 01:02:05.
        int minute = mint/60;
        int hour = minute/60;
        minute = minute%60;
        mint = mint%60;
        String time = "";
        if(hour >0){
            time += ""+ (hour > 9 ? hour: ("0"+hour)) +":";
        }
        time += ""+ (minute > 9 ? minute: ("0"+minute)) +":";
        time += ""+ (mint > 9 ? mint: ("0"+mint)) ;
        return time;
    }

    /**
     * 添加数据结构
     */
    private ArrayList<XLine> mListXLine = new ArrayList<>();
    public ArrayList<XLine> getListXLine(){
        return mListXLine;
    }
    /**
     * Linear search that returns the first line with a matching id, or null.
     */
    public XLine getXLineForID(int id){
        if(mListXLine==null || mListXLine.size()==0){
            return null;
        }
        for(int i=0;i<mListXLine.size();i++){
            if(mListXLine.get(i).id == id){
                return mListXLine.get(i);
            }
        }
        return null;
    }
    public void setmListXLine(ArrayList<XLine> mListXLine) {
        // Keeps the caller's list object itself, so later changes to that list appear on the next
        // redraw.
        this.mListXLine = mListXLine;
        invalidate();
    }

    public boolean contains(XLine line){
        return mListXLine.contains(line);
    }
    public void setmListXLine(XLine mListXLine) {
        // Appends without a duplicate check; callers can test with contains first.
        this.mListXLine.add(mListXLine);
        invalidate();
    }

    public int getXcount(){
        return xcount;
    }

    public void setMaxScaleX(int maxScale) {
        // Changes how many time labels are drawn. The label list is reseeded to this count only by
        // startRefreshUI or clear.
        this.xcount = maxScale;
    }

    public int getMaxScale() {
        return xcount;
    }

    public ShowModel getShowModel() {
        return showModel;
    }

    public void setShowModel(ShowModel showModel) {
        this.showModel = showModel;
    }

    public void setMaxValue(float maxValue) {
        // Rounds up to the next multiple of the leading power of ten, always at least one step
        // above: 37 gives 40 and 100 gives 200.
        String vstring = String.valueOf(Math.abs((int)maxValue));
        int length = vstring.length();
        this.maxValue = (int )(maxValue / LineUtils.getInt(length))*LineUtils.getInt(length)+ LineUtils.getInt(length);
    }

    enum ShowModel {
        LEFT, RIGHT
    }

   public void setZoomY(int zoomY){
        this.zoomY = zoomY;
   }
   public int getZoomY(){
        return this.zoomY;
   }

   int zoomYTemp = 1;
    public void setZoomY(){
        // Cycles zoomY through 1, 2, 3 and back to 1.
        zoomYTemp++;
        if(zoomYTemp > 3){
            zoomYTemp = 1;
        }
        setZoomY(zoomYTemp);
    }

    public void updataY(){

    }

    public int getZoomX(){
        return zoomX;
    }

    public void setZoomX(int zoomX){
        this.zoomX = zoomX;
    }
    int ZoomXNumber = 1;
    public int getZoomXNumber(){
        return ZoomXNumber;
    }
    public void setZoomX(){
        // Cycles ZoomXNumber through 1, 2, 3 and back, while zoomX goes 10, 12, 14 and back to
        // Default_ZoomX. ZoomXNumber multiplies the label spacing, the label values and the
        // retained window.
        if(ZoomXNumber >= 3){
            setZoomX(Default_ZoomX);
            ZoomXNumber = 1;
        }else {
            setZoomX(getZoomX()+2);
            ZoomXNumber++;
        }
    }

    /**
     * 重置
     */
    public void reset(){
        // Restores both zoom levels; lines and labels are left as they are.
        ZoomXNumber = 1;
        zoomYTemp = 1;
        setZoomY(zoomYTemp);
        setZoomX(Default_ZoomX);
    }

    public void setMinValue(float minValue) {
        // Rounds down to a multiple of the leading power of ten. Negative values always go one
        // further step down, so -37 and -30 both give -40, while 37 gives 30.
        String vstring = String.valueOf(Math.abs((int)minValue));
        int length = vstring.length();
        if(minValue >= 0){
            this.minValue = ((int )(minValue / LineUtils.getInt(length)))*LineUtils.getInt(length);
        }else {
            this.minValue = (int )(minValue / LineUtils.getInt(length)-1)*LineUtils.getInt(length);
        }
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    private float textSize = 12f;
    private float lastLineY[] = new float[8];

    /**
     * Value per axis step after rounding the bounds, e.g. 8 for max 37 and min 0.
     */
    private int getAverageLine(float maxValue,float minValue){
        int max = LineUtils.getMaxValue(maxValue);
        int min = LineUtils.getMinValue(minValue);
        //平均数
        return LineUtils.getAverageReal(max,min);
    }

    /**
     * 计算区域被平均划分的份数
     * 平均份数
     */
    private int calculateNumberLine(float maxValue,float minValue){
        int max = LineUtils.getMaxValue(maxValue);
        int min = LineUtils.getMinValue(minValue);
        return LineUtils.calculateNumberReal(max,min);
    }
    public static final int Default_ZoomX = 10;


    Rect smallBound;
    Rect bigBound;

    /**
     * Eight preset colors, as many as lastLineY has slots.
     */
    public static final int[] Colors = {Color.parseColor("#FF0000"), Color.parseColor("#D84591"),
            Color.parseColor("#FFA527"), Color.parseColor("#CDCD00"), Color.parseColor("#00C832"),
            Color.parseColor("#128AC6"), Color.parseColor("#9D00FF"), Color.parseColor("#FF24F0")};

}
