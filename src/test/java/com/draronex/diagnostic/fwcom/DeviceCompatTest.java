package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCompatTest {

    @Test
    public void isActivatedRefusesADeviceThatIsNotActivated() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        assertFalse(DeviceCompat.isActivated(app));

        // what a sign-in leaves (ids, no activation) does not count
        DeviceCompat.setDeviceID(app, "C100");
        DeviceCompat.setSerialNo(app, "SN100");
        assertEquals("C100", DeviceCompat.getDeviceID(app));
        assertFalse(DeviceCompat.isActivated(app));
        Settings.System.putInt(cr, "draronex_isactivated", 0);
        assertFalse(DeviceCompat.isActivated(app));

        // nor does the flag without the client id that activation writes with it
        DeviceCompat.setDeviceID(app, "");
        Settings.System.putInt(cr, "draronex_isactivated", 1);
        assertFalse(DeviceCompat.isActivated(app));

        // an ordinary device (no vendor service) is a Wild one
        assertEquals(DeviceCompat.DeviceType.Wild, DeviceCompat.getDeviceType(app));
        assertEquals("H6DPHONE", DeviceCompat.getApplicationModel(app));
    }
}
