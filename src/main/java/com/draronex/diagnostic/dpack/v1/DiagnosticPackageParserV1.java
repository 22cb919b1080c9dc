/*
 * Builds a DiagnosticPackageInfo for a package installed as an install directory holding .cfg
 * description files and icons, with one or more version subfolders whose names start with "V".
 * getPackageInfo first resolves a single version folder through processMultiVersions, deleting or
 * trimming the older folders on the way. It then reads each .cfg file into a
 * DiagnosticPackageCultureInfo, picks the one matching the current culture, and fills in the
 * package fields from that culture and from files in the version folder. The result is cached in
 * packageInfo, and the resource-package path getNonDiagnosticPackageInfo fills the same cache.
 */
package com.draronex.diagnostic.dpack.v1;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.dpack.DiagnosticPackageParser;
import com.draronex.diagnostic.dpack.PinYinHelper;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.ApplicationManifest;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;
import com.draronex.settings.ApplicationProfileDefaultValueParser;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *版本文件夹命名：V1.000；V1.001....
 *
 */
public class DiagnosticPackageParserV1 extends DiagnosticPackageParser {

    private static final String TAG = "PackageParserV1";
    /**
     * Cached result shared by getPackageInfo and getNonDiagnosticPackageInfo; whichever of the two
     * runs first with a null cache decides what both return afterwards.
     */
    private DiagnosticPackageInfo packageInfo;
    /**
     * Version folder chosen by getNewestVersionDir; stays null until processMultiVersions runs,
     * and every helper that reads it returns null while it is unset.
     */
    private File newestVersionDir;
    /**
     * Name of the version folder that must survive cleanup and be used even when a higher-numbered
     * folder exists.
     */
    private String installVersion;

    /**
     * Does no file access; the version folder is resolved lazily on the first getPackageInfo call.
     */
    public DiagnosticPackageParserV1(String installPath, String model, String culture,
                                     String installVersion) {
        super(installPath, model, culture);
        this.installVersion = installVersion;
        this.newestVersionDir = null;
    }

    @Override
    public synchronized ApplicationManifest getManifest() {
        // No manifest is built for this package layout, so callers receive null.
        return null;
    }

