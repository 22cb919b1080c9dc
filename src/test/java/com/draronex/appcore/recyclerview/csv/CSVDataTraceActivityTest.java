/*
 * Writes CSV files with DataStreamExporter from hand-built frames and opens CSVDataTraceActivity
 * on them with the "csvFilePath" extra. The tests then read the chart list and the side value
 * list. One test shows one chart per exported item, holding every sample. Another shows that an
 * export with no frames is an empty file with no charts. A third drives the battery label through
 * the ElectricQuantityReceiver held by the ApplicationContext that each test creates.
 */
package com.draronex.appcore.recyclerview.csv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.R;
import com.draronex.appcore.battery.ElectricQuantityReceiver;
import com.draronex.appcore.datastreamplay.DataStreamExporter;
import com.draronex.appcore.diagnosis.DiagnosticMessage.CDSMessage;
import com.draronex.appcore.recyclerview.XPoint;
import com.peldatix.DiagnosticApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The CSV trace screen opened, as the plugin's enterCsvPage opens it, on files that the data
 * stream export wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class CSVDataTraceActivityTest {

    /**
     * Every export goes to a fresh directory that is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void appContext() {
        Application app = RuntimeEnvironment.getApplication();
        new ApplicationContext(((DiagnosticApplication) app).getEnvironmentBuilder());
    }

    /**
     * Builds a frame with two items and no title, id or pgId. Each item's hexid repeats its name.
     */
    private static CDSMessage frame(String rpm, String coolant) {
        CDSMessage msg = new CDSMessage();
        msg.items = new CDSMessage.CDSItem[]{item("Engine speed", rpm, "rpm"), item("Coolant", coolant, "°C")};
        return msg;
    }

    private static CDSMessage.CDSItem item(String name, String value, String unit) {
        CDSMessage.CDSItem item = new CDSMessage.CDSItem();
        item.name = name;
        item.hexid = name;
        item.value = value;
        item.unit = unit;
        return item;
    }

    /**
     * Always writes export.csv inside the temporary folder and returns its absolute path. With no
     * frames the file stays empty.
     */
    private String export(CDSMessage... frames) throws Exception {
        String path = new File(tmp.getRoot(), "export.csv").getAbsolutePath();
        DataStreamExporter exporter = new DataStreamExporter("Data stream", path);
        exporter.start();
        for (CDSMessage f : frames) {
            exporter.record(f);
        }
        exporter.stop();
        return path;
    }

    private CSVDataTraceActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CSVDataTraceActivity.class);
        intent.putExtra("csvFilePath", path);
        CSVDataTraceActivity activity = Robolectric.buildActivity(CSVDataTraceActivity.class, intent).setup().get();
        // Runs the main looper until idle so that the loading it posts is done before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(RecyclerView.ViewHolder h, int id) {
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachExportedSeriesWithAllItsSamples() throws Exception {
        CSVDataTraceActivity activity = open(export(frame("800", "85"), frame("820", "85"), frame("815", "86.5")));

        // Only the file name is shown, not its directory.
        assertEquals("export.csv", ((TextView) activity.findViewById(R.id.tv_file_name)).getText().toString());
        RecyclerView charts = activity.findViewById(R.id.rcy_chartline);
        // Two items per frame give two series, so two charts.
        assertEquals(2, charts.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = charts.findViewHolderForAdapterPosition(0);
        // The chart title joins name and unit with a fullwidth vertical bar.
        assertEquals("Engine speed \uff5c rpm", text(first, R.id.tv_y_title));
        // The chart view's tag holds the CsvItemBean, with one XPoint per recorded frame. "86.5"
        // comes back as a float.
        CsvItemBean coolant = (CsvItemBean) charts.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.clv_line_chart).getTag();
        List<Float> values = new ArrayList<>();
        for (XPoint p : coolant.xPoints) {
            values.add(p.data);
        }
        assertEquals("[85.0, 85.0, 86.5]", values.toString());

        RecyclerView side = activity.findViewById(R.id.rcy_y_data_info);
        assertEquals("Engine speed", text(side.findViewHolderForAdapterPosition(0), R.id.tvCompareTitle));
        // The side list shows the first sample of each series, formatted as a float.
        assertEquals("800.0", text(side.findViewHolderForAdapterPosition(0), R.id.tvCompareValue));
    }

    @Test
    public void showsTheBatteryUntilTheScreenIsClosed() throws Exception {
        // No "csvFilePath" extra is given; this test looks only at the battery label.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CSVDataTraceActivity.class);
        ActivityController<CSVDataTraceActivity> screen = Robolectric.buildActivity(CSVDataTraceActivity.class, intent).setup();
        TextView value = screen.get().findViewById(R.id.tv_battery_value);
        ElectricQuantityReceiver receiver = ApplicationContext.getApplicationContext().getElectricQuantityManager().getQuantityReceiver();

        // Calls onReceive directly with a battery intent, as the broadcast would.
        receiver.onReceive(RuntimeEnvironment.getApplication(), battery(37));
        assertEquals("37%", value.getText().toString());
        // After destroy, a later broadcast of 38 leaves the label at 37%, so the screen no longer
        // updates it.
        screen.pause().stop().destroy();
        receiver.onReceive(RuntimeEnvironment.getApplication(), battery(38));
        assertEquals("37%", value.getText().toString());
    }

    private static Intent battery(int percent) {
        // With scale 100 the level is itself the percentage, so 37 is shown as "37%".
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", percent).putExtra("scale", 100);
    }

    @Test
    public void anExportWithNoFramesIsAnEmptyFileAndShowsNoSeries() throws Exception {
        String path = export();
        // A stopped exporter that recorded nothing leaves a zero-byte file, and both lists stay
        // empty.
        assertEquals(0, new File(path).length());
        CSVDataTraceActivity activity = open(path);

        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rcy_chartline)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rcy_y_data_info)).getAdapter().getItemCount());
    }
}
