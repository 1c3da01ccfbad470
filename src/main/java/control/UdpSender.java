/*
 * Runs a loop that hands the last submitted byte array to ByteSender about every 10 ms, and pauses
 * for 100 ms when nothing is pending or sending is not allowed. submit and setPendingData only
 * replace the shared array; the thread ends when interrupted during a sleep.
 */
package control;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.Logger;
import com.tornerio.share2.ByteSender;
import com.tornerio.share2.HexUtils;

/**
 * 每 10ms 重复发送最近一次提交的数据
 */

public class UdpSender extends Thread {

    private boolean stopped = false;
    /**
     * Static and volatile, so every UdpSender thread sees the newest array reference; null means
     * nothing is sent.
     */
    private static volatile byte[] pendingData = null;

    private AppManager client;


    public static void setPendingData(byte[] data) {
        pendingData = data;
    }

    public static void submit(byte[] data) {
        setPendingData(data);
    }

    @Override
    public void run() {
        client = AppManager.getInstance();
        while (!stopped) {
            // Data goes out only while control is enabled and at least one screen is in the foreground;
            // otherwise the thread rechecks every 100 ms.
            if (pendingData != null && !pendingData.equals("") && H264Activity.isSendingEnabled() && client.getForegroundCount() >
                    0) {
                try {
                    Logger.debug("UdpControlClient",
                            "udp 发送数据：:" + "   16进制:" + HexUtils.bytesToHex(pendingData));
                    ByteSender.sendData(pendingData);
                    sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt is the only way shown to end the loop, since stopped has no
                    // setter.
                    stopped = true;
                }
            } else {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    stopped = true;
                }
            }

        }
    }
}
