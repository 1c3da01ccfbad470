/*
 * Joins the phone to one Wi-Fi network and reports the outcome. connect(), or registerReceiver()
 * followed by startConnect(), first creates the ConnectHandler and registers a network-state
 * receiver, then starts ConnectRetryThread, which asks WifiHelper to enable the network once a
 * second. Success is taken from the broadcast, when the state is CONNECTED and the current SSID
 * matches. Failure comes from the retry thread after its last attempt. Either way the handler ends
 * in release(), which unregisters the receiver, stops the thread and closes the dialog; on success
 * a network chosen through setOpenMode or setPasswordMode is also saved to WifiDao.
 */
package com.tortador.mr100.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.tortador.mr100.R;
import com.tortador.mr100.app.WifiActivity;
import com.tortador.mr100.database.WifiDao;
import com.tortador.mr100.model.WifiBean;
import com.tortador.mr100.tcp.WifiHelper;
import com.tortador.mr100.util.Logger;
import com.tortador.mr100.util.StringUtil;
import com.tornerio.dialog.NotificationDialog;

public class WifiConnector {
    private String ssid;   //wifi热点名称
    private String password; //wifi密码
    private int networkPriority = 0; //预连接的网络的priority
    private WifiBean wifiBean; //wifi设置类
    private boolean connecting = false; //是否正在连接，如果正在连接，才能处理广播。
    private ConnectHandler handler; //处理连接状态改变的handler
    private ConnectRetryThread retryThread; //重连循环
    public WifiStateReceiver stateReceiver;
    public static IntentFilter stateFilter;
    private WifiDao connectionCache; // 库类
    private Context context;
    private NotificationDialog progressDialog; //进度框
    private WifiHelper wifiHelper;
    private boolean showDialog = false;
    private boolean dialogVisible = true;

    /**
     * context must be a FragmentActivity whenever a dialog is shown, since the dialog is attached
     * to its support fragment manager; it is also where the receiver is registered.
     */
    public WifiConnector(String ssid,String password,int priority, WifiHelper wifiHelper,boolean showDialog,Context context){
        this.ssid = ssid;
        this.password = password;
        this.networkPriority = priority;
        this.wifiHelper = wifiHelper;
        this.showDialog = showDialog;
        this.context = context;
    }

    /**
     * Registers for the network broadcasts and starts the join.
     */
    public void connect(){
        // Order matters: registerReceiver creates the handler that the retry thread and receiver
        // post to, and it must run on a thread with a Looper, usually the main thread.
        registerReceiver();
        startConnect(showDialog);
    }

    public void setForeground(boolean foreground){
        dialogVisible = foreground;
    }

    /**
     * An open network that is joined is saved in the WifiDao list, with no password.
     */
    public void setOpenMode(boolean openMode){
        if(openMode){
            // Open networks are saved with priority 0, not networkPriority.
            wifiBean = new WifiBean(ssid, null, 0);
            connectionCache = WifiDao.getInstance(context);
        }
    }

    /**
     * A secured network that is joined is saved in the WifiDao list with its password and type.
     */
    public void setPasswordMode(boolean passwordMode){
        if(passwordMode){
            wifiBean = new WifiBean(ssid, password, networkPriority);
            connectionCache = WifiDao.getInstance(context);
        }
    }

