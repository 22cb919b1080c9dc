/*
 * Holds one chart series: time-stamped samples plus a color, ids and an optional reference band
 * between two values. Samples are appended with the current time, pruned by age through
 * checkXPoint, and scanned for the extremes that size the series axis.
 */
package com.draronex.appcore.recyclerview;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * x轴方向数据结构
 *
 */
public class XLine {
    private int maxScale = 10; //x轴坐标最大分度
    private ArrayList<XPoint> mLines = new ArrayList<>();
    public int lineColor;
    public Long hexId;

    public boolean isReferenceLine() {
        return isReferenceLine;
    }

    public void setReferenceLine(boolean referenceLine) {
        isReferenceLine = referenceLine;
    }

    private boolean isReferenceLine;
    public int id;
    public float getReferenceLineMaxValue() {
        return referenceLineMaxValue;
    }

    public void setReferenceLineMaxValue(float referenceLineMaxValue) {
        this.referenceLineMaxValue = referenceLineMaxValue;
    }

    public float getReferenceLineMinValue() {
        return referenceLineMinValue;
    }

    public void setReferenceLineMinValue(float referenceLineMinValue) {
        this.referenceLineMinValue = referenceLineMinValue;
    }

    private float referenceLineMaxValue;
    private float referenceLineMinValue;

    public ArrayList<XPoint> getmLines() {
        return mLines;
    }

    public int getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * 添加有序数据
     */
    public void addPoint(float line){
        // The value is stamped with the current time, which checkXPoint and the chart's x position
        // rely on.
        XPoint xPoint = XPoint.creatXPoint(System.currentTimeMillis(),line);
        mLines.add(xPoint);
    }

    public void checkXPoint(long time){
        //检查数据

        Iterator<XPoint> it = mLines.iterator();
        // time is in seconds; a sample is removed once it is more than time*1000 + 100 ms older
        // than now.
        long time1 =System.currentTimeMillis();
        while(it.hasNext()){
            long distTime = time1-it.next().time;
            if(distTime > time*1000+100){
                it.remove();
            }
        }
    }

    public void addPoint(ArrayList<XPoint> line){
        mLines.addAll(line);
    }
    public int getSize(){
        return mLines.size();
    }
    /**
     * Running extremes: getMaxValue and getMinValue start from the stored fields (0 unless
     * iniValue set them) and keep what they find, so pruning samples never shrinks the range.
     */
    private float maxValue;
    //获取最大值
    public float getMaxValue(){
        for(XPoint point:mLines){
            if(point.data > maxValue){
                maxValue = point.data;
            }
        }
    //参数设置不得小于10
        if(maxValue >= 0 && maxValue <= 10){
            // A maximum from 0 to 10 becomes 10, so samples 3 and 7 give 10; a negative maximum is
            // kept.
            maxValue = 10;
        }

        return maxValue;
    }

    public void iniValue(float maxValue,float minValue){
        this.maxValue = maxValue;
        this.minValue = minValue;
    }


    private float minValue;
    //返回最小值
    public float getMinValue(){
        for(XPoint point:mLines){
            if(point.data < minValue){
                minValue = point.data;
            }
        }
        return minValue;
    }

    public void clear(){
        mLines.clear();
    }

}
