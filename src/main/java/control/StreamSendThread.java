/*
 * Polling loop that resends whatever pendingData holds through ByteSender.sendChunk every 300 ms,
 * while sending is enabled and the device's foreground count is positive. Otherwise it checks
 * again every 100 ms, and an interrupt ends it.
 */
package control;

import com.tortador.mr100.app.H264Activity;
import com.tornerio.share2.ByteSender;

public class StreamSendThread extends Thread {
    private com.tortador.mr100.AppManager device;
    /**
     * Volatile, so a frame stored from another thread is seen on the next pass, and the same frame
     * repeats until it is replaced.
     */
    public static volatile byte[] pendingData = null;
    private boolean stopped = false;

    public static void setPendingData(byte[] data) {
        pendingData = data;
    }

    public void run() {
        device = com.tortador.mr100.AppManager.getInstance();

        while (!stopped) {
            if (pendingData != null && !pendingData.equals("")) {
                if (H264Activity.isSendingEnabled()) {
                    //如果已经连接上设备
                    if (device.getForegroundCount() > 0) {

                        try {
                            ByteSender.sendChunk(pendingData);
                            sleep(300L);
                        } catch (InterruptedException e) {
                            stopped = true;
                        }
                        continue;
                    }
                }
            }

            try {
                sleep(100L);
            } catch (InterruptedException e) {
                stopped = true;
            }
        }
    }
}
