/*
 * Each test starts a fresh AppRun, opens Settings and then Calibrate from the main screen, and
 * watches a calibration screen while the drone held by the run reports progress. Outcomes are read
 * three ways: the screen's text through shows, the drone's phase flags, and the calibration status
 * or aileron value kept by CacheStore. disturbHalfway is the only way a test makes a phase fail.
 * stop has to end the run after every test.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.util.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Main screen -> Settings -> Calibrate: compass and accelerometer calibration driven by the drone stand-in's
 * progress (the calibration flags of the control frame start them) to done, and to failure when the drone
 * is disturbed while a phase runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * Started anew for each test; every screen is opened through it, and its drone is what the
     * assertions query.
     */
    private AppRun run;
    private ActivityController<CalibrateActivity> calibrate;

    @Before
    public void start() throws Exception {
        run = new AppRun().start();
        ActivityController<SettingActivity> settings = run.open(run.main.get(), R.id.setting_layout, SettingActivity.class);
        calibrate = run.open(settings.get(), R.id.calibrate_layout, CalibrateActivity.class);
    }

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Compares against the string resolved in the view's own context, so the check holds in
     * whatever locale the test runs.
     */
    private static boolean shows(TextView view, int text) {
        return view.getText().toString().equals(view.getContext().getString(text));
    }

    /** Disturbs the drone once the phase's progress is halfway, which the app has seen rising by then. */
    private void disturbHalfway(BooleanSupplier phase) throws InterruptedException {
        // Polls every 5 ms for at most 2000 rounds, about 10 s. If the phase never reaches 50 in
        // that time, the drone is disturbed anyway and the test fails on its later await or
        // assert.
        for (int i = 0; i < 2000 && !(phase.getAsBoolean() && run.drone.getCalibProgress() >= 50); i++) {
            Thread.sleep(5);
        }
        run.drone.disturb();
    }

    private GeomagnetismCalibrationActivity compass() {
        // No calibration button is clicked after this, so opening the screen alone has to start
        // the compass calibration.
        return run.open(calibrate.get(), R.id.mag_level_layout, GeomagnetismCalibrationActivity.class).get();
    }

    @Test
    public void compassCalibrationRunsToDone() {
        TextView state = (TextView) compass().findViewById(R.id.level_calibration_tv);
        AppRun.await(() -> shows(state, R.string.mag_complete));
        assertTrue(run.drone.isCompassXYDone());
        assertTrue(run.drone.isCompassZDone());
        // A completed run leaves status 0, against 3 after the failed run below.
        assertEquals(0, CacheStore.getCalibrationStatus(run.app));
    }

    @Test
    public void compassCalibrationFailsWhenTheVerticalPhaseIsLost() throws Exception {
        TextView state = (TextView) compass().findViewById(R.id.level_calibration_tv);
        // The horizontal phase done and the vertical one not yet done marks the vertical phase as
        // running, so the disturbance lands in it.
        disturbHalfway(() -> run.drone.isCompassXYDone() && !run.drone.isCompassZDone());
        AppRun.await(() -> shows(state, R.string.calibration_fail));
        assertFalse(run.drone.isCompassZDone());
        assertEquals(3, CacheStore.getCalibrationStatus(run.app));
    }

    @Test
    public void compassCalibrationLeftByTheBackKeyStopsAtTheHorizontalPhase() throws Exception {
        ActivityController<GeomagnetismCalibrationActivity> compass = run.open(calibrate.get(), R.id.mag_level_layout,
                GeomagnetismCalibrationActivity.class);
        // Read before leaving, so the end of the test can check that leaving changed nothing.
        int status = CacheStore.getCalibrationStatus(run.app);
        compass.get().onBackPressed(); // the system back key
        compass.pause().stop().destroy();
        // The horizontal phase still finishes after the screen is gone; only the later phase must
        // not start.
        AppRun.await(run.drone::isCompassXYDone);
        // 40 rounds of 50 ms give about 2 s, twice that length. The main looper is idled each
        // round so any pending step would run.
        for (int i = 0; i < 40; i++) { // the vertical phase would take about a second
            AppRun.idle();
            Thread.sleep(50);
        }
        assertFalse(run.drone.isCompassZDone());
        assertEquals(status, CacheStore.getCalibrationStatus(run.app));
    }

    private TextView accelerometer() {
        AppRun.click(calibrate.get(), R.id.acc_calibrate_layout);
        // The level prompt and, after its confirm, the progress dialog both use the tag fix_type.
        // That is why accelerometerDialog looks the tag up again instead of keeping this
        // reference.
        DialogFragment level = (DialogFragment) calibrate.get().getSupportFragmentManager().findFragmentByTag("fix_type");
        level.getView().findViewById(R.id.tv_confirm).performClick();
        // Lets the confirm click's fragment change run before the progress dialog is looked up.
        AppRun.idle();
        return accelerometerDialog();
    }

    private TextView accelerometerDialog() {
        DialogFragment progress = (DialogFragment) calibrate.get().getSupportFragmentManager().findFragmentByTag("fix_type");
        return (TextView) progress.getView().findViewById(R.id.tv_exit_app);
    }

    @Test
    public void accelerometerCalibrationRunsToDone() {
        TextView message = accelerometer();
        AppRun.await(() -> shows(message, R.string.acc_complete));
        assertTrue(run.drone.isAccelerometerDone());
        // 32 is also the aileron value that the app's factory reset restores in DeviceScreensTest.
        assertEquals(32, CacheStore.getAileron(run.app));
        // the phone turns: the dialog, restored after the calibration is done, shows it done
        calibrate.recreate();
        // Recreation replaces the fragment, so each poll looks the dialog up afresh rather than
        // reading message.
        AppRun.await(() -> shows(accelerometerDialog(), R.string.acc_complete));
    }

    @Test
    public void accelerometerCalibrationFailsWhenLost() throws Exception {
        TextView message = accelerometer();
        // Only the done flag marks this calibration, so the disturbance waits for progress 50
        // while that flag is still false.
        disturbHalfway(() -> !run.drone.isAccelerometerDone());
        AppRun.await(() -> shows(message, R.string.acc_complete_fail));
        assertFalse(run.drone.isAccelerometerDone());
    }
}
