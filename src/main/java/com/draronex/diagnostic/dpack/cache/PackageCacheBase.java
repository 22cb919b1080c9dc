/*
 * Keeps an in-memory map of diagnostic packages keyed by application id and answers queries on it:
 * by culture, by keyword, by menu path, and as a menu tree. Subclasses supply persistence through
 * load and save, and react to changes through the onAdd, onUpdate and onRemove hooks. Those hooks
 * run after add, update and remove have already changed the map. setCulture copies localized text
 * into the stored package objects in place, so later queries and getMenuTree read whatever culture
 * was last applied. add and remove hold databaseLock; setCulture and getMenuTree synchronize on
 * the instance; update and the query methods take no lock.
 */
package com.draronex.diagnostic.dpack.cache;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/// <summary>
/// 诊断应用包缓存
/// </summary>
public abstract class PackageCacheBase implements IPackageCache {
    private static final String TAG = "CACHE";

    /**
     * Last culture applied by setCulture. It is null until the first non-empty value is set, so
     * the first such call always runs the copy loop.
     */
    private String culture;

    /// <summary>
    /// 本地诊断应用包数据库
    /// </summary>
    private ConcurrentHashMap<String, DiagnosticPackageInfo> database = new ConcurrentHashMap<>();

    /**
     * Hands out the live map itself, not a snapshot. Changes made by callers go straight into the
     * cache without passing through the hooks.
     */
    public final ConcurrentHashMap<String, DiagnosticPackageInfo> getDatabase() {
        return database;
    }

    /**
     * A null argument leaves the current map in place. Otherwise the old map is emptied before
     * being replaced, so any caller still holding it from getDatabase sees it empty.
     */
    protected void setDatabase(ConcurrentHashMap<String, DiagnosticPackageInfo> database) {
        if (database == null) {
            return;
        }

        this.database.clear();
        this.database = null;
        this.database = database;
    }

    /**
     * Shared monitor for add and remove, so the containsKey check and the put or remove that
     * follows happen as one step. Subclasses reach it through getDatabaseLock.
     */
    private Object databaseLock = new Object();

    protected Object getDatabaseLock() {
        return databaseLock;
    }

    protected PackageCacheBase() {
    }

    public String getCulture() {
        return culture;
    }

    /**
     * 设置当前区域，更改各项信息内容
     */
    public synchronized void setCulture(String value) {
        // An empty value or the culture already set returns at once, leaving every package
        // unchanged.
        if (TextUtils.isEmpty(value)
                || value.equals(culture)) {
            return;
        }

        Collection<DiagnosticPackageInfo> apps = database.values();
        for (DiagnosticPackageInfo app : apps) {
            DiagnosticPackageCultureInfo selectedCultureInfo = null;

            // A package whose selected culture already equals the exact value is skipped, so its
            // fields are not rewritten.
            if (app.getSelectedCulture() != null
                    && app.getSelectedCulture().equals(value)) {
                continue;
            }

            if (app.getCultureInformationList() != null) {
                for (DiagnosticPackageCultureInfo subApp : app.getCultureInformationList()) {
                    // The first culture entry that matchCulture accepts wins. Packages with no
                    // matching entry keep the text and paths of their previous culture.
                    if (MiscUtils.matchCulture(subApp.getCulture(), value)) {
                        selectedCultureInfo = subApp;
                        break;
                    }
                }

                //更改信息内容
                if (selectedCultureInfo != null) {
                    app.setSelectedCulture(selectedCultureInfo.getCulture());
                    app.setText(selectedCultureInfo.getText());
                    app.setIconPath(selectedCultureInfo.getIconPath());
                    app.setTopMenuPath(selectedCultureInfo.getTopMenuPath());
                    app.setKeywords(selectedCultureInfo.getKeywords());
                    app.setDescription(selectedCultureInfo.getDescription());
                    app.setFuncPdfPath(selectedCultureInfo.getFuncPdfPath());
                }
            }
        }

        // Recorded even when no package had a matching entry, so calling again with the same value
        // does nothing.
        this.culture = value;
    }

