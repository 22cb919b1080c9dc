/*
 * Boots the app with a model profile that turns supportNativeStream on, installs a zipped package
 * whose script opens a three-row stream screen, runs it and checks what DataStreamActivity
 * renders. It then records the stream, leaves the screen so the script moves to its closing screen
 * and ends, and replays the single recorded .dsr file. Each step waits through
 * AppHost.awaitMessage, which pumps the main looper and the bridge and searches every message
 * received so far, not only new ones.
 */
package com.peldatix;

import static com.draronex.appcore.ManagersTestBoot.packageFolder;
import static com.draronex.appcore.ManagersTestBoot.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.peldatix.start.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A package's data stream through the start, with native streams on in the model profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeDataStreamTest {

    /**
     * The package's script, zipped as libscan.so: screen stream lists three rows, each a binary id
     * followed by name, value and unit strings and an empty string, and its on line leads to done.
     * done carries the title awaited after leaving the stream, and on * leads to end.
     */
    private static final String SCREENS = "screen stream\ntype 10\nflag 1\ncount 3\ntitle Live data\n"
            + "binary 0001\nstring Engine speed\nstring 850\nstring rpm\nstring\n"
            + "binary 0002\nstring Coolant temperature\nstring 92\nstring C\nstring\n"
            + "binary 0003\nstring Battery voltage\nstring 14.1\nstring V\nstring\n"
            + "string\nstring\nstring\non 0xFFFC done\n"
            + "screen done\ntype 4\ntitle Stream closed\nstring All read\non * end\n"
            + "screen end\ntype 14\n";

    /**
     * Holds the model settings file, the cloud's files and the screens folder where AppHost saves
     * each PNG.
     */
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void theStreamOpensNativelyShowsItsRowsAndPathIsRecordedAndGoesOn() throws Exception {
        File settings = work.newFile("model.json");
        Files.write(settings.toPath(), "{\"supportNativeStream\":true}".getBytes(StandardCharsets.UTF_8));
        // Must be set before boot, since the AppHost constructor reads it and merges the file over
        // the cloud addresses when it writes profile.json.
        System.setProperty("start.modelProfile", settings.getPath());
        AppHost host = AppHost.boot(work.getRoot());
        try {
            // The menu path checked below joins the en.cfg text with the stream screen's title.
            zip(new File(packageFolder(host.activity()), "STREAMDEMO.zip"), "Vehicles/STREAMDEMO/en.cfg",
                    "Stream car", "Vehicles/STREAMDEMO/V1.00/libscan.so", SCREENS);
            host.exec("initJavascriptContext", "[]");
            host.exec("installLocalPackage", "[]");
            assertNotNull(host.awaitMessage("PACKAGE_INSTALL_RESULT", 20000));
            host.exec("addMenuPath", "[{\"path\":\"Stream car->Live data\"}]");
            host.exec("runDiagnosticPackage", "[\"STREAMDEMO\"]");
            // openStartedActivities builds the started DataStreamActivity, then saveScreen adds
            // SCREEN with the PNG path, which this wait matches.
            assertNotNull(host.awaitMessage("DataStreamActivity.png", 20000));
            assertTrue(new File(work.getRoot(), "screens/DataStreamActivity.png").isFile());
            DataStreamActivity screen = DataStreamActivityRpc.getActivity();
            assertEquals("Stream car->Live data",
                    ((TextView) screen.findViewById(R.id.tv_menu_path)).getText().toString());
            // Collects the text of every TextView under the fragment, so the rows' names and
            // values can be matched anywhere in it.
            String shown = texts(screen.findViewById(R.id.fragment));
            assertTrue(shown, shown.contains("Engine speed") && shown.contains("850")
                    && shown.contains("Coolant temperature") && shown.contains("14.1"));

            host.exec("startDataStreamRecord", "[]");
            assertNotNull(host.awaitMessage("\"optCode\":\"START\",\"state\":true", 10000));
            // Lets the stream run until one second passes with no new message, at most five
            // seconds, so the recording holds frames.
            host.await(1000, 5000);
            host.exec("stopDataStreamRecord", "[]");
            assertNotNull(host.awaitMessage("\"optCode\":\"STOP\"", 10000));

            // the user leaves the stream: the run goes on to the next screen, then ends
            screen.findViewById(R.id.btn_back).performClick();
            assertNotNull(host.awaitMessage("Stream closed", 20000));
            // Selects key 0 on the closing screen.
            host.exec("diagnosticSelect", "[{\"key\":0,\"params\":[]}]");
            // the run's report holds the stream: the user answers its prompt, then the run ends
            assertNotNull(host.awaitMessage("\"code\":106}", 20000));
            // Answers the report's prompt with an empty JSON object as its one parameter.
            host.exec("diagnosticInputEx", "[{\"pt\":14,\"key\":1,\"params\":[\"{}\"]}]");
            assertNotNull(host.awaitMessage("\"code\":14", 20000));

            File[] records = new File(DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(host.activity()))
                    .listFiles((dir, name) -> name.endsWith(".dsr"));
            // Exactly one recording is expected from the single start and stop above.
            assertEquals(1, records.length);
            host.exec("startDataStreamPlay", "[\"" + records[0].getPath() + "\"]");
            String frame = host.awaitMessage("\"frameData\":{", 10000);
            assertNotNull(frame);
            // The replayed frame must hold the third row with its value, so the recording kept the
            // rows beyond the first.
            assertTrue(frame, frame.contains("Battery voltage") && frame.contains("14.1"));
        } finally {
            host.close();
        }
    }

    /**
     * Walks the view tree depth-first; a TextView yields its text plus a newline, a ViewGroup the
     * joined texts of its children, any other view an empty string. Example: a group holding
     * TextViews Engine speed and 850 gives "Engine speed\n850\n".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
