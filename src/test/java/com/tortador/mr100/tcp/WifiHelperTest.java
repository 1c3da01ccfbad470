package com.tortador.mr100.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tornerio.share2.HexUtils;
import com.tortador.mr100.model.CameraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

/** Rules of the core helpers: saved networks found by name with or without quotes, security from the scan,
 * the LED mode cycle, hex for the decoder's parameter sets. */
@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {

    private static ScanResult scan(String ssid, String caps) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = caps;
        return result;
    }

    @Test
    public void savedNetworksAreFoundByPlainOrQuotedNameAndSecurityComesFromTheScan() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(manager).setScanResults(Arrays.asList(scan("Drone", "[WPA2-PSK-CCMP][ESS]"),
                scan("Cafe", "[ESS]"), scan("Old", "[WEP][ESS]")));
        WifiHelper helper = WifiHelper.getInstance(app);
        assertEquals(WifiHelper.TYPE_WPA, helper.getSecurityType("Drone"));
        assertTrue(helper.isOpenNetwork("Cafe"));
        assertEquals(WifiHelper.TYPE_WEP, helper.getSecurityType("\"Old\""));
        assertTrue(helper.scanNetwork("Drone"));
        assertFalse(helper.scanNetwork("Elsewhere"));

        WifiConfiguration config = helper.createConfiguration("Drone", "12345678", helper.getSecurityType("Drone"));
        assertEquals("\"12345678\"", config.preSharedKey);
        int id = helper.addNetwork(config);
        assertEquals(id, helper.getNetworkId("Drone"));
        assertNotNull(helper.findConfiguration("\"Drone\""));
        helper.removeNetwork("Drone");
        assertEquals(-1, helper.getNetworkId("Drone"));
    }

    @Test
    public void ledModeCyclesAndHexRoundTrips() {
        CameraInfo info = new CameraInfo();
        info.setFlash(CameraInfo.FLASH_TYPE.ALWAYS_CLOSE.ordinal());
        assertEquals(CameraInfo.FLASH_TYPE.NORMAL_ONCE.ordinal(), info.getNextFlash());
        info.setNextFlash();
        info.setNextFlash();
        assertEquals(CameraInfo.FLASH_TYPE.ALWAYS_OPEN.ordinal(), info.getFlash());

        byte[] pps = HexUtils.hexToBytes("68ee3112");
        assertArrayEquals(new byte[] {0x68, (byte) 0xee, 0x31, 0x12}, pps);
        assertEquals("68ee3112", HexUtils.bytesToHex(pps));
    }
}
