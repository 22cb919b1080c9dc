/*
 * Turns the external application entries of a version-check result into AssociatedAppInformation
 * records. It keeps only the records named OBDPreview and posts that list to the schedule thread
 * as message 1987 after one second. Each entry's key becomes the name and its value the download
 * URL, and every record is marked forced. A second, hard-coded list of three records can be built
 * once into legacyAssociatedApps.
 */
package com.draronex.appcore.app;

import android.os.Handler;
import android.os.Message;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AssociatedApplicationManager extends ScheduleMachine {


    private ApplicationContext applicationContext;

    private List<AssociatedAppInformation> legacyAssociatedApps;


    public static class AssociatedAppInformation {
        public String md5;
        public Long size;
        public String downloadUrl;
        public String name;
        public String packageName;
        public String version;
        public boolean forced;
    }

    public AssociatedApplicationManager(ApplicationContext applicationContext) {
        super("AssociatedAppManager$1");
        this.applicationContext = applicationContext;

    }

    public void whenCheckAppVersionCompleted(CheckAppVersionServiceResult versionInfo) {
        // A null result, or one with no external entries, posts nothing.
        if(versionInfo ==null
                || versionInfo.Externals==null
                || versionInfo.Externals.length==0)
            return;

        List<AssociatedAppInformation> associatedAppInfos = new ArrayList<>();
        // Only name, download URL and forced are filled here; md5, size, package name and version
        // stay null.
        for(int i=0;i<versionInfo.Externals.length;i++) {
            AssociatedAppInformation info = new AssociatedAppInformation();
            info.name = versionInfo.Externals[i].Key;
            info.downloadUrl = versionInfo.Externals[i].Value;
            info.forced =true;
            associatedAppInfos.add(info);
        }

        // For example, three entries where one key is OBDPreview produce a one-element list; if no
        // key matches, an empty list is still posted.
        List<AssociatedAppInformation> filterApps = filteAssociatedApps(associatedAppInfos);

        Handler handler =getHandler();
        // When the schedule handler cannot be obtained, the filtered list is dropped.
        if(handler==null)return;
        Message msg = handler.obtainMessage(1987);
        msg.obj = filterApps;
        handler.sendMessageDelayed(msg,1000);
    }

    private Handler getHandler(){
        Handler handler=null;
        try {
            // getScheduleHandler may throw; the exception is printed and turned into a null
            // return, so callers only test for null.
            handler=getScheduleHandler();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return handler;
    }

    private void buildLegacyAssociatedApps() {

        // The list is built only once; later calls return while it still holds entries.
        if(legacyAssociatedApps!=null && legacyAssociatedApps.size()>0) return;

        legacyAssociatedApps = new ArrayList<AssociatedAppInformation>();

        AssociatedAppInformation inf = new AssociatedAppInformation();
        inf.downloadUrl= "http://down.vendor.example/res/AndroidApp/TeamViewerQS13.apk";
        inf.forced=true;
        inf.name="TeamViewerQS";
        inf.packageName="com.teamviewer.quicksupport.market";
        legacyAssociatedApps.add(inf);

        inf = new AssociatedAppInformation();
        inf.downloadUrl= "http://down.vendor.example/res/AndroidApp/TeamViewerQSAddon14.apk";
        inf.forced=true;
        inf.name="TeamViewerAddon";
        inf.packageName="com.teamviewer.quicksupport.addon.aosp14";
        legacyAssociatedApps.add(inf);

        inf = new AssociatedAppInformation();
        inf.downloadUrl= "http://down.vendor.example/res/AndroidApp/TeamViewerQSAddon14.apk";
        inf.forced=true;
        inf.name="OBDPreview";
        inf.packageName="com.ralmezo.padpreview";
        legacyAssociatedApps.add(inf);
    }

    /**
     * 过滤一部分的外部应用
     */
    private List<AssociatedAppInformation> filteAssociatedApps(List<AssociatedAppInformation> associatedApps) {
        // The name test is exact and case-sensitive.
        if(associatedApps ==null || associatedApps.size() ==0)
            return associatedApps;

        List<AssociatedAppInformation> filteApps = new ArrayList<>();
        for(int i=0;i<associatedApps.size();i++) {
            if (associatedApps.get(i).name.equals("OBDPreview")) {
                filteApps.add(associatedApps.get(i));
            }
        }

        return filteApps;
    }

    @Override
    protected void handleMessage(Message msg) {

    }

}
