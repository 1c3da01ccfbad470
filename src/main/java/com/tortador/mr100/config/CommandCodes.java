/*
 * Declares the camera commands as one enum with no fields, so a command's wire number can only
 * come from ordinal(). A number read back maps to its constant through CommandType.values()[n],
 * which throws ArrayIndexOutOfBoundsException for any n outside 0 to 17.
 */
package com.tortador.mr100.config;

/**
 * The camera commands of the TCP channel. A command's number on the wire (the "CMD" of a request and of its
 * reply) is its ordinal, so the order below is the protocol and must not change; the drone stand-in answers
 * with the same numbers:
 * <pre>
 *  0 CMD_REQ_SYS_PARAM_GET        6 CMD_REQ_VID_ENC_START        12 CMD_REQ_AUTO_AWB_SET
 *  1 CMD_REQ_DATE_TIME_SET        7 CMD_REQ_VID_ENC_STOP         13 CMD_REQ_FACTORY_RESTORE_SET
 *  2 CMD_REQ_VID_ENC_PREVIEW_ON   8 CMD_REQ_LED_IND_SET          14 CMD_REQ_NET_SSID
 *  3 CMD_REQ_VID_ENC_PREVIEW_OFF  9 CMD_REQ_BRIGHTNESS_SET       15 CMD_REQ_NET_PASSWORD
 *  4 CMD_REQ_VID_ENC_CAPTURE     10 CMD_REQ_CONTRAST_SET         16 CMD_REQ_FIRMWARE_UPDATE
 *  5 CMD_REQ_ENC_CAPTURE_SET_NUM 11 CMD_REQ_AE_SET               17 CMD_CFM_X_Y_UPDATE
 * </pre>
 */
public class CommandCodes {

    public enum CommandType {
        CMD_REQ_SYS_PARAM_GET,
        CMD_REQ_DATE_TIME_SET,
        CMD_REQ_VID_ENC_PREVIEW_ON,
        CMD_REQ_VID_ENC_PREVIEW_OFF,
        CMD_REQ_VID_ENC_CAPTURE,
        CMD_REQ_ENC_CAPTURE_SET_NUM,
        CMD_REQ_VID_ENC_START,
        CMD_REQ_VID_ENC_STOP,
        CMD_REQ_LED_IND_SET,
        CMD_REQ_BRIGHTNESS_SET,
        CMD_REQ_CONTRAST_SET,
        CMD_REQ_AE_SET,
        CMD_REQ_AUTO_AWB_SET,
        CMD_REQ_FACTORY_RESTORE_SET,
        CMD_REQ_NET_SSID,
        CMD_REQ_NET_PASSWORD,
        CMD_REQ_FIRMWARE_UPDATE,
        /**
         * Last constant, ordinal 17: a constant appended after it takes 18 and leaves every other
         * number alone, while one inserted earlier shifts all the commands below it.
         */
        CMD_CFM_X_Y_UPDATE
    }
}
