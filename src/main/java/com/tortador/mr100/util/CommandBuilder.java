/*
 * Builds camera commands as single-line JSON strings by plain concatenation, so "CMD" always comes
 * first and nothing is parsed or validated. Each public overload only decides how PARAM is written
 * and then hands it to command(). Strings pass through JSONObject.quote, which adds the quotes and
 * escapes what JSON needs escaped. Numbers and the two-element array are written as they are.
 */
package com.tortador.mr100.util;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the camera commands that TcpControl.sendCommand sends: one JSON object on one line,
 * {"CMD":&lt;CommandCodes.CommandType ordinal&gt;,"PARAM":&lt;value&gt;}. The drone answers with the same "CMD"
 * and a "RESULT" (0 = done).
 * <ul>
 * <li>buildCommand(cmd, value): {"CMD":9,"PARAM":-2} (a value of -1 stands for "no argument")</li>
 * <li>buildCommand(cmd, text): {"CMD":16,"PARAM":"0.7.15"}</li>
 * <li>buildCommand(cmd): the phone's date and time, {"CMD":1,"PARAM":"2026-12-15 14:30:00"}</li>
 * <li>buildCommand(cmd, first, second): {"CMD":4,"PARAM":[3,10]} (e.g. photo count and delay in seconds)</li>
 * <li>buildWifiCommand(cmd, ssid, password): {"CMD":14,"PARAM":{"ssid":"..","pass_phrase":".."}}, the keys
 * of the Wifi_Param the drone reports</li>
 * </ul>
 */
public class CommandBuilder {
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String buildCommand(int cmd, int value) {
        return command(cmd, String.valueOf(value));
    }

    public static String buildCommand(int cmd, String value) {
        return command(cmd, JSONObject.quote(value));
    }

    /**
     * Locale.US keeps the digits ASCII whatever the phone's language. The time is read from the
     * phone's clock at the moment of the call.
     */
    public static String buildCommand(int cmd) {
        return buildCommand(cmd, new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date()));
    }

    public static String buildCommand(int cmd, int first, int second) {
        return command(cmd, "[" + first + "," + second + "]");
    }

    public static String buildWifiCommand(int cmd, String ssid, String password) {
        // Both values are quoted separately, so an SSID that contains a quote or a backslash still
        // gives valid JSON.
        return command(cmd, "{\"ssid\":" + JSONObject.quote(ssid) + ",\"pass_phrase\":" + JSONObject.quote(password) + "}");
    }

    private static String command(int cmd, String param) {
        return "{\"CMD\":" + cmd + ",\"PARAM\":" + param + "}";
    }
}
