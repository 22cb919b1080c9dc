/*
 * Keeps one legacy VCI channel per transport for VCIDetector by overriding its detect hooks:
 * serial tty, Bluetooth (also used for BLE), USB, Wi-Fi socket and VDI socket. Each hook runs
 * under a lock on the class object and builds its channel lazily from ApplicationSettings or
 * system state. It registers itself as the channel's state listener and mostly returns the channel
 * only when it is, or has just been, opened. When a channel reports closed, onVCIChannelClosed
 * drops the listener and the cached reference so the next detection builds it afresh.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;
import com.draronex.diagnostic.fwcom.socket.SocketService;
import com.draronex.diagnostic.fwcom.vci.IVCIChannelStateListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.diagnostic.fwcom.wifi.WifiHelper;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;

// This an integration of different vci detector.
public class LegacyVCIDetector extends VCIDetector implements
        IVCIChannelStateListener {

    private static final String TAG = "LegacyVCIDetector";
    private static final int BLUETOOTH_DETECT_INTERVAL = 5000;

    /**
     * Port types are added only when the VCI is not integrated. In that case 32, 2 and 16 are
     * always added, 8 unless the device type is Wild, and 4 only when getBleVCI is TRUE.
     * Boolean.TRUE.equals treats a null BLE flag as false.
     */
    public LegacyVCIDetector(Context context, ApplicationSettings settings) {
        super(context, 0);
        this.applicationSettings = settings;
        boolean isBleVci = Boolean.TRUE.equals(settings.getModelProfile().getBleVCI());
        if (!DeviceCompat.isVCIIntegrated(context)) {
            addSupportPort(32);
            addSupportPort(2);
            if (DeviceCompat.getDeviceType(context) != DeviceCompat.DeviceType.Wild)
                addSupportPort(8);
            addSupportPort(16);
            if (isBleVci)
                addSupportPort(4);
        }
    }

    private ApplicationSettings applicationSettings;

    /**
     * Read from MyExport's static field, so every channel and detector sees the same state.
     */
    public ConnectState getConnectState() {
        return MyExport.connectState;
    }

    private TtyLegacyVCIChannel ttyChannel;
    private BluetoothLegacyVCIChannel bluetoothChannel;
    private USBLegacyVCIChannel usbChannel;
    private VDISocketLegacyVCIChannel vdisocketChannel = null;
    private SocketLegacyVCIChannel socketChannel = null;


    @Override
    protected VCIChannelImpl doTtyDetect(String deviceName) {
        // Locking on the class object serializes all five detect hooks across every detector
        // instance, since doBLEDetect goes through doBTDetect.
        synchronized (LegacyVCIDetector.class) {
            if (ttyChannel == null) {
                // A custom serial port in the model profile takes precedence; if it and the
                // builder's tty parameter are both empty, no channel is built and null is
                // returned.
                String customPort = applicationSettings.getModelProfile().getCustomSerialPort();
                if (TextUtils.isEmpty(customPort)) {
                    customPort = LegacyVCIChannelParameterBuilder.getTtyParameter(
                            this.getContext());
                    if (TextUtils.isEmpty(customPort))
                        return null;
                }
                Log.d(TAG, ">>>>>>>>>>doTtyDetect:" + customPort);
                if (TextUtils.isEmpty(customPort))
                    return null;
                ttyChannel = new TtyLegacyVCIChannel(this.getContext(),
                        customPort);
                // Both options come from the model profile reached through
                // getApplicationProfile(false).
                ttyChannel.setSupportRebootVci(applicationSettings
                        .getApplicationProfile(false).getModelProfile()
                        .getSupportRebootVic());
                ttyChannel.setVCIIntegrated(applicationSettings
                        .getApplicationProfile(false).getModelProfile()
                        .getVciIntegrated());
                ttyChannel.addStateListener(this);
            }

            // The first call opens the channel. Later calls on an open channel select comm 1 and
            // rerun availability initialization, returning null on failure but keeping the channel
            // cached.
            if (!ttyChannel.isOpened()) {
                if (ttyChannel.open()) {
                    return ttyChannel;
                }
            } else {
                MyExport.setComm(1);
                if (ttyChannel.initializeVCIForDetectingAvailable()) {
                    return ttyChannel;
                }
            }
            return null;
        }
    }

    @Override
    protected VCIChannelImpl doBTDetect(String parameter) {
        synchronized (LegacyVCIDetector.class) {
            if (bluetoothChannel == null) {
                String bluetoothChannelName = LegacyVCIChannelParameterBuilder
                        .getBluetoothParameter(this.getContext(),
                                applicationSettings);
                // An empty Bluetooth name means no device is configured, so nothing is built.
                if (TextUtils.isEmpty(bluetoothChannelName)) {
                    return null;
                }

                bluetoothChannel = new BluetoothLegacyVCIChannel(
                        this.getContext(), bluetoothChannelName);

                Boolean isSupportBle = applicationSettings.getModelProfile()
                        .getBleVCI();
                // A null BLE flag is treated as false.
                if (isSupportBle == null) {
                    isSupportBle = false;
                }
                bluetoothChannel.supportBle(isSupportBle);
                bluetoothChannel.addStateListener(this);
            } else {
                // when bluetoothChannel not null & device changed
                String bluetoothChannelName = LegacyVCIChannelParameterBuilder
                        .getBluetoothParameter(this.getContext(),
                                applicationSettings);
                if (!TextUtils.isEmpty(bluetoothChannelName)) {
                    try {
                        // If the configured name changed: an open channel is closed and replaced
                        // by a new one under the new name, while a closed channel is renamed in
                        // place so its next open targets the new device.
                        if (!bluetoothChannelName.equals(bluetoothChannel
                                .getName())) {
                            if (bluetoothChannel.isOpened()) {
                                bluetoothChannel.close();
                                bluetoothChannel = null;
                                bluetoothChannel = new BluetoothLegacyVCIChannel(
                                        this.getContext(), bluetoothChannelName);
                                bluetoothChannel.addStateListener(this);
                            } else {
                                bluetoothChannel.setName(bluetoothChannelName);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }

            if (bluetoothChannel == null)
                return null;
            // Unlike the tty path, an already open Bluetooth channel is returned without
            // reselecting a comm or rechecking availability.
            if (!bluetoothChannel.isOpened()) {
                if (bluetoothChannel.open()) {
                    return bluetoothChannel;
                } else {
                    return null;
                }

            } else {
                return bluetoothChannel;
            }
        }
    }

    @Override
    protected VCIChannelImpl doBLEDetect(String parameter) {
        return doBTDetect(parameter);
    }


    @Override
    protected VCIChannelImpl doUSBDetect(String parameter) {
        synchronized (LegacyVCIDetector.class) {
            UsbDevice vciUsbDevice = UsbDeviceManager.getInstance()
                    .getUsbDevice();
            if (vciUsbDevice == null) {
                Log.e("---->", ">>>>>>>>> The usb not connected  ");
                return null;
            }

            // Both a non-null device and hasUsbDevice are required before the device is inspected.
            if (!UsbDeviceManager.getInstance().hasUsbDevice())
                return null;

            // Only vendor 0x0483, product 0x5740 with device subclass 2 is accepted; any other
            // device returns null.
            if (vciUsbDevice.getVendorId() == 0x0483
                    && vciUsbDevice.getProductId() == 0x5740) {
                if (vciUsbDevice.getDeviceSubclass() != 2)
                    return null;

                if (usbChannel == null) {
                    usbChannel = new USBLegacyVCIChannel(this.getContext(),
                            parameter);
                    usbChannel.addStateListener(this);
                }

                // A failed open drops the cached channel so the next call builds a new one; an
                // open channel selects comm 3 and is returned.
                if (!usbChannel.isOpened()) {
                    if (usbChannel.open()) {
                        return usbChannel;
                    } else {
                        usbChannel = null;
                        return null;
                    }
                } else {
                    MyExport.setComm(3);
                    return usbChannel;
                }

            } else
                return null;

        }
    }

    @Override
    protected VCIChannelImpl doSockDetectEx(String parameter) {
        synchronized (LegacyVCIDetector.class) {
            if (socketChannel == null) {

                // The passed parameter is replaced by the VCI IP from WifiHelper with port 9999
                // appended, e.g. "host:9999"; an empty IP stops detection.
                WifiHelper helper = new WifiHelper(this.getContext());

                String ip = helper.getVciIp();

                if (TextUtils.isEmpty(ip)) {
                    Log.d(TAG, ">>>>IP address error");
                    return null;
                }

                parameter = ip + ":9999";
                socketChannel = new SocketLegacyVCIChannel(this.getContext(),
                        parameter);
                // Download is always ignored for this channel, whereas the VDI channel takes the
                // setting from the model profile.
                socketChannel.setIgnoreDownloadVci(true);
                socketChannel.addStateListener(this);
            }

            if (!socketChannel.isOpened()) {
                if (socketChannel.open()) {
                    return socketChannel;
                } else {
                    socketChannel = null;
                    return null;
                }
            } else {
                MyExport.setComm(6);
                return socketChannel;
            }

        }
    }

    @Override
    protected VCIChannelImpl doVDISockDetect(String parameter) {
        synchronized (LegacyVCIDetector.class) {
            if (vdisocketChannel == null) {
                // Detection is skipped unless SocketService reports more than one network
                // interface.
                if (SocketService.getInstance().getNetworkInterfaces() <= 1) {
                    Log.e(TAG, "网卡不支持socket");
                    return null;
                }

                // An IP from the stored broadcast response overrides the passed parameter and uses
                // port 2021. Otherwise the parameter itself must be non-empty and contain a colon.
                BroadcastResponse response = applicationSettings.getUserProfile().getBocshResponse();
                if (response != null && !TextUtils.isEmpty(response.getIp()))
                    parameter = response.getIp() + ":2021";
                if (TextUtils.isEmpty(parameter) || !parameter.contains(":")) {
                    return null;
                }
                vdisocketChannel = new VDISocketLegacyVCIChannel(
                        this.getContext(), parameter);
                vdisocketChannel.setIgnoreDownloadVci(this.applicationSettings
                        .getModelProfile().getIgnoreDownloadVci());
                vdisocketChannel.addStateListener(this);
            }

            // On failure the cached channel is dropped; an already open channel selects comm 4 and
            // is returned.
            if (!vdisocketChannel.isOpened()) {
                if (vdisocketChannel.open()) {
                    return vdisocketChannel;
                } else {
                    vdisocketChannel = null;
                    return null;
                }
            } else {
                MyExport.setComm(4);
                return vdisocketChannel;
            }

        }
    }

    /**
     * Opening needs no action; detection returns the channel directly.
     */
    @Override
    public void onVCIChannelOpened(VCIChannelImpl channel) {
    }

    // When a Bluetooth channel is closed, detection of it continues.
    @Override
    public void onVCIChannelClosed(VCIChannelImpl channel,
                                   VCIDevice.ChannelCloseReason reason) {
        // Bluetooth is tested before Tty because BluetoothLegacyVCIChannel extends
        // TtyLegacyVCIChannel. Every channel stops being listened to and its reference is cleared
        // so the next detection rebuilds it.
        this.vciDetached(channel.getChannelType());
        if (channel instanceof BluetoothLegacyVCIChannel) {
            channel.removeStateListener(this);
            bluetoothChannel = null;
            bluetoothAvailable(); // For continue detect bluetooth.
        } else if (channel instanceof USBLegacyVCIChannel) {
            channel.removeStateListener(this);
            usbChannel = null;
        } else if (channel instanceof SocketLegacyVCIChannel) {
            channel.removeStateListener(this);
            socketChannel = null;
        } else if (channel instanceof TtyLegacyVCIChannel) {
            channel.removeStateListener(this);
            ttyChannel = null;
        }
    }


}
