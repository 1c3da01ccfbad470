/*
 * Watches connectivity broadcasts while the service runs, publishes whether Wi-Fi is connected
 * through the static networkAvailable flag, and, while Wi-Fi is connected, polls the signal
 * strength and maps it to a level for H264Activity. onCreate registers the receiver and fetches
 * the WifiManager that the poll task reads. onDestroy unregisters the receiver and cancels the
 * poll timer. When any network is connected, each broadcast also starts a reachability check
 * through NetworkUtils, whose result is posted to the handler as what 0 (carrying the active
 * NetworkInfo) or what 1.
 */
package com.tornerio.share;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tortador.mr100.app.H264Activity;
import com.tornerio.share2.Logger;
import com.tornerio.share2.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NetWorkService extends Service {

    /**
     * Static, so other classes read it without a reference to the service. Only a broadcast that
     * finds Wi-Fi connected sets it true, and one that finds Wi-Fi disconnected sets it false;
     * mobile data never changes it.
     */
    public static boolean networkAvailable = false;// WiFi 是否已连接

    private ConnectivityManager connectivityManager = null;
    private WifiManager wifiManager = null;
    /**
     * Overwritten by every poll on the Timer thread, so it only holds the last reading.
     */
    private int rssi;
    private WifiInfo wifiInfo = null;
    /**
     * Kept across broadcasts so the next connected broadcast and onDestroy can cancel the running
     * poll.
     */
    private Timer timer = null;

    /**
     * Receives the reachability results posted from the ping callbacks: what 0 for reachable, what
     * 1 for unreachable.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;

            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager is fetched again on every broadcast and kept in the field.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            final NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            Log.e("NetWorkService", "mReceiver");

            // getNetworkInfo returns null for a type the device does not support, so this branch
            // checks Wi-Fi alone when there is no mobile network; both branches run the same ping
            // when connected.
            if (mobNetInfo != null) {

                // Either network being connected counts here, so a mobile-only connection also
                // triggers the ping.
                if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {// unconnect network
                    Logger.log("NetWorkServiceunconnect");
                } else {// connect network
                    Logger.log("NetWorkServicenetwork");
                    NetworkUtils.checkNetwork(new NetworkUtils.PingCallback() {

                        @Override
                        public void onPingResult(boolean pingSuccess) {
                            // activeNetInfo is the value read when the broadcast arrived, not when
                            // the ping returns.
                            if (pingSuccess) {
                                Message message = handler.obtainMessage();
                                message.what = 0;
                                message.obj = activeNetInfo;
                                handler.sendMessage(message);
                                Logger.log("网络可用");
                            } else {
                                handler.sendEmptyMessage(1);
                                Log.e("NetWorkService", "网络不可用");
                            }
                        }
                    });
                }
            } else {
                if (!wifiNetInfo.isConnected()) {// unconnect network
                    Logger.log("NetWorkServiceunconnect");
                } else {// connect network
                    Logger.log("NetWorkServicenetwork");
                    NetworkUtils.checkNetwork(new NetworkUtils.PingCallback() {

                        @Override
                        public void onPingResult(boolean pingSuccess) {
                            if (pingSuccess) {
                                Message message = handler.obtainMessage();
                                message.what = 0;
                                message.obj = activeNetInfo;
                                handler.sendMessage(message);
                                Logger.log("网络可用");
                            } else {
                                handler.sendEmptyMessage(1);
                                Log.e("NetWorkService", "网络不可用");
                            }
                        }
                    });
                }
            }

            // Only Wi-Fi decides networkAvailable and the signal poll, whatever the mobile state.
            if (wifiNetInfo.isConnected()) {
                networkAvailable = true;
                // First poll after 1 s, then every 5 s, on the Timer's own thread. The poll of an
                // earlier broadcast is replaced, not added to.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        wifiInfo = wifiManager.getConnectionInfo();
                        rssi = wifiInfo.getRssi();
                        // Buckets, traced: -45 gives 1, -60 gives 2, -75 gives 3 and -90 gives 4;
                        // a positive reading or one below -100 gives 5. A lower level number means
                        // a stronger signal.
                        if (rssi <= 0 && rssi >= -50) {
                            //信号强度四格
                            H264Activity.setWifiSignalLevel(1);
                        } else if (rssi < -50 && rssi >= -70) {
                            //信号强度三格
                            H264Activity.setWifiSignalLevel(2);
                        } else if (rssi < -70 && rssi >= -80) {
                            //信号强度两格
                            H264Activity.setWifiSignalLevel(3);
                        } else if (rssi < -80 && rssi >= -100) {
                            //信号强度一格
                            H264Activity.setWifiSignalLevel(4);
                        } else {
                            //信号强度无
                            H264Activity.setWifiSignalLevel(5);
                        }
                    }
                }, 1000, 5000);
            } else {
                // The poll timer is not touched here. Only a later connected broadcast replaces
                // it, and only onDestroy cancels it.
                networkAvailable = false;
            }
        }
    };

    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // connectivityReceiver is nulled after unregistering, so a second onDestroy does not
        // unregister it again.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

}
