/*
 * Shows a Wi-Fi screen with a switch and three collapsible sections: a preferred-network row, a
 * list of nearby scan results and a list of networks saved in the database. onCreate loads scan
 * results without the cached preferred SSID, then finds views, sets listeners and fills both
 * lists, in that order. While the activity is resumed, a broadcast receiver forwards scan and
 * Wi-Fi state events to a Handler, which refreshes the nearby list or updates the switch. Clicking
 * a row starts a WifiConnector, asking for a password first when a scanned network is not open.
 * Many fields are static and are overwritten by each onCreate, so they refer to the most recently
 * created activity.
 */
package com.tortador.mr100.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.database.WifiDao;
import com.tortador.mr100.model.WifiBean;
import com.tortador.mr100.service.WifiConnector;
import com.tortador.mr100.tcp.WifiHelper;
import com.tortador.mr100.util.AnimationProvider;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.view.BaseListAdapter;
import com.tortador.mr100.view.ItemViewHolder;
import com.tortador.mr100.view.ScanResultItemView;
import com.tortador.mr100.view.WifiBeanItemView;
import com.tornerio.dialog.NotificationDialog;
import com.tornerio.dialog.WifiPasswordDialog;

import java.util.List;

/**
 * Every click on the back row, the switch, the three section headers and the preferred-network row
 * arrives in onClick. Each expand flag below is true while its section is collapsed, so the next
 * click expands it.
 */
public class WifiActivity extends FragmentActivity implements View.OnClickListener {

    // wifi帮助类
    public static com.tortador.mr100.tcp.WifiHelper wifiHelper;
    // 扫描到的wifi列表
    public static List<ScanResult> scanResults;
    // 首选的wifi列表
    public static List<WifiBean> wifiBeans;
    // 输入wifi密码的对话框
    private static WifiPasswordDialog passwordDialog;
    // 首选的wifi
    private LinearLayout defaultWifiLayout;
    // 扫描到的wifi
    private LinearLayout nearWifiLayout;
    // 已经连接的wifi
    private LinearLayout connectedWifiLayout;
    // wifi连接提示对话框
    private static NotificationDialog loadingDialog;
    // 扫描列表的listview
    public static ListView scanListView;

    // 连接列表的listview
    private ListView savedListView;
    // 参数 表示指定属性布局大小的权重值,当视图未获得焦点时就用这个
    private LinearLayout.LayoutParams lightLayoutParams;
    // 当视图获得焦点的时候就用这个
    private LinearLayout.LayoutParams heavyLayoutParams;
    // 返回
    private LinearLayout backLayout;
    // 进入空中操控的条目
    private LinearLayout aviationControlLayout;
    // 装首选wifi和扫描wifi用的容器
    private LinearLayout bottomLayout;
    // 扫描图标
    private ImageView scanImage;
    // WiFi开关
    private ImageView wifiSwitchImage;
    // WiFi开关打开关闭状态
    private TextView wifiStateText;
    // 首选wifi三角
    private ImageView defaultWifiArrow;
    // 空中操控的图标
    private ImageView aviationControlIcon;
    // 扫描到的wifi三角
    private ImageView nearWifiArrow;
    // 已经连接的wifi三角
    private ImageView connectedWifiArrow;
    // 显示空中操控的连接的wifi信息
    private TextView aviationControlText;
    // 为true时点击展开首选wifi的内容
    private boolean defaultExpanded = true;
    // 为true时点击展开扫描到的wifi的内容
    private boolean nearExpanded = true;
    // 为true时点击展开已经连接wifi的列表
    private boolean connectedExpanded = true;
    // 当前activity实例
    public static WifiActivity instance;
    // 获取wifi状态的广播过滤器
    private IntentFilter wifiFilter;
    /**
     * Last known Wi-Fi state, read from the helper in onResume and taken from broadcasts in
     * updateWifiUi; the switch branch of onClick reads it to choose between enabling and
     * disabling.
     */
    private boolean wifiEnabled = false;// 当前wifi是否能用

