/*
 * invalidate sends a tree request to the package service, and onPMGetPackageTree receives the
 * answer and passes it to setTree. setTree adds the virtual packages, stores the tree and marks it
 * valid, then publish rebuilds the JSON and the TPMS list and notifies listeners. refresh skips
 * the service and hands a scanned tree straight to setTree. Single installs and uninstalls edit
 * the current tree in place under lock and then publish. The flags valid, loading and
 * reloadPending, guarded by lock, keep overlapping invalidations to one request at a time.
 */
package com.draronex.appcore.localpack;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The menu tree of the installed packages as the page shows it (getCacheJson), with the app's
 * virtual packages added at the top level. The tree comes from the package service (invalidate),
 * or from a fresh scan of the package folder after files were changed there (refresh); single
 * packages are added or removed as they are installed or uninstalled. Listeners hear of every
 * new tree. TPMS holds the ids of the packages in a "TPMS" menu folder.
 */
public class LocalPackageCache {
    private static final String TAG = "LocalPackageCache";
    /**
     * Sent with each request and checked on tree answers, so answers to other callers are ignored.
     */
    private static final String INVOKE_ID = "LocalPackageCache";
    private static final String TPMS_FOLDER = "TPMS";
    /**
     * A load younger than 5000 ms absorbs new invalidations. An older one is taken as lost, and a
     * new request is sent.
     */
    private static final long LOAD_TIMEOUT = 5000;

    /**
     * Listener of the cache.
     */
    public interface ILocalPackageCacheEventListener {
        void onLocalPackageCacheUpdated();
    }

    /**
     * Ids of the installed TPMS packages (those in a "TPMS" menu folder).
     */
    public static volatile String[] TPMS = new String[0];

    private final ApplicationContext applicationContext;
    private final List<ILocalPackageCacheEventListener> listeners = new ArrayList<ILocalPackageCacheEventListener>();
    private final Object lock = new Object();
    /**
     * Edited in place by packageUninstalled and onPMGetPackageInfo under lock, and replaced whole
     * by setTree.
     */
    private volatile DiagnosticPackageMenuNode tree;
    private volatile String cacheJson;
    private volatile String tpmsJson;
    private volatile String culture;
    /**
     * False until setTree stores a tree, and after invalidate or stop; getCacheObject reloads
     * while it is false.
     */
    private boolean valid;
    /**
     * True while a tree request is outstanding; reloadPending records an invalidate that arrived
     * during it.
     */
    private boolean loading;
    private long loadStartTime;
    private boolean reloadPending;

