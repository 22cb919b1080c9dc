/*
 * Checks that a device with no activation may start a package only as many times as the model
 * profile's trial count allows. Every runner made by runner() adds the end page of each attempt to
 * the shared ends list, so after each setRunningPackage the last entry holds that attempt's
 * result. The count is read back under the key "ANY_DIAGNOSIS_PACKAGE" and outlives the runner
 * that raised it.
 */
package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.IDiagnosticToFrontEndCallback;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.DiagnosticApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TryoutManagerTest {
    /**
     * End pages from every runner of the test, in arrival order; the checks only ever read the
     * last entry.
     */
    private final List<JSONObject> ends = new ArrayList<>();

    @Test
    public void aDeviceNotActivatedIsRefusedOnceItsTrialsAreUsedUp() {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        ApplicationContext applicationContext = new ApplicationContext(app.getEnvironmentBuilder());
        // Taken from the profile, not fixed, so the test follows whatever trial count the app's
        // default profile sets.
        int trials = app.getEnvironment().getSettings().getModelProfile().getTryoutTimes();
        assertTrue(trials > 0);
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        packageInfo.setApplicationId("TESTCAR");

        DiagnosticPackageRunner runner = runner(applicationContext);
        for (int i = 0; i < trials; i++) {
            // Every attempt returns false yet still posts an end page, so ends is never empty when
            // the next line reads it.
            assertFalse(runner.setRunningPackage(packageInfo));
            // a trial is left: the run gets past the count and stops at a later check
            assertNotEquals(10115, ends.get(ends.size() - 1).getIntValue("errorCode"));
        }
        // With 3 trials the count is now 3, and the next attempt is the first one past the limit.
        assertEquals(trials, runner.getTryoutManager().getTryoutTimes("ANY_DIAGNOSIS_PACKAGE"));
        assertFalse(runner.setRunningPackage(packageInfo));
        assertEquals(10115, ends.get(ends.size() - 1).getIntValue("errorCode"));
        assertEquals("R.text.TRYOUTLIMITED", ends.get(ends.size() - 1).getString("errorText"));

        // the count outlives the runner: a new one (the app restarted) refuses too
        assertFalse(runner(applicationContext).setRunningPackage(packageInfo));
        assertEquals(10115, ends.get(ends.size() - 1).getIntValue("errorCode"));
        assertEquals(trials, runner.getTryoutManager().getTryoutTimes("ANY_DIAGNOSIS_PACKAGE"));
    }

    /**
     * The second argument is null, and the callback fails the test on any message but code 14, so
     * only end pages are collected.
     */
    private DiagnosticPackageRunner runner(ApplicationContext applicationContext) {
        DiagnosticPackageRunner runner = new DiagnosticPackageRunner(applicationContext, null);
        runner.setDiagnosticToFrontEndCallback(new IDiagnosticToFrontEndCallback() {
            @Override
            public void onDiagnosticMessageArrived(DiagnosticMessage message) {
                assertEquals(14, message.getCode());
                ends.add(JSON.parseObject(message.getBody()));
            }

            @Override
            public void onDiagnosticUserMessageArrived(int msgType, int msgCode, byte[] msgContent) {
            }
        });
        return runner;
    }
}
