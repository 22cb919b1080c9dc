/*
 * One parsed CSV row: series name, unit, its timestamped points, and the list position of the
 * chart it was last bound to.
 */
package com.draronex.appcore.recyclerview.csv;

import com.draronex.appcore.recyclerview.XPoint;

import java.util.List;

public class CsvItemBean {
  
  public String name;
  
  public int currentCompareIndex;
  
  public String unit;
  
  //************Y xPoint**********//
  public List<XPoint> xPoints;
  
  /********ViewId**************/
  public int viewId;
}