    @Override
    public synchronized DiagnosticPackageInfo getPackageInfo() {
        // Work runs only while the cache is empty; later calls return the same object under the
        // same lock.
        if (this.packageInfo == null) {
            this.packageInfo = new DiagnosticPackageInfo("SchemaV1");

            //////////////////////////////////////////////////////////////////////////////////////////////
            //step) 过滤多版本诊断包
            this.processMultiVersions();

            // Dropping the half-built object leaves the cache empty, so a later call scans the
            // folders again instead of returning a package with no version.
            if (this.newestVersionDir == null) {
                Log.d(TAG, "version dir not found,it is a invalid package.");
                this.packageInfo = null;
                return null;
            }

            ////////////////////////////////////////////////////////////////////////////////////////////////
            //step) 批量加载所有的诊断包多语言信息
            DiagnosticPackageCultureInfo[] cultureInformations = this.getCulturesInformation();

            //////////////////////////////////////////////////////////////////////////////////////////////
            //step) 获取选中语言的相关信息
            DiagnosticPackageCultureInfo selectedCultureInfo = null;
            // Falls back to the first parsed culture when none matches; with no .cfg files the
            // selection stays null and the culture-specific fields are never set.
            if (cultureInformations != null && cultureInformations.length > 0) {
                selectedCultureInfo = cultureInformations[0];

                // step 1） 匹配当前系统语言环境
                if (!MiscUtils.matchCulture(selectedCultureInfo.getCulture(), this.getCuture())) {
                    // The loop starts at index 0 again, which only rechecks the first entry before
                    // moving on to the others.
                    int cultureCount = cultureInformations.length;
                    for (int index = 0; index < cultureCount; index++) {
                        DiagnosticPackageCultureInfo cultureInformation = cultureInformations[index];
                        if (MiscUtils.matchCulture(cultureInformation.getCulture(), this.getCuture())) {
                            selectedCultureInfo = cultureInformation;
                            break;
                        }
                    }
                }
                // Every parsed culture is listed, not only the selected one, so the package
                // advertises all languages it ships.
                int cultureCount = cultureInformations.length;
                String[] cultures = new String[cultureCount];
                for (int index = 0; index < cultureCount; index++) {
                    cultures[index] = cultureInformations[index].getCulture();
                }
                this.packageInfo.setCultures(cultures);
            }

            if (selectedCultureInfo != null) {
                this.packageInfo.setDescription(selectedCultureInfo.getDescription());
                this.packageInfo.setKeywords(selectedCultureInfo.getKeywords());
                this.packageInfo.setTopMenuPath(selectedCultureInfo.getTopMenuPath());
                this.packageInfo.setIconPath(selectedCultureInfo.getIconPath());
                this.packageInfo.setText(selectedCultureInfo.getText());
                this.packageInfo.setSelectedCulture(selectedCultureInfo.getCulture());
                this.packageInfo.setDependencies(this.getDependencies(selectedCultureInfo.getCulture()));
                this.packageInfo.setFuncPdfPath(selectedCultureInfo.getFuncPdfPath());
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////
            //step) 配置包基本信息
            this.packageInfo.setEntryAssembly(this.getEntryAssemblyPath());
            // The version name is the folder name itself, for example "V1.002"; the numeric code
            // is left at 0.
            this.packageInfo.setVersionName(this.getVersionCode());
            this.packageInfo.setVersionCode(0);
            this.packageInfo.setPermissions(this.getPermissions());
            this.packageInfo.setLocked(false);
            this.packageInfo.setLaunchedTimes(0);
            this.packageInfo.setLastUpdateTime(new Date());
            this.packageInfo.setInstallTime(new Date());
            // The install path is the package root, not the version folder.
            this.packageInfo.setInstallPath(this.getInstallPath());
            this.packageInfo.setRunning(false);
            this.packageInfo.setKeepUpdateHistory(false);
            this.packageInfo.setCultureInformationList(cultureInformations);
            // Taken from the last path segment of the install path.
            this.packageInfo.setApplicationId(this.getApplicationId());
        }
        return this.packageInfo;
    }


    public synchronized DiagnosticPackageInfo getNonDiagnosticPackageInfo(InstallUserData
                                                                                  installUserData) {
        // Shares the cache with getPackageInfo, so calling it after a successful getPackageInfo
        // returns the diagnostic package info instead.
        if (this.packageInfo == null) {
            this.packageInfo = new DiagnosticPackageInfo("SchemaV1");

            ////////////////////////////////////////////////////////////////////////////////////////////////
            //step) 批量加载所有的诊断包多语言信息
            DiagnosticPackageCultureInfo[] cultureInformations =
                    new DiagnosticPackageCultureInfo[]{this.parseCultureInfo(installUserData)};

            //////////////////////////////////////////////////////////////////////////////////////////////
            //step) 获取选中语言的相关信息
            DiagnosticPackageCultureInfo selectedCultureInfo = null;
            if (cultureInformations != null && cultureInformations.length > 0) {
                // Only one culture entry exists here, built from installUserData with the current
                // culture, so it is always the one selected.
                selectedCultureInfo = cultureInformations[0];

                // step 1） 匹配当前系统语言环境
                if (!MiscUtils.matchCulture(selectedCultureInfo.getCulture(), this.getCuture())) {
                    int cultureCount = cultureInformations.length;
                    for (int index = 0; index < cultureCount; index++) {
                        DiagnosticPackageCultureInfo cultureInformation = cultureInformations[index];
                        if (MiscUtils.matchCulture(cultureInformation.getCulture(), this.getCuture())) {
                            selectedCultureInfo = cultureInformation;
                            break;
                        }
                    }
                }
            }

            if (selectedCultureInfo != null) {
                this.packageInfo.setDescription(selectedCultureInfo.getDescription());
                this.packageInfo.setKeywords(selectedCultureInfo.getKeywords());
                this.packageInfo.setTopMenuPath(selectedCultureInfo.getTopMenuPath());
                this.packageInfo.setIconPath(selectedCultureInfo.getIconPath());
                this.packageInfo.setText(selectedCultureInfo.getText());
                this.packageInfo.setSelectedCulture(selectedCultureInfo.getCulture());
                // processMultiVersions is not called on this path, so newestVersionDir is still
                // null here and getDependencies returns null.
                this.packageInfo.setDependencies(this.getDependencies(selectedCultureInfo.getCulture()));
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////
            //step) 配置包基本信息
            this.packageInfo.setEntryAssembly("");
            // The version comes from the caller's data rather than from a folder name.
            this.packageInfo.setVersionName(installUserData.Version);
            this.packageInfo.setVersionCode(0);
            this.packageInfo.setPermissions(this.getPermissions());
            this.packageInfo.setLocked(false);
            this.packageInfo.setLaunchedTimes(0);
            this.packageInfo.setLastUpdateTime(new Date());
            this.packageInfo.setInstallTime(new Date());
            this.packageInfo.setResourcePackage(true);
            // A resource package lives in a subfolder named by CodeNo under the install path, and
            // CodeNo doubles as the application id below.
            this.packageInfo.setInstallPath(this.getInstallPath() + "/" + installUserData.CodeNo);
            this.packageInfo.setRunning(false);
            this.packageInfo.setKeepUpdateHistory(false);
            this.packageInfo.setCultureInformationList(cultureInformations);
            this.packageInfo.setApplicationId(installUserData.CodeNo);

            // Unlike getPackageInfo, the culture list is filled after the base fields, but it
            // holds the same single culture.
            String[] cultures = new String[cultureInformations.length];
            for (int index = 0; index < cultureInformations.length; index++) {
                cultures[index] = cultureInformations[index].getCulture();
            }
            this.packageInfo.setCultures(cultures);
        }
        return this.packageInfo;
    }


    /**
     * Returns the path of libscan.so inside the resolved version folder, or null when the folder
     * is unresolved or the file is absent.
     */
    private String getEntryAssemblyPath() {
        if (this.newestVersionDir == null) {
            return null;
        }
        String path = this.newestVersionDir.getAbsolutePath() + "/libscan.so";
        if (FileUtils.fileExists(path)) {
            return path;
        }

        return null;
    }

    /**
     * @return 安装目录最后一级文件夹名称
     */
    private String getApplicationId() {
        // For "/sdcard/diag/ABC" this yields "ABC"; a path ending in "/" yields an empty string.
        int lastIndex = this.getInstallPath().lastIndexOf("/");
        return this.getInstallPath().substring(lastIndex + 1);
    }

    /**
     * Returns the cached folder once set. Otherwise it lists subfolders starting with "v" in any
     * case, sorts them highest version first and cleans up every lower folder except the one named
     * installVersion. It returns the highest folder, or a File for installVersion under the same
     * parent when the highest folder has another name. It returns null when there are no version
     * folders.
     */
    private File getNewestVersionDir() {
        if (this.newestVersionDir != null) {
            return this.newestVersionDir;
        }
        // diag/diagap/V1.000/xxx.dll中的V1.000
        File[] versionDirs = new File(this.getInstallPath()).listFiles(item -> {
                boolean result = item.isDirectory() && item.getName().toLowerCase().startsWith("v");
                return result;
            });
        if (versionDirs == null || versionDirs.length == 0) {
            return null;
        }

        // Cleanup runs only when more than one version folder exists; index 0, the highest, is
        // never touched.
        if (versionDirs.length > 1) {
            // Sorts by the number after the leading letter, highest first. For example, "V1.002"
            // parses to 1.002 and comes before "V1.001" at 1.001. A name that does not parse as a
            // float sorts last.
            Arrays.sort(versionDirs, (dir1, dir2) -> Float.compare(parseVersion(dir2), parseVersion(dir1)));
            // Files in older folders whose upper-cased names start with this value plus "_" are
            // removed below; what the value is depends on MiscUtils.reverseCulture and the current
            // culture.
            String reverseCulture = MiscUtils.reverseCulture(this.getCuture());
            for (int i = 1; i < versionDirs.length; i++) {
                //不是安装版本的v目录,判断删除
                if (!versionDirs[i].getName().equals(installVersion)) {
                    //目录中不存在mdb，删除目录
                    File[] dbFiles = versionDirs[i].listFiles(f -> f.getName().toUpperCase(Locale.ENGLISH).endsWith(".MDB"));
                    // A lower folder without any .MDB file is deleted as a whole; a failed delete
                    // is only logged and the loop goes on.
                    if (dbFiles == null || dbFiles.length == 0){
                        Log.d(TAG, "删除：" + versionDirs[i].getPath());
                        if (!FileUtils.deleteDirectory(versionDirs[i].getPath())) {
                            Log.e(TAG, ">>>>>>>>>>>>Delete failed:" + versionDirs[i].getPath());
                        }
                    } else {
                        // A folder that still has database files keeps them, and only the files
                        // with the reverse-culture prefix are removed.
                        File[] files = versionDirs[i].listFiles();
                        if (files != null){
                            for (int m = 0; m < files.length; m++) {
                                //删除非当前语言的版本文件
                                if (files[m].getName().toUpperCase(Locale.ENGLISH).startsWith(reverseCulture + "_")) {
                                    Log.d(TAG, "删除：" + files[m].getPath());
                                    if (!FileUtils.delete(files[m].getPath())) {
                                        Log.e(TAG, ">>>>>>>>>>>>Delete failed:" + files[m].getPath());
                                    }
                                }
                            }
                        }
                    }
                    // The second check catches folders whose only .MDB files carried the
                    // reverse-culture prefix and were just deleted, so the now-empty folder goes
                    // too.
                    dbFiles = versionDirs[i].listFiles(f -> f.getName().toUpperCase(Locale.ENGLISH).endsWith(".MDB"));
                    if (dbFiles == null || dbFiles.length == 0){
                        Log.d(TAG, "删除：" + versionDirs[i].getPath());
                        if (!FileUtils.deleteDirectory(versionDirs[i].getPath())) {
                            Log.e(TAG, ">>>>>>>>>>>>Delete failed:" + versionDirs[i].getPath());
                        }
                    }
                }
            }
        }
        //最新目录不是安装版本时，使用安装版本目录
        if (!installVersion.equals(versionDirs[0].getName())) {
            // installVersion is dereferenced here, so it must be non-null whenever any version
            // folder exists.
            return this.newestVersionDir =
                    new File(versionDirs[0].getParent() + File.separator + installVersion);
        }

        // Assignment and return in one step keeps the cache and the result the same object.
        return this.newestVersionDir = versionDirs[0];
    }

    /**
     * Static variant for callers without a parser instance; it deletes every version folder except
     * the highest without checking for .MDB files or installVersion.
     */
    private static File getNewestVersionDir(File packageInstallDir) {
        File[] versionDirs = packageInstallDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && pathname.getName().toLowerCase().startsWith("v");
            }
        });
        if (versionDirs == null || versionDirs.length == 0) {
            return null;
        }

