/*
 * Collects data-stream readings while the machine runs and writes them as comma-separated text
 * when it stops. record groups each reading under its item name in an insertion-ordered map and
 * appends "value#timestamp". On stop, export writes an optional title line, then one line per
 * item, overwriting exportFile. It then clears its fields, so a second export does nothing. Commas
 * are stripped from names, units and values so they cannot add columns.
 */
package com.draronex.appcore.datastreamplay;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataStreamExporter extends MachineBase {
    public String exportFile;
    public String exportTitle;
    /**
     * <name,item>
     * */
    public Map<String,ExportItem> exportItems;

    private RandomAccessFile randomAccessFile;

    public DataStreamExporter(String exportTitle,String exportFile){
        this.exportTitle = exportTitle;
        this.exportFile = exportFile;
    }


    @Override
    protected void onStart() throws Exception{
        if(exportItems!=null){
            exportItems.clear();
            exportItems = null;
        }
        // A fresh map on every start drops readings left from an earlier run.
        exportItems = new LinkedHashMap<>();
        try {
            randomAccessFile = new RandomAccessFile(new File(exportFile),"rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Export runs before the file handle is closed. The text itself is written through
        // FileUtils, not through randomAccessFile.
        export();
        if(randomAccessFile!=null){
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            randomAccessFile = null;
        }
    }

    public void record(DiagnosticMessage.CDSMessage cdsMessage){
        if(!isRunning()){
            // A call while stopped discards anything collected so far.
            if(exportItems!=null) exportItems.clear();
            return;
        }
        if(cdsMessage==null) return;

        if(cdsMessage.items==null || cdsMessage.items.length==0){
            return;
        }

        // One timestamp is shared by every item of the same message.
        long timestamp = System.currentTimeMillis();

        String name,unit,value;
        for(DiagnosticMessage.CDSMessage.CDSItem item:cdsMessage.items){
            name = replaceComma(item.name);
            unit = replaceComma(item.unit);
            value = replaceComma(item.value);

            // A repeated name appends to the existing list, and the unit is overwritten by the
            // latest one.
            ExportItem exportItem = exportItems.get(name);
            if(exportItem==null){
                exportItem = new ExportItem();
            }
            exportItem.name = name;
            exportItem.unit = unit;
            if(exportItem.value == null){
                exportItem.value = new ArrayList<>();
            }
            exportItem.value.add(value+"#"+timestamp);

            exportItems.put(name,exportItem);
        }
    }

    public String replaceComma(String value){
        if(TextUtils.isEmpty(value)){
            return value;
        }
        // All commas are removed. Null or empty input is returned unchanged.
        if(value.contains(",")){
            value = value.replaceAll(",","");
        }
        return value;
    }


    public void export(){
        if(exportItems==null || exportItems.size()==0) return;

        String content = "";
        if(!TextUtils.isEmpty(exportTitle)){
            // On H6D phones the title line also numbers each sample, based on the first item's
            // sample count. Three samples give "Title(1),2,3,".
            if(DeviceUtil.isH6DPhone()){
                content = content + exportTitle;
                try {
                    Map.Entry<String,ExportItem> first = exportItems.entrySet().iterator().next();
                    int collectTimes = first.getValue().value.size();

                    for(int i=1; i<=collectTimes; i++){
                        if(i == 1){
                            content += "("+i+"),";
                            continue;
                        }
                        content += i + ",";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                content = content + "\n";
            }else{
                content = exportTitle + "\n";
            }
        }

        ExportItem exportItem;

        for(Map.Entry<String,ExportItem> entry:exportItems.entrySet()){
            exportItem = entry.getValue();

            content = content + exportItem.toString() + "\n";
        }

        FileUtils.writeFile(exportFile,content,false,"UTF-8");

        // After export, these fields are null, so a later export returns at once.
        exportItems = null;
        exportFile = null;
        exportTitle = null;
    }

    public class ExportItem{
        public String name;
        public String unit;
        public List<String> value;

        @Override
        public String toString() {
            // Every value is followed by a comma. For example, name RPM, unit rpm and values
            // [800#t1, 810#t2] give "RPM,rpm,800#t1,810#t2,".
            String value_string = "";
            if(value!=null && value.size()>0){
                for(String temp:value){
                    value_string = value_string + temp + ",";
                }
            }
            return name+","+unit+","+value_string;
        }
    }
}
