/*
 * Drives H264Activity under Robolectric against a DroneStandIn on the local host, checking that
 * screen actions reach the drone and that drone reports reach the screen. startApp builds each
 * test's scenario: drone, store page, Wi-Fi, GPS providers, a fresh LocationService, calibration
 * status, TcpService and the activity. It then waits until preview, connection and status are all
 * up, and stopApp tears it down again. Drone and app sockets run on real threads while screen
 * callbacks run on the paused main looper, so idle and await interleave real sleeps with looper
 * steps. Helpers synthesise touches and multi-finger gestures through the window, answer the
 * dialog fragment tagged "fix_type" and list saved media. unlockedAt is static, so it carries the
 * last unlock time from one test to the next.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.model.DevMountInfo;
import com.tortador.mr100.service.TcpService;
import com.tortador.mr100.util.CacheStore;

import control.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import drone.DroneStandIn;

/** The main screen's jobs, started as the app starts it, against the drone stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = H264ActivityTest.GpsStatusLocationManager.class)
public class H264ActivityTest {
    /** The app targets API 22, where the platform still takes (and removes) a GpsStatus listener; Robolectric's shadow refuses it. */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        /**
         * Records GpsStatus listeners so closedScreenEndsItsGpsListenersAndSenders can check that
         * none remain; as a set, a listener added twice counts once and removing an unknown one
         * does nothing.
         */
        private final java.util.Set<GpsStatus.Listener> gpsListeners = new java.util.HashSet<>();

        /**
         * Accepting the listener and returning true reports a successful registration to the
         * caller.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.add(listener);
            return true;
        }

        /**
         * Removal mirrors the add, so a screen that adds and then removes its listener leaves the
         * set empty.
         */
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.remove(listener);
        }
    }

    static {
        // Set in a static initialiser so the property is in place before startApp creates the
        // service or the activity of any test.
        System.setProperty("drone.host", "127.0.0.1");
    }

    /**
     * Replaced on every start, including the retries in startDrone and the second startApp in
     * closedScreenEndsItsGpsListenersAndSenders.
     */
    private DroneStandIn drone;
    private ActivityController<H264Activity> controller;
    private H264Activity activity;
    /**
     * Static because JUnit makes a new instance per test; unlock reads it to wait out an auto-lock
     * begun by the previous test's unlock.
     */
    private static long unlockedAt;
    /**
     * Gives the running method's name, which startApp matches by prefix to choose the scenario.
     */
    @Rule
    public TestName test = new TestName();

    /** A fresh start; the tests named update, firmware and gps start with a newer app in the store, a drone with
     * older firmware, the phone's GPS off. */
    @Before
    public void startApp() throws Exception {
        String name = test.getMethodName();
        startDrone();
        // Tests starting with "firmware" get a drone on 0.7.14, so the app offers the upgrade that
        // firmwareOfTheDroneUpdated expects to end at 0.7.15.
        if (name.startsWith("firmware")) {
            drone.setFirmware("0.7.14");
        }
        // Only "update" tests get a store page that carries a version; every other test gets an
        // empty page, so no app update is offered.
        StorePage.serve(name.startsWith("update") ? "\"softwareVersion\": \"9.0\"" : "");
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is off only for "gps" tests, which expect the prompt that opens
        // location settings; the network provider stays on for all.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, !name.startsWith("gps"));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the phone's location is started afresh, as in a new process
        Field located = LocationService.class.getDeclaredField("instance");
        located.setAccessible(true);
        located.set(null, null);
        // Status 0 keeps the calibration prompt away; calibrationPromptOpensCalibration sets 3
        // later to raise it.
        CacheStore.setCalibrationStatus(app, 0);
        AppRun.device(app);
        // What the launcher's startService does, and the surface the window gives the preview.
        Robolectric.buildService(TcpService.class).create().startCommand(0, 1);
        // setup runs create, start and resume; focus is given afterwards, as a window gains it
        // after resume.
        controller = Robolectric.buildActivity(H264Activity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        AppRun.surfaces(activity.getWindow().getDecorView());
        // Every test assumes a running preview, a live link and a first status report, so setup
        // does not return before all three hold.
        await(() -> H264Activity.isPreviewing() && H264Activity.isConnected() && H264Activity.statusReceived);
    }

    @After
    public void stopApp() {
        // stopApp is also called in the middle of closedScreenEndsItsGpsListenersAndSenders, which
        // then calls startApp to replace drone and controller.
        drone.stop();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void photoSavedOnThePhoneAndTakenByTheDrone() throws Exception {
        View camera = activity.findViewById(R.id.camera_layout);
        // The camera buttons need at least one frame in the current second, which video waits for.
        video(1);
        for (int button : new int[] {R.id.record_layout, R.id.surround_layout, R.id.lighting_layout}) {
            assertTrue(activity.findViewById(button).isEnabled());
        }
        touch(camera, MotionEvent.ACTION_DOWN);
        touch(camera, MotionEvent.ACTION_UP);
        // The capture command must reach the drone before the drone's photo count is checked.
        await(() -> drone.getCommands().contains("CMD_REQ_VID_ENC_CAPTURE"));
        assertEquals(1, drone.getPhotos());
        await(() -> media(".jpg").length == 1 && camera.isEnabled());
        // A JPEG file begins with the start-of-image marker 0xFFD8, so the saved file must begin
        // with those two bytes.
        assertEquals(0xFFD8, new DataInputStream(new FileInputStream(media(".jpg")[0])).readUnsignedShort());
    }

    @Test
    public void timerPhotoCountsDownThenFires() throws Exception {
        TextView seconds = activity.findViewById(R.id.tv_read_second);
        video(1);
        // The three-second timer sends the capture, and its countdown then reaches "00 : 01".
        activity.findViewById(R.id.tv_three_second).performClick();
        await(() -> drone.getCommands().contains("CMD_REQ_VID_ENC_CAPTURE"));
        await(() -> seconds.getText().toString().equals("00 : 01"));
        // Once the countdown ends, its text is hidden and the timer option is shown again.
        await(() -> seconds.getVisibility() != View.VISIBLE
                && activity.findViewById(R.id.tv_three_second).getVisibility() == View.VISIBLE);
    }

    @Test
    public void recordStartsAndStops() throws Exception {
        video(1);
        activity.findViewById(R.id.record_layout).performClick();
        await(() -> drone.isRecording());
        // Half a second of recording, so the saved .mp4 holds data when its length is checked.
        idle(500);
        activity.findViewById(R.id.iv_stop_record).performClick();
        await(() -> !drone.isRecording());
        assertEquals(1, media(".mp4").length);
        assertTrue(media(".mp4")[0].length() > 0);
    }

    @Test
    public void ledModeChangesOnTheDrone() throws Exception {
        // Only a change of LED mode is checked, so the starting mode does not matter.
        int before = drone.getLed();
        activity.findViewById(R.id.lighting_layout).performClick();
        await(() -> drone.getLed() != before);
    }

    @Test
    public void unlockTakeOffSticksTrimAndEmergencyStop() throws Exception {
        unlock(true);
        assertFalse(H264Activity.locked);
        activity.findViewById(R.id.landing_img).performClick();
        // Bit 1 of the drone's flags is the one the take-off button raises; then both the drone
        // and the static flying flag must report flight.
        await(() -> (drone.getFlags() & 1) != 0);
        await(() -> drone.isFlying() && H264Activity.flying);

        View stick = activity.findViewById(R.id.joystick_control_view);
        // Pressing at the centre and dragging to the right edge is a full deflection, seen by the
        // drone as 127 on stick index 1; releasing returns it to 0.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f);
        touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth(), stick.getHeight() / 2f);
        await(() -> drone.getSticks()[1] == 127);
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth(), stick.getHeight() / 2f);
        await(() -> drone.getSticks()[1] == 0);

        // The trim is read before the click; the right-trim button raises it by one, which the
        // drone sees in the low six bits of stick byte 4.
        int trim = H264Activity.aileronTrim;
        activity.findViewById(R.id.zero_right_img).performClick();
        await(() -> (drone.getSticks()[4] & 0x3F) == trim + 1);

        // Emergency stop raises flag bit 8, halts the drone and relocks the app.
        activity.findViewById(R.id.iv_emergency).performClick();
        await(() -> (drone.getFlags() & 8) != 0);
        await(() -> !drone.isFlying() && !H264Activity.flying && H264Activity.locked);
    }

    @Test
    public void lockedByTapAfterUnlock() throws Exception {
        unlock(true);
        View lock = activity.findViewById(R.id.lock_img);
        // A quick tap on the lock area relocks at once, and the take-off button is disabled soon
        // after.
        touch(lock, MotionEvent.ACTION_DOWN);
        touch(lock, MotionEvent.ACTION_UP);
        assertTrue(H264Activity.locked);
        await(() -> !activity.findViewById(R.id.landing_img).isEnabled());
        // a press released before the second is up does not unlock
        touch(lock, MotionEvent.ACTION_DOWN);
        // 400 ms is short of the hold unlock uses (it waits 1100 ms), so no warning dialog may
        // appear.
        idle(400);
        touch(lock, MotionEvent.ACTION_UP);
        idle(1000);
        assertNotEquals(activity.getString(R.string.warning1), dialogText());
    }

    @Test
    public void followMeOutdoors() throws Exception {
        // The fix carries the current wall-clock and elapsed-realtime times, so it counts as
        // fresh.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The phone's fix reaches the listener LocationService registered.
        java.lang.reflect.Field manager = LocationService.class.getDeclaredField("locationManager");
        manager.setAccessible(true);
        shadowOf((LocationManager) manager.get(LocationService.getInstance())).simulateLocation(fix);
        // Outdoor unlock: follow-me is then started by the logo button and ended by emergency
        // stop.
        unlock(false);
        activity.findViewById(R.id.landing_img).performClick();
        await(() -> drone.isFlying() && H264Activity.flying);
        activity.findViewById(R.id.logo_layout).performClick();
        await(() -> drone.isFollowMe());
        activity.findViewById(R.id.iv_emergency).performClick();
        await(() -> !H264Activity.flying);
    }

    @Test
    public void telemetryShownAndLinkLostRaisesTheAlarm() throws Exception {
        // The satellite count and quality labels end with the drone's values :10 and :50.
        await(() -> ((TextView) activity.findViewById(R.id.tv_satellite_count)).getText().toString().endsWith(":10")
                && ((TextView) activity.findViewById(R.id.tv_satellite_quality)).getText().toString().endsWith(":50"));
        // the stand-in's 8.40 V and 10 satellites
        assertEquals("90%", ((TextView) activity.findViewById(R.id.battery_tv)).getText().toString());
        assertEquals("10", ((TextView) activity.findViewById(R.id.tv_star_count)).getText().toString());
        unlock(true);
        activity.findViewById(R.id.landing_img).performClick();
        await(() -> H264Activity.flying);
        idle(1500); // the take-off pulse is over
        // Stopping the drone mid-flight cuts the link; the app then vibrates with a four-step
        // pattern.
        drone.stop();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern's length is awaited first so the exact values are compared only once it is
        // set.
        await(() -> shadowOf(vibrator).getPattern() != null && shadowOf(vibrator).getPattern().length == 4);
        assertArrayEquals(new long[] {0L, 100L, 200L, 100L}, shadowOf(vibrator).getPattern());
        // Back in reach, the drone lands on the landing flag the app raised.
        drone.start();
        await(() -> !H264Activity.flying);
    }

    @Test
    public void cameraParametersAskedAgainAfterTheLinkDropped() throws Exception {
        drone.stop();
        // While the link is down the camera parameters are cleared to null.
        await(() -> AppManager.getInstance().getCameraInfo() == null);
        idle(5000); // past the Wi-Fi recheck that follows a drop
        drone.start();
        // After reconnecting, the parameters, including the Wi-Fi name, must be fetched again.
        await(() -> AppManager.getInstance().getCameraInfo() != null
                && AppManager.getInstance().getCameraInfo().getWifiName() != null);
    }

    @Test
    public void youTubeLoginWithoutTokenEnds() {
        WebView login = activity.findViewById(R.id.wv_net);
        // the login page sends the browser to the app's callback, as when the user denies consent
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, "http://localhost:8080/?error=access_denied");
        // Lets the work posted by the redirect run before the layout is checked.
        AppRun.idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.youtube_logon_layout).getVisibility());
    }

    @Test
    public void cardReportsShownHoweverTheLinkCarriesThem() throws Exception {
        TextView free = activity.findViewById(R.id.sdcard_tv);
        // A card report in which freeSpace is filled in; with totalSpace 100, freeSpace 50 shows
        // as "50%".
        String card = "{\"REPORT\":0,\"PARAM\":{\"online\":1,\"freeSpace\":%s,\"usedSpace\":0,\"totalSpace\":100}}";
        String half = String.format(card, 50);
        // Split after 30 characters, so the app must join a report received over two reads.
        drone.write(half.substring(0, 30), half.substring(30)); // one report over two writes
        await(() -> free.getText().toString().equals("50%"));
        // Two reports in one write: the label must end on the second, 70%.
        drone.write(String.format(card, 60) + String.format(card, 70)); // two reports in one write
        await(() -> free.getText().toString().equals("70%"));
        // A freeSpace of 12.5 must not stop the following whole-number report from being shown as
        // 80%.
        drone.write(String.format(card, "12.5"), String.format(card, 80)); // a decimal, then a whole number
        await(() -> free.getText().toString().equals("80%"));
    }

    @Test
    public void backTwiceExits() {
        // The first back press only warns; the second finishes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedScreenEndsItsGpsListenersAndSenders() throws Exception {
        // The cast holds because @Config installs GpsStatusLocationManager as the LocationManager
        // shadow.
        GpsStatusLocationManager gps = (GpsStatusLocationManager) shadowOf(
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // While the screen is open it holds both location update listeners and GpsStatus
        // listeners.
        assertFalse(gps.getLocationUpdateListeners().isEmpty() || gps.gpsListeners.isEmpty());
        stopApp();
        assertTrue(gps.getLocationUpdateListeners().isEmpty() && gps.gpsListeners.isEmpty());
        // opened again, the control frame goes out once every 10 ms, from the new screen's sender alone
        startApp();
        // Frames are counted over about one second of real time; the bound allows one per 10 ms
        // plus 5, e.g. 1020 ms allows at most 107, which a sender left behind by the first screen
        // would roughly double.
        long start = System.currentTimeMillis();
        int frames = drone.getControlFrames();
        idle(1000);
        int sent = drone.getControlFrames() - frames;
        assertTrue(sent + " frames", sent <= (System.currentTimeMillis() - start) / 10 + 5);
    }

    @Test
    public void burstAndVolumeKeyPhotos() throws Exception {
        video(1);
        // The five-photo option sends five captures and saves five JPEG files.
        activity.findViewById(R.id.tv_five_pic).performClick();
        await(() -> drone.getPhotos() == 5);
        await(() -> media(".jpg").length == 5);
        // Five frames in the current second before the volume-down key triggers the sixth photo.
        video(5);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        await(() -> drone.getPhotos() == 6);
    }

    @Test
    public void surroundFilmingAndFindMeInFlight() throws Exception {
        // Outdoor unlock, then take-off; surround filming needs the drone in flight.
        unlock(false);
        activity.findViewById(R.id.landing_img).performClick();
        await(() -> drone.isFlying() && H264Activity.flying);
        video(1);
        // Surround starts both the orbit and recording on the drone.
        activity.findViewById(R.id.surround_layout).performClick();
        await(() -> drone.isSurround() && drone.isRecording());
        activity.findViewById(R.id.iv_stop_record).performClick();
        // Stopping the recording clears flag bit 16 and ends both surround and recording.
        await(() -> (drone.getFlags() & 16) == 0 && !drone.isSurround() && !drone.isRecording());

        ImageView findMe = activity.findViewById(R.id.find_me_img);
        findMe.performClick();
        // The selected find-me image appears at once on the click, then reverts to the plain image
        // without further input.
        assertEquals(R.drawable.find_me_sel, shadowOf(findMe.getDrawable()).getCreatedFromResId());
        await(() -> shadowOf(findMe.getDrawable()).getCreatedFromResId() == R.drawable.find_me);
        activity.findViewById(R.id.iv_emergency).performClick();
        await(() -> !H264Activity.flying);
    }

    @Test
    public void galleryOpensWhileDisarmed() {
        // The gallery opens while the controls are still locked, as startApp leaves them.
        activity.findViewById(R.id.gallery_layout).performClick();
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugOverlayAfterHoldingCardAndLock() throws Exception {
        View fps = activity.findViewById(R.id.show_fps);
        assertTrue(fps.getVisibility() != View.VISIBLE);
        View card = activity.findViewById(R.id.sdcard_layout);
        View lock = activity.findViewById(R.id.lock_Layout);
        // Finger 0 on the card area, then finger 1 on the lock area, its pointer index shifted
        // into the action; after 3.1 s held, the frame-rate overlay shows.
        fingers(MotionEvent.ACTION_DOWN, card);
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, card, lock);
        idle(3100);
        assertEquals(View.VISIBLE, fps.getVisibility());
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, card, lock);
        fingers(MotionEvent.ACTION_UP, card);
        // released, the card no longer counts: the lock area alone leaves the overlay as it is
        fingers(MotionEvent.ACTION_DOWN, lock);
        idle(3100);
        fingers(MotionEvent.ACTION_UP, lock);
        assertEquals(View.VISIBLE, fps.getVisibility());
    }

    @Test
    public void updateOfferedFromTheStore() throws Exception {
        // The newer store version from startApp raises the update dialog.
        await(() -> activity.getString(R.string.app_update_tips).equals(dialogText()));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The offer is also posted as one notification.
        assertEquals(1, shadowOf(notifications).size());
        answerDialog(R.id.tv_confirm);
        // Confirming opens the store listing for this package.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void firmwareOfTheDroneUpdated() throws Exception {
        // The older drone firmware from startApp raises the firmware dialog; confirming uploads it
        // and reports success.
        await(() -> activity.getString(R.string.update_tips).equals(dialogText()));
        answerDialog(R.id.tv_confirm);
        await(() -> activity.getString(R.string.update_success).equals(dialogText()));
        // The drone must have received a 0.7.15.zip and now report 0.7.15.
        assertTrue(new File(drone.getUploadFolder(), "0.7.15.zip").isFile());
        assertEquals("0.7.15", drone.getFirmware());
    }

    @Test
    public void calibrationPromptOpensCalibration() throws Exception {
        // Status 3 makes pressing the lock area raise the calibration prompt.
        CacheStore.setCalibrationStatus(activity, 3);
        View lock = activity.findViewById(R.id.lock_img);
        touch(lock, MotionEvent.ACTION_DOWN);
        await(() -> activity.getString(R.string.calibration_tips).equals(dialogText()));
        answerDialog(R.id.tv_confirm);
        assertEquals(CalibrateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsPromptOpensLocationSettings() throws Exception {
        // GPS is off from startApp, so the prompt appears without any action; confirming opens
        // location settings for a result.
        await(() -> activity.getString(R.string.gps_fail_open).equals(dialogText()));
        answerDialog(R.id.tv_confirm);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void sensorFaultInFlightIsReported() throws Exception {
        unlock(true);
        activity.findViewById(R.id.landing_img).performClick();
        await(() -> H264Activity.flying);
        idle(1100); // the take-off pulse is over
        // Fault value 16 is the one noted as the barometer; mid-flight it raises its own dialog
        // and the same vibration as a lost link.
        drone.setFaults(16); // the barometer
        await(() -> activity.getString(R.string.hardware_baro_abnormal_unable_to_fly).equals(dialogText()));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0L, 100L, 200L, 100L}, shadowOf(vibrator).getPattern());
        // the drone still reports its flight, which unlocks the controls again: land it
        await(() -> !H264Activity.locked);
        activity.findViewById(R.id.iv_emergency).performClick();
        await(() -> !drone.isFlying() && !H264Activity.flying);
    }

    @Test
    public void lowBatteryBlocksTakeOff() throws Exception {
        // A battery value of 700 is low enough that take-off is refused with the low-battery
        // dialog.
        drone.setBatVal(700);
        unlock(true);
        activity.findViewById(R.id.landing_img).performClick();
        await(() -> activity.getString(R.string.less_than_10_of_electricity_automatic_return).equals(dialogText()));
        // Take-off flag bit 1 must stay clear.
        assertEquals(0, drone.getFlags() & 1);
        answerDialog(R.id.tv_confirm);
        // Confirming the dialog leaves the controls locked.
        await(() -> H264Activity.locked);
    }

    /** The stand-in's ports are fixed; another run on this machine may hold them for a while. */
    private void startDrone() throws Exception {
        // Up to 61 attempts one second apart; each failed DroneStandIn is stopped so it frees
        // whatever it did bind, and the 61st failure is rethrown.
        for (int i = 0; ; i++) {
            drone = new DroneStandIn();
            try {
                drone.start();
                return;
            } catch (java.net.BindException e) {
                try {
                    drone.stop();
                } catch (RuntimeException ignored) {
                }
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Holds the lock for a second and answers the indoor/outdoor dialogs. */
    private void unlock(boolean indoor) throws Exception {
        // the 5-s auto-lock of an earlier test's unlock (TakeOffTouchListener) still fires after a quick landing
        idle(unlockedAt + 5200 - System.currentTimeMillis());
        // The wait above ends 5.2 s after the previous unlock so its auto-lock fires first; when
        // that time is past, or on the first unlock with unlockedAt 0, the count is negative and
        // idle returns at once.
        View lock = activity.findViewById(R.id.lock_img);
        // Holding for 1100 ms passes the one-second hold; indoor then confirms two dialogs,
        // outdoor cancels one, before the finger is lifted.
        touch(lock, MotionEvent.ACTION_DOWN);
        idle(1100);
        answerDialog(indoor ? R.id.tv_confirm : R.id.tv_cancel);
        if (indoor) {
            answerDialog(R.id.tv_confirm);
        }
        touch(lock, MotionEvent.ACTION_UP);
        await(() -> !H264Activity.locked);
        // Recorded after unlocking succeeds, for the next unlock's wait.
        unlockedAt = System.currentTimeMillis();
    }

    private void answerDialog(int button) throws Exception {
        // Waits until the dialog is added with its view, then clicks the button and lets the
        // click's follow-up run for 100 ms.
        await(() -> topDialog() != null);
        DialogFragment dialog = topDialog();
        dialog.getView().findViewById(button).performClick();
        idle(100);
    }

    private DialogFragment topDialog() {
        // The app's dialogs are all found under the tag "fix_type"; null is returned until one is
        // added with a view, so await can poll this.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("fix_type");
        return f instanceof DialogFragment && f.isAdded() && f.getView() != null ? (DialogFragment) f : null;
    }

    private String dialogText() {
        DialogFragment dialog = topDialog();
        if (dialog == null) {
            return null;
        }
        // Dialogs carry their message in either tv_exit_app or tv_text_app; the first found is
        // read.
        TextView text = dialog.getView().findViewById(R.id.tv_exit_app);
        return String.valueOf((text != null ? text : (TextView) dialog.getView().findViewById(R.id.tv_text_app)).getText());
    }

    /**
     * Waits for the camera's video (its first key frame enables the camera buttons), then, without running the
     * screen's once-a-second reset of its frame count, until n frames arrived in the current second, as the
     * camera buttons need.
     */
    private void video(int n) throws Exception {
        // The first key frame enables the camera button, so this also waits for video.
        await(() -> activity.findViewById(R.id.camera_layout).isEnabled());
        // Plain sleeps leave the main looper paused, so the once-a-second reset of frameCount
        // cannot run; at most 100 × 20 ms = 2 s, with no failure if n is not reached.
        for (int i = 0; i < 100 && H264Activity.frameCount < n; i++) {
            Thread.sleep(20);
        }
    }

    /** The photos or videos in the app's media folder. */
    private File[] media(String suffix) {
        DevMountInfo storage = DevMountInfo.getInstance(activity);
        // The folder comes from DevMountInfo, asked with true for photos and false for videos.
        File[] files = new File(storage.getMemoryAvailable(suffix.equals(".jpg")), storage.getDirFile())
                .listFiles((dir, name) -> name.endsWith(suffix));
        // listFiles gives null when the folder is missing, returned as an empty array so callers
        // can read length.
        return files == null ? new File[0] : files;
    }

    private void touch(View view, int action) {
        touch(view, action, 1, 1);
    }

    /** A touch at (x, y) in the view, delivered through the activity's window as a phone delivers it. */
    private void touch(View view, int action, float x, float y) {
        // The view's window position plus (x, y) gives the point, with down and event time both
        // now and no meta state.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(event);
        // recycle returns the event to the pool once the activity has handled it.
        event.recycle();
    }

    /** One event of a gesture through the activity's window, finger i at (1, 1) in views[i]. */
    private void fingers(int action, View... views) {
        // One pointer per view, with ids 0 to n-1, each one pixel inside its view's top-left
        // corner.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[views.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[views.length];
        for (int i = 0; i < views.length; i++) {
            int[] at = new int[2];
            views[i].getLocationInWindow(at);
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + 1;
            coords[i].y = at[1] + 1;
        }
        long now = SystemClock.uptimeMillis();
        // Precision 1 on both axes, device 0, no edge flags, a touchscreen source and no flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, views.length, ids, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) throws InterruptedException {
        // Each 20 ms step both sleeps in real time, for the socket threads, and advances the main
        // looper by 20 ms, for posted screen work; millis rounds up to a multiple of 20, and zero
        // or less does nothing.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 checks 20 ms apart, about 10 s; the last check fails the test with "timed
        // out".
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            idle(20);
        }
        assertTrue("timed out", condition.call());
    }
}