        if (versionDirs.length > 1) {
            Arrays.sort(versionDirs, (dir1, dir2) -> Float.compare(parseVersion(dir2), parseVersion(dir1)));
            for (int i = 1; i < versionDirs.length; i++) {
                // Deletion failures are logged, and the highest folder is still returned.
                if (!FileUtils.deleteDirectory(versionDirs[i].getPath())) {
                    Log.e(TAG, ">>>>>>>>>>>>getNewestVersionDir:Delete failed:" + versionDirs[i].getPath());
                }
            }
        }
        return versionDirs[0];
    }

    /**
     * Sorting key for version folders; unparsable names map to negative infinity so they sort
     * after every numeric one.
     */
    private static float parseVersion(File dir) {
        try {
            // Drops the leading letter: "V1.002" gives 1.002. As a float, "V1.10" gives 1.1 and
            // sorts below "V1.9" at 1.9.
            return Float.parseFloat(dir.getName().substring(1));
        } catch (NumberFormatException ex) {
            return Float.NEGATIVE_INFINITY;
        }
    }

    /**
     * 查找最新版本目录，并清理其他版本目录
     */
    private void processMultiVersions() {
        this.newestVersionDir = this.getNewestVersionDir();
    }

    /**
     * Reads link.txt, or link.json when link.txt is absent, from the version folder and returns
     * the file names of the linked assemblies. It returns null when no link file exists, when it
     * is empty or when JSON parsing fails.
     */
    private String[] getDependencies(String culture) {
        if (this.newestVersionDir == null) {
            return null;
        }

        String path = this.newestVersionDir.getAbsolutePath() + "/link.txt";
        boolean mainfestExists = false;
        boolean linkTxt = false;

        //存在link.txt
        if (FileUtils.fileExists(path)) {
            // link.txt wins when both files exist.
            mainfestExists = true;
            linkTxt = true;
        } else {
            path = this.newestVersionDir.getAbsolutePath() + "/link.json";
            if (FileUtils.fileExists(path)) {
                mainfestExists = true;
            }
        }
        //不存在
        if (!mainfestExists) {
            return null;
        }

        // The charset follows the selected culture, so a link file written in another encoding may
        // read differently.
        String content = FileUtils.readAllText(new File(path),
                MiscUtils.cultureToCharsetName(culture));
        if (TextUtils.isEmpty(content)) {
            Log.w(TAG, "the package has link file,but it is empty." + path);
            return null;
        }

        //链接文件为link.txt时，取路径中的文件名
        if (linkTxt) {
            // The whole content is one path: "C:\pkg\lib\a.so" becomes "C:/pkg/lib/a.so", and the
            // part after the last slash, "a.so", is returned.
            content = MiscUtils.trimEndLines(content).replace('\\', '/');
            int index = content.lastIndexOf('/');
            return new String[]{content.substring(index + 1)};
        }
        try {
            // An array like [{"path":"x/y/a.so"},{"path":"b.so"}] gives {"a.so","b.so"}; a single
            // object gives a one-element array. Each object must have a "path" string or the whole
            // parse fails.
            if (content.trim().startsWith("[")) {
                JSONArray array = new JSONArray(content);
                String[] links = new String[array.length()];
                for (int index = 0; index < array.length(); index++) {
                    JSONObject jsonObject = array.getJSONObject(index);
                    String assemblyPath = jsonObject.getString("path");
                    int nameIndex = assemblyPath.lastIndexOf("/");
                    links[index] = assemblyPath.substring(nameIndex + 1);
                }
                return links;
            } else {
                JSONObject jsonObject = new JSONObject(content);
                String assemblyPath = jsonObject.getString("path");
                int nameIndex = assemblyPath.lastIndexOf("/");
                return new String[]{assemblyPath.substring(nameIndex + 1)};
            }
        } catch (JSONException e) {
            // A parse failure falls through to the warning and null result instead of returning
            // partial links.
            e.printStackTrace();
        }
        Log.w(TAG, "the package has link.json file,but parse failed." + path);
        return null;
    }

    private String[] getPermissions() {
        return new String[]{"diagnostic.permission.WRITE_STORAGE", "diagnostic" +
                ".permission.ACCESS_NETWORK"};
    }

    /**
     * Returns the parent of the install path: "/a/b/ABC/" loses its trailing slash, then its last
     * segment, giving "/a/b".
     */
    private String getTopMenuPath(String culture) {
        String installPath = this.getInstallPath();
        if (installPath.endsWith("/")) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        // The path must contain a "/" after trimming, or substring receives -1 and throws.
        installPath = installPath.substring(0, installPath.lastIndexOf("/"));
        return installPath;
    }

    /**
     * Returns the resolved folder name, so it is null until processMultiVersions has found a
     * folder.
     */
    private String getVersionCode() {
        if (this.newestVersionDir == null) {
            return null;
        }
        return this.newestVersionDir.getName();
    }

    /**
     * Finds .cfg files in the install folder and parses each into one culture entry, in the order
     * FileUtils.findFiles returns them; returns null when none are found.
     */
    private DiagnosticPackageCultureInfo[] getCulturesInformation() {
        File installDir = new File(this.getInstallPath());
        File[] configFiles = this.getConfigFiles(this.getInstallPath());
        if (configFiles == null || configFiles.length == 0) {
            return null;
        }
        DiagnosticPackageCultureInfo[] cultureInformations =
                new DiagnosticPackageCultureInfo[configFiles.length];
        // The result array has one slot per config file, so its length matches the culture list
        // set on the package.
        for (int index = 0; index < configFiles.length; index++) {
            File configFile = configFiles[index];
            DiagnosticPackageCultureInfo cultureInformation =
                    this.parseCultureInfo(installDir, configFile);
            cultureInformations[index] = cultureInformation;
        }
        return cultureInformations;
    }

    /**
     * Builds one culture entry from a config file: the culture comes from the file name, the
     * description from the file text, plus the icon, search keywords, top menu path and the
     * function PDF in the version folder.
     */
    private DiagnosticPackageCultureInfo parseCultureInfo(File diagnosticPackageRootDir, File configFile) {
        DiagnosticPackageCultureInfo cultureInformation = new DiagnosticPackageCultureInfo();
        // "EN.cfg" gives "EN"; the name must contain a dot or substring receives -1 and throws.
        String culture = this.getCultureFormFileName(configFile.getName());
        // The stored culture passes through fixCulture, while the PDF lookup below uses the
        // unfixed name from the file.
        cultureInformation.setCulture(this.fixCulture(culture));

        String configContent = FileUtils.readAllText(configFile,
                MiscUtils.cultureToCharsetName(cultureInformation.getCulture()));
        // Trailing line breaks are removed so the description can serve directly as display text
        // and keyword.
        cultureInformation.setDescription(MiscUtils.trimEndLines(configContent));

        String iconFileName = this.getIconFileName();
        if (!TextUtils.isEmpty(iconFileName)) {
            cultureInformation.setIconPath(this.getInstallPath() + "/" + iconFileName);
        } else {
            cultureInformation.setIconPath("");
        }

        ArrayList<String> keywords = new ArrayList<>();
        // The description is always the first keyword, even when empty.
        keywords.add(cultureInformation.getDescription());

        // For cultures starting with "zh", the full pinyin and its first letters are added so
        // searches can match romanized input.
        if (cultureInformation.getCulture().startsWith("zh") &&
                !TextUtils.isEmpty(cultureInformation.getDescription())) {
            keywords.add(PinYinHelper.toPinyin(cultureInformation.getDescription(), ""));
            keywords.add(PinYinHelper.toPinyinFirstLetter(cultureInformation.getDescription()));
        }

        String[] keywordStrings = new String[keywords.size()];
        keywords.toArray(keywordStrings);
        cultureInformation.setKeywords(keywordStrings);
        keywords.clear();

        cultureInformation.setText(cultureInformation.getDescription());
        cultureInformation.setTopMenuPath(this.getTopMenuPath(cultureInformation.getCulture()));
        // Needs newestVersionDir already resolved; getPackageInfo guarantees this by running
        // processMultiVersions first.
        File pdfFile = this.findOutFunctionPdfFile(culture);
        if (pdfFile != null) {
            cultureInformation.setFuncPdfPath(pdfFile.getAbsolutePath());
        } else {
            cultureInformation.setFuncPdfPath(null);
        }
        return cultureInformation;
    }

    /**
     * Builds the single culture entry for a resource package from installUserData fields instead
     * of files.
     */
    private DiagnosticPackageCultureInfo parseCultureInfo(InstallUserData installUserData) {
        DiagnosticPackageCultureInfo cultureInformation = new DiagnosticPackageCultureInfo();
        // Uses the current culture as is, so the matching step in the caller always keeps this
        // entry.
        cultureInformation.setCulture(this.getCuture());
        // With CategoryName "Engine" and SelName "Brand" the description becomes "Engine - Brand",
        // while the text is just "Brand".
        cultureInformation.setDescription(MiscUtils.trimEndLines(installUserData.CategoryName + " - " + installUserData.SelName));
        cultureInformation.setIconPath("");
        cultureInformation.setKeywords(new String[0]);
        cultureInformation.setText(installUserData.SelName);
        cultureInformation.setTopMenuPath(this.getInstallPath());
        return cultureInformation;
    }

    /**
     * Strips the extension by cutting at the last dot.
     */
    private String getCultureFormFileName(String configFileName) {
        return configFileName.substring(0, configFileName.lastIndexOf("."));
    }

    /**
     * Searches the install folder for icon files and prefers one whose name starts with "icon_"
     * plus the model; otherwise it takes the first icon found. Returns null when there are none.
     */
    private String getIconFileName() {
        String iconName = null;
        String searchPattern = null;

        // looking for icon files
        File[] icons = FileUtils.findFiles(this.getInstallPath(), "icon", null);

        if (icons != null && icons.length > 0) {

            // -- step 1) search by model name.
            String model = this.getModel();
            if (!TextUtils.isEmpty(model)) {

                // For model "AB12" the pattern is "icon_ab12.", so "ICON_AB12.png" matches because
                // the file name is lowercased before comparing.
                searchPattern = "icon_" + model.toLowerCase() + ".";

                int index = 0;
                for (index = 0; index < icons.length; index++) {
                    if (icons[index].getName().toLowerCase().startsWith(searchPattern)) {
                        iconName = icons[index].getName();
                        break;
                    }
                }
            }

            // -- step 2) default one.
            if (iconName == null) {
                // The first result of FileUtils.findFiles serves as the fallback when the model is
                // empty or unmatched.
                iconName = icons[0].getName();
            }
        }

        return iconName;
    }

    private File[] getConfigFiles(String installPath) {
        File categoryDir = new File(installPath);

        // looking for config files with target extensions
        File[] configFiles = FileUtils.findFiles(installPath, null, ".cfg");

        // Both a null and an empty search result become null so callers test a single case.
        if (configFiles == null || configFiles.length == 0) {
            return null;
        }

        return configFiles;
    }

    /**
     * Static lookup of the function PDF for a culture in the highest version folder of the given
     * install directory. Returns null when there is no version folder, no PDF name for the product
     * or no match.
     */
    public static File findOutFunctionPdfFile(File packageInstallDir, String culture) {
        // Resolving the folder this way deletes all other version folders as a side effect.
        File version = getNewestVersionDir(packageInstallDir);
        if (version == null) {
            return null;
        }

        File[] functionFiles = null;
        String pdfFileName = getPDFType(culture);
        if (TextUtils.isEmpty(pdfFileName)) {
            return null;
        }
        //no extension name
        functionFiles = FileUtils.findFiles(version.getAbsolutePath(), pdfFileName, "");
        if (functionFiles == null || functionFiles.length <= 0 || functionFiles[0] == null) {
            return null;
        } else {
            return functionFiles[0];
        }

    }

    /**
     * Instance version of the PDF lookup that uses the already resolved folder and deletes
     * nothing.
     */
    private File findOutFunctionPdfFile(String culture) {
        if (this.newestVersionDir == null) {
            return null;
        }

        File[] functionFiles = null;
        String pdfFileName = getPDFType(culture);
        if (TextUtils.isEmpty(pdfFileName)) {
            return null;
        }
        //no extension name
        functionFiles = FileUtils.findFiles(this.newestVersionDir.getAbsolutePath(), pdfFileName, "");
        if (functionFiles == null || functionFiles.length <= 0 || functionFiles[0] == null) {
            return null;
        } else {
            return functionFiles[0];
        }
    }

    /**
     * Maps the product macro from the default model profile to a PDF file name. With culture "EN",
     * macro 0 gives "EN_func.pdf", 1 gives "EN_diag.pdf" and 3 gives "EN_base.pdf".
     */
    private static String getPDFType(String culture){
        String pdfFileName = "";
        // Reads the profile through the global context on each call, so the result follows the
        // current default model profile.
        int type = ApplicationProfileDefaultValueParser.getDefaultModelProfile(ContextHolder.getContext()).getProdMacro();
        switch (type){
            case 0:
                pdfFileName = culture + "_func.pdf";
                break;
            case 1:
                pdfFileName = culture + "_diag.pdf";
                break;
            case 3:
                pdfFileName = culture + "_base.pdf";
                break;
            // Any other macro leaves the name empty, which makes both PDF lookups return null.
            default:
                break;
        }
        return pdfFileName;
    }
}