    /**
     * 获取指定路径下的菜单项目
     *
     * @param path    指定路径
     * @param culture 指定语言
     */
    public String[] getMenuItems(String path, String culture) {
        // An empty path means the root. An empty culture gives no items, because nothing can
        // match.
        if (TextUtils.isEmpty(path)) {
            path = "/";
        }

        if (TextUtils.isEmpty(culture)) {
            return new String[0];
        }

        ArrayList<String> result = new ArrayList<>();

        Collection<DiagnosticPackageInfo> appInfos = database.values();
        for (DiagnosticPackageInfo app : appInfos) {
            DiagnosticPackageCultureInfo[] subInfos = app.getCultureInformationList();
            if (subInfos == null || subInfos.length == 0) {
                continue;
            }

            // Only the first culture entry that matches is looked at, because every branch below
            // ends with break. Each package therefore adds at most one string.
            for (DiagnosticPackageCultureInfo subInfo : subInfos) {
                if (!MiscUtils.matchCulture(culture, subInfo.getCulture())) {
                    continue;
                }

                String topMenuPath = subInfo.getTopMenuPath();
                // The path must be a case-insensitive prefix ending on a segment boundary. For
                // example, path "/A" accepts "/A/B" but not "/AB", since the character at index 2
                // is 'B', not '/'.
                if (TextUtils.isEmpty(topMenuPath)
                        || !topMenuPath.toLowerCase().startsWith(path.toLowerCase())
                        || (topMenuPath.length() > path.length() && !path.endsWith("/")
                                && topMenuPath.charAt(path.length()) != '/')) {
                    break;
                }

                // A package placed exactly at this path is listed by its application id rather
                // than by a folder name.
                if (topMenuPath.length() == path.length()) {
                    result.add(app.getApplicationId());
                    break;
                }

                // Keeps only the next segment below the path. For example, path "/A" with top menu
                // "/A/B/C" gives leftPart "/B/C"; the leading slash is dropped, giving "B/C", and
                // the text is cut at pos 1, giving "B". Several packages under the same folder add
                // the same name again, since the list is not de-duplicated.
                String leftPart = topMenuPath.substring(path.length());
                int pos = leftPart.indexOf("/");
                if (pos == 0) {
                    leftPart = leftPart.substring(1);
                    pos = leftPart.indexOf("/");
                }

                if (pos > 0) {
                    leftPart = leftPart.substring(0, pos);
                }

                result.add(leftPart);
                break;
            }
        }

        if (result.size() == 0) {
            return new String[0];
        } else {
            String[] array = new String[result.size()];
            result.toArray(array);
            return array;
        }
    }

    /*
     * 文化匹配
     * @param culture 文化区域
     * @param appId 应用包标识
     * @return 应用包
     */
    public DiagnosticPackageInfo filterByCulture(String culture, String appId) {
        // Scans every value rather than using the map key, comparing application ids with equals.
        // A match later in the scan overwrites an earlier one.
        DiagnosticPackageInfo result = null;
        Collection<DiagnosticPackageInfo> infos = database.values();

        for (DiagnosticPackageInfo info : infos) {
            if (!info.getApplicationId().equals(appId)) {
                continue;
            }

            // Resource packages are returned for any culture, without looking at their culture
            // list.
            if (info.isResourcePackage()) {
                result = info;
                break;
            }

            String[] cultureSet = info.getCultures();
            if (cultureSet == null || cultureSet.length == 0) {
                continue;
            }

            for (String subCulture : cultureSet) {
                if (!MiscUtils.matchCulture(culture, subCulture)) {
                    continue;
                }

                //如果是空包，不要返回
                if (TextUtils.isEmpty(info.getEntryAssembly())
                        && (info.getDependencies() == null || info.getDependencies().length <= 0)) {
                    break;
                }

                result = info;
                break;
            }
        }

        return result;
    }

