package com.draronex.legacycore;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;
import com.ralmezo.platform.MyExport;

import java.io.File;

/**
 * Builds the connect parameters of the legacy VCI channels from the device and the settings.
 */
public class LegacyVCIChannelParameterBuilder {

    /**
     * The serial port of a VCI built into the device: the first port of the model profile's tty
     * list that exists, as "port|parity" (e.g. "/dev/ttyS1|NONE"). Null when the VCI is not built
     * in or no listed port exists.
     */
    public static String getTtyParameter(Context context) {
        if (!DeviceCompat.isVCIIntegrated(context))
            return null;

        String[] ttys = ApplicationSettings.getInstance(context).getModelProfile().getTtys();
        if (ttys == null)
            return null;

        for (String tty : ttys) {
            if (tty != null && new File(tty).exists())
                return tty + "|" + MyExport.TTY_PARITY_NONE;
        }
        return null;
    }

    /**
     * The MAC address of the Bluetooth VCI the user chose last, null when none was chosen.
     */
    public static String getBluetoothParameter(Context context, ApplicationSettings settings) {
        UserProfile.FavouriteBluetoothDevice device = settings.getUserProfile().getLastBluetoothDevice();
        if (device == null)
            return null;
        return device.getMac();
    }
}
