/*
 * Keeps a local directory of .bin files in step with the copies packaged in the app's assets, and
 * tracks the version of each one. The version check records each bin's version in a map under a
 * "_VCI" key, and isNeedDownload compares a server version against that map. setBinRootPath must
 * run first, because it sets the directory and creates the map. Async work is posted to the
 * schedule handler inherited from ScheduleMachine.
 */
package com.draronex.appcore.bins;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.util.HashMap;

/*
* fathar bins manage
* */
public abstract class FatherBinsManage extends ScheduleMachine {

    /*sdcard bins目录*/
    private String binRootPath;

    /*
    * bins key与版本
    * */
    private HashMap<String, String> mapLocalVer;

    //bins 根目录
    protected void setBinRootPath(String path){
        // Every later path and version lookup uses this root. Calling this again also resets the
        // version map, which is how it is restored after clearCache sets it to null.
        this.binRootPath = path;

        FileUtils.createDir(path);
        this.mapLocalVer = new HashMap<>();
    }


    public String getBinRootPath() {
        return binRootPath;
    }

    protected boolean binExists(String binName){
        return new File(this.binRootPath,binName).exists();
    }

    /*
    * 是否最新版本
    * */

    protected boolean isLastLocalVer(String binName){
        String tmpLocalVerPath = this.binRootPath+ File.separator +binName;
        int localVer = FileUtils.getVciLocalVersion(tmpLocalVerPath);
        // Only the low 16 bits of the packaged version are compared against the local one.
        int assetsVer = MyExport.getVciFileVersionforAssets(binName)&0xFFFF;

        // For example "engine.bin" becomes "ENGINE_VCI". Only a lowercase ".bin" is replaced, so
        // "ENGINE.BIN" stays "ENGINE.BIN".
        String binType = binName.replace(".bin","_VCI").toUpperCase();
        boolean isNewVer = localVer >= assetsVer;

       // When the local copy is older, the asset version is stored instead, because the caller is
       // about to copy that file over it. For example local 3 and asset 5 stores "5".
       if(this.mapLocalVer != null)
           this.mapLocalVer.put(binType,isNewVer?(String.valueOf(localVer)):String.valueOf(assetsVer));

       return isNewVer;
    }

    /*
    * 是否是bin
    * */

    protected boolean isBinFile(String strFile){
        return strFile.endsWith(".bin") || strFile.endsWith(".BIN");
    }


    /*
    * 发送schedule异步任务
    * */
    protected void sendScheduleMessage(int msgID,int delay){

        Handler h = getScheduleHandlerIfAvailable();
        if(h == null) return;

        // The delay is in milliseconds.
        h.sendEmptyMessageDelayed(msgID,delay);

    }

    /*
    * 发送schedule异步任务
    * */
    protected void sendScheduleMessage(int msgID,String what){

        Handler h = getScheduleHandlerIfAvailable();
        if(h == null) return;

        Message msg = h.obtainMessage();
        msg.what = msgID;
        msg.obj = what;
        h.sendMessage(msg);
    }

    /*
    * 复制assets bins到sdcard
    * */
    protected void copyAssetsBin2Local(String[] arrBins,AssetManager am){

        for (int i = 0; i < arrBins.length; i++) {

            String binName = arrBins[i];
            if(isBinFile(binName )){

                // Because of short-circuiting, a missing bin never reaches isLastLocalVer, so it
                // gets no map entry and isNeedDownload later reports true for it.
                if(!binExists(binName) || (!isLastLocalVer(binName))){
                    String toPath = getBinRootPath();
                    FileUtils.copyAssetsFile(am,binName,toPath,binName);
                }
            }
        }
    }

    /*
    * 复制assets bins到sdcard
    * */
    protected void copyAssetsBin2LocalForce(AssetManager am,String binFileName){

        String[] arrBins = null;
        try {
            // Only the asset root is listed. A failure or an empty listing returns without copying
            // anything.
            arrBins = am.list("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(arrBins == null || arrBins.length == 0) return;

        for (int i = 0; i < arrBins.length; i++) {

            String binName = arrBins[i];
            // Copies unconditionally, skipping the version check, and stops at the first matching
            // name.
            if(isBinFile(binName ) && binName.equals(binFileName)){

                String toPath = getBinRootPath();
                FileUtils.copyAssetsFile(am,binName,toPath,binName);
                return;
            }
        }
    }

    /*
    * check version
    * */
    protected boolean isNeedDownload(String binType,String serverVer){

        boolean isDown = false;
        //local not exist
        if(!mapLocalVer.containsKey(binType)){
            isDown = true;
        }
        else{

            // Both values must be decimal integer strings, or parseInt throws. For example server
            // "7" against local "5" gives true.
            if(Integer.parseInt(serverVer) > Integer.parseInt(mapLocalVer.get(binType))){
                isDown = true;
            }
        }
        return  isDown;
    }

    protected void clearCache(){

        if(this.mapLocalVer != null) {
            mapLocalVer.clear();
            mapLocalVer = null;
        }
    }


}
