/*
 * Request for a page of a device's QC files: PageSize, PageIndex and a FileName.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ListQCFileParameter extends PadCloudWebServiceParameter implements Serializable {

    public String SerialNo;

    public int PageSize;

    public int PageIndex;

    public String FileName;
}
