/*
 * Opens Settings and then Camera, and from there each image-setting screen through open, which
 * records the controller so stop can destroy any screen still alive before the run ends. A setting
 * test clicks a plus or minus control and waits for AppManager's CameraInfo to take the new value.
 * It then checks the drone's own value and the screen's seek bar. Preview tests count live
 * VideoDecoder threads before and after a screen. Other tests make the drone refuse a setting,
 * send a command number with no CommandType, and run the camera's factory reset.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.config.CommandCodes.CommandType;
import com.tortador.mr100.model.CameraInfo;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.util.CommandBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import control.VideoDecoder;

/** Main screen -> Settings -> Camera: each image setting sent, answered by the drone and shown; the camera's factory reset. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    private AppRun run;
    private ActivityController<CameraActivity> camera;
    /**
     * Every screen opened through open, in order; stop walks this list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        run = new AppRun().start();
        ActivityController<SettingActivity> settings = run.open(run.main.get(), R.id.setting_layout, SettingActivity.class);
        camera = run.open(settings.get(), R.id.camera_layout, CameraActivity.class);
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) { // a screen's preview is shared by the screen's instances
            // Screens the test already destroyed, such as those left by openAndLeave, are skipped
            // so none is destroyed twice.
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        run.stop();
    }

    private <T extends Activity> ActivityController<T> open(int layout, Class<T> screen) {
        ActivityController<T> opened = run.open(camera.get(), layout, screen);
        screens.add(opened);
        return opened;
    }

    private static CameraInfo info() {
        return AppManager.getInstance().getCameraInfo();
    }

    private static SeekBar bar(ActivityController<?> screen) {
        return (SeekBar) screen.get().findViewById(R.id.seekBar);
    }

    @Test
    public void brightnessIsSentAnsweredAndShown() {
        ActivityController<BrightnessActivity> screen = open(R.id.brightness_layout, BrightnessActivity.class);
        // The bar reads 4 while the brightness is 0, so it shows the value plus 4. After one step
        // up, the value is 1 and the bar reads 5.
        assertEquals(4, bar(screen).getProgress());
        AppRun.click(screen.get(), R.id.add_layout);
        AppRun.await(() -> info().getBrightness() == 1);
        assertEquals(1, run.drone.getBrightness());
        assertEquals(5, bar(screen).getProgress());
    }

    @Test
    public void contrastIsSentAnsweredAndShown() {
        ActivityController<ContrastActivity> screen = open(R.id.contrast_layout, ContrastActivity.class);
        AppRun.click(screen.get(), R.id.subtract_layout);
        // Contrast uses the same offset: -1 shows as 3.
        AppRun.await(() -> info().getContrast() == -1);
        assertEquals(-1, run.drone.getContrast());
        assertEquals(3, bar(screen).getProgress());
    }

    @Test
    public void exposureIsSentAnsweredAndShown() {
        ActivityController<ExposureActivity> screen = open(R.id.exposure_layout, ExposureActivity.class);
        AppRun.click(screen.get(), R.id.add_layout);
        AppRun.await(() -> info().getExposure() == 1);
        // The second click waits for the first answer, so each step starts from the answered
        // value: 0 to 1 to 2, shown as 6.
        AppRun.click(screen.get(), R.id.add_layout);
        AppRun.await(() -> info().getExposure() == 2);
        assertEquals(2, run.drone.getExposure());
        assertEquals(6, bar(screen).getProgress());
    }

    @Test
    public void whiteBalanceIsSentAnsweredAndShown() {
        ActivityController<WhiteBalanceActivity> screen = open(R.id.white_balance_layout, WhiteBalanceActivity.class);
        // Auto white balance is the starting choice. Picking the candle one sets the value 5 and
        // moves the selection.
        assertTrue(screen.get().findViewById(R.id.awb_img).isSelected());
        AppRun.click(screen.get(), R.id.candle_layout);
        AppRun.await(() -> info().getWhiteBalance() == 5);
        assertEquals(5, run.drone.getWhiteBalance());
        assertTrue(screen.get().findViewById(R.id.candle_img).isSelected());
        assertTrue(!screen.get().findViewById(R.id.awb_img).isSelected());
    }

    private static Set<Thread> decoders() {
        // A snapshot of every live thread that is a VideoDecoder, whichever screen started it.
        Set<Thread> alive = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof VideoDecoder && thread.isAlive()) {
                alive.add(thread);
            }
        }
        return alive;
    }

    /** Opens the screen, which decodes the camera's video, and leaves it by its back button. */
    private <T extends Activity> void openAndLeave(int layout, Class<T> screen, Set<Thread> before) {
        ActivityController<T> opened = open(layout, screen);
        // A decoder thread not in the snapshot shows that this screen started its own preview.
        AppRun.await(() -> !before.containsAll(decoders()));
        AppRun.click(opened.get(), R.id.back_layout);
        opened.pause().stop().destroy();
        // When all live decoders fall back within the snapshot, the screen's decoder has ended
        // with it.
        AppRun.await(() -> before.containsAll(decoders()));
    }

    /** In portrait a pause keeps a screen's preview, which ends when the screen is left; opened again it decodes anew. */
    @Test
    public void portraitPreviewEndsWithItsScreen() {
        // The qualifier puts the screens opened after it in portrait.
        RuntimeEnvironment.setQualifiers("+port");
        Set<Thread> before = decoders();
        openAndLeave(R.id.contrast_layout, ContrastActivity.class, before);
        // Opening the same screen a second time must start a new decoder rather than find the one
        // that ended.
        openAndLeave(R.id.contrast_layout, ContrastActivity.class, before);
        openAndLeave(R.id.white_balance_layout, WhiteBalanceActivity.class, before);
    }

    @Test
    public void aRefusedSettingIsShownAsRefused() {
        // the camera takes no image settings while it records
        TcpControl.getInstance(run.app).sendCommand(
                CommandBuilder.buildCommand(CommandType.CMD_REQ_VID_ENC_START.ordinal(), -1));
        // The drone reports recording only after the start command reaches it, so the brightness
        // click comes after that.
        AppRun.await(run.drone::isRecording);
        ActivityController<BrightnessActivity> screen = open(R.id.brightness_layout, BrightnessActivity.class);
        AppRun.click(screen.get(), R.id.add_layout);
        AppRun.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(screen.get().getString(R.string.set_fail)));
        // The failure toast carries the suffix 1 after its message. The bar, the app's value and
        // the drone's value all stay at brightness 0.
        assertEquals(screen.get().getString(R.string.set_fail) + "1", ShadowToast.getTextOfLatestToast());
        assertEquals(4, bar(screen).getProgress());
        assertEquals(0, info().getBrightness());
        assertEquals(0, run.drone.getBrightness());
    }

    /** The drone's reply to a command number this app has no name for is passed over; later replies still arrive. */
    @Test
    public void aReplyOfAnUnknownCommandIsPassedOver() throws Exception {
        ActivityController<BrightnessActivity> screen = open(R.id.brightness_layout, BrightnessActivity.class);
        // Ordinals run from 0 to length minus 1, so length is one past the last and no CommandType
        // has that number.
        TcpControl.getInstance(run.app).sendCommand("{\"CMD\":" + CommandType.values().length + "}");
        // Gives the reply time to arrive and be passed over before the next command is sent.
        Thread.sleep(300);
        AppRun.click(screen.get(), R.id.add_layout);
        AppRun.await(() -> info().getBrightness() == 1);
    }

    @Test
    public void factoryResetRestoresTheCameraDefaults() {
        ActivityController<BrightnessActivity> screen = open(R.id.brightness_layout, BrightnessActivity.class);
        AppRun.click(screen.get(), R.id.add_layout);
        AppRun.await(() -> run.drone.getBrightness() == 1 && info().getBrightness() == 1);
        // The brightness screen is paused and stopped and the camera screen is paused and resumed,
        // so the camera screen is the resumed one when its reset is clicked.
        screen.pause().stop();
        camera.pause().resume();

        AppRun.click(camera.get(), R.id.factory_reset_layout);
        // Waits for both the app's brightness back at 0 and the success toast.
        AppRun.await(() -> info().getBrightness() == 0
                && camera.get().getString(R.string.server_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, run.drone.getBrightness());
    }
}
