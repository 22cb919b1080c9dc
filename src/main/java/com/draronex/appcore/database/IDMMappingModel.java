package com.draronex.appcore.database;

/**
 * One row of the _IBM table: a vehicle model id (idm) of a diagnostic package (packid) that the
 * IDM view supports. The declared fields are the table's columns (all text).
 */
public class IDMMappingModel {
    public String idm;
    public String packid;
}
