/*
 * Watches Wi-Fi broadcasts for scan results and for Wi-Fi being switched on or off, keeping a text
 * state. When Wi-Fi comes on with auto-reconnect requested, it rejoins the network saved in
 * CacheStore through a new WifiConnector and then unregisters itself, so the rejoin starts once
 * per registration. When Wi-Fi goes off without auto-reconnect, while sharing is active and the
 * mobile-data flag is set, it loads the share configuration. register and unregister are guarded
 * by a flag, so repeated calls do nothing.
 */
package com.tortador.mr100.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.tcp.WifiHelper;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;
import com.tornerio.share2.NetworkUtils;
import com.tornerio.share2.ShareDispatcher;

public class WifiStateMonitor {
    private WifiHelper manager;
    /**
     * Only written here, as AVAILABLE, CLOSE or OPEN.
     */
    private String wifiState;
    private IntentFilter filter;
    private boolean autoReconnect = false;
    private boolean registered = false;
    private Context context;

    public WifiStateMonitor(Context context,WifiHelper manager,boolean auto){
        this.autoReconnect = auto;
        this.context = context;
        this.manager = manager;
        filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public void register(){
        if(!registered){
            context.registerReceiver(wifiReceiver, filter);
            registered = true;
        }
    }
    public void unregister(){
        if(registered) {
            registered = false;
            context.unregisterReceiver(wifiReceiver);
        }
    }
    
    private void reconnectToSavedNetwork(){
        String ssid = CacheStore.getWifiSsid(context);
        String pass = CacheStore.getWifiPassword(context);
        // Both name and password must be non-empty, so a saved network without a password is not
        // rejoined.
        if(!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pass)){
            int priority = manager.getNetworkPriority(ssid);
            WifiConnector connector = new WifiConnector(ssid, pass,priority, manager, false, context);
            connector.registerReceiver();
            // The connector was built with showDialog false, but startConnect(true) still shows
            // the dialog, so context must be a FragmentActivity here.
            connector.startConnect(true);
            // Unregistering after the start keeps a later Wi-Fi-on broadcast from starting a
            // second connector; unregistering from inside onReceive is allowed.
            unregister();
        }

    }
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                wifiState = "AVAILABLE";
            }else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){// wifi 打开与关闭的状态
                // A missing extra reads as disabled. The local shadows the field, hence
                // WifiStateMonitor.this.wifiState below.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_DISABLED);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    WifiStateMonitor.this.wifiState = "CLOSE";
                    System.out.println("系统关闭wifi");
                    if(com.tortador.mr100.share.ShareState.active&&!autoReconnect && NetworkUtils.getConnectivityFlag("getMobileDataEnabled", context)){

                        ShareDispatcher.loadConfig();
                        Logger.log("accessToken", "进入分享");
                    }
                }else if(wifiState==WifiManager.WIFI_STATE_ENABLED){
                    System.out.println("系统开启wifi");
                    WifiStateMonitor.this.wifiState = "OPEN";
                    if(autoReconnect){
                        reconnectToSavedNetwork();
                    }
                }
            }
        }
    };
}
