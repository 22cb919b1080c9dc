/*
 * One chart sample: a value plus its timestamp in milliseconds, built by creatXPoint.
 */
package com.draronex.appcore.recyclerview;

public class XPoint{
    public float data;
    public long time;
    public static XPoint creatXPoint(long time, float data){
        XPoint xPoint = new XPoint();
        xPoint.data = data;
        xPoint.time = time;
        return xPoint;
    }
}
