package com.peldatix;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.SyncObject;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.wifi.WifiInformation;
import com.draronex.settings.UIPackage;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class DiagnosticApplicationPlugin extends CordovaPlugin
    implements IDiagnosticApplicationPlugin, INetworkStateWatcherCallback {

  public CordovaInterface myCordova;
  public static ApplicationContext applicationContext;
  private CallbackContext eventCallbackContext;
  private MainThreadHandler mainThreadHandler;
  private int bootMode = 0;



  private static final SyncObject downloadUIPackageSyncObject = new SyncObject();

  @Override
  public void checkUICompleted(StateResult<UIVersionModel> uiPackage) {

    if (uiPackage == null
        || uiPackage.code > 0
        || uiPackage.data == null) {
      processCheckUICompletedResult(20006, "download failed", false, "");

      UIPackage pkg = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
      if (uiPackage == null || pkg == null || TextUtils.isEmpty(pkg.getVersionName())) {
        installEmbededUI();
      } else {
        String embedVerString = applicationContext.getEmbededUIManager().getUIVserion();
        String pkgVersion = pkg.getVersionName();
        if (MiscUtils.numericVersionCompare(embedVerString, pkgVersion) > 0) {
          installEmbededUI();
        }
      }

      return;
    }

    if (TextUtils.isEmpty(uiPackage.data.url)) {
      processCheckUICompletedResult(20006, "download failed", false, "");
      return;
    }

    UIPackage uiPkg = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
    if (uiPkg != null) {
      if (MiscUtils.numericVersionCompare(uiPkg.getVersionName(), uiPackage.data.ver) >= 0) {

        String embedVerString = applicationContext.getEmbededUIManager().getUIVserion();
        String pkgVersion = uiPkg.getVersionName();
        if (MiscUtils.numericVersionCompare(embedVerString, pkgVersion) > 0) {
          installEmbededUI();
        }

        String path = getLocalNewestUI();
        if (eventCallbackContext != null && !TextUtils.isEmpty(path)) {
          processCheckUICompletedResult(0, "install ok", true, uiPkg.getPath());
          return;
        }
      } else {

        String embedVerString = applicationContext.getEmbededUIManager().getUIVserion();
        String pkgVersion = uiPackage.data.ver;
        if (MiscUtils.numericVersionCompare(embedVerString, pkgVersion) >= 0) {
          installEmbededUI();

          String path = getLocalNewestUI();
          if (eventCallbackContext != null && !TextUtils.isEmpty(path)) {
            processCheckUICompletedResult(0, "install ok", true, uiPkg.getPath());
            return;
          }
        }
      }
    }

    boolean needDownload = false;
    boolean needInstall = false;
    if (bootMode == 1) {
      needDownload = true;
      needInstall = true;
    } else if (uiPkg == null) {
      needDownload = true;
      needInstall = true;
    } else if (MiscUtils.numericVersionCompare(uiPkg.getVersionName(), uiPackage.data.ver) < 0) {
      needDownload = true;
    }

    if (!needDownload) {
      return;
    }

    final boolean finalNeedInstall = needInstall;
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        String url = uiPackage.data.url;
        DownloadParameter param = new DownloadParameter();
        param.setShowProgress(true);
        param.setServiceName("downloadAndInstallUI");
        param.setUrls(new String[]{url});
        param.setTargetDir(UIPackageFileManager.getUIDir(myCordova.getContext()));

        FileUtils.createDir(param.getTargetDir());

        MiscUtils.sleep(1500);
        applicationContext.getDownloadService().download(param);
        int error = 1;

        try {
          boolean b = downloadUIPackageSyncObject.tryLock();
          if (!b) {
            applicationContext.getDownloadService().cancel(url);
            if (eventCallbackContext != null) {
              processCheckUICompletedResult(10140, "lock failed", false, param.getTargetDir());
            }
            return;
          }

          // wait for the download service to report the result of the UI package download
          downloadUIPackageSyncObject.wait(120000);
          if (downloadUIPackageSyncObject != null) {
            if (downloadUIPackageSyncObject.getUserState() != null) {
              error = (int)downloadUIPackageSyncObject.getUserState();
            }
            downloadUIPackageSyncObject.unlock();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (error > 0) {
          if (eventCallbackContext != null) {
            processCheckUICompletedResult(20006, "download failed", false, param.getTargetDir());
          }
        } else {
          if (finalNeedInstall) {
            try {
              UIPackageInstaller installer = new UIPackageInstaller(
                  myCordova.getContext(),
                  applicationContext.getEnvironmentBuilder().getEnvironment().getSettings());

              String file = param.getTargetDir() + "/" + FileUtils.getFileName(url);

              int counter = 3;
              while (counter > 0 && !FileUtils.fileExists(file)) {
                --counter;
                try {
                  Thread.sleep(500);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              boolean result = false;
              if (FileUtils.fileExists(file)) {
                result = installer.install(file);
              }

              if (eventCallbackContext != null) {
                if (!result) {
                  processCheckUICompletedResult(10141, "install failed", false, param.getTargetDir());
                } else {
                  processCheckUICompletedResult(0, "install ok", true, param.getTargetDir());
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
              if (eventCallbackContext != null) {
                processCheckUICompletedResult(10141, "install failed", false, param.getTargetDir());
              }
            }
          }
        }
      }
    });
  }

  @Override
  public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notify) {
    switch (client.getName()) {
      case "DownloadServiceClient":
        DownloadNotification downloadNotify = (DownloadNotification)notify;
        sendDownloadProgressChangedEvent(downloadNotify);

        if (notify.getServiceName().equals("downloadAndInstallUI")) {
          SyncObject syncObject = downloadUIPackageSyncObject;
          if (syncObject != null) {
            boolean downloadEnded = ((DownloadNotification) notify).isCanceled()
                || ((DownloadNotification) notify).isHasError()
                || ((DownloadNotification) notify).getErrorCode() != 0
                || (((DownloadNotification) notify).getCurrentSize() >= ((DownloadNotification) notify).getTotalSize()
                && ((DownloadNotification) notify).getState().equals("END"));
            if (downloadEnded) {

              try {
                syncObject.tryLock();

                if (!((DownloadNotification) notify).isCanceled() && !((DownloadNotification) notify).isHasError()
                    || ((DownloadNotification) notify).getErrorCode() != 0) {
                  syncObject.setUserState(notify.getErrorCode());
                } else {
                  syncObject.setUserState(500);
                }

                syncObject.signAll();
                if (syncObject != null) {
                  syncObject.unlock();
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }
        }
        break;
      default:
        break;
    }


  }

  @Override
  public void onPMGetPackageInfo(DiagnosticPackageInfo info, DiagnosticPackageServiceNotification notify) {
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "LOCAL_PACKAGE_INFO";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    event.setCode(code);
    event.setData(info);
    event.setFrom("PackageManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onPMGetPackageTree(DiagnosticPackageMenuNode node, DiagnosticPackageServiceNotification notify) {
    Log.d("PluginCore", "get package tree.");
  }

  @Override
  public void onLocalPackageCacheUpdated() {
    if (!TextUtils.isEmpty(applicationContext.getLocalPackageCache().getCacheJson())) {
      postLocalPackageCacheUpdated(applicationContext.getLocalPackageCache().getCacheJson());
    }
  }

  private void postLocalPackageCacheUpdated(String json) {
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "LOCAL_PACKAGE_LIST";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    int dummy = 1234;
    event.setCode(code);
    event.setData(dummy);
    event.setFrom("PackageManager");

    // the placeholder is swapped for the raw JSON so it is not serialized as a string
    String temp = event.toString();
    temp = temp.replace(String.valueOf(dummy), json);
    retResult(temp, true);


    postLocalTPPackageModelInfo();
  }

  private void postLocalTPPackageModelInfo() {
    String json = applicationContext.getLocalPackageCache().getTpmsPackageInfoJson();
    if (TextUtils.isEmpty(json)) {
      return;
    }
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "LOCAL_TP_MODEL_INFO";
    int dummy = 1234;
    event.setCode(code);
    event.setData(dummy);
    event.setFrom("PackageManager");

    // the placeholder is swapped for the raw JSON so it is not serialized as a string
    String temp = event.toString();
    temp = temp.replace(String.valueOf(dummy), json);
    retResult(temp, true);
  }

  @Override
  public void onPMInstallCompleted(String packagePath, boolean result, int errorCode, String desc) {
    FileUtils.deleteFile(packagePath);
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "PACKAGE_INSTALL_RESULT";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    data.path= packagePath;
    data.success = result;
    data.errorCode = errorCode;
    data.errorText = desc;
    event.setCode(code);
    event.setData(data);
    event.setFrom("PackageManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onPMUninstallCompleted(String packagePath, boolean result, int errorCode, String desc) {
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String code = "PACKAGE_UNINSTALL_RESULT";
    JavascriptEvent.PackageInstallResult data = new JavascriptEvent.PackageInstallResult();
    data.path= packagePath;
    data.success = result;
    data.errorCode = errorCode;
    data.errorText = desc;
    event.setCode(code);
    event.setData(data);
    event.setFrom("PackageManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments e) {
    Log.d("PluginCore", "batch installation event " + e.getActionStatus() + " for " + e.getUri());
  }

  @Override
  public void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments e) {
    Log.d("PluginCore", "batch installation event " + e.getActionStatus() + " for " + e.getUri());

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("LocalPackageCopy");
    event.setData(e);
    event.setCode("BATCH_INSTALL_STATE");
    this.retResult(event.toString(), true);
  }

  @Override
  public void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments e) {
    Log.d("PluginCore", "batch installation event " + e.getActionStatus() + " for " + e.getUri());

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("LocalPackageCopy");
    event.setData(e);
    event.setCode("BATCH_INSTALL_STATE");
    this.retResult(event.toString(), true);
  }

  @Override
  public void updaterStateChange(DiagnosticPackageUpdaterManager.RemotePackageState state) {
    if (eventCallbackContext == null) {
      return;
    }

    JavascriptEvent event = new JavascriptEvent();
    String json = state == null ? null : state.toJsonString();
    String code = "UPGRADE_STATE_CHANGE";
    event.setCode(code);
    event.setData(json);
    event.setFrom("DiagnosticPackageUpdaterManager");
    retResult(event.toStringJson(), true);
  }

  @Override
  public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> items) {
    if (eventCallbackContext == null) {
      return;
    }
    String json = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(items);

    JavascriptEvent event = new JavascriptEvent();
    String code = "UPGRADE_STATES_CHANGE";
    event.setCode(code);
    event.setData(json);
    event.setFrom("DiagnosticPackageUpdaterManager");
    retResult(event.toStringJson(), true);
  }

  @Override
  public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> items) {
    if (eventCallbackContext == null) {
      return;
    }
    String json = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(items);

    JavascriptEvent event = new JavascriptEvent();
    String code = "UPGRADE_LIST_PREPARED";
    event.setCode(code);
    event.setData(json);
    event.setFrom("DiagnosticPackageUpdaterManager");
    retResult(event.toStringJson(), true);
  }

  @Override
  public void onDiagnosticMessageArrived(DiagnosticMessage davmMessage) {
    switch (davmMessage.getCode()) {
      case 0: {
        Log.i("PluginCore", ">> start <<");
        Message msg = mainThreadHandler.obtainMessage(5);
        mainThreadHandler.sendMessage(msg);
      }
      break;
      case 40:
        applicationContext.getIBMManager().selectIBMURI(davmMessage.getBody());
        break;
      case 14: {
        Log.i("PluginCore", ">> end <<");
        Message msg = mainThreadHandler.obtainMessage(6);
        mainThreadHandler.sendMessage(msg);
      }
      break;
      case 41: {
        // records are saved only, not forwarded to the page
        saveRecord(davmMessage);
        return;
      }
      default:
        break;
    }
    JavascriptEvent event = new JavascriptEvent();
    String code = "DIAGNOSTIC_DATA";
    event.setCode(code);
    event.setData(davmMessage);
    event.setFrom("Davm");
    retResult(event.toString(), true);
  }

  @Override
  public void onDiagnosticUserMessageArrived(int type, int code, byte[] data) {
    String value = "";
    switch (code) {
      case 1:
        try {
          value = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
          e.printStackTrace();
        }
        processDiagnosticUserMessageForDiagnosticPath(value);
        break;
      case 2:
        processDiagnosticUserMessageForScanningVinBegin();
        break;
      case 3: {
        applicationContext.getDiagnosticPackageRunner().forceStop();
        try {
          value =  new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
          e.printStackTrace();
        }
        processDiagnosticUserMessageForScanningVinEnd(value);
      }
      break;
      case 4:
        try {
          value = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
          e.printStackTrace();
        }
        processDiagnosticUserMessageForVinDetail(value);
        break;
      case 5:
        processDiagnosticUserMessageForSelfTestResult((int)data[0], data[1] == (byte)1);
        break;
      case 6:
        processDiagnosticUserMessageForSelfTestResultNew(new String(data));
        break;
      default:
        break;
    }
  }

  @Override
  public void onWifiStateChanged(int wifiState) {
    JavascriptEvent event = new JavascriptEvent();
    event.setCode("WIFI_STATE");
    event.setData(wifiState);
    event.setFrom("WifiManager");
    retResult(event.toString(), true);
  }

  @Override
  public void onWifiScanResult(List<WifiInformation> networks) {
    JavascriptEvent event = new JavascriptEvent();
    event.setCode("WIFI_SCAN_RESULT");
    event.setData(networks);
    event.setFrom("WifiManager");
    retResult(event.toString(), true);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    myCordova.startActivityForResult(this, intent, requestCode);
  }

  @Override
  public void onDataStreamPlayNotify(DataStreamPlayerNotification notification) {

    JavascriptEvent.DataStreamPlayerState data = new JavascriptEvent.DataStreamPlayerState();

    switch (notification.getState()) {
      case "START":
        data.optCode = "START";
        break;
      case "FRAME":
        data.optCode = "FRAME";
        break;
      case "STOP":
        data.optCode = "STOP";
        break;
    }

    data.state = true;
    data.notification = notification;
    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("DataStreamPlayer");
    event.setData(data);
    event.setCode("DATA_STREAM_PLAYER_STATE");

    Log.d("PluginCore",
        "C/T: " + data.notification.getCurrentFrameIndex() + "/" + data.notification.getFrameCount()
        + ", ErrorCode: " + data.notification.getErrorCode() + ", OptCode: " + data.optCode);

    retResult(event.toString(), true);
  }

  @Override
  public void onVINDatabaseInstalled(String nodeCode, String path, Exception e, int result) {
    applicationContext.getVinDatabaseManager().getInstaller().stop();
    applicationContext.getVinDatabaseManager().getInstaller().setListener(null);

    JavascriptEvent.VINDatabaseState data = new JavascriptEvent.VINDatabaseState();
    data.optCode = "INSTALL";
    data.optStat = "END";
    data.state = result == 0;

    if (e != null) {
      Log.d("PluginCore", String.valueOf(e.getMessage()));
      e.printStackTrace();
    }

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("VINDatabase");
    event.setData(data);
    event.setCode("VIN_DATABASE_STATE");
    retResult(event.toString(), true);
  }

  @Override
  public void onPrintSuccess(String pdfPath) {
    JavascriptEvent.PrintPdfState data = new JavascriptEvent.PrintPdfState();
    data.state = true;
    data.filePath = pdfPath;

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("PdfPrinter");
    event.setData(data);
    event.setCode("PRINT_PDF_RESULT");
    retResult(event.toString(), true);
  }

  @Override
  public void onPrintFailed() {
    JavascriptEvent.PrintPdfState data = new JavascriptEvent.PrintPdfState();
    data.state = false;
    data.filePath = null;

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("PdfPrinter");
    event.setData(data);
    event.setCode("PRINT_PDF_RESULT");
    retResult(event.toString(), true);
  }

  @Override
  public void onDownloadTaskCompleted(DownloaderBase downloadTask) {

    JavascriptEvent.UserDownloadState data = new JavascriptEvent.UserDownloadState();

    data.canceled = downloadTask.isCanceled();
    data.canceledNum = downloadTask.getCancelledNum();
    data.currentSize = 0;
    data.errorCode = 0;
    data.failedNum = downloadTask.getFailedNum();
    data.hasError = false;
    data.state = "TASK_END";
    data.successNum = downloadTask.getCompletedNum();
    data.totalSize = 0;
    data.url = null;

    JavascriptEvent event = new JavascriptEvent();
    event.setFrom("UserDefinedDownload");
    event.setData(data);
    event.setCode("USER_DOWNLOAD_STATE");
    retResult(event.toString(), true);

  }
}
