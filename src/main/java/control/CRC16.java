/*
 * Declares native routines that build control and GPS frames, parse a reply into a ResponseInfo
 * and release sent data, plus static sequence counters shared by callers. The native library must
 * be loaded before any of these methods is called.
 */
package control;

import com.tortador.mr100.model.ResponseInfo;

public class CRC16 {
    public static native byte[] getControlBytes(int flags, int throttle, int roll, int pitch, int yaw, int mode, int option);

    public static int frameSeq = 0;// 图片帧时间戳
    public static int gpsSeq = 0;// gps信息时间戳
    public static int ctrlSeq = 0;// 控制指令时间戳
    public static int ackSeq = 0;// 应答指令时间戳
    private static byte headerByte = (byte) 250;// 帧头
    private static byte trailerByte = 0;// 帧尾

    public static native byte[] getGpsBytes(double lat, double lng, short headingOrDeclination, int kind);// 封装gps消息

    public static native ResponseInfo getResponseByte(ResponseInfo response, byte[] data, int length);// 解析返回信息

    public static native void releaseSendedData(byte[] sendData);// 清除内存
}
