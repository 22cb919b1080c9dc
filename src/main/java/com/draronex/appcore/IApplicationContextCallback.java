/*
 * Combines the callback interfaces of many other components into one type, so a single listener
 * object can receive all their events. DraronexService hands such a listener to
 * ApplicationContext.addApplicationContextListener.
 */
package com.draronex.appcore;

import com.draronex.appcore.app.IAppDownloadAndInstallListener;
import com.draronex.appcore.battery.IElectricQuantityListener;
import com.draronex.appcore.device.attribute.ScreenShineListion;
import com.draronex.appcore.diagnosis.IDiagnosticToFrontEndCallback;
import com.draronex.appcore.ecudata.IECUDataManagerEventListener;
import com.draronex.appcore.ibm.IDMManager;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.session.ApplicationUpdater;
import com.draronex.appcore.session.DiagnosticPackageUpdater;
import com.draronex.appcore.session.LocationReporter;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.session.ProfileSyncManager;
import com.draronex.appcore.session.SessionManager;
import com.draronex.appcore.session.UIPackageUpdater;
import com.draronex.appcore.vdi.IBindVdiResult;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageManagerCallbacks;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;
import com.draronex.legacycore.LegacyVCIDevice;

/**
 * Declares nothing of its own. An implementer must supply every abstract method of each extended
 * interface, so adding one to this list changes what all implementers must provide.
 */
public interface IApplicationContextCallback
        extends SessionManager.ISessionManagerCallback,
        ProfileSyncManager.IProfileSyncCallback,
        ApplicationUpdater.IApplicationUpdaterCallback,
        UIPackageUpdater.IUIPackageUpdaterCallback,
        DiagnosticPackageUpdater.IDiagnosticPackageUpdaterCallback,
        IDiagnosticPackageManagerCallbacks, IServiceClientNotify, IDummyServiceClientNotify,
        DiagnosticPackageUpdaterManager.IDiagnosticPackageUpdaterManagerCallback,
        LegacyVCIDevice.ILegacyVCIDeviceCallback,
        IDiagnosticToFrontEndCallback,
        MaintainDocManager.IMaintainDocCallback,
        IAppDownloadAndInstallListener,
        LocalPackageManager.ILocalPackageManageListener,
        BluetoothWatcher.IBluetoothStateListener,
        LocationReporter.IReportLocationCallback,
        IECUDataManagerEventListener,
        IElectricQuantityListener,
        IDMManager.INoticeQueryIbm,
        IBindVdiResult,
        ScreenShineListion {

}