    /**
     * 文化匹配
     *
     * @param culture 文化区域
     * @return 应用包列表
     */
    public DiagnosticPackageInfo[] filterByCulture(String culture) {
        // An empty culture returns every stored package unfiltered. load is not called on that
        // path, even when the map is empty.
        Log.d(TAG, ">>>>>>>>>>>>>>>>>loading:" + culture + ",all=" + database.size());
        if (TextUtils.isEmpty(culture)) {
            DiagnosticPackageInfo[] result = new DiagnosticPackageInfo[database.size()];
            database.values().toArray(result);
            return result;
        }

        // Only an empty map triggers load. A partly filled map is filtered as it stands.
        if (database == null || database.size() == 0) {
            load();
        }

        ArrayList<DiagnosticPackageInfo> tempResult = new ArrayList<>();
        Collection<DiagnosticPackageInfo> infos = database.values();

        for (DiagnosticPackageInfo info : infos) {
            String[] cultureSet = info.getCultures();

            // Resource packages are always included, ahead of the text and culture checks that
            // drop other packages.
            if (info.isResourcePackage()) {
                tempResult.add(info);
                continue;
            }

            // Packages with empty display text are left out and logged with their install path.
            // The text shown is the one written in by setCulture or update.
            if (TextUtils.isEmpty(info.getText())) {
                Log.e(TAG, ">>>>>>>>The name of the empty：" + info.getInstallPath());
                continue;
            }

            if (cultureSet == null || cultureSet.length == 0) {
                continue;
            }

            // A package with no entry assembly but with dependencies borrows the entry assembly of
            // its first dependency, when that dependency is in the map. This writes into the
            // cached object, so the value stays after the call.
            if (TextUtils.isEmpty(info.getEntryAssembly())
                    && info.getDependencies() != null
                    && info.getDependencies().length > 0) {
                String entryAppId = info.getDependencies()[0];
                DiagnosticPackageInfo entryApp = database.get(entryAppId);
                if (entryApp != null) {
                    info.setEntryAssembly(entryApp.getEntryAssembly());
                }
            }

            for (String subCulture : cultureSet) {
                if (!MiscUtils.matchCulture(culture, subCulture)) {
                    continue;
                }

                //如果是空包，不要返回
                if (TextUtils.isEmpty(info.getEntryAssembly())
                        && (info.getDependencies() == null || info.getDependencies().length <= 0)) {
                    break;
                }

                tempResult.add(info);
                break;
            }
        }

        Log.d(TAG, ">>>>>>>>>>>>>>>>>loading result:" + tempResult.size());
        if (tempResult.size() == 0) {
            return new DiagnosticPackageInfo[0];
        } else {
            DiagnosticPackageInfo[] result = new DiagnosticPackageInfo[tempResult.size()];
            tempResult.toArray(result);
            return result;
        }
    }

    /**
     * 关键词匹配
     *
     * @param keyword 关键字
     * @return 应用包列表
     */
    public DiagnosticPackageInfo[] filterByKeyword(String keyword) {
        // An empty keyword returns every package. Otherwise a package is included only if one of
        // its keywords equals the keyword exactly, ignoring case; substrings do not count.
        if (TextUtils.isEmpty(keyword)) {
            DiagnosticPackageInfo[] result = new DiagnosticPackageInfo[database.size()];
            database.values().toArray(result);
            return result;
        }

        keyword = keyword.toLowerCase();
        ArrayList<DiagnosticPackageInfo> tempResult = new ArrayList<>();
        Collection<DiagnosticPackageInfo> infos = database.values();

        for (DiagnosticPackageInfo info : infos) {
            String[] keywords = info.getKeywords();
            if (keywords == null || keywords.length == 0) {
                continue;
            }

            for (String subKeyword : keywords) {
                if (keyword.equals(subKeyword.toLowerCase())) {
                    tempResult.add(info);
                    break;
                }
            }
        }

        if (tempResult.size() == 0) {
            return new DiagnosticPackageInfo[0];
        } else {
            DiagnosticPackageInfo[] result = new DiagnosticPackageInfo[tempResult.size()];
            tempResult.toArray(result);
            return result;
        }
    }

    /**
     * 加载诊断包数据
     *
     * @return 如果成功，则为true，失败，则为false
     */
    protected abstract boolean load();

    /**
     * 添加应用包实例
     *
     * @param appInstance 应用包实例
     * @return 如果成功，则为true，失败，则为false
     */
    public boolean add(DiagnosticPackageInfo appInstance) {
        if (null == appInstance) {
            return false;
        }

        // Under the lock, an id that is already present turns into a full update with ignoreSetNul
        // false. Every field is then overwritten, nulls included, and onUpdate runs instead of
        // onAdd.
        synchronized (databaseLock) {
            if (this.database.containsKey(appInstance.getApplicationId())) {

                return update(appInstance, false);
            }
            // The map is changed before onAdd runs, so a false result from onAdd does not undo the
            // insert.
            database.put(appInstance.getApplicationId(), appInstance);
            return onAdd(appInstance);
        }
    }

    /**
     * Called under databaseLock right after a new package is put into the map. Its result becomes
     * the result of add.
     */
    protected abstract boolean onAdd(DiagnosticPackageInfo appInstance);

