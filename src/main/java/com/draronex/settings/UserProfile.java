package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.diagnosis.PtInfoProcessor;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * User profile
 * The user's part of the profile: language, unit, identity and the Bluetooth VCI choice. The web
 * page reads and replaces it through the plugin's get/setApplicationProfile.
 */
public final class UserProfile
        implements Serializable {

    /**
     * Changed since loaded or saved
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean changed;
    private String culture;
    /**
     * Culture before the last change
     */
    private String preCulture;
    private String unit;
    private String deviceID;
    private String serialNo;
    private String vciSerialNo;
    private String model;
    private String accountName;
    private String nickName;
    private String tel;
    /**
     * Name of the chosen Bluetooth device
     */
    private String checkBluetooth;
    /**
     * Last Bluetooth device used
     */
    private FavouriteBluetoothDevice lastBluetoothDevice;
    private FavouriteBluetoothDevice[] favouriteBluetoothDevices;
    /**
     * Download and install new diagnostic packages by itself
     */
    private boolean autoDownloadAndInstallAvailableNewPackages;
    /**
     * VDI broadcast response
     */
    private BroadcastResponse bocshResponse;
    private int networkCardNumbers;

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getPreCulture() {
        return preCulture;
    }

    public void setPreCulture(String preCulture) {
        this.preCulture = preCulture;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getVciSerialNo() {
        return vciSerialNo;
    }

    public void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getCheckBluetooth() {
        return checkBluetooth;
    }

    public void setCheckBluetooth(String checkBluetooth) {
        this.checkBluetooth = checkBluetooth;
    }

    public FavouriteBluetoothDevice getLastBluetoothDevice() {
        return lastBluetoothDevice;
    }

    public void setLastBluetoothDevice(FavouriteBluetoothDevice lastBluetoothDevice) {
        this.lastBluetoothDevice = lastBluetoothDevice;
    }

    /**
     * Makes (a copy of) the favourite with this MAC the last device; a copy, so the JSON the page
     * gets holds the device itself rather than a "$ref" to the favourite. A MAC that no favourite
     * holds keeps the last device when it has that MAC, else becomes a new last device named by
     * its MAC.
     */
    public void setLastBluetoothDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        if (favouriteBluetoothDevices != null) {
            for (FavouriteBluetoothDevice item : favouriteBluetoothDevices) {
                if (item != null && mac.equalsIgnoreCase(item.getMac())) {
                    lastBluetoothDevice = new FavouriteBluetoothDevice();
                    lastBluetoothDevice.setName(item.getName());
                    lastBluetoothDevice.setMac(item.getMac());
                    return;
                }
            }
        }
        if (lastBluetoothDevice != null && mac.equalsIgnoreCase(lastBluetoothDevice.getMac())) {
            return;
        }
        FavouriteBluetoothDevice device = new FavouriteBluetoothDevice();
        device.setName(mac);
        device.setMac(mac);
        lastBluetoothDevice = device;
    }

    public FavouriteBluetoothDevice[] getFavouriteBluetoothDevices() {
        return favouriteBluetoothDevices;
    }

    public void setFavouriteBluetoothDevices(FavouriteBluetoothDevice[] favouriteBluetoothDevices) {
        this.favouriteBluetoothDevices = favouriteBluetoothDevices;
    }

    /**
     * Adds a device to the favourites; a device whose MAC is already listed replaces that entry,
     * so calling this for every bonded device again keeps one entry per MAC.
     */
    public void addFavouriteBluetoothDevice(FavouriteBluetoothDevice device) {
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            return;
        }
        List<FavouriteBluetoothDevice> devices = new ArrayList<>();
        if (favouriteBluetoothDevices != null) {
            for (FavouriteBluetoothDevice item : favouriteBluetoothDevices) {
                if (item != null && !device.getMac().equalsIgnoreCase(item.getMac())) {
                    devices.add(item);
                }
            }
        }
        devices.add(device);
        favouriteBluetoothDevices = devices.toArray(new FavouriteBluetoothDevice[0]);
        changed = true;
    }

    public boolean isAutoDownloadAndInstallAvailableNewPackages() {
        return autoDownloadAndInstallAvailableNewPackages;
    }

    public void setAutoDownloadAndInstallAvailableNewPackages(boolean autoDownloadAndInstallAvailableNewPackages) {
        this.autoDownloadAndInstallAvailableNewPackages = autoDownloadAndInstallAvailableNewPackages;
    }

    public BroadcastResponse getBocshResponse() {
        return bocshResponse;
    }

    public void setBocshResponse(BroadcastResponse bocshResponse) {
        this.bocshResponse = bocshResponse;
    }

    public int getNetworkCardNumbers() {
        return networkCardNumbers;
    }

    /**
     * Sets the number of network cards (computed on each read of the user profile by ApplicationSettings)
     */
    public void seNetworkCardNumbers(int networkCardNumbers) {
        this.networkCardNumbers = networkCardNumbers;
    }

    /**
     * The expert login type lives for this run only; it is what the diagnosis engine is told
     * when it asks for the user type.
     */
    public static void setExpertTypeTemp(int expertType) {
        PtInfoProcessor.setExpertType(expertType);
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Upgrades a profile
     * Fills each null value of userProfile from defaultProfile. Returns true when one was filled;
     * false and no change when either argument is null.
     */
    public static boolean upgrade(
            UserProfile defaultProfile,
            UserProfile userProfile
    ) {
        if (defaultProfile == null || userProfile == null) {
            return false;
        }
        boolean replaced = false;
        if (userProfile.culture == null && defaultProfile.culture != null) {
            userProfile.culture = defaultProfile.culture;
            replaced = true;
        }
        if (userProfile.unit == null && defaultProfile.unit != null) {
            userProfile.unit = defaultProfile.unit;
            replaced = true;
        }
        if (userProfile.deviceID == null && defaultProfile.deviceID != null) {
            userProfile.deviceID = defaultProfile.deviceID;
            replaced = true;
        }
        if (userProfile.serialNo == null && defaultProfile.serialNo != null) {
            userProfile.serialNo = defaultProfile.serialNo;
            replaced = true;
        }
        if (userProfile.model == null && defaultProfile.model != null) {
            userProfile.model = defaultProfile.model;
            replaced = true;
        }
        if (userProfile.bocshResponse == null && defaultProfile.bocshResponse != null) {
            userProfile.bocshResponse = defaultProfile.bocshResponse;
            replaced = true;
        }
        return replaced;
    }

    /**
     * A favourite Bluetooth device
     */
    public static class FavouriteBluetoothDevice
            implements Serializable {
        private String name;
        private String mac;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }
    }
}
