/*
 * Hosts a live data-stream screen: diagnostic CDSMessage pages arrive through handlerMessageRunUI
 * or handler message 102, have their item text unescaped, feed a per-hexid min/max cache, and are
 * then passed to whichever page fragment is visible. Four fragments are created once, keyed by
 * ShowType, and switched by hiding and showing them in one container, with the previously visible
 * one kept for going back. A search overlay filters the current page's labels and jumps the
 * visible fragment to the chosen item. The screen also shows the connection channel, battery level
 * and recording state, and drives a shared loading dialog through handler messages.
 */
package com.draronex.appcore.recyclerview.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.R;
import com.draronex.appcore.battery.BatteryEntity;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.recyclerview.BaseFragment;
import com.draronex.appcore.recyclerview.RVScrollState;
import com.draronex.appcore.recyclerview.ShowType;
import com.draronex.appcore.recyclerview.adapter.CommonAdapter;
import com.draronex.appcore.recyclerview.adapter.CommonViewHolder;
import com.draronex.appcore.recyclerview.fragment.CombineFragment;
import com.draronex.appcore.recyclerview.fragment.NewDefaultFragment;
import com.draronex.appcore.recyclerview.fragment.NewSelectedFragment;
import com.draronex.appcore.recyclerview.fragment.ZoomSelectFragment;
import com.draronex.appcore.recyclerview.model.DataStreamCache;
import com.draronex.appcore.recyclerview.widget.BatteryView;
import com.draronex.appcore.recyclerview.widget.SimpleDividerItemDecoration;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataStreamActivity extends BaseActivity implements RVScrollState, View.OnClickListener
        , CommonAdapter.OnBindDataListener<String> {

    /**
     * Private handler codes for showing and closing the loading dialog; the other codes the
     * handler checks, 102 and 4, are used unnamed.
     */
    private static final int MSG_DIALOG_SHOW=10000;
    private static final int MSG_DIALOG_CLOSE=10001;

    /**
     * Item count of the last page handled while the default fragment was visible.
     */
    private int count;
    private static final String TAG = "DataStreamActivity";
    private ImageView ivConnectionStatus;
    private TextView tvBatteryValue;
    private BatteryView mBatteryView;
    /**
     * Set to true only when a connected channel type (1, 2 or 3) is reported; it gates the
     * disconnect dialog in setConnectionStatus.
     */
    private boolean connectionStatus;
    /**
     * Last connected channel type; when it is 1 the disconnect dialog uses the BLE text, otherwise
     * the VCI text.
     */
    private int mChannelType;
    
    
    public Handler getHandler() {
        return mHandler;
    }

    //界面handle
    private DataStreamHandler mHandler;

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it reachable;
     * handleMessage runs on the looper the handler was created on, the main thread in onCreate.
     */
    private static class DataStreamHandler extends Handler{
        private WeakReference<DataStreamActivity> activityWeakReference;
        public DataStreamHandler(DataStreamActivity activity){
            activityWeakReference=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            DataStreamActivity activity=activityWeakReference.get();
            // Message 102 carries a full page update and goes through the same handlerMessage path
            // as handlerMessageRunUI.
            if(msg.what==102){
                DiagnosticMessage.CDSMessage data = (DiagnosticMessage.CDSMessage) msg.obj;
                activity.handlerMessage(data);
            }else if(msg.what==4){
                DiagnosticMessage.MessageMessage data = (DiagnosticMessage.MessageMessage) msg.obj;
                // Only flag 0 shows a dialog; on click it sends input (4, 1, null) to the
                // diagnostic runner and then closes the data stream, in that order.
                if (data.flag == 0) {
                    CustomDialog customDialog = new CustomDialog(activity);
                    customDialog.setContent(data.text);
                    customDialog.setTitle(data.title);
                    customDialog.setOnClickListener(v -> {
                        activity.applicationContext.getDiagnosticPackageRunner().
                                inputEx(4,1,null);
                        DataStreamActivityRpc.finishDataStream();
                    });
                    customDialog.show();
                }
            }else if(msg.what==MSG_DIALOG_SHOW){
                LoadingDialog.getInstance(activity).Show();
            }else if(msg.what== MSG_DIALOG_CLOSE){
                LoadingDialog.getInstance(activity).close();
            }
        }
    }

    /**
     * showFragment and prevFragment always point at members of mapFragment; prevFragment is what
     * SHOW_PREV and the back button on zoom or combine pages return to.
     */
    private BaseFragment showFragment = null;//当前显示的Fragment
    private BaseFragment prevFragment = null;//前一个Fragment
    private CommonAdapter<String> adapter = null;
    /**
     * listSearch is the filtered list the search adapter displays, so it must be cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<String> listSearch = new ArrayList<>();//搜索框的搜索结果
    private ArrayList<String> listAllSearch = new ArrayList<>();//搜索框的数据源
    /**
     * Keyed by item hexid; holds running max, min, latest raw value and pgId for each data item.
     */
    private Map<String, DataStreamCache> mDataStreamCache = new HashMap<>();
    private HashMap<ShowType, BaseFragment> mapFragment = new HashMap<>();

    /**
     * Set when a back input is sent from the default or selected page and cleared once a message
     * arrives while the default fragment is visible, so repeated back presses on the selected page
     * send the exit input only once.
     */
    private boolean isNewSelectedFragmentEsc = false;//新的选择页面ESC只发送一次

    private boolean isThresholdExceeded = false;//超出阈值
    private boolean isThresholdEntriesShow = false;//是否显示
    private boolean isRecordingDataStream;
    private TextView tv_menu_path;

    /**
     * Removes pending handler messages first so no queued dialog show or close runs after
     * teardown, then empties and drops the collections and the scroll-state listener.
     */
    private void free(){
        mHandler.removeCallbacksAndMessages(null);
        listSearch.clear();
        listAllSearch.clear();
        mDataStreamCache.clear();
        mapFragment.clear();
        listSearch=null;
        listAllSearch=null;
        mDataStreamCache=null;
        mapFragment=null;
        scrollState=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("StreamActivity", "开始启动原生数据流");
        getWindow().getDecorView().setKeepScreenOn(true);
        // Marks the activity as active before super.onCreate runs.
        DataStreamActivityRpc.setActivityState(true);
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(0, 0);
        ActivityManager.getInstance().addActivity(this);

        mHandler = new DataStreamHandler(this);
        setContentView(R.layout.activity_data_stream);
        // Fragments are registered only by initFragment below, so the map starts empty before they
        // are added.
        mapFragment.clear();//未初始化时清空Fragment

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);

        labtitle = (TextView) findViewById(R.id.labtitle);

        layoutbtnSearch = findViewById(R.id.layoutbtnSearch);//主页面上的搜索布局
        layout_search = findViewById(R.id.layout_search);
        layout_search.setVisibility(View.GONE);

        tv_menu_path = (TextView)findViewById(R.id.tv_menu_path);

        layout_title = findViewById(R.id.layout_title);
        layout_back = findViewById(R.id.layout_back);

        labCancel = (TextView) findViewById(R.id.labCancel);
        labCancel.setOnClickListener(this);

        lvsearch = (RecyclerView) findViewById(R.id.lvsearch);
        et_search = (EditText) findViewById(R.id.et_search);
        fragment = findViewById(R.id.fragment);

        // Filters case-insensitively using Locale.ENGLISH on each keystroke; for example typing
        // "rpm" keeps "Engine speed(rpm)" but drops "Coolant(°C)". An empty text matches every
        // label.
        et_search.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                listSearch.clear();
                for (int i = 0; i < listAllSearch.size(); i++) {
                    if (listAllSearch.get(i).
                            toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                        listSearch.add(listAllSearch.get(i));
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ivConnectionStatus = findViewById(R.id.iv_connection_status);
        // Reads the current channel so the connection icon is right before any status callback
        // arrives.
        setConnectionStatus(DataStreamActivityRpc.getChannelType());

        mBatteryView = findViewById(R.id.battery_view);
        tvBatteryValue = findViewById(R.id.tv_battery_value);
        tv_menu_path.setText(DataStreamActivityRpc.getMenuPath());
        tv_menu_path.requestFocus();
        tv_menu_path.requestFocusFromTouch();
        // Passing null makes setBatteryStatus read the device battery through
        // getDefaultBatteryEntity.
        setBatteryStatus(null);
        // initFragment must run before setFragment, which looks the default fragment up in
        // mapFragment.
        initFragment();
        setFragment(ShowType.SHOW_DEFAULT, null, null);
        show400Phone();
        // Registers this instance with the RPC layer last, after views and fragments exist, so
        // incoming calls find an initialised screen.
        DataStreamActivityRpc.setDataStreamActivity(this);
    }

    public boolean isThresholdEntriesShow() {
        return isThresholdEntriesShow;
    }

    public void setThresholdEntriesShow(boolean thresholdEntriesShow) {
        isThresholdEntriesShow = thresholdEntriesShow;
    }

    public boolean isThresholdExceeded() {
        return isThresholdExceeded;
    }

    public void setThresholdExceeded(boolean thresholdExceeded) {
        isThresholdExceeded = thresholdExceeded;
    }

    /**
     * False when no fragment has been shown yet.
     */
    public boolean isDefaultFragment() {
        if (showFragment != null) {
            return showFragment instanceof NewDefaultFragment;
        }
        return false;
    }

    /**
     * The ll_400_phone view is shown only when the user profile culture is "zh-CN", compared
     * ignoring case; otherwise it is hidden.
     */
    private void show400Phone() {
        View ll400Phone = findViewById(R.id.ll_400_phone);
        if (ll400Phone != null && applicationContext != null) {
            ll400Phone.setVisibility(applicationContext.getEnvironmentBuilder()
                    .getEnvironment().
                            getSettings().getUserProfile().getCulture().
                            equalsIgnoreCase("zh-CN") ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(String model, CommonViewHolder viewHolder, int type, int position) {
        viewHolder.setText(R.id.labText, model);
    }

    @Override
    public int getLayoutId(int type) {
        return R.layout.item_search_layout;
    }

    public Map<String, DataStreamCache> getDataStreamCache() {
        return mDataStreamCache;
    }

    /**
     * Same value as isThresholdExceeded.
     */
    @Deprecated
    public boolean isShowWarning() {
        return isThresholdExceeded();
    }

    /**
     * Builds the search adapter lazily on the first opening of the search box; later calls only
     * reuse it, since its backing list is updated in place.
     */
    private void showSearchList() {
        if (adapter == null) {
            adapter = new CommonAdapter<>(listSearch, this);
            // Maps the clicked filtered row back to its index in the full label list by the first
            // equal string; with labels [A, B, C] and filter showing [B, C], clicking row 0
            // selects index 1. If labels repeat, the first match wins.
            adapter.setOnItemClickListener((view, position) -> {
                showSearchBox(false);
                int selectedIndex = position;
                for (int i = 0; i < listAllSearch.size(); i++) {
                    if (listAllSearch.get(i).equals(listSearch.get(position))) {
                        selectedIndex = i;
                        break;
                    }
                }
                showFragment.setCheckItem(selectedIndex);
            });
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            lvsearch.setLayoutManager(mLayoutManager);
            SimpleItemAnimator defaultItemAnimator = (SimpleItemAnimator) lvsearch.getItemAnimator();
            // Change animations are turned off so the frequent notifyDataSetChanged calls do not
            // flash rows.
            defaultItemAnimator.setSupportsChangeAnimations(false);
            lvsearch.addItemDecoration(new SimpleDividerItemDecoration(this, 0, 1));
            lvsearch.setAdapter(adapter);
        }
    }

    /**
     * Resets the visible search results to the whole label list; it does nothing before the
     * adapter exists, and showSearchList later binds the already-filled list.
     */
    private void updateSearchList() {
        if (adapter != null) {
            listSearch.clear();
            adapter.notifyDataSetChanged();
            listSearch.addAll(listAllSearch);
            adapter.notifyDataSetChanged();
        }
    }

    public ApplicationContext getCustomApplication() {
        return applicationContext;
    }

    public boolean isRecordingDataStream() {
        return isRecordingDataStream;
    }

    /**
     * Returns false without touching the flag when there is no application context; otherwise the
     * flag mirrors the runner's result.
     */
    public boolean startDataStreamRecord() {
        if(applicationContext==null){
            return false;
        }
        isRecordingDataStream = applicationContext.getDiagnosticPackageRunner().startDataStreamRecord();
        return isRecordingDataStream;
    }

    public void stopDataStreamRecord() {
        if(applicationContext==null){
            return;
        }
        applicationContext.getDiagnosticPackageRunner().stopDataStreamRecord();
        isRecordingDataStream = false;
    }

    /**
     * Posts to the UI thread because titles can be set from handlerMessage as well as from outside
     * callers.
     */
    public void showTitle(String title) {
        if (labtitle != null) {
            runOnUiThread(() -> {
                labtitle.setText(title);
            });
        }
    }

    /**
     * Listener that receives button inputs and finish calls; the fragments report to this
     * activity, which forwards here.
     */
    private RVScrollState scrollState;

    public void setRVScrollState(RVScrollState state) {
        scrollState = state;
    }

    public RVScrollState getRVScrollState() {
        return scrollState;
    }

    /**
     * Synchronized so concurrent fragment switch requests from callers are handled one at a time.
     */
    @Override
    public synchronized BaseFragment onSetFragment(ShowType type, DiagnosticMessage.CDSMessage data, Object obj) {
        return setFragment(type, data, obj);
    }

    /**
     * Adds all four fragments in one transaction, tagged by their ShowType name; only the default
     * one is shown, the others are added hidden so later switches are plain hide and show.
     */
    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        NewDefaultFragment defaultFragment = new NewDefaultFragment();
        defaultFragment.init(this);
        defaultFragment.setScrollState(this);
        mapFragment.put(ShowType.SHOW_DEFAULT, defaultFragment);
        //初始化ShowType.SHOW_DEFAULT
        transaction = transaction.add(R.id.fragment, defaultFragment, ShowType.SHOW_DEFAULT.name()).show(defaultFragment);
        NewSelectedFragment selectedFragment = new NewSelectedFragment();
        selectedFragment.init(this);
        selectedFragment.setScrollState(this);
        mapFragment.put(ShowType.SHOW_SELECT, selectedFragment);
        transaction = transaction.add(R.id.fragment, selectedFragment, ShowType.SHOW_SELECT.name()).hide(selectedFragment);
        CombineFragment combineFragment = new CombineFragment();
        combineFragment.init(this);
        combineFragment.setScrollState(this);
        mapFragment.put(ShowType.SHOW_LINE, combineFragment);
        transaction = transaction.add(R.id.fragment, combineFragment, ShowType.SHOW_LINE.name()).hide(combineFragment);
        ZoomSelectFragment zoomFragment = new ZoomSelectFragment();
        zoomFragment.init(this);
        zoomFragment.setScrollState(this);
        mapFragment.put(ShowType.SHOW_ZOOM, zoomFragment);
        transaction.add(R.id.fragment, zoomFragment, ShowType.SHOW_ZOOM.name()).hide(zoomFragment).commit();
    }

    /**
     * SHOW_PREV has no map entry: it reuses prevFragment, and any data is delivered after the
     * switch instead of inside setCurrentFragment.
     */
    private BaseFragment setFragment(ShowType type, DiagnosticMessage.CDSMessage data, Object obj) {
        if (type == ShowType.SHOW_PREV) {
            BaseFragment f = setCurrentFragment(type, prevFragment, null, obj);
            if (data != null)
                f.onChange(data);
            return f;
        }
        return setCurrentFragment(type, mapFragment.get(type), data, obj);
    }

    /**
     * Shows the loading dialog, which handlerMessage closes when the next page arrives. Every map
     * entry whose key differs from showType is hidden, so for SHOW_PREV all are hidden and the
     * target is then shown again. The old fragment becomes prevFragment and gets exit() after the
     * new one has entered, received obj and optional data.
     */
    private BaseFragment setCurrentFragment(ShowType showType, BaseFragment showFragment, DiagnosticMessage.CDSMessage data, Object obj) {
        mHandler.sendEmptyMessage(MSG_DIALOG_SHOW);
        // The combine page has no search, so the search button is hidden while it is displayed.
        if (showFragment instanceof CombineFragment) {
            findViewById(R.id.btn_search).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<ShowType, BaseFragment> entry : mapFragment.entrySet()) {
            System.out.println(">>>hide Fragment:" + entry.getKey() + " ：" + entry.getValue());
            if (entry.getKey() != showType) {
                transaction.hide(entry.getValue());
            }
        }
        transaction.show(showFragment);
        transaction.commit();
        showFragment.enterFragment();
        showFragment.setObj(obj);
        if (data != null)
            showFragment.onChange(data);
        if (this.showFragment != null) {
            prevFragment = this.showFragment;
            this.showFragment.exit();
        }
        this.showFragment = showFragment;
        return showFragment;
    }

    public void dialogShow() {
        mHandler.sendEmptyMessage(MSG_DIALOG_SHOW);
    }

    private BaseFragment getShowFragment() {
        return showFragment;
    }

    /**
     * Forwards inputs to the registered scroll-state listener; without one the input is dropped.
     */
    @Override
    public void onBtnClick(DiagnosisProcessor.UserInput input) {
        if (scrollState != null) {
            scrollState.onBtnClick(input);
        }
    }

    TextView labtitle;
    View layoutbtnSearch;
    View layout_search;
    View layout_title;//头部布局
    View layout_back;// 返回按钮布局
    private RecyclerView lvsearch;
    EditText et_search;
    View fragment;
    TextView labCancel;
    /**
     * Time of the last accepted or ignored back press, in milliseconds, used by onBackPressed.
     */
    private long lastClickTime=0;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // From the combine page the back button returns to the selected page instead of
            // running the full back handling.
            if (showFragment instanceof CombineFragment) {
                setFragment(ShowType.SHOW_SELECT, null, null);
            } else {
                mHandler.sendEmptyMessage(MSG_DIALOG_SHOW);
                onBackPressed();
            }
        } else if (v.getId() == R.id.btn_search) {
            showSearchBox(true);
            UMengHelper.onEvent(UMengEvent.DSPIDSearch);
        } else if (v.getId() == R.id.labCancel) {
            showSearchBox(false);

        }
    }

    /**
     * Switches between the normal layout and the search overlay by toggling visibility of the
     * title, back, search button, fragment container and search list together; opening clears the
     * query, focuses the field and forces the soft keyboard.
     */
    private void showSearchBox(boolean isShow) {
        layoutbtnSearch.setVisibility(isShow ? View.GONE : View.VISIBLE);
        layout_title.setVisibility(isShow?View.GONE:View.VISIBLE);
        layout_back.setVisibility(isShow?View.GONE:View.VISIBLE);
        fragment.setVisibility(isShow?View.GONE:View.VISIBLE);
        layout_search.setVisibility(isShow ? View.VISIBLE : View.GONE);
        lvsearch.setVisibility(isShow ? View.VISIBLE : View.GONE);
        InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!isShow) {
            systemService.hideSoftInputFromWindow(layout_search.getWindowToken(), 0);
        } else {
            et_search.setText("");
            et_search.requestFocus();
            systemService.showSoftInput(et_search, InputMethodManager.SHOW_FORCED);

        }
        if (isShow) {
            showSearchList();
        }
    }

    @Override
    public void onBackPressed() {

        // Presses within 700 ms of the previous one are ignored and also restart the window; for
        // example presses at 0, 500 and 1000 ms act only at 0, since each ignored press moves
        // lastClickTime.
        long current=System.currentTimeMillis();
        if(current-lastClickTime<700){
            lastClickTime=current;
            return;
        }else{
            lastClickTime=current;
        }
        // While the search list is visible, back only closes the search box.
        if (lvsearch.getVisibility() == View.VISIBLE) {
            showSearchBox(false);
        } else {
            // Leaving the selected page is blocked with a dialog while recording; the dialog's
            // button only dismisses it.
            if (showFragment instanceof NewSelectedFragment && isRecordingDataStream()) {
                CustomDialog dialog = new CustomDialog(DataStreamActivity.this);
                dialog.setContent("DataStreamRecord is processing,Please make sure it is not available before exit");
                dialog.setTitle("Message");
                dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.show();
            } else {
                showFragment.onBackPressed();
                // Zoom and combine pages return to prevFragment; the type passed is derived from
                // its class so the hide loop skips its key, defaulting to SHOW_DEFAULT for any
                // other class.
                if (showFragment instanceof ZoomSelectFragment || showFragment instanceof CombineFragment) {
                    ShowType type = ShowType.SHOW_DEFAULT;
                    if (prevFragment instanceof NewDefaultFragment) {
                        type = ShowType.SHOW_DEFAULT;
                    } else if(prevFragment instanceof NewSelectedFragment) {
                        type = ShowType.SHOW_SELECT;
                    }
                    setCurrentFragment(type, prevFragment, null, null);
                } else if(showFragment instanceof NewSelectedFragment && isNewSelectedFragmentEsc){
                    Log.e(TAG,"退出命令还没执行结束，取消本次发送");
                } else {
                    isNewSelectedFragmentEsc=true;
                    // Other pages hand a back input (code 65532) to the listener; the flag set
                    // just before stops the selected page from sending it again until the default
                    // page is shown.
                    DiagnosisProcessor.UserInput input = new DiagnosisProcessor.UserInput(65532, null);
                    if (scrollState != null) {
                        scrollState.onBtnClick(input);
                    }
                }
            }
        }
    }

    /**
     * Unregisters from the activity stack and asks the listener to finish; it does not call
     * finish() itself.
     */
    public void finishActivity() {
        ActivityManager.getInstance().removeActivity(this);
        if (scrollState != null) {
            scrollState.finish();
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * Runs on the UI thread. The order matters: title, item count, search source refresh on new
     * pages, unescaping and caching of every item, dialog close, and only then fragment update,
     * which is skipped while searching.
     */
    private void handlerMessage(DiagnosticMessage.CDSMessage data) {
        showTitle(data.title);
        // Re-reads the current fragment through the getter before the type checks below.
        showFragment = getShowFragment();
        if (showFragment instanceof NewDefaultFragment && data.items != null) {
            count = data.items.length;
        }
        if (data.showMode) {
            Log.d("hsz", ">>>>>>>>>新页面:" + showFragment.getClass().getName());
        }

        // Labels are built as "name(unit)". A new page replaces the search source with its labels,
        // and the visible list is reset to the full source.
        if ((showFragment instanceof NewDefaultFragment || showFragment instanceof NewSelectedFragment) && data.showMode) {//刷新数据源
            listAllSearch.clear();
            for (DiagnosticMessage.CDSMessage.CDSItem item : data.items != null ? data.items : new DiagnosticMessage.CDSMessage.CDSItem[0]) {
                String text = item.name + "(" + item.unit + ")";
                listAllSearch.add(text);
            }
            updateSearchList();
        }

        // A null item array is treated as empty, so nothing is cached and the fragment still gets
        // the message.
        for (DiagnosticMessage.CDSMessage.CDSItem item : data.items != null ? data.items : new DiagnosticMessage.CDSMessage.CDSItem[0]) {
            if (!TextUtils.isEmpty(item.value)) { 
                // Turns literal backslash-n and backslash-t sequences into real newline and tab;
                // "12\n34" as typed text becomes two lines.
                if (item.value.contains("\\n") || item.value.contains("\\t")) {
                    item.value = item.value.replace("\\n", "\n");
                    item.value = item.value.replace("\\t", "\t");
               }
             }
            if (!TextUtils.isEmpty(item.name)) { 
                // Besides unescaping, all double quotes are removed from names, escaped ones
                // first; a name written as Speed \"A\" becomes Speed A.
                if (item.name.contains("\"") || item.name.contains("\\n") || item.name.contains("\\t")) {
                    item.name = item.name.replace("\\n", "\n");
                    item.name = item.name.replace("\\t", "\t");
                    item.name = item.name.replace("\\\"", "");
                    item.name = item.name.replace("\"", "");
                }
            }
            saveDataStreamCache(item);
        }

        // Closes the loading dialog opened by the fragment switch now that data has been
        // processed.
        mHandler.sendEmptyMessage(MSG_DIALOG_CLOSE);

        //当发现搜索框是显示状态时，就不再更新Fragment，等退出搜索状态后再刷新数据
        if (lvsearch != null && lvsearch.getVisibility() == View.VISIBLE) {
            return;
        }

        if (showFragment != null) {
            showFragment.onChange(data);
        }

        if (showFragment instanceof NewDefaultFragment) {//清空退出标志
            isNewSelectedFragmentEsc=false;
        }
    }

    /**
     * Values that fail to parse as float, including null or empty, count as 0; "12.5" gives 12.5
     * and "n/a" gives 0. A new entry is stored under hexid; an existing one is the same object
     * already in the map, so its latest value and pgId change in place even when max and min stay
     * as they are.
     */
    private void saveDataStreamCache(DiagnosticMessage.CDSMessage.CDSItem model) {
        DataStreamCache dataStreamCache = mDataStreamCache.get(model.hexid);
        float value;
        try {
            value = Float.parseFloat(model.value);
        } catch (Exception e) {
            value = 0;
        }

        boolean isUpdate = false;
        //保存新记录最大最小记录
        if (dataStreamCache == null) {
            dataStreamCache = new DataStreamCache();
            isUpdate = true;
        }
        if (dataStreamCache.max < value) {
            dataStreamCache.max = value;
            isUpdate = true;
        }
        if (dataStreamCache.min > value) {
            dataStreamCache.min = value;
            isUpdate = true;
        }
        dataStreamCache.realTimeValue = model.value;
        dataStreamCache.pdId = model.pgId;
        if (isUpdate) {
            mDataStreamCache.put(model.hexid, dataStreamCache);
        }
    }

    /**
     * Entry point for callers off the UI thread; posts handlerMessage to it.
     */
    public void handlerMessageRunUI(final DiagnosticMessage.CDSMessage data) {
        runOnUiThread(() -> {
            handlerMessage(data);
        });
    }

    /**
     * Types 2, 1 and 3 select the USB, Bluetooth and Wi-Fi icons and record the channel; any other
     * value shows the disconnected icon. The disconnect dialog appears only if a connected type
     * was seen earlier, and on integrated VCI devices the icon is hidden and nothing else happens.
     */
    public void setConnectionStatus(int type) {
        runOnUiThread(()->{
            if (DeviceCompat.isVCIIntegrated(this)) {
                ivConnectionStatus.setVisibility(View.GONE);
                return;
            }
            ivConnectionStatus.setVisibility(View.VISIBLE);
            if(type == 2) {
                connectionStatus = true;
                ivConnectionStatus.setImageResource(R.mipmap.ic_usb_connected);
                mChannelType = type;
            } else if(type == 1){
                ivConnectionStatus.setImageResource(R.mipmap.ic_bt_connected);
                connectionStatus = true;
                mChannelType = type;
            } else if(type==3){
                ivConnectionStatus.setImageResource(R.mipmap.ic_wifi_connected);
                connectionStatus = true;
                mChannelType = type;
            } else {
                Log.d("ConnectionStatus", "vci断开,退出当前页面");
                ivConnectionStatus.setImageResource(R.mipmap.ic_no_connected);
                if(connectionStatus) {
                    DataStreamActivityRpc.setShowDataStreamActivity(true);
                    CustomDialog customDialog = new CustomDialog(this);
                    customDialog.setContent(getResources().getString(
                            (mChannelType==1)?R.string.dialog_text_ble_disconnect
                                    : R.string.dialog_text_vci_disconnect));
                    customDialog.setTitle(getResources().getString(R.string.title));
                    customDialog.setOnClickListener(view -> {
                        DataStreamActivityRpc.finishDataStream();
                    });
                    customDialog.show();
                }
            }
        });
    }

    /**
     * Status 1 shows the charging icon; the measure is drawn in the battery view and as a
     * percentage text, so 76 shows as "76%".
     */
    public void setBatteryStatus(BatteryEntity entity) {
        if(entity==null) {
            entity = getDefaultBatteryEntity();
        }
        findViewById(R.id.iv_battery_charging).
                setVisibility(entity.getStatus() == 1 ? View.VISIBLE : View.GONE);
        mBatteryView.setBattery(entity.getMeasure());
        tvBatteryValue.setText(entity.getMeasure() + "%");
    }

    /**
     * Starts from the shared BatteryEntity when one exists, so its fields are overwritten in
     * place. On API 21 and later it reads capacity and then the last sticky ACTION_BATTERY_CHANGED
     * intent, registered with a null receiver; charging or full maps to status 1, anything else to
     * 0. Any exception leaves the fields as already set.
     */
    private BatteryEntity getDefaultBatteryEntity() {
        BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        BatteryEntity entity = BatteryEntity.getInstance();
        if(entity == null) {
            entity = new BatteryEntity();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          try {
              int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
              entity.setMeasure(capacity);
              Intent batteryIntent = registerReceiver(null,
                      new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
              int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
              boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                      status == BatteryManager.BATTERY_STATUS_FULL;
              entity.setStatus(isCharging ? 1 : 0);
          }catch (Exception e){
              //ignore
          }
        }
        return entity;
    }

    @Override
    protected void onDestroy() {
        // Recording is stopped before teardown so the runner is not left recording without a
        // screen.
        if (isRecordingDataStream()) {
            stopDataStreamRecord();
        }
        DataStreamActivityRpc.removeLastPath();
        LoadingDialog.getInstance(this).close();
        // Clears the shared dialog instance so the next screen builds one for its own context.
        LoadingDialog.setInstance(null);
        super.onDestroy();
        // free runs after super.onDestroy, removing any handler messages still queued and
        // releasing the lists and caches.
        free();
    }
}