    /**
     * Security type looked up for the SSID confirmed in the password dialog and handed to
     * pendingConnector.
     */
    private int connectType = 0;
    // 数据存储类 用于从数据库中获取ssid数据等
    public static WifiDao wifiStore;
    // 填充xml文件为view对象需要
    public static LayoutInflater inflater;
    // 当前连接的wifi名称
    public static String connectedSsid;
    /**
     * Static so that the static refreshSavedList can reach it; it is replaced on every
     * refreshWifiLists call and is null until the first one.
     */
    private static WifiBeanAdapter savedWifiAdapter;
    private ScanResultAdapter scanAdapter;
    private static final String TAG = "WifiFragmentActivity";
    private AppManager appManager;
    /**
     * connector is created by list-row and preferred-row clicks, pendingConnector by the password
     * dialog; onPause dismisses their dialogs and onDestroy releases both.
     */
    private WifiConnector connector;
    private WifiConnector pendingConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        appManager = AppManager.getInstance();
        appManager.addActivity(this);
        instance = this;
        wifiHelper = WifiHelper.getInstance(instance);
        scanResults = wifiHelper.getScanResults();
        // 将已经设置为首要wifi的ssid排除
        String preferredSsid = CacheStore.getWifiSsid(instance);
        // Drops every scan entry whose SSID equals the cached preferred SSID, because that network
        // has its own row. Stepping i back after a removal re-checks the element that slid into
        // that slot: with [A, P, P, B] and preferred P, i=1 removes P, i goes to 0 and then back
        // to 1, and the second P is removed too.
        for (int i = 0; i < scanResults.size(); i++) {
            if (scanResults.get(i).SSID.equals(preferredSsid)) {
                scanResults.remove(i);
                i--;
            }
        }
        inflater = LayoutInflater.from(this);
        // Records the SSID from the connection info as it stands when the activity is created.
        connectedSsid = wifiHelper.getConnectionInfo().getSSID().toString();

