package com.draronex.appcore.database;

/**
 * A row of the unknown_vin table: a VIN the VIN database could not resolve.
 */
public class UnknownVinModel {
    public int reg_id;
    /**
     * Version of the VIN database that was searched.
     */
    public String ver;
    /**
     * Time of registration in milliseconds.
     */
    public long time;
    public String vin;
}
