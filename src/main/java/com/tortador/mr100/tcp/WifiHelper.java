/*
 * Wraps the system WifiManager in one instance per application context and adds lookups by network
 * name. Scan results are matched by the bare name and saved configurations by the quoted name
 * Android stores; getSecurityType joins the two so that createConfiguration can build a matching
 * configuration. Joining a network takes createConfiguration, then addNetwork to get an id, then
 * enableNetwork with that id, and refresh saves the list.
 */
package com.tortador.mr100.tcp;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tortador.mr100.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi, one instance over WifiManager: on/off, scan, saved networks, joining a network.
 * Security types: 0 open, 1 WEP, 2 WPA/WPA2 (PSK).
 */
public class WifiHelper {
    /**
     * These are the values getSecurityType returns; createConfiguration reads them to pick the key
     * management.
     */
    public static final int TYPE_OPEN = 0;
    public static final int TYPE_WEP = 1;
    public static final int TYPE_WPA = 2;

    private static WifiHelper instance;
    private final Context appContext;
    private final WifiManager wifiManager;

    private WifiHelper(Context context) {
        // Keeps the application context, not the caller's, so the instance does not hold an
        // activity alive.
        appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The helper of the application the context belongs to.
     */
    public static synchronized WifiHelper getInstance(Context context) {
        // A new helper is built when the call comes from a different application context; within
        // one app the first instance is reused.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void disableWifi() {
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * The networks of the last scan, a list the caller may change.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        // A null result becomes an empty list, so callers need no null check.
        return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
    }

    /**
     * True when the last scan saw the network.
     */
    public boolean scanNetwork(String ssid) {
        return findScanResult(ssid) != null;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * The name of the network the phone is joined to, without quotes; null when it is on none.
     */
    public String getSavedSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means the phone is not associated, even when getSSID still returns
        // text.
        if (info == null || info.getSSID() == null || info.getNetworkId() == -1) {
            return null;
        }
        return StringUtil.stripQuotes(info.getSSID());
    }

    public boolean isOpenNetwork(String ssid) {
        return getSecurityType(ssid) == TYPE_OPEN;
    }

    /**
     * The security of a network seen by the last scan (else of its saved configuration), as TYPE_*.
     */
    public int getSecurityType(String ssid) {
        // A scan result is preferred over a saved configuration because its capabilities show the
        // security the network broadcasts now.
        ScanResult result = findScanResult(ssid);
        if (result != null) {
            String caps = result.capabilities == null ? "" : result.capabilities;
            // Capabilities is text such as "[WPA2-PSK-CCMP][ESS]"; WEP is tested first, and any
            // PSK, WPA or EAP mark gives TYPE_WPA.
            if (caps.contains("WEP")) {
                return TYPE_WEP;
            }
            if (caps.contains("PSK") || caps.contains("WPA") || caps.contains("EAP")) {
                return TYPE_WPA;
            }
            return TYPE_OPEN;
        }
        WifiConfiguration config = findConfiguration(ssid);
        if (config != null) {
            // For a saved network only the WPA_PSK bit and WEP key slot 0 are checked.
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                return TYPE_WPA;
            }
            if (config.wepKeys[0] != null) {
                return TYPE_WEP;
            }
            return TYPE_OPEN;
        }
        // A network that is neither seen nor saved counts as TYPE_WPA, so createConfiguration
        // builds a WPA-PSK configuration for it when a password is given.
        return TYPE_WPA;
    }

    /**
     * The saved configuration of a network, the name given with or without quotes; null if none.
     */
    public WifiConfiguration findConfiguration(String ssid) {
        if (ssid == null) {
            return null;
        }
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        // Android keeps configured SSIDs in double quotes, so the name is quoted before an exact,
        // case-sensitive comparison; the first match is returned.
        String quoted = StringUtil.addQuotes(ssid);
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * The id of the saved network, -1 if it is not saved.
     */
    public int getNetworkId(String ssid) {
        WifiConfiguration config = findConfiguration(ssid);
        return config == null ? -1 : config.networkId;
    }

    /**
     * The priority of the saved network, 0 if it is not saved.
     */
    public int getNetworkPriority(String ssid) {
        WifiConfiguration config = findConfiguration(ssid);
        return config == null ? 0 : config.priority;
    }

    /**
     * A configuration to join the network with its security from getSecurityType: open when that is
     * TYPE_OPEN or there is no password, WEP for TYPE_WEP, otherwise WPA with the password. The third
     * argument is not read (callers pass a network id, a priority or a type).
     */
    public WifiConfiguration createConfiguration(String ssid, String password, int unused) {
        int type = getSecurityType(ssid);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = StringUtil.addQuotes(ssid);
        // A null or empty password always gives an open configuration, even when the network is
        // WEP or WPA.
        if (type == TYPE_OPEN || password == null || password.length() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == TYPE_WEP) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // In quotes, the key is read as ASCII text rather than hex, and slot 0 is the one used
            // to send.
            config.wepKeys[0] = StringUtil.addQuotes(password);
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // In quotes, the key is read as a passphrase of 8 to 63 characters rather than as a
            // 64-digit hex key.
            config.preSharedKey = StringUtil.addQuotes(password);
        }
        return config;
    }

    public int addNetwork(WifiConfiguration config) {
        // Returns the new network id, or -1 when the system refuses the configuration.
        return wifiManager.addNetwork(config);
    }

    public boolean enableNetwork(int networkId) {
        // Passing true asks the system to connect to this network and disables the other saved
        // networks.
        return wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Forgets the saved network.
     */
    public void removeNetwork(String ssid) {
        WifiConfiguration config = findConfiguration(ssid);
        if (config != null) {
            // Uses the id of the first saved entry with that name; nothing happens when no entry
            // is saved.
            wifiManager.removeNetwork(config.networkId);
        }
    }

    /**
     * Saves the network list and scans again.
     */
    public void refresh() {
        // Saving before the scan keeps added or removed networks across a Wi-Fi restart.
        wifiManager.saveConfiguration();
        wifiManager.startScan();
    }

    private ScanResult findScanResult(String ssid) {
        if (ssid == null) {
            return null;
        }
        // Scan results carry the bare name, so the quotes are stripped; when several access points
        // broadcast the name, the first one in the list is returned.
        String name = StringUtil.stripQuotes(ssid);
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (name.equals(result.SSID)) {
                    return result;
                }
            }
        }
        return null;
    }
}