    /**
     * 更新应用包实例,如果不存在则不确保添加
     *
     * @param app          应用包实例
     * @param ignoreSetNul 是否忽略空值
     */
    public boolean update(DiagnosticPackageInfo app, boolean ignoreSetNul) {
        if (null == app) {
            return false;
        }

        // Not guarded by databaseLock, so it can run at the same time as add or remove. Fields are
        // copied into the stored object rather than replacing it, so references already handed out
        // see the new values.
        String applicationId = app.getApplicationId();
        if (!database.containsKey(applicationId)) {
            return false;
        }

        boolean modified = false;
        DiagnosticPackageInfo dbApp = database.get(applicationId);
        if (dbApp == null) {
            return false;
        }

        // Each field follows the same rule. With ignoreSetNul false the value is always copied,
        // null included. With true, only non-null values are copied. The null checks on numbers,
        // times and flags show their getters return object types.
        if (!ignoreSetNul || null != app.getText()) {
            dbApp.setText(app.getText());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getIconPath()) {
            dbApp.setIconPath(app.getIconPath());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getTopMenuPath()) {
            dbApp.setTopMenuPath(app.getTopMenuPath());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getKeywords()) {
            dbApp.setKeywords(app.getKeywords());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getDescription()) {
            dbApp.setDescription(app.getDescription());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getFuncPdfPath()) {
            dbApp.setFuncPdfPath(app.getFuncPdfPath());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getInstallPath()) {
            dbApp.setInstallPath(app.getInstallPath());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getVersionName()) {
            dbApp.setVersionName(app.getVersionName());
            modified = true;
        }
        if (!ignoreSetNul || null != app.getVersionCode()) {
            dbApp.setVersionCode(app.getVersionCode());
            modified = true;
        }

        // Copying the culture list does not set modified. With ignoreSetNul true, an update that
        // changes only cultures returns false and skips onUpdate.
        if (!ignoreSetNul || null != app.getCultures()) {
            dbApp.setCultures(app.getCultures());
        }

        if (!ignoreSetNul || null != app.getSelectedCulture()) {
            dbApp.setSelectedCulture(app.getSelectedCulture());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getInstallTime()) {
            dbApp.setInstallTime(app.getInstallTime());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getLastLaunchTime()) {
            dbApp.setLastLaunchTime(app.getLastLaunchTime());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getLastUpdateTime()) {
            dbApp.setLastUpdateTime(app.getLastUpdateTime());
            modified = true;
        }

        if (!ignoreSetNul || null != app.isRunning()) {
            dbApp.setRunning(app.isRunning());
            modified = true;
        }

        if (!ignoreSetNul || null != app.isLocked()) {
            dbApp.setLocked(app.isLocked());
            modified = true;
        }

        if (!ignoreSetNul || null != app.isKeepUpdateHistory()) {
            dbApp.setKeepUpdateHistory(app.isKeepUpdateHistory());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getLaunchedTimes()) {
            dbApp.setLaunchedTimes(app.getLaunchedTimes());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getPermissions()) {
            dbApp.setPermissions(app.getPermissions());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getDependencies()) {
            dbApp.setDependencies(app.getDependencies());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getEntryAssembly()) {
            dbApp.setEntryAssembly(app.getEntryAssembly());
            modified = true;
        }

        if (!ignoreSetNul || null != app.getCultureInformationList()) {
            dbApp.setCultureInformationList(app.getCultureInformationList());
            modified = true;
        }

        // With ignoreSetNul false every branch sets modified, so onUpdate always runs. Its result
        // is what update returns.
        if (modified) {
            return onUpdate(dbApp);
        }

        return false;
    }

    protected abstract boolean onUpdate(DiagnosticPackageInfo updatedInstance);

    /**
     * 移除指定的应用包
     *
     * @param applicationId 应用包Id
     * @return 被移除的应用包
     */
    public DiagnosticPackageInfo remove(String applicationId) {
        // containsKey, get and remove run under the lock so the returned instance is the one
        // removed. onRemove's result is ignored, and a null id reaches containsKey directly.
        synchronized (databaseLock) {
            if (!database.containsKey(applicationId)) {
                return null;
            }

            DiagnosticPackageInfo app = database.get(applicationId);
            database.remove(applicationId);
            onRemove(app);
            return app;
        }
    }

    protected abstract boolean onRemove(DiagnosticPackageInfo appInstance);

    /**
     * 根据应用包ID读取应用包信息
     *
     * @param applicationId 应用包ID
     * @return 应用包信息
     */
    public DiagnosticPackageInfo get(String applicationId) {
        // Missing ids give null. A stored value is returned as the live object, not a copy.
        if (!database.containsKey(applicationId)) {
            return null;
        }
        return database.get(applicationId);
    }

    /**
     * 保存应用包数据
     *
     * @return 如果保存成功，则为true，失败，则为false
     */
    protected abstract boolean save();

