/*
 * Holds a package cache filled by scanning a directory tree on disk and by resource packages
 * remembered in an ACache entry. The constructor restores the saved resource-package map from
 * JSON, and init runs load, which walks the root path through listFiles and refreshFileList.
 * Directories under a Vehicles path that are named v followed by a number are parsed with
 * DiagnosticPackageParserV1 using the device model and the current culture. Parsed packages that
 * have an entry assembly go straight into the database, and the rest borrow the entry assembly of
 * a dependency. Adding or updating a resource package rewrites the persisted map.
 */
package com.draronex.diagnostic.dpack.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePackageCacheEx extends PackageCacheBase {
    private static final String TAG = "FilePackageCacheEx";
    private String pgName;
    private String newPath;     //Root directory scanned for packages
    /**
     * Matches digits with an optional decimal point and at least one trailing digit: "12", "1.5"
     * and ".5" match, while "1." and "a1" do not.
     */
    Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
    private ACache cache = null;    //Save the file of resource package information
    private static final String KEY_RESOURCE_PACKAGE = "KEY_RESOURCE_PACKAGE";      //Save the key of cache file for resource package information.
    HashMap<String, DiagnosticPackageInfo> resourcePackageList = null;
    private String model = "";
    private Context context;


    public FilePackageCacheEx(String culture, String path) {
        this.context = ContextHolder.getContext();
        this.newPath = path;
        pgName = AppUtils.getPackageName(this.context);
        cache = ACache.get(ContextHolder.getContext());
        String resource = cache.getAsString(KEY_RESOURCE_PACKAGE);

        model = DeviceCompat.getModel(ContextHolder.getContext());

        if (!TextUtils.isEmpty(resource)) {
            // Restores the map written by onAdd; it stays null when nothing was stored, and onAdd
            // creates it on first use.
            resourcePackageList = JSON.parseObject(resource, new TypeReference<HashMap<String, DiagnosticPackageInfo>>() {
            });  //Restore cached resource packages
        }

        this.setCulture(culture);
    }

    @Override
    public boolean init() {
        return load();
    }

    @Override
    protected boolean load() {

        Log.d(TAG, ">>>>>>>>>>>>>Loading file...");
        listFiles(newPath);
        Log.d(TAG, ">>>>>>>>>>>>>Loading result:" + getDatabase().size());
        return false;
    }

    @Override
    protected boolean onAdd(DiagnosticPackageInfo item) {
        if (item != null) {
            if (item.isResourcePackage()) {
                if (resourcePackageList == null) {
                    resourcePackageList = new HashMap<>();
                }

                resourcePackageList.put(item.getApplicationId(), item);
                String value = JSON.toJSONString(resourcePackageList);
                cache.put(KEY_RESOURCE_PACKAGE, value);
            }
        }
        return false;
    }

    @Override
    protected boolean onRemove(DiagnosticPackageInfo item) {
        return false;
    }

    @Override
    protected boolean onUpdate(DiagnosticPackageInfo item) {
        // Update reuses the add path, so an updated resource package overwrites its stored entry.
        return onAdd(item);
    }

    @Override
    protected boolean save() {
        return false;
    }

    /**
     * Collected packages, which lack an entry assembly, take the entry assembly of the first
     * listed dependency already in the database before being stored. Resource packages are put
     * last and so replace any scanned package with the same id.
     */
    public void listFiles(String strPath) {
        ArrayList<DiagnosticPackageInfo> filelist = new ArrayList<DiagnosticPackageInfo>();
        refreshFileList(strPath, filelist);    //Load 'Vehicles' directory list

        if (filelist.size() > 0) {
            for (DiagnosticPackageInfo info : filelist) {

                //Set assembly path
                if (info.getDependencies() != null && info.getDependencies().length > 0) {
                    for (String id : info.getDependencies()) {
                        // Only dependencies already stored count, meaning those put directly by
                        // refreshFileList or earlier in this loop, so the order of filelist
                        // affects which path is chosen.
                        if (getDatabase().containsKey(id)) {
                            String path = getDatabase().get(id).getEntryAssembly();
                            info.setEntryAssembly(path);
                            break;
                        }
                    }
                }
                getDatabase().put(info.getApplicationId(), info);
            }
        }

        if (resourcePackageList != null && resourcePackageList.size() > 0) {
            //Load resource package
            for (Map.Entry<String, DiagnosticPackageInfo> entry : resourcePackageList.entrySet()) {
                getDatabase().put(entry.getKey(), entry.getValue());
            }
        }
        filelist.clear();
    }

    /**
     * Recurses depth-first into subdirectories. Once a matching directory yields a package, the
     * method returns and skips that directory's remaining siblings, while the callers keep
     * scanning their own levels. A matching directory whose parse returns null is neither stored
     * nor descended into.
     */
    public void refreshFileList(String strPath, ArrayList<DiagnosticPackageInfo> fileList) {
        File dir = new File(strPath);
        File[] listFiles = dir.listFiles();
        if (listFiles == null)
            return;
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                String imeiName = file.getName();
                // Requires Vehicles as a whole path component above this directory and a name such
                // as V12 or v1.5; for "v" alone the remainder is empty and isNumeric rejects it.
                if (file.getPath().contains(File.separator + "Vehicles" + File.separator) && imeiName.toLowerCase().startsWith("v")
                        && isNumeric(imeiName.substring(1))) {
                    //Load version package.
                    String root = file.getParent();
                    String lang = this.getCulture();
                    String platform = file.getName();
                    DiagnosticPackageParserV1 parser = new DiagnosticPackageParserV1(root, model, lang, platform);
                    DiagnosticPackageInfo result = parser.getPackageInfo();
                    if (result != null) {
                        if (!TextUtils.isEmpty(result.getEntryAssembly())) {
                            getDatabase().put(result.getApplicationId(), result);
                            return;
                        }

                        fileList.add(result);
                        return;
                    }
                } else {
                    refreshFileList(file.getAbsolutePath(), fileList);
                }
            }
        }
    }

    public boolean isNumeric(String str) {
        // Null or empty input is rejected before matching, since the pattern needs at least one
        // digit anyway.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }

        return true;
    }
}
