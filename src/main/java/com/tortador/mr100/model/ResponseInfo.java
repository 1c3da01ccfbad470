/*
 * Holds one device status reading as 22 int and boolean fields: battery, flight mode flags,
 * alarms, GPS and sensor start-up, calibration, altitude and distance. Each field has one
 * read-only getter. toString prints every field in declaration order for logging.
 */
package com.tortador.mr100.model;

/**
 * Device status snapshot. The fields are package-private with no setters, so only code in
 * com.tortador.mr100.model can fill them.
 */
public class ResponseInfo {

    /**
     * Unfilled fields keep Java defaults, so a fresh instance reads 0 battery, 0 satellites and
     * every flag false until the package fills it.
     */
    int batVal; // 电池电量
    boolean lowBat; // 电池电量低
    /**
     * Held as an int rather than a boolean, so its getter is getArmed; the meaning of its values
     * is not defined in this class.
     */
    int armed; // 解锁状态
    boolean rote360; // 打开360度感应
    boolean comeOn; // 开启回家
    boolean takeoff; // 空中飞机一键自动起飞
    boolean autoLand; // 触发一键自动降落
    boolean landed; // 降落到地面时为true
    boolean tempOver; // 飞控温度报警
    boolean currOver; // 飞控电流报警
    int gpsNum; // GPS有效star的数目
    boolean gpsFine; // GPS搜星搜的良好
    boolean gpsInitOk; // GPS初始化成功
    boolean magInitOk; // 磁初始化成功(指南针)
    boolean insInitOk; // 惯导初始化成功
    boolean baroInitOk; // 气压计初始化成功
    boolean insCalib; // 惯导开始校准
    boolean magXYCalib; // 水平校准开始
    boolean magZCalib; // 垂直校准开始
    /**
     * No range is enforced on this value; it is stored and returned as given.
     */
    int calibProgress; // 校准进度
    int altitude; // 海拔
    /**
     * altitude and distance are whole numbers, so any fraction is lost before they reach this
     * class.
     */
    int distance; // 距离home点的距离

    public int getBatVal() {
        return batVal;
    }

    public boolean isLowBat() {
        return lowBat;
    }

    public int getArmed() {
        return armed;
    }

    public boolean isRote360() {
        return rote360;
    }

    public boolean isComeOn() {
        return comeOn;
    }

    public boolean isTakeoff() {
        return takeoff;
    }

    public boolean isAutoLand() {
        return autoLand;
    }

    public boolean isLanded() {
        return landed;
    }

    public boolean isTempOver() {
        return tempOver;
    }

    public boolean isCurrOver() {
        return currOver;
    }

    public int getGpsNum() {
        return gpsNum;
    }

    public boolean isGpsFine() {
        return gpsFine;
    }


    public boolean isGpsInitOk() {
        return gpsInitOk;
    }

    public boolean isMagInitOk() {
        return magInitOk;
    }

    public boolean isInsInitOk() {
        return insInitOk;
    }

    public boolean isBaroInitOk() {
        return baroInitOk;
    }

    public boolean isInsCalib() {
        return insCalib;
    }

    public boolean isMagXYCalib() {
        return magXYCalib;
    }

    public boolean isMagZCalib() {
        return magZCalib;
    }

    public int getCalibProgress() {
        return calibProgress;
    }

    public int getAltitude() {
        return altitude;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * The labels match the field names exactly, so log output maps directly onto the getters.
     */
    @Override
    public String toString() {
        return "ResponseInfo{" +
                "batVal=" + batVal +
                ", lowBat=" + lowBat +
                ", armed=" + armed +
                ", rote360=" + rote360 +
                ", comeOn=" + comeOn +
                ", takeoff=" + takeoff +
                ", autoLand=" + autoLand +
                ", landed=" + landed +
                ", tempOver=" + tempOver +
                ", currOver=" + currOver +
                ", gpsNum=" + gpsNum +
                ", gpsFine=" + gpsFine +
                ", gpsInitOk=" + gpsInitOk +
                ", magInitOk=" + magInitOk +
                ", insInitOk=" + insInitOk +
                ", baroInitOk=" + baroInitOk +
                ", insCalib=" + insCalib +
                ", magXYCalib=" + magXYCalib +
                ", magZCalib=" + magZCalib +
                ", calibProgress=" + calibProgress +
                ", altitude=" + altitude +
                ", distance=" + distance +
                '}';
    }

}