    /**
     * 获取指定路径下的应用包
     *
     * @param path    指定路径
     * @param culture 文化区域
     * @return 应用包列表
     */
    public DiagnosticPackageInfo[] getPackagesUnderMenu(String path, String culture) {
        // Same defaults as getMenuItems: an empty path means the root, and an empty culture
        // returns nothing.
        if (TextUtils.isEmpty(path)) {
            path = "/";
        }

        if (TextUtils.isEmpty(culture)) {
            return new DiagnosticPackageInfo[0];
        }

        ArrayList<DiagnosticPackageInfo> result = new ArrayList<DiagnosticPackageInfo>();

        Collection<DiagnosticPackageInfo> appInfos = database.values();
        for (DiagnosticPackageInfo app : appInfos) {
            DiagnosticPackageCultureInfo[] subInfos = app.getCultureInformationList();
            if (subInfos == null || subInfos.length == 0) {
                continue;
            }

            for (DiagnosticPackageCultureInfo subInfo : subInfos) {
                if (!MiscUtils.matchCulture(culture, subInfo.getCulture())) {
                    continue;
                }

                // Only packages whose top menu path equals the path exactly, ignoring case, are
                // returned. Packages in deeper folders are not. Only the first culture entry that
                // matches is checked, because of the break below.
                String topMenuPath = subInfo.getTopMenuPath();
                if (!TextUtils.isEmpty(topMenuPath)
                        && topMenuPath.toLowerCase().equals(path.toLowerCase())) {
                    result.add(app);
                }
                break;
            }
        }

        if (result.size() == 0) {
            return new DiagnosticPackageInfo[0];
        } else {
            DiagnosticPackageInfo[] array = new DiagnosticPackageInfo[result.size()];
            result.toArray(array);
            return array;
        }
    }

    /**
     * 根据语言构建出树型菜单结构
     *
     * @param culture 语言环境
     */
    public synchronized DiagnosticPackageMenuNode getMenuTree(String culture) {
        // The root is a folder with path "/" and an empty child list. buildFolderTree returns it
        // for packages whose top menu is "/".
        DiagnosticPackageMenuNode root = new DiagnosticPackageMenuNode();

        root.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
        root.setPackageInfo(null);
        root.setParent(null);
        root.setPath("/");
        root.setText("/");
        // 0 = 文件夹
        root.setType((byte) 0);

        // Packages are chosen by filterByCulture, so an empty map may trigger load here. An empty
        // culture brings in every package.
        DiagnosticPackageInfo[] allApps = filterByCulture(culture);
        buildTree(root, allApps, culture);

        return root;
    }

    /**
     * 构建诊断应用树
     *
     * @param root  根目录
     * @param apps  诊断应用列表
     * @param curci 当前语言信息
     */
    private void buildTree(DiagnosticPackageMenuNode root, DiagnosticPackageInfo[] apps, String curci) {
        // Each package is filed under the top menu path of its first culture entry that
        // matchCulture accepts. Packages with no culture list, no matching entry, or no top menu
        // path are left out of the tree.
        for (DiagnosticPackageInfo app : apps) {
            DiagnosticPackageCultureInfo packageCultureInfo = null;

            DiagnosticPackageCultureInfo[] packageCultureInfoList = app.getCultureInformationList();

            if (packageCultureInfoList == null) {
                continue;
            }

            for (DiagnosticPackageCultureInfo subPackageCultureInfo : packageCultureInfoList) {
                if (MiscUtils.matchCulture(subPackageCultureInfo.getCulture(), curci)) {
                    packageCultureInfo = subPackageCultureInfo;
                    break;
                }
            }

            if (packageCultureInfo == null || packageCultureInfo.getTopMenuPath() == null) {
                continue;
            }

            DiagnosticPackageMenuNode menuFolder = buildFolderTree(root, packageCultureInfo.getTopMenuPath());
            DiagnosticPackageMenuNode menuItem = new DiagnosticPackageMenuNode();

            // The item path adds the application id under its folder, for example "/Diag/Engine"
            // plus "/" plus the id. The label comes from the package's current text, which
            // setCulture sets, not from the matched culture entry.
            menuItem.setPath(packageCultureInfo.getTopMenuPath() + "/" + app.getApplicationId());
            menuItem.setChildren(null);
            // 1 = 菜单项
            menuItem.setType((byte) 1);
            menuItem.setText(app.getText());
            menuItem.setParent(menuFolder);
            // The node holds a reduced copy rather than the cached object, so edits made through
            // the tree do not reach the map.
            menuItem.setPackageInfo(getShortPackageInfo(app));
            menuFolder.getChildren().add(menuItem);
        }
    }

