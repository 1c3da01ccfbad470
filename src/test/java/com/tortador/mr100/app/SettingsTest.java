/*
 * Drives the settings screen through AppRun, opening it from the main screen's setting_layout
 * button. It checks what lands in CacheStore, AppManager, the share-settings JSON file and the
 * static thresholds on H264Activity. start() gives each test a fresh AppRun and stop() ends it, so
 * only static fields carry over between tests. Every set of assertions follows settings.pause(),
 * the point at which the test expects the screen to have stored its choices.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tornerio.core.AppConfig;
import com.tornerio.share2.FileHelper;
import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.util.CacheStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Main screen -> Settings: switches, share choices and region kept where the app reads them; the test thresholds. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppRun run;
    private ActivityController<SettingActivity> settings;

    @Before
    public void start() throws Exception {
        run = new AppRun().start();
        // run.open taps setting_layout on the main screen and builds the SettingActivity it
        // starts, returning a controller for the pause and resume calls below.
        settings = run.open(run.main.get(), R.id.setting_layout, SettingActivity.class);
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void switchesAndShareChoicesAreKeptWhereTheAppReadsThem() throws Exception {
        SettingActivity screen = settings.get();
        // Each tap flips one switch from its default; the asserts below give the stored results:
        // full screen 1, data display false, delay 1, indoor pattern on.
        AppRun.click(screen, R.id.full_screen_img);
        AppRun.click(screen, R.id.data_display_img);
        AppRun.click(screen, R.id.delay_taking_pictures_img);
        AppRun.click(screen, R.id.indoor_pattern_img);
        AppRun.click(screen, R.id.select_one_layout);
        ((ListView) screen.findViewById(R.id.share_one_listview)).performItemClick(null, 1, 0);
        // After this timing choice the asserts expect share state 1 and a shareOne_1 value of 1 in
        // the JSON file.
        AppRun.click(screen, R.id.after_radio_btn);
        // Pausing comes before every read below, so the choices are checked where the rest of the
        // app reads them.
        settings.pause();

        assertEquals(1, CacheStore.getFullScreen(run.app));
        assertFalse(CacheStore.getShowData(run.app));
        assertEquals(1, CacheStore.getDelay(run.app));
        assertTrue(AppManager.getInstance().isIndoorPattern());
        assertEquals(1, CacheStore.getShareState(run.app));
        // The share choice is also written as JSON to AppConfig.shareSettingsPath; shareOne holds
        // the list position chosen above (1).
        JSONObject shares = new JSONObject(FileHelper.readText(AppConfig.shareSettingsPath));
        assertEquals(1, shares.getInt("shareOne"));
        assertEquals(1, shares.getInt("shareOne_1"));

        // A second SettingActivity, built only from the stored values, must show the chosen target
        // by name, so the choice is proven to be read back and not only written.
        ActivityController<SettingActivity> again = run.open(run.main.get(), R.id.setting_layout, SettingActivity.class);
        assertEquals("Instagram", ((TextView) again.get().findViewById(R.id.share_one_title)).getText().toString());
    }

    /**
     * Opens the region dialog (tag fix_type) from flight_range_layout, taps the given option, lets
     * the main looper run, then pauses the screen before the caller asserts.
     */
    private void chooseRegion(int choice) {
        AppRun.click(settings.get(), R.id.flight_range_layout);
        DialogFragment dialog = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("fix_type");
        dialog.getView().findViewById(choice).performClick();
        AppRun.idle();
        settings.pause();
    }

    @Test
    public void regionChoiceSetsTheFlightWarningThresholds() {
        // Option tv_two stores area 2 and sets low altitude 10, safe altitude 30 and max distance
        // 120 on H264Activity's statics.
        chooseRegion(R.id.tv_two);
        assertEquals(2, CacheStore.getArea(run.app));
        assertEquals(10, H264Activity.lowAltitude);
        assertEquals(30, H264Activity.safeAltitude);
        assertEquals(120, H264Activity.maxDistance);

        // The screen was paused by chooseRegion, so it must be resumed before it can be tapped
        // again.
        settings.resume();
        chooseRegion(R.id.tv_one);
        assertEquals(1, CacheStore.getArea(run.app));
        // Area 1 gives safe altitude 40 and max distance 100; lowAltitude is not asserted for this
        // choice.
        assertEquals(40, H264Activity.safeAltitude);
        assertEquals(100, H264Activity.maxDistance);
    }

    @Test
    public void testThresholdsAreSetOnlyWhenAllAreGiven() {
        // A long press on the battery area opens TestSettingActivity; run.follow builds the
        // activity the main screen started.
        run.main.get().findViewById(R.id.rl_battery_layout).performLongClick();
        ActivityController<TestSettingActivity> test = run.follow(run.main.get(), TestSettingActivity.class);
        TestSettingActivity screen = test.get();
        // Kept so the test can show that a rejected entry leaves the thresholds as they were.
        int before = H264Activity.lowAltitude;
        ((EditText) screen.findViewById(R.id.et_gps_signal_standard)).setText("15");
        ((EditText) screen.findViewById(R.id.et_gps_signal1_standard)).setText("");
        ((EditText) screen.findViewById(R.id.et_mag_standard)).setText("90");
        // With one of the three fields empty, the button neither finishes the screen nor changes
        // lowAltitude.
        AppRun.click(screen, R.id.bt_set_test_data);
        assertFalse(screen.isFinishing());
        assertEquals(before, H264Activity.lowAltitude);

        ((EditText) screen.findViewById(R.id.et_gps_signal1_standard)).setText("35");
        // With all three fields given, the screen finishes and 15, 35 and 90 land in low altitude,
        // safe altitude and max distance, in field order.
        AppRun.click(screen, R.id.bt_set_test_data);
        assertTrue(screen.isFinishing());
        assertEquals(15, H264Activity.lowAltitude);
        assertEquals(35, H264Activity.safeAltitude);
        assertEquals(90, H264Activity.maxDistance);
    }
}
