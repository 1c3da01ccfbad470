/*
 * Maps a battery level to a colour and a blink flag for H264Activity.showBatteryLevel. setLevel
 * and showCharged only change fields, and the background thread reads them on its next tick; while
 * blinking, the thread alternates between the real level and 0.
 */
package com.tornerio.battery;

import android.graphics.Color;

import com.tortador.mr100.app.H264Activity;
import com.tornerio.views.BatteryView;

/**
 * Holds the level, colour and blink flag. Once started, BlinkThread pushes them to the activity
 * every 600 ms until stopBlinking.
 */
public class BatteryController {
    private H264Activity activity;
    private int level = 0;
    private int color = Color.YELLOW;

    private boolean blinking = false;
    private BatteryView batteryView;

    public BatteryController(H264Activity mainActivity, BatteryView batteryView) {
        this.batteryView = batteryView;
        this.activity = mainActivity;
    }

    public void setLevel(int level) {
        setBatteryState(level, -1, false);
    }

    /**
     * Green and steady whatever the level; a later setLevel overrides it.
     */
    public void showCharged(int level) {
        this.level = level;
        color = Color.GREEN;
        blinking = false;
    }

    private void setBatteryState(int level, int color, boolean blinking) {
        this.level = level;
        this.blinking = blinking;
        // Bands: 40 to 100 is white and steady, 25 to 39 red and steady, and below 25 (negatives
        // too) red and blinking, so 30 gives steady red and 10 blinking red. A level above 100
        // matches no band, so the previous colour stays and blinking is false from the argument.
        if (level >= 40 && level <= 100) {
            this.color = Color.WHITE;
            this.blinking = false;
        } else if (level < 40 && level >= 25) {
            this.color = Color.RED;
            this.blinking = false;
        } else if (level < 25) {
            this.color = Color.RED;
            this.blinking = true;
        }
    }

    /**
     * On the off phase the activity is sent level 0 in the same colour, so the shown level
     * alternates with 0.
     */
    private void updateDisplay(boolean showing) {
        if (showing) {
            activity.showBatteryLevel(level, color);
        } else {
            activity.showBatteryLevel(0, color);
        }
    }

    private BlinkThread blinkThread;

    public void startBlinking() {
        if (blinkThread == null) blinkThread = new BlinkThread();
        blinkThread.start();
    }

    /**
     * Ends the blinking for good, when the activity ends.
     */
    public void stopBlinking() {
        if (blinkThread != null) {
            blinkThread.interrupt();
        }
    }

    // 低电量时每600毫秒切换一次电量显示
    private class BlinkThread extends Thread {

        @Override
        public void run() {
            // Starts true, so the first blinking tick flips it to false and shows 0.
            boolean showing = true;
            while (true) {
                if (blinking) {
                    if (showing) {
                        showing = false;
                    } else {
                        showing = true;
                    }
                    updateDisplay(showing);
                } else {
                    updateDisplay(true);
                }

                try {
                    // Nothing in this class notifies BlinkThread.class, so this is a 600 ms pause
                    // that only an interrupt cuts short, and the interrupt ends the thread.
                    synchronized (BlinkThread.class) {
                        BlinkThread.class.wait(600);
                    }
                } catch (InterruptedException e) {
                    return;
                }

            }

        }
    }
}
