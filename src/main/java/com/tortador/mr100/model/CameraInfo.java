/*
 * Holds plain int and String fields for the camera's state, with getters and setters that check
 * nothing; the enum ordinals give the meaning of sdcardStatus and flash. The two copy methods take
 * one group of fields from another CameraInfo, so a report parsed into a fresh object can update
 * the stored one without zeroing the rest.
 */
package com.tortador.mr100.model;

/**
 * The camera's state as the drone reports it: the SYS_PARAM_GET reply (battery, image settings, LED mode,
 * firmware, SD card, Wi-Fi) and the SD-card and power reports.
 */
public class CameraInfo {

    /**
     * SD-card state; the ordinal is the value of the report's "online" field.
     */
    public enum STS_SD {
        /**
         * PLUG_IN is 0 and PLUG_OUT is 1, so a new CameraInfo reads as plugged in until
         * sdcardStatus is set.
         */
        STS_SD_PLUG_IN, STS_SD_PLUG_OUT
    }

    /**
     * LED modes; the ordinal is the reply's M_LED_MODE and the LED_IND_SET value.
     */
    public enum FLASH_TYPE {
        /**
         * There are three modes, so flash cycles 0, 1, 2; a new CameraInfo starts at 0,
         * NORMAL_ONCE.
         */
        NORMAL_ONCE, ALWAYS_OPEN, ALWAYS_CLOSE
    }

    /**
     * The ints start at 0 and the Strings at null until a reply or report fills them.
     */
    private int sdcardStatus;
    private int sdcardFreeSpace;
    private int sdcardUsedSpace;
    private int sdcardTotalSpace;
    private int charge;
    private int power;
    private int brightness;
    private int whiteBalance;
    private int flash;
    private int exposure;
    private int contrast;
    private String version;
    private String wifiName;
    private String wifiPassword;

    public int getSdcardStatus() {
        return sdcardStatus;
    }

    public void setSdcardStatus(int sdcardStatus) {
        this.sdcardStatus = sdcardStatus;
    }

    public int getSdcardFreeSpace() {
        return sdcardFreeSpace;
    }

    public void setSdcardFreeSpace(int sdcardFreeSpace) {
        this.sdcardFreeSpace = sdcardFreeSpace;
    }

    public int getSdcardUsedSpace() {
        return sdcardUsedSpace;
    }

    public void setSdcardUsedSpace(int sdcardUsedSpace) {
        this.sdcardUsedSpace = sdcardUsedSpace;
    }

    public int getSdcardTotalSpace() {
        return sdcardTotalSpace;
    }

    public void setSdcardTotalSpace(int sdcardTotalSpace) {
        this.sdcardTotalSpace = sdcardTotalSpace;
    }

    /**
     * Takes the SD-card state and sizes of a report.
     */
    public void setSdcardInfo(CameraInfo info) {
        // Only these four fields change; battery, image settings, version and Wi-Fi stay as they
        // were.
        sdcardStatus = info.sdcardStatus;
        sdcardFreeSpace = info.sdcardFreeSpace;
        sdcardUsedSpace = info.sdcardUsedSpace;
        sdcardTotalSpace = info.sdcardTotalSpace;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    /**
     * Takes the charging state and power level of a report.
     */
    public void setPower(CameraInfo info) {
        // Overloads setPower(int): passing a CameraInfo copies both charge and power, while
        // passing an int sets power alone.
        charge = info.charge;
        power = info.power;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    /**
     * The LED mode that follows the current one, as sent with LED_IND_SET.
     */
    public int getNextFlash() {
        // Wraps with modulo over the FLASH_TYPE count: flash 0 gives 1, 1 gives 2 and 2 gives 0; a
        // value outside 0 to 2, such as 5, gives 0.
        return (flash + 1) % FLASH_TYPE.values().length;
    }

    /**
     * Moves to the next LED mode once the drone confirmed it.
     */
    public void setNextFlash() {
        // Calling it twice advances two modes, so it must run exactly once for each confirmed
        // change.
        flash = getNextFlash();
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    @Override
    public String toString() {
        // Prints the Wi-Fi name but not the password, and the SD sizes as free/used/total.
        return "CameraInfo{charge=" + charge + ", power=" + power + ", brightness=" + brightness
                + ", whiteBalance=" + whiteBalance + ", flash=" + flash + ", exposure=" + exposure
                + ", contrast=" + contrast + ", version=" + version + ", sdcard=" + sdcardStatus + " "
                + sdcardFreeSpace + "/" + sdcardUsedSpace + "/" + sdcardTotalSpace + ", wifi=" + wifiName + "}";
    }
}
