package com.tortador.mr100.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.tortador.mr100.config.CommandCodes.CommandType;
import com.tortador.mr100.service.TcpService;
import com.tortador.mr100.upload.UploadEvents;
import com.tortador.mr100.util.CommandBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import drone.DroneStandIn;

/** The TCP command channel and the firmware upload, through TcpControl/TcpService and UploadEvents, against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DroneTcpTest {
    private final DroneStandIn drone = new DroneStandIn();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private TcpControl control;

    @Before
    public void connect() throws Exception {
        drone.start();
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        Robolectric.buildService(TcpService.class).create();
        control = TcpControl.getInstance(app);
        control.setListener(messages::add);
    }

    @After
    public void stop() {
        drone.stop();
    }

    private String await(String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String m : messages) {
                if (m.contains(part)) {
                    return m;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + part + " in " + messages);
    }

    @Test
    public void cameraSetCommandIsAnsweredAppliedAndReadBack() throws Exception {
        int brightness = CommandType.CMD_REQ_BRIGHTNESS_SET.ordinal();
        assertTrue(control.sendCommand(CommandBuilder.buildCommand(brightness, 3)));
        await("{\"CMD\":" + brightness + ",\"RESULT\":0}");
        assertEquals(3, drone.getBrightness());
        control.sendCommand(CommandBuilder.buildCommand(CommandType.CMD_REQ_SYS_PARAM_GET.ordinal(), -1));
        assertTrue(await("M_BHT").contains("\"M_BHT\":3"));

        drone.stop();
        await("tcp_fail_receive");
        assertTrue(!control.isConnected());
    }

    @Test
    public void firmwarePackageIsUploadedThenInstalledByTheUpdateCommand() throws Exception {
        drone.setFirmware("0.7.10");
        File pkg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "0.7.15.zip");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("0.7.15.zip");
             FileOutputStream out = new FileOutputStream(pkg)) {
            in.transferTo(out);
        }
        List<String> steps = new CopyOnWriteArrayList<>();
        UploadEvents.getInstance(RuntimeEnvironment.getApplication())
                .uploadFile(pkg, "\\mnt", (step, bytes, file) -> steps.add(step + " " + bytes));
        assertEquals("FTP_UPLOAD_SUCCESS " + pkg.length(), steps.get(steps.size() - 1));

        int update = CommandType.CMD_REQ_FIRMWARE_UPDATE.ordinal();
        control.sendCommand(CommandBuilder.buildCommand(update, "0.7.15"));
        await("{\"CMD\":" + update + ",\"RESULT\":0}");
        assertEquals("0.7.15", drone.getFirmware());
    }
}
