/*
 * Pages through TotalCDS items ten at a time. Each Calculate call moves a window that starts at
 * currentCDSIndex and ends, exclusively, at FocusIndex. Example with TotalCDS 25: (0,10), (10,20),
 * (20,25), then one call that only resets IsFirst, then (0,10) again.
 */
package com.draronex.appcore;

//CDS按10一组排列
public final class CDSWindowManager {
    public int currentCDSIndex=0;
    public int FocusIndex=0;
    public int TotalCDS=0;
    private boolean IsFirst=true;

    public void Calculate() {
        // A zero or negative total leaves every field unchanged.
        if (TotalCDS <= 0) {
            return;
        }
        if (IsFirst)//首次显示10条
        {
            IsFirst = false;
            currentCDSIndex = 0;
            if (TotalCDS < 10) {
                FocusIndex = TotalCDS;
            } else {
                FocusIndex = 10;
            }
        } else
        {
            if (FocusIndex == TotalCDS)//上次显示到最后
            {
                IsFirst = true;
            } else//上次未显示到最后
            {
                if (FocusIndex + 10 <= TotalCDS)//本轮可显示10条
                {
                    currentCDSIndex = FocusIndex;
                    FocusIndex = FocusIndex + 10;
                } else//本轮可以显示完
                {
                    currentCDSIndex = FocusIndex;
                    FocusIndex = TotalCDS;
                }
            }
        }
    }
}