    /**
     * Each call starts another retry thread and keeps only the newest in retryThread; the dialog
     * is shown only when asked.
     */
    public void startConnect(boolean showDialog){
        connecting = true;
        retryThread = new ConnectRetryThread();
        retryThread.start();
        if(showDialog){
            progressDialog = new NotificationDialog();
            progressDialog.setMessageResId(R.string.connect_wifi);
            progressDialog.setStyle(0, R.style.Translucent_Origin);
            progressDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "fix_type");
        }
        Logger.log("WifiManagerReceiver", networkPriority + "");
    }

    /**
     * Like startConnect without a retry thread: it only marks connecting, so the receiver acts on
     * a matching CONNECTED broadcast, and optionally shows the dialog.
     */
    public void showConnectDialog(boolean showDialog){
        connecting = true;
        if(showDialog){
            progressDialog = new NotificationDialog();
            progressDialog.setMessageResId(R.string.connect_wifi);
            progressDialog.setStyle(0, R.style.Translucent_Origin);
            progressDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "fix_type");
        }
        Logger.log("WifiManagerReceiver", networkPriority + "");
    }

    public void registerReceiver(){
        // A new handler is made on each call, bound to the calling thread's Looper. The receiver
        // is registered only while stateReceiver is null, so repeated calls don't register it
        // twice until release() clears it.
        handler = new ConnectHandler();
        if(stateReceiver == null){
            stateFilter = new IntentFilter();
            stateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            stateReceiver = new WifiStateReceiver();
            context.registerReceiver(stateReceiver, stateFilter);
        }
        Logger.log("WifiManagerReceiver", networkPriority + "");
    }
    /**
     * Each step checks before acting, so calling it again is a no-op apart from logging. Nulling
     * handler means a retry thread still finishing posts nothing, since it reads handler once at
     * the end.
     */
    public void release(){
        Logger.log("test","unregisterReceiver");
        if(stateReceiver != null){
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if(wifiBean != null && connectionCache != null) {
            wifiBean = null;
            connectionCache = null;
        }
        if(handler != null) {
            handler = null;
        }
        if(retryThread != null) {
            // The interrupt wakes the thread from its one-second sleep so the loop sees running
            // false at once.
            retryThread.running = false;
            retryThread.interrupt();
            retryThread = null;
        }
        dismissDialog();
    }

    public void dismissDialog(){
        Logger.log("test","dismissDialog");
        dialogVisible = false;
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 尝试连接 长时间，直到停止
     */
    public class ConnectRetryThread extends Thread{
        public boolean running = true;

        @Override
        public void run() {
            int i=0;
            // Built once, and used only when the phone has no saved configuration for ssid.
            WifiConfiguration configuration = wifiHelper.createConfiguration(ssid, password, networkPriority);//设置连接的wifi信息
            boolean result = false;
            // Up to 16 attempts (i = 0..15), about one second apart, so that Wi-Fi still turning on
            // is waited for. release() clears running and interrupts the sleep to end early.
            while(running && i <= 15){
                Logger.log("WifiManagerReceiver", "wifiname:"+ssid);

                // While Wi-Fi is off the attempt is skipped but still counts, so result stays
                // false and failure follows unless Wi-Fi comes on in time.
                if(wifiHelper.getWifiManager().getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    int networkId = 0;
                    WifiConfiguration wifiConfiguration = wifiHelper.findConfiguration(ssid);
                    // A saved configuration's networkId is reused; otherwise the configuration is
                    // added and the returned id is enabled.
                    if(wifiConfiguration != null) {networkId = wifiConfiguration.networkId;}else{ networkId = wifiHelper.addNetwork(configuration); }
                     result = wifiHelper.enableNetwork(networkId);
                    Logger.log("WifiManagerReceiver","All:"+result+" "+configuration.SSID+" "+networkPriority+networkId);
                }

                try {
                    Thread.sleep(1000);
                }  catch (InterruptedException e) {

                }

                i++;
                Logger.log("WifiManagerReceiver",i+"");
            }
            // Failure is posted only if the last enableNetwork returned false or never ran (Wi-Fi
            // off), and only while release() has not run meanwhile on the main thread. A true
            // result ends the thread silently and waits for the broadcast.
            if(i>=15){
                if(!result) {
                    running = false;
                    interrupt();
                    Logger.log("WifiManagerReceiver", i + "停止");
                    // handler is read once into a local, so release() on the main thread cannot
                    // null it between the check and the send.
                    ConnectHandler failureHandler = handler;
                    if(failureHandler != null){
                        failureHandler.sendEmptyMessage(ConnectHandler.MSG_WIFI_CONNECT_FAILURE);
                    }
                }
            }
        }
    }

    /**
     * Runs on the Looper of the thread that called registerReceiver, and both cases end in
     * release().
     */
    class ConnectHandler extends Handler {
        public static final int MSG_WIFI_CONNECT_FAILURE = 0;
        public static final int MSG_WIFI_CONNECT_SUCCESS = 1;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_WIFI_CONNECT_FAILURE:
                    Logger.log("test","MSG_WIFI_CONNECT_FAIlURE");
                    // release() calls dismissDialog again, and the second call finds
                    // progressDialog null and only logs.
                    dismissDialog();
                    release();
                    Toast.makeText(context,R.string.wificonnect_failure,Toast.LENGTH_SHORT).show();
                    break;
                case MSG_WIFI_CONNECT_SUCCESS:
                    // Cleared first so further CONNECTED broadcasts before release() runs are
                    // ignored.
                    connecting = false;
                    Logger.log("test","连接成功");
                    if(retryThread != null) {
                        dismissDialog();
                        Logger.log("WeChatShareUtilpicPath", "");
                        retryThread.running = false;
                        retryThread.interrupt();
                        retryThread = null;
                    }
                    // The joined network replaces any saved row of the same name, and the saved
                    // list on the Wi-Fi screen shows it.
                    if(wifiBean != null && connectionCache != null){
                        connectionCache.deleteByName(wifiBean.getName());
                        connectionCache.insert(wifiBean);
                        // WifiActivity.wifiBeans is a static list, reloaded from WifiDao and
                        // redrawn only while it is non-null.
                        if(WifiActivity.wifiBeans != null){
                            WifiActivity.wifiBeans.clear();
                            WifiActivity.wifiBeans.addAll(connectionCache.loadAll());
                            WifiActivity.refreshSavedList();
                        }
                    }
                    release();
                    break;
            }
        }
    }

    /**
     * Posts success only for a CONNECTED state while connecting, and only when the connected SSID
     * equals the requested ssid; joining any other network is ignored.
     */
    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Logger.log("WifiManagerReceiver","WifiConnectChangedReceiver:"+networkInfo.getState().toString());
                if (connecting) {
                    if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
                        // getSSID returns a UTF-8 name wrapped in double quotes, so the quotes are
                        // stripped before comparing.
                        if (StringUtil.stripQuotes(wifiHelper.getConnectionInfo().getSSID().toString()).equals(ssid)) {
                            handler.sendEmptyMessage(ConnectHandler.MSG_WIFI_CONNECT_SUCCESS);
                        }
                    }
                }
            }
        }
    }
}
