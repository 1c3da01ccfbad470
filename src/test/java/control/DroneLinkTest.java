package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tortador.mr100.app.H264Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

/** The UDP link as the main screen starts it: control frames to the drone stand-in, its status back, the watchdog. */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    private final DroneStandIn drone = new DroneStandIn();

    @Before
    public void startMainScreen() throws Exception {
        for (int flag = 0; flag < 8; flag++) {
            CommandSender.setFlagAndSend(flag, false); // flags left set by earlier tests
        }
        drone.start();
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        Robolectric.buildActivity(H264Activity.class).setup();
    }

    @After
    public void stop() {
        drone.stop();
    }

    /** Lets real time and the main looper run together until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void controlFramesReachTheDroneAndItsStatusReachesTheApp() throws Exception {
        await(() -> drone.getControlFrames() > 0);
        assertEquals(H264Activity.controlMode, drone.getSticks()[0]);
        H264Activity.accCalibrationDone = false;
        CommandSender.setFlagAndSendTimed(7);
        await(() -> drone.getCalibProgress() > 0);
        assertFalse(H264Activity.accCalibrationDone);
        await(() -> H264Activity.accCalibrationDone);
    }

    @Test
    public void linkLostWatchdogLandsWhenTheDroneGoesQuiet() throws Exception {
        CommandSender.setFlagAndSendTimed(0);
        await(() -> drone.isFlying() && H264Activity.flying);
        await(() -> (drone.getFlags() & 1) == 0);
        drone.setQuiet(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        await(() -> (drone.getFlags() & 1) == 1);
        await(() -> !drone.isFlying());
    }
}
