/*
 * Opens DataStreamActivity through DataStreamActivityRpc, feeds it pages built by page(), and
 * inspects the RecyclerView rows that each ShowType fragment shows. Button clicks go to the engine
 * field, which records every UserInput as its key plus its parameters. Every send or click is
 * followed by 300 ms of main-looper time so that posted and delayed UI work finishes before the
 * assertions.
 */
package com.draronex.appcore.recyclerview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.R;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage.CDSMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.RVScrollState;
import com.draronex.appcore.recyclerview.ShowType;
import com.peldatix.DiagnosticApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The live data stream screen, opened the way DataStreamActivityRpc opens it and fed the way
 * PtCdsProcessor feeds it; the engine side is a recording RVScrollState in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamActivityTest {

    /**
     * Each entry is the input key, followed by a space and the parameter array when parameters are
     * present.
     */
    private final List<String> inputs = new ArrayList<>();
    private final RVScrollState engine = new RVScrollState() {
        @Override
        public BaseFragment onSetFragment(ShowType stage, CDSMessage message, Object params) {
            // Returns null so that the activity chooses its own fragment for each stage.
            return null;
        }

        @Override
        public void onBtnClick(DiagnosisProcessor.UserInput data) {
            inputs.add(data.getKey() + (data.getParameters() == null ? "" : " " + Arrays.toString(data.getParameters())));
        }

        @Override
        public void finish() {
        }
    };
    private DataStreamActivity activity;

    @Before
    public void openAsTheRpcDoes() {
        Application app = RuntimeEnvironment.getApplication();
        // Built for its side effects; the instance is not kept.
        new ApplicationContext(((DiagnosticApplication) app).getEnvironmentBuilder());
        // startActivity() waits until the screen is the top activity of the top task
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, DataStreamActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        DataStreamActivityRpc.startActivity();
        // Takes the Intent that startActivity issued and builds the activity from it. The engine
        // is installed only after setup.
        Intent started = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(DataStreamActivity.class, started).setup().get();
        DataStreamActivityRpc.setRVScrollState(engine);
    }

    @After
    public void finish() {
        // Closes the screen through the Rpc so that the next test can open it again.
        DataStreamActivityRpc.finishDataStream();
    }

    /** As PtCdsProcessor.onNotification hands each page on. */
    private static void send(CDSMessage msg) {
        DataStreamActivityRpc.send(msg);
        idle();
    }

    private static void idle() {
        // A plain idle() would not run posts delayed by up to 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void click(View v) {
        // Asserts that the view had a click listener that handled the click.
        assertTrue(v.performClick());
        idle();
    }

    /** A page as PtCdsProcessor.processShow builds it: the name doubles as hexid. */
    private static CDSMessage page(boolean first, String... nameValueUnit) {
        CDSMessage msg = new CDSMessage();
        msg.title = "Engine";
        msg.showMode = first;
        // Integer division drops a trailing group of fewer than three strings; 7 strings give 2
        // items.
        int n = nameValueUnit.length / 3;
        msg.items = new CDSMessage.CDSItem[n];
        for (int i = 0; i < n; i++) {
            CDSMessage.CDSItem item = new CDSMessage.CDSItem();
            item.id = String.valueOf(i);
            item.name = nameValueUnit[3 * i];
            // pgId is the name's hashCode and id is the item's index. winRightIndex then points at
            // the last item.
            item.pgId = item.name.hashCode();
            item.hexid = item.name;
            item.value = nameValueUnit[3 * i + 1];
            item.unit = nameValueUnit[3 * i + 2];
            msg.items[i] = item;
        }
        msg.winRightIndex = n - 1;
        return msg;
    }

    private RecyclerView list(ShowType page) {
        return activity.getSupportFragmentManager().findFragmentByTag(page.name()).getView()
                .findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Formats a row as "label = value unit". The label view adds a 1-based row number, as in
     * "1:Engine speed".
     */
    private static String shown(RecyclerView list, int position) {
        View row = row(list, position);
        return text(row, R.id.tv_item_label) + " = " + text(row, R.id.tv_item_value) + " "
                + text(row, R.id.tv_item_unit);
    }

    @Test
    public void showsThePageRowsAndTheirLiveValues() {
        // A first page, with showMode true, builds the rows. The follow-up page, with showMode
        // false, updates the values in those same rows in place.
        send(page(true, "Engine speed", "800", "rpm", "Coolant", "85", "°C", "Throttle", "12.5", "%"));
        assertEquals("Engine", text(activity.getWindow().getDecorView(), R.id.labtitle));
        RecyclerView rows = list(ShowType.SHOW_DEFAULT);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("1:Engine speed = 800 rpm", shown(rows, 0));
        assertEquals("3:Throttle = 12.5 %", shown(rows, 2));

        send(page(false, "Engine speed", "820", "rpm", "Coolant", "86", "°C", "Throttle", "13.0", "%"));
        assertEquals("1:Engine speed = 820 rpm", shown(rows, 0));
        assertEquals("2:Coolant = 86 °C", shown(rows, 1));
        assertEquals("3:Throttle = 13.0 %", shown(rows, 2));
    }

    @Test
    public void selectingRowsAndSwitchingPagesSendsTheEngineInputs() {
        send(page(true, "Engine speed", "800", "rpm", "Coolant", "85", "°C", "Throttle", "12.5", "%"));
        RecyclerView all = list(ShowType.SHOW_DEFAULT);
        // Checking rows 0 and 2 and pressing show-selected records "-2 [0, 2]" and then "128 [0,
        // 2]".
        click(row(all, 0).findViewById(R.id.iv_item_check));
        click(row(all, 2).findViewById(R.id.iv_item_check));
        click(activity.findViewById(R.id.btn_show_selected));
        assertEquals("[-2 [0, 2], 128 [0, 2]]", inputs.toString());

        // the engine answers with a first page of the chosen rows
        send(page(true, "Engine speed", "800", "rpm", "Throttle", "12.5", "%"));
        RecyclerView selected = list(ShowType.SHOW_SELECT);
        assertTrue(selected.isShown());
        assertEquals("2:Throttle = 12.5 %", shown(selected, 1));
        send(page(false, "Engine speed", "900", "rpm", "Throttle", "14.0", "%"));
        assertEquals("1:Engine speed = 900 rpm", shown(selected, 0));

        click(activity.findViewById(R.id.btn_show_all));
        send(page(true, "Engine speed", "900", "rpm", "Coolant", "85", "°C", "Throttle", "14.0", "%"));
        assertTrue(all.isShown());
        assertEquals("2:Coolant = 85 °C", shown(all, 1));
        activity.onBackPressed();
        // Switching back to all rows and pressing back add four more inputs, in the order listed.
        assertEquals("[-2 [0, 2], 128 [0, 2], -2 [0, 1], 65532, -2 [0, 2], 65532]", inputs.toString());

        // the search lists the labels of the page shown, once each; a hit checks its row
        click(activity.findViewById(R.id.btn_search));
        ((EditText) activity.findViewById(R.id.et_search)).setText("cool");
        idle();
        RecyclerView hits = activity.findViewById(R.id.lvsearch);
        assertEquals(1, hits.getAdapter().getItemCount());
        // A search hit lists the label with its unit in parentheses.
        assertEquals("Coolant(°C)", text(row(hits, 0), R.id.labText));
        click(row(hits, 0));
        // Rows 0 and 2 were already checked, and the hit checks Coolant, making 3.
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.tv_checked_count));
    }
}
