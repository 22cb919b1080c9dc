package com.draronex.appcore.common;

/**
 * A located position as it is cached by the position reporter (JSON with these keys).
 */
public class GeoPosition {
    public String Address;
    public String AoiName;
    public double Latitude;
    public double Longitude;
    public String PoiName;
}
