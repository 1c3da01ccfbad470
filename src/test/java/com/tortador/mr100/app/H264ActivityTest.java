package com.tortador.mr100.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.jni.Live555Handler;
import com.tortador.mr100.service.TcpService;
import com.tortador.mr100.util.CacheStore;

import control.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.concurrent.Callable;

import drone.DroneStandIn;

/** The main screen's jobs, started as the app starts it, against the drone stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = H264ActivityTest.GpsStatusLocationManager.class)
public class H264ActivityTest {
    /** The app targets API 22, where the platform still takes a GpsStatus listener; Robolectric's shadow refuses it. */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }
    }

    static {
        System.setProperty("drone.host", "127.0.0.1");
    }

    private DroneStandIn drone;
    private ActivityController<H264Activity> controller;
    private H264Activity activity;

    @Before
    public void startApp() throws Exception {
        startDrone();
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        CacheStore.setCalibrationStatus(app, 0);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> { }));
        // What the launcher's startService does, and the surface the window gives the preview.
        Robolectric.buildService(TcpService.class).create().startCommand(0, 1);
        controller = Robolectric.buildActivity(H264Activity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        await(() -> H264Activity.isPreviewing() && H264Activity.isConnected() && H264Activity.statusReceived);
    }

    @After
    public void stopApp() {
        drone.stop();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void photoSendsTheCaptureCommand() throws Exception {
        View camera = activity.findViewById(R.id.camera_layout);
        frame();
        touch(camera, MotionEvent.ACTION_DOWN);
        touch(camera, MotionEvent.ACTION_UP);
        await(() -> drone.getCommands().contains("CMD_REQ_VID_ENC_CAPTURE"));
        assertEquals(1, drone.getPhotos());
    }

    @Test
    public void timerPhotoCountsDownThenFires() throws Exception {
        TextView seconds = activity.findViewById(R.id.tv_read_second);
        frame();
        activity.findViewById(R.id.tv_three_second).performClick();
        await(() -> drone.getCommands().contains("CMD_REQ_VID_ENC_CAPTURE"));
        await(() -> seconds.getText().toString().equals("00 : 01"));
        await(() -> seconds.getVisibility() != View.VISIBLE
                && activity.findViewById(R.id.tv_three_second).getVisibility() == View.VISIBLE);
    }

    @Test
    public void recordStartsAndStops() throws Exception {
        frame();
        activity.findViewById(R.id.record_layout).performClick();
        await(() -> drone.isRecording());
        activity.findViewById(R.id.iv_stop_record).performClick();
        await(() -> !drone.isRecording());
    }

    @Test
    public void ledModeChangesOnTheDrone() throws Exception {
        int before = drone.getLed();
        activity.findViewById(R.id.lighting_layout).performClick();
        await(() -> drone.getLed() != before);
    }

    @Test
    public void unlockTakeOffSticksTrimAndEmergencyStop() throws Exception {
        unlock(true);
        assertFalse(H264Activity.locked);
        activity.findViewById(R.id.landing_img).performClick();
        await(() -> (drone.getFlags() & 1) != 0);
        await(() -> drone.isFlying() && H264Activity.flying);

        View stick = activity.findViewById(R.id.joystick_control_view);
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f);
        touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth(), stick.getHeight() / 2f);
        await(() -> drone.getSticks()[1] == 127);
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth(), stick.getHeight() / 2f);
        await(() -> drone.getSticks()[1] == 0);

        int trim = H264Activity.modeValue;
        activity.findViewById(R.id.zero_right_img).performClick();
        await(() -> (drone.getSticks()[4] & 0x3F) == trim + 1);

        activity.findViewById(R.id.iv_emergency).performClick();
        await(() -> (drone.getFlags() & 8) != 0);
        await(() -> !drone.isFlying() && !H264Activity.flying && H264Activity.locked);
    }

    @Test
    public void lockedByTapAfterUnlock() throws Exception {
        unlock(true);
        View lock = activity.findViewById(R.id.lock_img);
        touch(lock, MotionEvent.ACTION_DOWN);
        touch(lock, MotionEvent.ACTION_UP);
        assertTrue(H264Activity.locked);
        await(() -> !activity.findViewById(R.id.landing_img).isEnabled());
    }

    @Test
    public void followMeOutdoors() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The phone's fix reaches the listener LocationService registered.
        java.lang.reflect.Field manager = LocationService.class.getDeclaredField("locationManager");
        manager.setAccessible(true);
        shadowOf((LocationManager) manager.get(LocationService.getInstance())).simulateLocation(fix);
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
        await(() -> ((TextView) activity.findViewById(R.id.tv_satellite_count)).getText().toString().endsWith(":10")
                && ((TextView) activity.findViewById(R.id.tv_satellite_quality)).getText().toString().endsWith(":50"));
        unlock(true);
        activity.findViewById(R.id.landing_img).performClick();
        await(() -> H264Activity.flying);
        idle(1500); // the take-off pulse is over
        drone.stop();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        await(() -> shadowOf(vibrator).getPattern() != null && shadowOf(vibrator).getPattern().length == 4);
        assertArrayEquals(new long[] {0L, 100L, 200L, 100L}, shadowOf(vibrator).getPattern());
        // Back in reach, the drone lands on the landing flag the app raised.
        drone.start();
        await(() -> !H264Activity.flying);
    }

    @Test
    public void backTwiceExits() {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The stand-in's ports are fixed; another run on this machine may hold them for a while. */
    private void startDrone() throws Exception {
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
        View lock = activity.findViewById(R.id.lock_img);
        touch(lock, MotionEvent.ACTION_DOWN);
        idle(1100);
        answerDialog(indoor ? R.id.tv_confirm : R.id.tv_cancel);
        if (indoor) {
            answerDialog(R.id.tv_confirm);
        }
        touch(lock, MotionEvent.ACTION_UP);
        await(() -> !H264Activity.locked);
    }

    private void answerDialog(int button) throws Exception {
        await(() -> topDialog() != null);
        DialogFragment dialog = topDialog();
        dialog.getView().findViewById(button).performClick();
        idle(100);
    }

    private DialogFragment topDialog() {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("fix_type");
        return f instanceof DialogFragment && f.isAdded() && f.getView() != null ? (DialogFragment) f : null;
    }

    /** One H.264 frame from the camera stream, as the native client hands it on. */
    private void frame() {
        Live555Handler.onJniFrame(new byte[] {0x41, 0x01, 0x02});
    }

    private void touch(View view, int action) {
        touch(view, action, 1, 1);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            idle(20);
        }
        assertTrue("timed out", condition.call());
    }
}
