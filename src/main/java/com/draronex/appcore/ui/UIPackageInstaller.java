/*
 * Installs UI packages delivered as zip archives into the app's UI directory and records the
 * newest one in the application settings. prepareUIPackage looks for zips in the internal UI
 * directory and turns to the external-storage directory only when none are found there. It
 * installs each zip, deletes it, and then removes every package directory except the newest.
 * install unzips the archive and calls updateUIPackageInformation, which parses the newest
 * directory's manifest.json into a UIPackage with its path set and persists it. When unzipping or
 * parsing fails, install keeps only the directory recorded in settings and returns false.
 */
package com.draronex.appcore.ui;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UIPackage;

import java.io.File;
import java.io.FileFilter;

public class UIPackageInstaller {


    private Context context;
    private String uiBaseDir;
    private ApplicationSettings applicationSettings;

    public UIPackageInstaller(Context context, ApplicationSettings applicationSettings) {
        this.context = context;
        this.uiBaseDir = UIPackageFileManager.getUIDir(context);
        this.applicationSettings=applicationSettings;
    }

    public Context getContext() {
        return context;
    }

    public String getUiBaseDir() {
        return uiBaseDir;
    }

    /**
     * 安装待安装的UI包，并清理旧的UI包目录
     */
    public void prepareUIPackage() {
        File[] files = FileUtils.findFiles(uiBaseDir, null, "zip");
        String uiBaseDirExtern = null;
        if (files == null || files.length == 0) {
            uiBaseDirExtern = UIPackageFileManager.getUIDirFromExternalStorage(context);
            File file = new File(uiBaseDirExtern);
            if (!file.exists()) {
                // 若不存在，则表示外部存储中没有UI包
                return;
            } else {
                files = FileUtils.findFiles(uiBaseDirExtern, null, "zip");
                if (files == null || files.length == 0) {
                    return;
                }
            }
        }
        // 需要刷新UI
        for (File item : files) {
            install(item.getPath());
            FileUtils.deleteFile(item.getPath());
        }


        // 清理历史的UI包
        File[] uiPackages = UIPackageFileManager.getAllUIPackageDir(uiBaseDir);
        // Cleanup runs only when more than one package directory exists, and the kept directory is
        // matched by exact path string against getNewestUIDir.
        if (uiPackages != null && uiPackages.length > 1) {
            String maxUIDirName = UIPackageFileManager.getNewestUIDir(uiBaseDir);
            for (File item : uiPackages) {
                if (item.getPath().equals(maxUIDirName)) {
                    continue;
                }
                FileUtils.deleteDirectory(item.getPath());
            }
        }
    }

    /**
     * 安装UI包
     *
     * @param path UI包路径（不需要解压）
     */
    public boolean install(String path) {
        try {
            // The base directory is the unzip target, so it is created first when missing.
            if (!FileUtils.fileExists(uiBaseDir)) {
                FileUtils.createDir(uiBaseDir);
            }
            // 解压
            try {
                ZipUtils.unzipFile(path, uiBaseDir);
                // 更新UI包的info（供UI请求）
                updateUIPackageInformation();
            } catch (Exception ex) {
                // 安装失败时只保留当前使用的UI包目录
                try {
                    UIPackage uiPackage = applicationSettings.getUIPackage();
                    if (uiPackage == null)
                    {
                        // With no package recorded in settings, the whole base directory is
                        // deleted, including any earlier packages.
                        FileUtils.deleteDirectory(uiBaseDir);
                    } else {
                        File filedir = new File(uiBaseDir);
                        // Only directories are listed, so plain files in the base directory are
                        // left in place.
                        File[] files = filedir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isDirectory();
                            }
                        });
                        if (files != null && files.length > 0) {
                            for (File temp : files) {
                                if (!temp.getPath().equals(uiPackage.getPath())) {
                                    FileUtils.deleteDirectory(temp.getAbsolutePath());
                                }
                            }
                        }
                    }
                } catch (Exception inex) {
                    inex.printStackTrace();
                    return false;
                }
                return false;
            }
            // 删除原UI包文件
            try {
                // A failure to delete the archive does not change the successful result.
                FileUtils.delete(path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 卸载UI包
     */
    public boolean uninstall(int publishTag) {
        // publishTag is used as the version code to find the directory. An empty result returns
        // false; otherwise the result of deleteDirectory is returned.
        String uiDir = UIPackageFileManager.getUIPackageDirByVersionCode(uiBaseDir, publishTag);
        if (!TextUtils.isEmpty(uiDir)) {
            return FileUtils.deleteDirectory(uiDir);
        }
        return false;
    }

    /**
     * 安装新的UI包后需要将信息持久化
     */
    private void updateUIPackageInformation() {
        String newestUIDir = UIPackageFileManager.getNewestUIDir(uiBaseDir);
        if (TextUtils.isEmpty(newestUIDir)) {
            return;
        }
        String uiPackageInfoPath = null;
        // Both "/ui/v2/" and "/ui/v2" resolve to "/ui/v2/manifest.json".
        if (newestUIDir.endsWith("/")) {
            uiPackageInfoPath = newestUIDir + "manifest.json";
        } else {
            uiPackageInfoPath = newestUIDir + "/manifest.json";
        }
        File uiPackageInfoFile = new File(uiPackageInfoPath);
        // A missing or empty manifest leaves the settings unchanged, and install still reports
        // success.
        if (!uiPackageInfoFile.exists()) {
            return;
        }
        String jsonText = FileUtils.readAllText(uiPackageInfoFile, "UTF-8");
        if (TextUtils.isEmpty(jsonText)) {
            return;
        }
        try {
            UIPackage uiPackage = JSON.parseObject(jsonText, UIPackage.class);
            if (uiPackage != null) {
                uiPackage.setPath(newestUIDir);
                applicationSettings.getApplicationProfile(false).setUiPackage(uiPackage);
                applicationSettings.persist();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The parse error is wrapped so that install's catch treats it as a failed
            // installation.
            throw new RuntimeException(ex);
        }
    }
}