        wifiStore = WifiDao.getInstance(instance);
        // 实例化相应的adapter
        scanAdapter = new ScanResultAdapter(scanResults);
        // 获取到xml中的控间的id,包括布局
        findViews();
        // 设置列表和开关的点击事件
        setListeners();
        // 刷新两个listview
        refreshWifiLists();
        // 实例化广播过滤器
        wifiFilter = new IntentFilter();
        // Only the filter is built here; the receiver is registered in onResume and unregistered
        // in onPause, so broadcasts reach it only while the screen is in the foreground.
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(wifiReceiver, wifiFilter);
        // Read afresh on each resume because state changes while paused never reached the
        // receiver.
        wifiEnabled = wifiHelper.isWifiEnabled();
        if (wifiEnabled) {
            wifiSwitchImage.setImageResource(R.drawable.butn_open);
        } else {
            wifiSwitchImage.setImageResource(R.drawable.butn_close);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dialogs owned by the connectors are dismissed before the activity leaves the foreground.
        if (connector != null) {
            connector.dismissDialog();
        }
        if (pendingConnector != null) {
            pendingConnector.dismissDialog();
        }
        // Pairs with the registerReceiver in onResume; Android throws if a receiver that is not
        // registered is unregistered.
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Only translates broadcasts into Handler messages; all view changes happen in handleMessage.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            Logger.debug(TAG, "wifiReceiver " + intent.getAction());
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                handler.sendEmptyMessage(MSG_SCAN_RESULTS_AVAILABLE_ACTION);
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra defaults to DISABLED, so such an intent counts as Wi-Fi off.
                // Intermediate states such as enabling or disabling send no message, so the switch
                // stays disabled until a final state arrives.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    System.out.println("系统关闭wifi");
                    Logger.info(TAG, "wifistate WIFI_STATE_  DISABLED");
                    handler.sendEmptyMessage(MSG_WIFI_STATE_DISABLED);

                } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    System.out.println("系统开启wifi");
                    Logger.info(TAG, "wifistate WIFI_STATE_ENABLED");
                    handler.sendEmptyMessage(MSG_WIFI_STATE_ENABLED);
                }
            }
        }
    };

    /**
     * Message codes passed from wifiReceiver to the Handler below.
     */
    private static final int MSG_SCAN_RESULTS_AVAILABLE_ACTION = 0;
    private static final int MSG_WIFI_STATE_DISABLED = 1;
    private static final int MSG_WIFI_STATE_ENABLED = 2;

    /**
     * handler机制负责处理wifi的接收器
     */
    private Handler handler = new Handler() {
        // The Handler is created during activity construction on the main thread, so these
        // messages are handled there and may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SCAN_RESULTS_AVAILABLE_ACTION:
                Logger.debug(TAG, "MSG_SCAN_RESULTS_AVAILABLE_ACTION");
                // refreshScanList does nothing unless the nearby section is open, so scans
                // finishing while it is closed are ignored.
                refreshScanList();
                break;
            case MSG_WIFI_STATE_DISABLED:
                Logger.error(TAG, "msg.what MSG_WIFI_STATE_DISABLED ");
                updateWifiUi(false);
                break;
            case MSG_WIFI_STATE_ENABLED:
                Logger.error(TAG, "msg.what MSG_WIFI_STATE_ENABLED ");
                updateWifiUi(true);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Must run before setListeners and refreshWifiLists, which use the views found here; it ends
     * by building the two weight layouts used when sections expand and collapse.
     */
    private void findViews() {

        // 底部栏容器
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout_weight);

        // 空中操控的textview信息
        aviationControlText = (TextView) findViewById(R.id.aviation_control_tv);
        // 空中操控图标
        aviationControlIcon = (ImageView) findViewById(R.id.aviation_control_iv);
        // 空中操控布局，点击后连接首选wifi
        aviationControlLayout = (LinearLayout) findViewById(R.id.aviation_control_Layout);
        aviationControlLayout.setOnClickListener(this);

        // 首选Wifi三角
        defaultWifiArrow = (ImageView) findViewById(R.id.default_wifi_arrow_iv);
        // 选取附近Wifi 三角
        nearWifiArrow = (ImageView) findViewById(R.id.Select_near_wifi_arrow_iv);
        // 扫描图标
        scanImage = (ImageView) findViewById(R.id.scan_img);
        // 已连接Wifi三角
        connectedWifiArrow = (ImageView) findViewById(R.id.connected_wifi_arrow_iv);
        // 返回键
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        // 首选Wifi布局
        defaultWifiLayout = (LinearLayout) findViewById(R.id.default_wifi_layout);
        defaultWifiLayout.setOnClickListener(this);
        // 选择附近Wifi布局
        nearWifiLayout = (LinearLayout) findViewById(R.id.select_near_wifi_Layout);
        nearWifiLayout.setOnClickListener(this);
        // 已连接Wifi布局
        connectedWifiLayout = (LinearLayout) findViewById(R.id.connected_wifi_layout);
        connectedWifiLayout.setOnClickListener(this);
        // 扫描列表
        scanListView = (ListView) findViewById(R.id.wifi_list1);
        // 已保存列表
        savedListView = (ListView) findViewById(R.id.wifi_list2);

        // wifi开关图标
        wifiSwitchImage = (ImageView) findViewById(R.id.wifi_state_img);
        // wifi开关状态文字
        wifiStateText = (TextView) findViewById(R.id.wifi_state_tv);
        // 初始化布局参数
        initLayoutParams();
    }

    /**
     * 设置扫描列表和已保存列表的适配器
     */
    public void refreshWifiLists() {
        // The scan adapter holds the same list object as the static scanResults, so click
        // positions map straight to list entries.
        if (scanResults != null && scanResults.size() >= 0) {
            scanListView.setAdapter(scanAdapter);
        }
        // 数据存储类中把所saveed在表中所有wifi数据取出
        wifiBeans = wifiStore.loadAll();
        Logger.verbose("wifilist", wifiBeans.toString());
        // 使用数据beans逐个放入
        savedWifiAdapter = new WifiBeanAdapter(wifiBeans);
        // 有数据时设置已保存列表的适配器
        if (wifiBeans != null && wifiBeans.size() >= 0) {
            savedListView.setAdapter(savedWifiAdapter);
        }
    }

    /**
     * 设置两个列表和wifi开关的监听器
     */
    private void setListeners() {
        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.verbose("position被点击", "" + position);
                // Open networks connect at once with a null password and type 0; other networks
                // open the password dialog, which creates pendingConnector on confirm.
                if (wifiHelper.isOpenNetwork(scanResults.get(position).SSID)) {
                    connector = new WifiConnector(scanResults.get(position).SSID, null, 0,
                            wifiHelper, true, WifiActivity.this);
                    connector.connect();
                    connector.setOpenMode(true);
                } else {
                    showPasswordDialog(scanResults.get(position).SSID);
                }
               
            }
        });
        savedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A saved row reconnects with the name, password and security type stored in its
                // WifiBean; position indexes wifiBeans, the list the adapter was built from.
                connector = new WifiConnector(wifiBeans.get(position).getName(), wifiBeans.get(position).getPassword(),
                        wifiBeans.get(position).getType(), wifiHelper, false, WifiActivity.this);
                connector.connect();
                connector.setPasswordMode(true);
            }
        });

        wifiSwitchImage.setOnClickListener(this);
    }

    /**
     * 更新界面上wifi状况
     * 
     * @param enable wifi是否打开
     */
    public void updateWifiUi(boolean enable) {
        // Called only from the Handler once Wi-Fi is fully on or off. It re-enables the switch and
        // hides the status text that onClick showed while the toggle was pending.
        Logger.debug(TAG, "checkWifiUI" + enable);
        wifiEnabled = enable;
        wifiSwitchImage.setEnabled(true);
        wifiStateText.setVisibility(View.INVISIBLE);
        if (enable) {
            defaultWifiLayout.setClickable(true);
            nearWifiLayout.setClickable(true);
            connectedWifiLayout.setClickable(true);
            wifiSwitchImage.setImageResource(R.drawable.butn_open);
        } else {
            // With Wi-Fi off every section is collapsed and its header made unclickable, so no
            // list can be opened until Wi-Fi is on again.
            wifiSwitchImage.setImageResource(R.drawable.butn_close);
            collapseDefaultWifi();
            collapseNearWifi();
            collapseConnectedWifi();
            defaultWifiLayout.setClickable(false);
            nearWifiLayout.setClickable(false);
            connectedWifiLayout.setClickable(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back_layout:
            // Clears the return flag before going back; onBackPressed clears it too, so the flag
            // ends false on either path.
            if (CacheStore.getReturnH264Activity(instance)) {
                Logger.verbose("", "已经执行" + CacheStore.getReturnH264Activity(instance));
                CacheStore.setReturnH264Activity(instance, false);
            }
            onBackPressed();
            break;
        // 开关布局
        case R.id.wifi_state_img:
            wifiSwitchImage.setEnabled(false);
            // 若为关闭状态，就打开wifi
            if (!wifiEnabled) {
                wifiHelper.enableWifi();
                // All flags go back to true so each section expands on its first click once Wi-Fi
                // is on.
                connectedExpanded = true;
                nearExpanded = true;
                defaultExpanded = true;
            }
            // 否则关闭当前wifi
            else {
                wifiHelper.disableWifi();
                collapseDefaultWifi();
                collapseNearWifi();
                collapseConnectedWifi();
            }
            wifiStateText.setVisibility(View.VISIBLE);
            defaultWifiLayout.setClickable(false);
            nearWifiLayout.setClickable(false);
            connectedWifiLayout.setClickable(false);

            wifiSwitchImage.setImageResource(wifiEnabled ? R.drawable.butn_open : R.drawable.butn_close);
            break;

        // 首选布局点击事件
        case R.id.default_wifi_layout:
            // Closes the other two sections first. Starting with defaultExpanded true, a click
            // selects the header, gives bottomLayout weight 1, points the arrow down, shows the
            // preferred row and sets the flag false; the next click uses weight 2, points the
            // arrow right, hides the row and sets it true again.
            connectedExpanded = true;
            nearExpanded = true;
            scanImage.clearAnimation();
            collapseNearWifi();
            collapseConnectedWifi();

            defaultWifiLayout.setSelected(defaultExpanded);
            bottomLayout.setLayoutParams(defaultExpanded ? lightLayoutParams : heavyLayoutParams);
            defaultWifiArrow.setImageResource(defaultExpanded ? R.drawable.arrow_white_below
                    : R.drawable.arrow_src_right);

            aviationControlLayout.setVisibility(defaultExpanded ? View.VISIBLE : View.GONE);
            aviationControlIcon.setVisibility(defaultExpanded ? View.VISIBLE : View.GONE);
            // 显示当前空中控制连接的wifi 或者现在没连接上显示未连接

            if (appManager.getCameraInfo() == null || appManager.getCameraInfo().getWifiName() == null) {

                // Shown when there is no camera info or it carries no Wi-Fi name.
                aviationControlText.setText(getResources().getString(R.string.connection_disconnected));
            } else {
                aviationControlText.setText(appManager.getCameraInfo().getWifiName());
            }
            defaultExpanded = !defaultExpanded;
            break;
        // 连接首选的wifi
        case R.id.aviation_control_Layout:
            // Connects only when both the cached SSID and the cached password are non-empty;
            // otherwise the click does nothing. The security type is looked up from the SSID by
            // the helper.
            String wifiname = CacheStore.getWifiSsid(instance);
            String pwd = CacheStore.getWifiPassword(instance);
            if (!TextUtils.isEmpty(wifiname) && !TextUtils.isEmpty(pwd)) {
                int type = wifiHelper.getSecurityType(wifiname);
                Logger.verbose("wifiname", wifiname + type);
                connector = new WifiConnector(wifiname, pwd, type, wifiHelper, false, instance);
                connector.connect();
                connector.setPasswordMode(true);
            }
            break;

        case R.id.select_near_wifi_Layout:
            if (nearExpanded) {
                wifiHelper.startScan();
                scanImage.startAnimation(AnimationProvider.getInstance(this).getScanRotate());
            } else {
                scanImage.clearAnimation();
            }
            collapseDefaultWifi();
            collapseConnectedWifi();
            nearWifiArrow.setImageResource(nearExpanded ? R.drawable.arrow_white_below : R.drawable.arrow_src_right);
            scanListView.setVisibility(nearExpanded ? View.VISIBLE : View.GONE);
            connectedWifiLayout.setVisibility(nearExpanded ? View.GONE : View.VISIBLE);
            bottomLayout.setVisibility(nearExpanded ? View.GONE : View.VISIBLE);
            nearWifiLayout.setSelected(nearExpanded);
            nearExpanded = !nearExpanded;
            break;
        case R.id.connected_wifi_layout:
            // Collapses the preferred section by hand, like collapseDefaultWifi but without
            // changing bottomLayout's weight, then toggles the saved list and hides or shows
            // bottomLayout opposite to it.
            scanImage.clearAnimation();
            // 首选的layout还是正常状态
            defaultWifiLayout.setSelected(false);
            defaultWifiArrow.setImageResource(R.drawable.arrow_src_right);
            aviationControlLayout.setVisibility(View.GONE);
            aviationControlIcon.setVisibility(View.GONE);
            // 首选的关闭化
            defaultExpanded = true;

            bottomLayout.setVisibility(connectedExpanded ? View.GONE : View.VISIBLE);

            connectedWifiLayout.setSelected(connectedExpanded);
            connectedWifiArrow.setImageResource(connectedExpanded ? R.drawable.arrow_white_below
                    : R.drawable.arrow_src_right);
            savedListView.setVisibility(connectedExpanded ? View.VISIBLE : View.GONE);
            connectedExpanded = !connectedExpanded;
            break;

        default:
            break;
        }

    }

    /**
     * 刷新扫描列表
     */
    public void refreshScanList() {
        // nearExpanded is false only while the nearby section is open; in that state the spinner
        // stops and the list is reloaded and filtered as in onCreate.
        if (!nearExpanded) {
            Logger.debug(TAG, "scanWiifUI");
            scanImage.clearAnimation();
            scanResults = wifiHelper.getScanResults();
            String preferredSsid = CacheStore.getWifiSsid(instance);
            for (int i = 0; i < scanResults.size(); i++) {
                if (scanResults.get(i).SSID.equals(preferredSsid)) {
                    scanResults.remove(i);
                    i--;
                }
            }
            // The adapter and the static field get the same new list, so positions in the scan row
            // click handler match what is drawn.
            scanAdapter.setData(scanResults);
            scanAdapter.notifyDataSetChanged();
        }
    }

    public static void refreshSavedList() {
        // Only tells the list to redraw; it does not reload from wifiStore and needs
        // refreshWifiLists to have run at least once.
        savedWifiAdapter.notifyDataSetChanged();
    }

    /**
     * 为扫描到的wifi弹出输入密码的对话框
     */
    public void showPasswordDialog(String ssid) {
        // A new dialog is built on each call; on confirm the security type of the entered SSID is
        // looked up and a new pendingConnector is started with the password.
        passwordDialog = new WifiPasswordDialog();
        passwordDialog.setWifiName(ssid);
        passwordDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
        passwordDialog.setListener(new WifiPasswordDialog.OnPasswordConfirmListener() {
            @Override
            public void onConfirm(String ssid, String password) {
                connectType = wifiHelper.getSecurityType(ssid);
                pendingConnector = new WifiConnector(ssid, password, connectType, wifiHelper, true, WifiActivity.this);
                pendingConnector.setPasswordMode(true);
                pendingConnector.connect();
            }
        });
        passwordDialog.show(getSupportFragmentManager(), "fix_type");
    }

    /**
     * 初始化布局参数
     */
    public void initLayoutParams() {
        // 当未获得焦点时
        lightLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lightLayoutParams.weight = 1.0f;

        // 当获得焦点
        heavyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        heavyLayoutParams.weight = 2.0f;
    }

    /**
     * 首选的收缩
     */
    public void collapseDefaultWifi() {
        // Each collapse method restores its header, arrow and list and sets its flag back to true,
        // but leaves clickability unchanged.
        defaultWifiLayout.setSelected(false);
        bottomLayout.setLayoutParams(heavyLayoutParams);
        defaultWifiArrow.setImageResource(R.drawable.arrow_src_right);
        aviationControlLayout.setVisibility(View.GONE);
        aviationControlIcon.setVisibility(View.GONE);
        defaultExpanded = true;
    }

    /**
     * 扫描的收缩
     */
    public void collapseNearWifi() {
        nearWifiLayout.setSelected(false);
        nearWifiArrow.setImageResource(R.drawable.arrow_src_right);
        scanListView.setVisibility(View.GONE);
        // Restores bottomLayout and the connected header, which the expanded nearby section hides.
        bottomLayout.setVisibility(View.VISIBLE);
        connectedWifiLayout.setVisibility(View.VISIBLE);
        nearExpanded = true;
    }

    /***
     * 连接的收缩
     */
    public void collapseConnectedWifi() {
        connectedWifiLayout.setSelected(false);
        savedListView.setVisibility(View.GONE);
        connectedWifiArrow.setImageResource(R.drawable.arrow_src_right);
        connectedExpanded = true;
    }

    /**
     * 已经存入数据库的wifi列表，附带扫描到的信号强度
     */
    class WifiBeanAdapter extends com.tortador.mr100.view.BaseListAdapter<WifiBean> {

        public WifiBeanAdapter(List<WifiBean> beans) {
            super(beans);
        }

        @Override
        public ItemViewHolder<WifiBean> createViewHolder(int position) {
            // Takes the signal level from the scan entry with the same SSID, or 0 when none is
            // found; if several entries match, the last one in scanResults wins. It reads the
            // static wifiBeans rather than the list held by the adapter.
            WifiBean bean = wifiBeans.get(position);
            int level = 0;
            for (int j = 0; j < scanResults.size(); j++) {
                if (scanResults.get(j).SSID.equals(wifiBeans.get(position).getName())) {
                    level = scanResults.get(j).level;
                }
            }
            return new WifiBeanItemView(bean, level);
        }

    }

    class ScanResultAdapter extends com.tortador.mr100.view.BaseListAdapter<ScanResult> {

        public ScanResultAdapter(List<ScanResult> results) {
            super(results);
        }

        @Override
        public ItemViewHolder<ScanResult> createViewHolder(int position) {
            // No per-position data is passed to the scan item view here.
            return new ScanResultItemView();
        }
    }

    /**
     * back键返回
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The return flag is cleared after the default back handling has run.
        if (CacheStore.getReturnH264Activity(instance)) {
            Logger.verbose("", "已经执行" + CacheStore.getReturnH264Activity(instance));
            CacheStore.setReturnH264Activity(instance, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        appManager.removeActivity(this);
        if (lightLayoutParams != null && heavyLayoutParams != null) {
            lightLayoutParams = null;
            heavyLayoutParams = null;
        }
        if (loadingDialog != null) {

            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Releases the last connectors. loadingDialog is static, so it is set to null here so that
        // it does not outlive this activity.
        if (connector != null) {
            connector.release();
            connector = null;
        }
        if (pendingConnector != null) {
            pendingConnector.release();
            pendingConnector = null;
        }

    }
}