    public LocalPackageCache(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void start() {
        // Only refresh uses the culture, through getCulture; tree requests to the service do not
        // carry it.
        culture = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
    }

    public void stop() {
        synchronized (lock) {
            // The tree and JSON stay in place; only the next getCacheObject or invalidate starts a
            // new load.
            valid = false;
            loading = false;
            reloadPending = false;
        }
    }

    public void addEventListener(ILocalPackageCacheEventListener listener) {
        synchronized (listeners) {
            // Null and already-added listeners are ignored.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeEventListener(ILocalPackageCacheEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The tree as it is now (null before the first load); a stale tree is reloaded in the
     * background.
     */
    public DiagnosticPackageMenuNode getCacheObject() {
        boolean stale;
        synchronized (lock) {
            // The flag is read under lock, but invalidate is called outside it, because invalidate
            // takes the lock itself and calls the package service.
            stale = !valid;
        }
        if (stale) {
            invalidate();
        }
        // Even a stale tree is returned at once; the reloaded one arrives later through
        // onPMGetPackageTree.
        return tree;
    }

    /**
     * The tree as JSON; null before the first load.
     */
    public String getCacheJson() {
        return cacheJson;
    }

    /**
     * The TPMS packages as a JSON array; null when none is installed.
     */
    public String getTpmsPackageInfoJson() {
        return tpmsJson;
    }

    /**
     * The tree is out of date: a new one is asked of the package service.
     */
    public void invalidate() {
        synchronized (lock) {
            valid = false;
            // Example: invalidate at 0 ms sends a request; one at 2000 ms only sets reloadPending;
            // one at 6000 ms with no answer yet sends a new request.
            if (loading && System.currentTimeMillis() - loadStartTime < LOAD_TIMEOUT) {
                reloadPending = true;
                return;
            }
            loading = true;
            reloadPending = false;
            loadStartTime = System.currentTimeMillis();
        }
        DiagnosticPackageManager manager = applicationContext.getDiagnosticPackageManager();
        // If the request is not sent, loading is cleared so the next invalidate tries again; valid
        // stays false.
        if (manager == null || !manager.getPackageTree(INVOKE_ID)) {
            synchronized (lock) {
                loading = false;
            }
        }
    }

    /**
     * Rebuilds the tree from a fresh scan of the package folder, for files changed there directly.
     */
    public void refresh() {
        try {
            String current = getCulture();
            // Scans on the caller's thread and stores the result directly; the loading flags are
            // left unchanged.
            setTree(PackageCacheFactory.buildFilePackageCacheEx(current, applicationContext.getContext())
                    .getMenuTree(current));
        } catch (Exception e) {
            Log.e(TAG, "refresh failed: " + e.getMessage(), e);
        }
    }

    public void cultureChanged(String value) {
        culture = value;
        invalidate();
    }

    /**
     * Adds the package once the package service told its info.
     */
    public void packageInstalled(String applicationId) {
        DiagnosticPackageManager manager = applicationContext.getDiagnosticPackageManager();
        // An empty id, a missing manager or a request not sent falls back to a full reload.
        if (TextUtils.isEmpty(applicationId) || manager == null || !manager.getPackageInfo(applicationId, INVOKE_ID)) {
            invalidate();
        }
    }

    public void packageUninstalled(String applicationId) {
        DiagnosticPackageMenuNode root = tree;
        // Before the first load there is nothing to remove from.
        if (root == null || TextUtils.isEmpty(applicationId)) {
            return;
        }
        synchronized (lock) {
            // The edit holds lock, so publish, which serializes under the same lock, never sees a
            // half-edited tree.
            removePackage(root, applicationId);
        }
        publish(root);
    }

    /**
     * Answer to packageInstalled(). A package the service does not know (copied in directly) is
     * found by a fresh scan.
     */
    public void onPMGetPackageInfo(DiagnosticPackageServiceNotification notification) {
        DiagnosticPackageInfo info = notification.getPackageInfo();
        DiagnosticPackageMenuNode root = tree;
        if (info == null) {
            // A package the service has no info for is found by a folder scan.
            refresh();
            return;
        }
        if (root == null) {
            // With no tree yet, a full load brings the package in.
            invalidate();
            return;
        }
        synchronized (lock) {
            // Any earlier entry of the package is removed first, so a reinstall does not list it
            // twice.
            removePackage(root, info.getApplicationId());
            String menuPath = TextUtils.isEmpty(info.getTopMenuPath()) ? "/" : info.getTopMenuPath();
            DiagnosticPackageMenuNode folder = findOrAddFolder(root, menuPath);
            DiagnosticPackageMenuNode item = new DiagnosticPackageMenuNode();
            // Example: menuPath "/Cars/Asia" and id "X1" give "/Cars/Asia/X1"; menuPath "/" gives
            // "/X1".
            item.setPath((menuPath.endsWith("/") ? menuPath : menuPath + "/") + info.getApplicationId());
            item.setType((byte) 1);
            item.setText(info.getText());
            item.setParent(folder);
            item.setPackageInfo(info);
            folder.getChildren().add(item);
        }
        publish(root);
    }

    /**
     * True when the tree is the answer to this cache's request.
     */
    public boolean onPMGetPackageTree(DiagnosticPackageServiceNotification notification) {
        // Answers for other invoke ids return false, so other handlers can take them.
        if (notification == null || !INVOKE_ID.equals(notification.getInvokeId())) {
            return false;
        }
        boolean again;
        synchronized (lock) {
            loading = false;
            // The pending flag is taken and cleared together with loading, so an invalidate that
            // came during the load is run once after the tree is stored.
            again = reloadPending;
            reloadPending = false;
        }
        setTree(notification.getTree());
        if (again) {
            invalidate();
        }
        return true;
    }

    private String getCulture() {
        String value = culture;
        // Before start sets it, the culture is read from the user settings.
        if (TextUtils.isEmpty(value)) {
            value = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        }
        return value;
    }

    private void setTree(DiagnosticPackageMenuNode root) {
        if (root == null) {
            return;
        }
        // Lets the virtual packages, and later single installs, be added to a tree that arrived
        // without a child list.
        if (root.getChildren() == null) {
            root.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
        }
        try {
            // Virtual packages go into the given tree at the top level; if adding them fails, the
            // tree is still stored without them.
            for (DiagnosticPackageInfo info : ApkVirtualDiagnosisPackageManager.appendApkVirtualPackages(applicationContext)) {
                DiagnosticPackageMenuNode item = new DiagnosticPackageMenuNode();
                item.setPath("/" + info.getApplicationId());
                item.setType((byte) 1);
                item.setText(info.getText());
                item.setParent(root);
                item.setPackageInfo(info);
                root.getChildren().add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "virtual packages not added: " + e.getMessage(), e);
        }
        synchronized (lock) {
            // The tree and the valid flag change together under lock, so getCacheObject never sees
            // the new tree marked stale.
            tree = root;
            valid = true;
        }
        publish(root);
    }

    /**
     * Makes JSON and the TPMS list of the tree, then tells the listeners.
     */
    private void publish(DiagnosticPackageMenuNode root) {
        List<DiagnosticPackageInfo> tpms = new ArrayList<DiagnosticPackageInfo>();
        synchronized (lock) {
            // A tree replaced meanwhile is skipped, so listeners only hear of the current tree.
            if (root != tree) {
                return;
            }
            collectTpms(root, false, tpms);
            // This feature writes repeated objects in full instead of fastjson "$ref" markers, so
            // the page gets plain JSON.
            cacheJson = JSON.toJSONString(root, SerializerFeature.DisableCircularReferenceDetect);
            String[] ids = new String[tpms.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = tpms.get(i).getApplicationId();
            }
            // A new array replaces the old one, so readers of TPMS see either the old list or the
            // new one, never a mix.
            TPMS = ids;
            // Null, not "[]", when no TPMS package is installed.
            tpmsJson = tpms.isEmpty() ? null : JSON.toJSONString(tpms, SerializerFeature.DisableCircularReferenceDetect);
        }

        ILocalPackageCacheEventListener[] targets;
        synchronized (listeners) {
            // Listeners are copied under lock and called outside it, so one can add or remove
            // listeners; a failing listener is logged and the rest still run.
            targets = listeners.toArray(new ILocalPackageCacheEventListener[0]);
        }
        for (ILocalPackageCacheEventListener listener : targets) {
            try {
                listener.onLocalPackageCacheUpdated();
            } catch (Exception e) {
                Log.e(TAG, "onLocalPackageCacheUpdated failed: " + e.getMessage(), e);
            }
        }
    }

    private static void collectTpms(DiagnosticPackageMenuNode node, boolean inTpmsFolder, List<DiagnosticPackageInfo> result) {
        // Nodes of type 1 are packages, as setTree and onPMGetPackageInfo create them; any other
        // type is a folder whose children are walked.
        if (node.getType() == 1) {
            if (inTpmsFolder && node.getPackageInfo() != null) {
                result.add(node.getPackageInfo());
            }
            return;
        }
        // Once inside a "TPMS" folder, named in any case, every package below it counts:
        // "/TPMS/Europe/P1" is collected.
        boolean tpms = inTpmsFolder || TPMS_FOLDER.equalsIgnoreCase(node.getText());
        if (node.getChildren() != null) {
            for (DiagnosticPackageMenuNode child : node.getChildren()) {
                collectTpms(child, tpms, result);
            }
        }
    }

    private static boolean removePackage(DiagnosticPackageMenuNode node, String applicationId) {
        if (node.getChildren() == null) {
            return false;
        }
        boolean removed = false;
        Iterator<DiagnosticPackageMenuNode> iterator = node.getChildren().iterator();
        while (iterator.hasNext()) {
            DiagnosticPackageMenuNode child = iterator.next();
            if (child.getType() == 1) {
                // Every matching package anywhere in the tree is removed; folders left empty stay
                // in place.
                if (child.getPackageInfo() != null && applicationId.equals(child.getPackageInfo().getApplicationId())) {
                    iterator.remove();
                    removed = true;
                }
            } else if (removePackage(child, applicationId)) {
                removed = true;
            }
        }
        return removed;
    }

    /**
     * The folder node of a menu path ("/Cars/Asia"), made where missing; names match ignoring case.
     */
    private static DiagnosticPackageMenuNode findOrAddFolder(DiagnosticPackageMenuNode root, String menuPath) {
        DiagnosticPackageMenuNode folder = root;
        String path = "";
        // "/Cars/Asia" splits into "", "Cars" and "Asia"; the empty part is skipped, and path
        // grows to "/Cars", then "/Cars/Asia".
        for (String name : menuPath.split("/")) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            path += "/" + name;
            DiagnosticPackageMenuNode next = null;
            for (DiagnosticPackageMenuNode child : folder.getChildren()) {
                // Folders match on the full path ignoring case, not on the display text.
                if (child.getType() == 0 && path.equalsIgnoreCase(child.getPath())) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                next = new DiagnosticPackageMenuNode();
                next.setPath(path);
                next.setText(name);
                next.setType((byte) 0);
                next.setParent(folder);
                next.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                folder.getChildren().add(next);
            }
            folder = next;
            // An existing folder found without a child list gets one, so the next step and the
            // caller can add to it.
            if (folder.getChildren() == null) {
                folder.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
            }
        }
        return folder;
    }
}
