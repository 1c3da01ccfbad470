/*
 * Robolectric tests that drive WifiActivity through its views and feed it the system's Wi-Fi
 * broadcasts by hand, then check what reaches the shadowed WifiManager and the wifi table. Each
 * test starts from nearbyNetworks(): an empty table, Wi-Fi on, three scan results and the phone on
 * office. A join ends with a network enabled some time after the tap, so enabledNetwork() polls
 * the shadow for it, and joined() then reports the connection as the system would. The helpers
 * idle the main looper after each broadcast so the activity's receivers have run before the next
 * assertion.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.database.WifiDao;
import com.tortador.mr100.database.WifiDbHelper;
import com.tortador.mr100.model.WifiBean;
import com.tortador.mr100.tcp.WifiHelper;
import com.tortador.mr100.util.CacheStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The phone's Wi-Fi, as the app's WifiHelper (one for the whole process) holds it. */
    private final WifiManager wifiManager = WifiHelper.getInstance(app).getWifiManager();
    /**
     * The shadow of that same manager, so the scan results and connection info set here belong to
     * the manager the activity gets from WifiHelper.
     */
    private final ShadowWifiManager phone = shadowOf(wifiManager);

    @Before
    public void nearbyNetworks() {
        // Empties the table first so the row counts and orders asserted below start from nothing.
        WifiDbHelper.getInstance(app).getWritableDatabase().execSQL("delete from wifi");
        wifiManager.setWifiEnabled(true);
        // The default scan: drone-cam strongest, then home (secured) and cafe (open).
        phone.setScanResults(Arrays.asList(network("drone-cam", "[WPA2-PSK-CCMP][ESS]", -40),
                network("home", "[WPA2-PSK-CCMP][ESS]", -60), network("cafe", "[ESS]", -70)));
        // Every test starts already on office, a network that is not in the scan.
        joined("office");
    }

    private static ScanResult network(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The remainder lies in -79..79, so abs never overflows and the last octet is 10..89,
        // always two digits. Different names may share an address.
        result.BSSID = "00:11:22:33:44:" + (10 + Math.abs(ssid.hashCode() % 80));
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** The phone reports that it is on the network ssid, as Android does after a join. */
    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        phone.setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A connected Wi-Fi NetworkInfo, the extra a receiver of NETWORK_STATE_CHANGED_ACTION
        // reads.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiState(int state) {
        // Only the broadcast is sent; the manager's own state is left as it is, so callers first
        // change it through the switch.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The network the join enabled, once the connector's retry thread has enabled ssid. */
    private WifiConfiguration enabledNetwork(String ssid) throws InterruptedException {
        WifiConfiguration network = null;
        // Polls every 10 ms, up to 300 tries (about 3 s), until the last enabled network's SSID is
        // ssid in quotes, as WifiConfiguration stores it. On timeout it returns whatever it last
        // saw, possibly null, and the caller's SSID check fails.
        for (int i = 0; i < 300 && (network == null || !network.SSID.equals("\"" + ssid + "\"")); i++) {
            Thread.sleep(10);
            Pair<Integer, Boolean> last = phone.getLastEnabledNetwork();
            // The shadow records the last enabled network id first; the configuration is looked up
            // by that id.
            network = last == null ? null : phone.getWifiConfiguration(last.first);
        }
        return network;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter instead of reading the list's children, so rows
            // count even though the ListView has not been laid out.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.wifi_name_tv)).getText().toString());
        }
        return names;
    }

    @Test
    public void switchTurnsThePhonesWifiOffAndOn() {
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        ImageView wifiSwitch = (ImageView) activity.findViewById(R.id.wifi_state_img);
        // getCreatedFromResId tells which drawable the switch shows: butn_open while Wi-Fi is on.
        assertEquals(R.drawable.butn_open, shadowOf(wifiSwitch.getDrawable()).getCreatedFromResId());

        wifiSwitch.performClick();
        assertFalse(wifiManager.isWifiEnabled());
        // From the tap until the state broadcast the switch is disabled, and its drawable only
        // changes once wifiState reports the new state.
        assertFalse(wifiSwitch.isEnabled());
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(R.drawable.butn_close, shadowOf(wifiSwitch.getDrawable()).getCreatedFromResId());
        // With Wi-Fi off, the nearby-networks row stops taking taps.
        assertFalse(activity.findViewById(R.id.select_near_wifi_Layout).isClickable());

        wifiSwitch.performClick();
        assertTrue(wifiManager.isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(R.drawable.butn_open, shadowOf(wifiSwitch.getDrawable()).getCreatedFromResId());
        assertTrue(wifiSwitch.isEnabled());
        assertTrue(activity.findViewById(R.id.select_near_wifi_Layout).isClickable());
    }

    @Test
    public void scanJoinsOpenAndSecuredNetworksAndSavesThem() throws Exception {
        // Marks drone-cam as the drone's network, which is why it is missing from the nearby list
        // below.
        CacheStore.setWifiSsid(app, "drone-cam");
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        ListView nearby = (ListView) activity.findViewById(R.id.wifi_list1);
        activity.findViewById(R.id.select_near_wifi_Layout).performClick();
        assertEquals(View.VISIBLE, nearby.getVisibility());
        // A fourth network, library, so the list shows a fresh scan and not the setup one.
        phone.setScanResults(Arrays.asList(network("drone-cam", "[WPA2-PSK-CCMP][ESS]", -40),
                network("home", "[WPA2-PSK-CCMP][ESS]", -60), network("cafe", "[ESS]", -70),
                network("library", "[ESS]", -80)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // the drone's own network is offered in its own row, not among the nearby ones
        assertEquals(Arrays.asList("home", "cafe", "library"), rows(nearby));

        // an open network joins at once
        nearby.performItemClick(null, 1, 1);
        // Position 1 is cafe, because drone-cam was dropped: home 0, cafe 1, library 2.
        assertEquals("\"cafe\"", enabledNetwork("cafe").SSID);
        joined("cafe");

        // a secured one asks for its password first
        nearby.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The password dialog is found by its fragment tag, fix_type.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fix_type");
        assertFalse(dialog.getView().findViewById(R.id.tv_confirm).isEnabled()); // no OK on an empty password
        ((EditText) dialog.getView().findViewById(R.id.password_et)).setText("secret123");
        dialog.getView().findViewById(R.id.tv_confirm).performClick();
        assertEquals("\"home\"", enabledNetwork("home").SSID);
        joined("home");

        // Rows come back in join order: cafe with no password, then home with the one typed.
        List<WifiBean> saved = WifiDao.getInstance(app).loadAll();
        assertEquals(2, saved.size());
        assertEquals("cafe", saved.get(0).getName());
        assertNull(saved.get(0).getPassword());
        assertEquals("home", saved.get(1).getName());
        assertEquals("secret123", saved.get(1).getPassword());

        activity.findViewById(R.id.connected_wifi_layout).performClick();
        ListView savedList = (ListView) activity.findViewById(R.id.wifi_list2);
        assertEquals(View.VISIBLE, savedList.getVisibility());
        // The saved list shows the same two rows, in table order.
        assertEquals(Arrays.asList("cafe", "home"), rows(savedList));
    }

    @Test
    public void savedNetworkReconnects() throws Exception {
        // A row put straight into the table, so the saved list has exactly one entry when the
        // activity starts.
        WifiDao.getInstance(app).insert(new WifiBean("home", "secret123", 2));
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        activity.findViewById(R.id.connected_wifi_layout).performClick();
        ListView savedList = (ListView) activity.findViewById(R.id.wifi_list2);
        assertEquals(Arrays.asList("home"), rows(savedList));
        savedList.performItemClick(null, 0, 0);
        WifiConfiguration network = enabledNetwork("home");
        assertEquals("\"home\"", network.SSID);
        // The stored password becomes the preSharedKey, quoted like the SSID.
        assertEquals("\"secret123\"", network.preSharedKey);
    }

    @Test
    public void savedNetworkTappedWhileWifiIsOffFailsOrJoinsOnceWifiIsOn() throws Exception {
        WifiDao.getInstance(app).insert(new WifiBean("home", "secret123", 2));
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        activity.findViewById(R.id.connected_wifi_layout).performClick();
        ListView savedList = (ListView) activity.findViewById(R.id.wifi_list2);
        // Wi-Fi went off while the screen was away (no broadcast reached it): the join gives up and says so
        phone.setWifiState(WifiManager.WIFI_STATE_DISABLED);
        savedList.performItemClick(null, 0, 0);
        // Polls up to 250 times at 100 ms (about 25 s), idling the looper each time so anything
        // the join posts to the main thread runs and its toast can appear.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.wificonnect_failure), ShadowToast.getTextOfLatestToast());
        // tapped while Wi-Fi is still turning on, it joins once Wi-Fi is on
        phone.setWifiState(WifiManager.WIFI_STATE_ENABLING);
        savedList.performItemClick(null, 0, 0);
        // The tap comes half a second before Wi-Fi reports enabled, and no broadcast is sent, only
        // the manager's state changes. The join must therefore wait for that state rather than
        // fail at once.
        Thread.sleep(500);
        phone.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("\"home\"", enabledNetwork("home").SSID);
    }

    @Test
    public void joinsTheDronesNetworkOnceItIsKnown() throws Exception {
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        activity.findViewById(R.id.default_wifi_layout).performClick();
        // Tapping the default row reveals the row that joins the drone's network.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.aviation_control_Layout).getVisibility());
        // nothing is known about the drone's network yet: no join is tried
        activity.findViewById(R.id.aviation_control_Layout).performClick();
        // Gives a join, had one started, time to enable a network before the check.
        Thread.sleep(200);
        assertNull(phone.getLastEnabledNetwork());

        // With SSID and password stored in CacheStore, the same tap now joins.
        CacheStore.setWifiSsid(app, "drone-cam");
        CacheStore.setWifiPassword(app, "12345678");
        activity.findViewById(R.id.aviation_control_Layout).performClick();
        WifiConfiguration network = enabledNetwork("drone-cam");
        assertEquals("\"drone-cam\"", network.SSID);
        assertEquals("\"12345678\"", network.preSharedKey);
        joined("drone-cam");
        // The table was emptied in setup, so the first saved row is the drone's network.
        assertEquals("drone-cam", WifiDao.getInstance(app).loadAll().get(0).getName());
    }
}
