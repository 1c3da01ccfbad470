/*
 * Opens Settings and then Device, whose fields show the Wi-Fi name and password the drone reports.
 * ChangeWifiActivity takes a new name and the password twice through enter. Input it rejects
 * produces only a toast and no command. A change that is sent is answered by the drone and then
 * joined on the phone's WifiManager, which Robolectric's shadow records. The last test moves app
 * settings and a saved Wi-Fi entry away from their defaults, confirms the app's factory reset
 * through its dialog after a rotation, and checks that every value is restored.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.database.WifiDao;
import com.tortador.mr100.model.WifiBean;
import com.tortador.mr100.util.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Main screen -> Settings -> Device: the drone's Wi-Fi shown and changed, the change's input checks, the app's factory reset. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private AppRun run;
    private ActivityController<DeviceActivity> device;

    @Before
    public void start() throws Exception {
        run = new AppRun().start();
        ActivityController<SettingActivity> settings = run.open(run.main.get(), R.id.setting_layout, SettingActivity.class);
        device = run.open(settings.get(), R.id.device_layout, DeviceActivity.class);
    }

    @After
    public void stop() {
        run.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fills the name, the password and its repeat, then clicks modify; any check or request
     * follows from that click.
     */
    private static void enter(ChangeWifiActivity screen, String name, String password, String again) {
        ((TextView) screen.findViewById(R.id.et_name)).setText(name);
        ((TextView) screen.findViewById(R.id.old_password_et)).setText(password);
        ((TextView) screen.findViewById(R.id.new_password_et)).setText(again);
        AppRun.click(screen, R.id.modify_btn);
    }

    @Test
    public void droneWifiIsShownAndChanged() {
        // The name and password the drone starts with, shown before any change.
        assertEquals("MR100_5A3C", text(device.get(), R.id.et_name));
        assertEquals("12345678", text(device.get(), R.id.et_password));
        // the phone is on the drone's network, saved as its first network (id 0)
        WifiManager wifi = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
        // SSIDs in a WifiConfiguration are stored in quotes, and the first network added gets id
        // 0.
        WifiConfiguration old = new WifiConfiguration();
        old.SSID = "\"MR100_5A3C\"";
        int oldId = wifi.addNetwork(old);
        assertEquals(0, oldId);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("MR100_5A3C");
        // Reporting the connection under that name is what tells the app the phone is on the
        // drone's network.
        shadowOf(wifi).setConnectionInfo(joined);

        ActivityController<ChangeWifiActivity> change = run.open(device.get(), R.id.changer_password_layout, ChangeWifiActivity.class);
        enter(change.get(), "MR100_HOME", "sky-2026!", "sky-2026!");
        // Waits for both the drone's new name and the success toast before the password and the
        // app's copy are checked.
        AppRun.await(() -> "MR100_HOME".equals(run.drone.getWifiName())
                && change.get().getString(R.string.modify_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("sky-2026!", run.drone.getWifiPassword());
        assertEquals("MR100_HOME", AppManager.getInstance().getCameraInfo().getWifiName());

        // the drone's answer: the phone joins the renamed network, not the old one, with WPA and the new password
        AppRun.await(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        int joinedId = shadowOf(wifi).getLastEnabledNetwork().first;
        // A new id means a network was added for the new name; the old entry was not edited into
        // it.
        assertTrue(joinedId != oldId);
        WifiConfiguration added = shadowOf(wifi).getWifiConfiguration(joinedId);
        assertEquals("\"MR100_HOME\"", added.SSID);
        // The join uses WPA with a pre-shared key, and the key is quoted too.
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"sky-2026!\"", added.preSharedKey);

        // only the password changes: the saved network of that name is joined with the new one
        enter(change.get(), "MR100_HOME", "sky-2027!", "sky-2027!");
        // The saved configuration under joinedId is updated in place and enabled again, without a
        // second entry.
        AppRun.await(() -> "\"sky-2027!\"".equals(shadowOf(wifi).getWifiConfiguration(joinedId).preSharedKey));
        assertEquals(joinedId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        change.pause();
    }

    @Test
    public void wifiChangeInputIsChecked() {
        ActivityController<ChangeWifiActivity> change = run.open(device.get(), R.id.changer_password_layout, ChangeWifiActivity.class);
        ChangeWifiActivity screen = change.get();
        ((TextView) screen.findViewById(R.id.et_name)).setText("MR 100é");
        assertEquals("MR100", text(screen, R.id.et_name));

        // Five characters are too few to pass the password check.
        enter(screen, "MR100_HOME", "short", "short");
        assertEquals(screen.getString(R.string.check_password_number), ShadowToast.getTextOfLatestToast());
        // The two entries differ only in their last character.
        enter(screen, "MR100_HOME", "abcdefgh", "abcdefgx");
        assertEquals(screen.getString(R.string.entered_passwords_differ), ShadowToast.getTextOfLatestToast());
        // These are the drone's current name and password, so there is nothing to change.
        enter(screen, "MR100_5A3C", "12345678", "12345678");
        assertEquals(screen.getString(R.string.dont_need_modify), ShadowToast.getTextOfLatestToast());
        // None of the three rejected entries sent a change of network name to the drone.
        assertFalse(run.drone.getCommands().contains("CMD_REQ_NET_SSID"));
        assertEquals("MR100_5A3C", run.drone.getWifiName());

        // a name longer than Wi-Fi allows (32): the drone refuses it and the app keeps the old one
        enter(screen, "MR100_HOME_NETWORK_ON_THE_TERRACE", "sky-2026!", "sky-2026!");
        AppRun.await(() -> ShadowToast.getTextOfLatestToast().equals(screen.getString(R.string.change_fail) + 1));
        assertEquals("MR100_5A3C", AppManager.getInstance().getCameraInfo().getWifiName());
        assertEquals("MR100_5A3C", run.drone.getWifiName());
    }

    @Test
    public void appFactoryResetRestoresTheDefaults() {
        // Each value is set away from what the reset restores, so the checks below show that the
        // reset wrote them.
        CacheStore.setAileron(run.app, 40);
        CacheStore.setLifting(run.app, 20);
        CacheStore.setFullScreen(run.app, 1);
        CacheStore.setCalibrationStatus(run.app, 0);
        WifiDao.getInstance(run.app).insert(new WifiBean("MR100_5A3C", "12345678", 2));

        AppRun.click(device.get(), R.id.factory_reset_layout);
        device.recreate(); // the phone turns while the dialog shows
        // After recreation, the confirm dialog is found again by its tag and still shows the rest
        // string.
        DialogFragment dialog = (DialogFragment) device.get().getSupportFragmentManager().findFragmentByTag("fix_type");
        assertEquals(device.get().getString(R.string.rest), ((TextView) dialog.getView().findViewById(R.id.tv_exit_app)).getText().toString());
        dialog.getView().findViewById(R.id.tv_confirm).performClick();
        AppRun.idle();

        // After the reset: 32 for aileron and lifting, full screen 0, calibration status 3,
        // setup_type false, and no saved Wi-Fi entries.
        assertEquals(32, CacheStore.getAileron(run.app));
        assertEquals(32, CacheStore.getLifting(run.app));
        assertEquals(0, CacheStore.getFullScreen(run.app));
        assertEquals(3, CacheStore.getCalibrationStatus(run.app));
        assertFalse(CacheStore.getBoolean(run.app, "setup_type"));
        assertTrue(WifiDao.getInstance(run.app).loadAll().isEmpty());
        assertEquals(device.get().getString(R.string.server_success), ShadowToast.getTextOfLatestToast());
        AppManager.getInstance().setMainCamera(true); // the reset also cleared the main-camera flag; later tests fly on it
    }
}
