/*
 * Builds the settings screen in code from the intent extras: radio groups for language and unit, a
 * button to the system Bluetooth settings and an optional UI version line, all in a scroll view.
 * Choosing a radio button broadcasts its key within this app's package. Returning from the
 * Bluetooth settings sends one more broadcast.
 */
package com.draronex.xsettings.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.peldatix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings screen of the A30 series: language, unit and the Bluetooth VCI. Each change is broadcast
 * (com.draronex.xsettings.action.*_change), which MainActivity passes to the plugin; leaving
 * answers result 9568, after which the page is told.
 *
 * Extras: Cultures (JSON object culture to name), UnitList (JSON array), Culture, Unit and
 * UiVerName (only when a UI package is installed).
 */
public class MainSettingActivity extends Activity {

    private static final int RESULT_X_SETTINGS = 9568;

    private static final String ACTION_LANGUAGE_CHANGE = "com.draronex.xsettings.action.language_change";
    private static final String ACTION_UNIT_CHANGE = "com.draronex.xsettings.action.unit_change";
    private static final String ACTION_BLUETOOTH_CHANGE = "com.draronex.xsettings.action.bluetooth_change";
    private static final int REQUEST_BLUETOOTH_SETTINGS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A TreeMap orders the buttons by culture key, not by shown name; String.valueOf turns a
        // non-text JSON value into its text.
        Map<String, String> cultures = new TreeMap<>();
        String culturesJson = intent.getStringExtra("Cultures");
        if (!TextUtils.isEmpty(culturesJson)) {
            Map<String, Object> map = JSON.parseObject(culturesJson);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                cultures.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        List<String> units = new ArrayList<>();
        String unitsJson = intent.getStringExtra("UnitList");
        if (!TextUtils.isEmpty(unitsJson)) {
            // Replaces the empty list only when UnitList is given; without it the unit group gets
            // no buttons.
            units = JSON.parseArray(unitsJson, String.class);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        String culture = intent.getStringExtra("Culture");
        // a culture with its region ("fr-FR") selects its language's key ("fr") when it has none
        if (culture != null && !cultures.containsKey(culture)) {
            // Keeps the text before the first hyphen, so "zh-Hant-TW" becomes "zh"; if that key is
            // missing too, no language button is checked.
            culture = culture.split("-")[0];
        }
        content.addView(title(R.string.xsettings_language));
        content.addView(choices(cultures, culture, ACTION_LANGUAGE_CHANGE, "language"));

        // Key and label are both the unit text, so the broadcast extra is the unit name itself.
        Map<String, String> unitChoices = new TreeMap<>();
        for (String unit : units) {
            unitChoices.put(unit, unit);
        }
        content.addView(title(R.string.xsettings_unit));
        content.addView(choices(unitChoices, intent.getStringExtra("Unit"), ACTION_UNIT_CHANGE, "unit"));

        Button bluetooth = new Button(this);
        bluetooth.setText(R.string.xsettings_bluetooth);
        // The request code lets onActivityResult recognise the return from the system settings,
        // whatever result they give.
        bluetooth.setOnClickListener(view -> startActivityForResult(
                new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), REQUEST_BLUETOOTH_SETTINGS));
        content.addView(bluetooth);

        String uiVersion = intent.getStringExtra("UiVerName");
        if (!TextUtils.isEmpty(uiVersion)) {
            TextView version = new TextView(this);
            version.setText(getString(R.string.xsettings_ui_version, uiVersion));
            content.addView(version);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
        // Set before the user does anything, so even leaving with the back key reports this result
        // code.
        setResult(RESULT_X_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the Bluetooth broadcast goes out on every return from
        // the settings screen.
        if (requestCode == REQUEST_BLUETOOTH_SETTINGS) {
            // The paired devices may have changed.
            sendBroadcast(new Intent(ACTION_BLUETOOTH_CHANGE).setPackage(getPackageName()));
        }
    }

    private TextView title(int text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(18);
        return view;
    }

    /**
     * One radio button per value (shown by its name); choosing one broadcasts it as extra.
     */
    private RadioGroup choices(Map<String, String> values, String current, String action, String extra) {
        RadioGroup group = new RadioGroup(this);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            RadioButton button = new RadioButton(this);
            button.setText(entry.getValue());
            button.setTag(entry.getKey());
            group.addView(button);
            // A null or unmatched current value leaves the whole group unchecked.
            if (entry.getKey().equals(current)) {
                button.setChecked(true);
            }
        }
        // The listener is added only after the initial button is checked, so showing the current
        // value sends no broadcast.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            RadioButton button = radioGroup.findViewById(checkedId);
            // A cleared group reports id -1, which finds no button; the null check skips that
            // case.
            if (button != null && button.isChecked()) {
                // setPackage limits delivery to receivers in this app.
                sendBroadcast(new Intent(action).putExtra(extra, (String) button.getTag()).setPackage(getPackageName()));
            }
        });
        return group;
    }
}