    /**
     * 构建诊断应用树文件夹框架
     *
     * @param root       根目录
     * @param folderPath 目录路径
     * @return 子文件夹
     */
    private DiagnosticPackageMenuNode buildFolderTree(DiagnosticPackageMenuNode root, String folderPath) {
        // Walks or creates one folder per segment. For "/Diag/Engine" the leading slash is
        // removed, giving the segments "Diag" and "Engine". curPath becomes "/Diag" and then
        // "/Diag/Engine", and the node for the last one is returned.
        if (folderPath.equals("/")) {
            return root;
        }

        if (folderPath.startsWith("/")) {
            folderPath = folderPath.substring(1);
        }

        String[] subFolders = folderPath.split("/");
        String curPath = "";
        DiagnosticPackageMenuNode curFolder = root;

        for (int i = 0; i < subFolders.length; i++) {
            // Empty segments, such as those from "//" or a trailing slash, are skipped, so
            // "/A//B/" builds the same folders as "/A/B".
            if (TextUtils.isEmpty(subFolders[i])) {
                continue;
            }

            curPath += ("/" + subFolders[i]);
            DiagnosticPackageMenuNode pathFolder = null;
            if (curFolder.getChildren() != null && curFolder.getChildren().size() != 0) {
                for (DiagnosticPackageMenuNode subFolder : curFolder.getChildren()) {
                    // Existing children are matched on their full path, ignoring case. "/diag" and
                    // "/Diag" share one folder, whose label is the spelling that created it first.
                    if (subFolder.getPath().toLowerCase().equals(curPath.toLowerCase())) {
                        pathFolder = subFolder;
                        break;
                    }
                }
            }

            if (pathFolder == null) {
                pathFolder = new DiagnosticPackageMenuNode();

                pathFolder.setPath(curPath);
                pathFolder.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                pathFolder.setType((byte) 0);
                pathFolder.setText(subFolders[i]);
                pathFolder.setParent(curFolder);
                pathFolder.setPackageInfo(null);

                curFolder.getChildren().add(pathFolder);
            }

            curFolder = pathFolder;
        }

        return curFolder;
    }

    /**
     * 获取缩短版的诊断包信息
     *
     * @param packageInfo 完整的诊断包信息
     * @return 缩短的诊断包信息
     */
    private DiagnosticPackageInfo getShortPackageInfo(DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }

        // Copies only the fields listed below into a new instance. Keywords, description, icon
        // path, cultures, the culture list, permissions and most timestamps stay unset.
        DiagnosticPackageInfo clonePackageInfo = new DiagnosticPackageInfo();
        clonePackageInfo.setEntryAssembly(packageInfo.getEntryAssembly());
        clonePackageInfo.setApplicationId(packageInfo.getApplicationId());
        clonePackageInfo.setFuncPdfPath(packageInfo.getFuncPdfPath());
        clonePackageInfo.setSelectedCulture(packageInfo.getSelectedCulture());
        clonePackageInfo.setDependencies(packageInfo.getDependencies());
        clonePackageInfo.setInstallPath(packageInfo.getInstallPath());
        clonePackageInfo.setLaunchedTimes(packageInfo.getLaunchedTimes());
        clonePackageInfo.setRunning(packageInfo.isRunning());
        clonePackageInfo.setSchema(packageInfo.getSchema());
        clonePackageInfo.setText(packageInfo.getText());
        clonePackageInfo.setTopMenuPath(packageInfo.getTopMenuPath());
        clonePackageInfo.setVersionCode(packageInfo.getVersionCode());
        clonePackageInfo.setVersionName(packageInfo.getVersionName());

        return clonePackageInfo;
    }

    public static boolean isLocalPackageValid(DiagnosticPackageInfo packageInfo) {
        boolean isValid = DiagnosticPackageInfo.isLocalPackageValid(packageInfo);
        // Besides the check on DiagnosticPackageInfo, a package counts as valid when it has an
        // install path, its schema equals "SchemaV1", and the install path does not contain
        // "Vehicles".
        if (!isValid && packageInfo != null && !TextUtils.isEmpty(packageInfo.getInstallPath())
                && packageInfo.getSchema().equals("SchemaV1") && packageInfo.getInstallPath().indexOf("Vehicles") < 0)
            return true;
        return isValid;
    }

}
