package com.tortador.mr100.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortador.mr100.config.CommandCodes.CommandType;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The command line format and the decoding of "CMD" by ordinal. */
public class CommandBuilderTest {

    private static JSONObject line(String command) throws Exception {
        assertFalse(command.contains("\n"));
        JSONObject json = new JSONObject(command);
        assertEquals(CommandType.values()[json.getInt("CMD")].ordinal(), json.getInt("CMD"));
        return json;
    }

    @Test
    public void everyFormIsOneJsonLineWithTheOrdinalAndItsParam() throws Exception {
        JSONObject set = line(CommandBuilder.buildCommand(CommandType.CMD_REQ_BRIGHTNESS_SET.ordinal(), -2));
        assertEquals("{\"CMD\":9,\"PARAM\":-2}", set.toString());

        assertEquals("0.7.15", line(CommandBuilder.buildCommand(CommandType.CMD_REQ_FIRMWARE_UPDATE.ordinal(), "0.7.15"))
                .getString("PARAM"));

        JSONObject capture = line(CommandBuilder.buildCommand(CommandType.CMD_REQ_VID_ENC_CAPTURE.ordinal(), 3, 10));
        assertEquals(3, capture.getJSONArray("PARAM").getInt(0));
        assertEquals(10, capture.getJSONArray("PARAM").getInt(1));

        JSONObject wifi = line(CommandBuilder.buildWifiCommand(CommandType.CMD_REQ_NET_SSID.ordinal(), "My \"drone\"", "pa\\ss"));
        assertEquals("My \"drone\"", wifi.getJSONObject("PARAM").getString("ssid"));
        assertEquals("pa\\ss", wifi.getJSONObject("PARAM").getString("pass_phrase"));

        String now = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String time = line(CommandBuilder.buildCommand(CommandType.CMD_REQ_DATE_TIME_SET.ordinal())).getString("PARAM");
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && time.startsWith(now.substring(0, 4)));
    }

    @Test
    public void replyNumbersDecodeToTheDocumentedCommands() {
        assertEquals(18, CommandType.values().length);
        assertEquals(CommandType.CMD_REQ_SYS_PARAM_GET, CommandType.values()[0]);
        assertEquals(CommandType.CMD_REQ_DATE_TIME_SET, CommandType.values()[1]);
        assertEquals(CommandType.CMD_REQ_VID_ENC_CAPTURE, CommandType.values()[4]);
        assertEquals(CommandType.CMD_REQ_LED_IND_SET, CommandType.values()[8]);
        assertEquals(CommandType.CMD_REQ_BRIGHTNESS_SET, CommandType.values()[9]);
        assertEquals(CommandType.CMD_REQ_NET_SSID, CommandType.values()[14]);
        assertEquals(CommandType.CMD_CFM_X_Y_UPDATE, CommandType.values()[17]);
    }
}
