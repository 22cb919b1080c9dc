/*
 * Checks that the UI archive bundled with the app is released to a zip file, installed from there,
 * and removed after a successful install. It also checks that settings then record the newest UI
 * directory and version 1.0.0, and that installing a path with no archive reports failure.
 */
package com.draronex.appcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.ManagersTestBoot;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.settings.UIPackage;
import com.peldatix.DiagnosticApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmbededUIManagerTest {

    @Test
    public void embeddedUIPackageIsReleasedAndInstalled() {
        DiagnosticApplication app = ManagersTestBoot.app();
        // The manager and the installer come from the same context, so both work on the app's one
        // environment and settings.
        ApplicationContext context = new ApplicationContext(app.getEnvironmentBuilder());
        EmbededUIManager embedded = context.getEmbededUIManager();

        // an archive that cannot be unpacked is not reported as installed
        assertFalse(context.getUiPackageInstaller().install(new File(app.getCacheDir(), "missing.zip").getPath()));

        // checkUIPackage with no UI installed
        String zip = embedded.releaseEmbededUISync();
        assertTrue(new File(zip).isFile());
        assertTrue(context.getUiPackageInstaller().install(zip));
        // A successful install deletes the archive it came from.
        assertFalse(new File(zip).exists());

        // The newest UI directory is where index.html was unpacked and is the path the settings
        // store.
        String newest = UIPackageFileManager.getNewestUIDir(app);
        assertTrue(new File(newest, "index.html").isFile());
        UIPackage installed = app.getEnvironment().getSettings().getUIPackage();
        assertEquals(newest, installed.getPath());
        assertEquals(embedded.getUIVserion(), installed.getVersionName());
        assertEquals("1.0.0", installed.getVersionName());
    }
}
