/*
 * Holds app-wide state in one lazily built instance: a list of open screens that exitApp finishes
 * together, a foreground counter kept by the screens' onResume and onPause, the last CameraInfo,
 * and plain flags for the settings and the control frame. The screen list is locked on itself and
 * the counter on the instance; every other field is read and written without locking.
 */
package com.tortador.mr100;

import android.app.Activity;

import com.tortador.mr100.model.CameraInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state, one instance: the open screens (for exit), the main screen, the number of screens in the
 * foreground (the UDP control and GPS streams run only while it is above 0), the camera's settings as the drone
 * last reported them, and the display and flight switches of the settings screen.
 */
public class AppManager {
    /**
     * Created on the first getInstance call and never replaced or cleared.
     */
    private static AppManager instance;

    /**
     * Locked by addActivity, removeActivity and exitApp; holds each screen at most once.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    private Activity mainActivity;
    private int foregroundCount = 0;
    private CameraInfo cameraInfo;

    /**
     * Settings start as full screen off, indoor off, data display on, delayed photos off, find-me
     * off and first start true.
     */
    private boolean fullScreen = false;
    private boolean indoorPattern = false;
    private boolean dataDisplay = true;
    private boolean delayTakingPictures = false;
    private boolean findMe = false;
    private boolean firstStart = true;

    /**
     * Control-frame state: a secondary camera adds 128 to the mode byte, live adds 64, dual adds 128 to the
     * option byte (CommandSender). Set through setMainCamera, setLiveEnabled and setDualEnabled.
     */
    private boolean mainCamera = true;
    private boolean liveEnabled = false;
    private boolean dualEnabled = false;

    private AppManager() {
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot build two instances.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Keeps the screen for exitApp().
     */
    public void addActivity(Activity activity) {
        synchronized (activities) {
            // Null and a screen already in the list are ignored, so a second call from setActivity
            // or onCreate adds no duplicate.
            if (activity != null && !activities.contains(activity)) {
                activities.add(activity);
            }
        }
    }

    /**
     * Forgets a destroyed screen.
     */
    public void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    public void setActivity(Activity activity) {
        // The main screen is kept both in this field and in the list, so exitApp reaches it either
        // way.
        mainActivity = activity;
        addActivity(activity);
    }

    /**
     * Finishes every registered screen, the main one last.
     */
    public void exitApp() {
        synchronized (activities) {
            // finish() only schedules a screen's end, so its onDestroy and removeActivity run
            // after this loop and the clear.
            for (Activity activity : activities) {
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
            activities.clear();
        }
        // Covers a main screen that was removed from the list; when the loop already finished it,
        // isFinishing is true and it is skipped.
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.finish();
        }
        mainActivity = null;
    }

    /**
     * A screen came to the foreground (every screen calls it in onResume).
     */
    public synchronized void onActivityResumed() {
        foregroundCount++;
    }

    /**
     * A screen left the foreground (every screen calls it in onPause).
     */
    public synchronized void onActivityPaused() {
        // Clamped at zero: resume A gives 1, resume B gives 2, pause A gives 1, pause B gives 0,
        // and a further pause stays at 0.
        if (foregroundCount > 0) {
            foregroundCount--;
        }
    }

    /**
     * Number of screens in the foreground; above 0 the control and GPS frames go out.
     */
    public synchronized int getForegroundCount() {
        return foregroundCount;
    }

    /**
     * The camera's settings from the last SYS_PARAM_GET reply or report; null until then and after link loss.
     */
    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public void setCameraInfo(CameraInfo cameraInfo) {
        // Stores the passed object itself, not a copy of its fields, so later changes to that
        // object show through getCameraInfo.
        this.cameraInfo = cameraInfo;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void toggleFullScreen() {
        fullScreen = !fullScreen;
    }

    /**
     * The full-screen switch as stored: 1 on, 0 off.
     */
    public int getFullScreenSetting() {
        return fullScreen ? 1 : 0;
    }

    public boolean isIndoorPattern() {
        return indoorPattern;
    }

    public void setIndoorPattern(boolean indoorPattern) {
        this.indoorPattern = indoorPattern;
    }

    public void toggleIndoorPattern() {
        indoorPattern = !indoorPattern;
    }

    public boolean isDataDisplayed() {
        return dataDisplay;
    }

    public void setDataDisplay(boolean dataDisplay) {
        this.dataDisplay = dataDisplay;
    }

    public void toggleDataDisplay() {
        dataDisplay = !dataDisplay;
    }

    public boolean isDelayTakingPictures() {
        return delayTakingPictures;
    }

    public void setDelayTakingPictures(boolean delayPictures) {
        this.delayTakingPictures = delayPictures;
    }

    public void toggleDelayTakingPictures() {
        delayTakingPictures = !delayTakingPictures;
    }

    /**
     * The delayed-photo switch as stored: 1 on, 0 off.
     */
    public int getDelaySetting() {
        return delayTakingPictures ? 1 : 0;
    }

    public void setFindMe(boolean findMe) {
        this.findMe = findMe;
    }

    public boolean isFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    public boolean isMainCamera() {
        return mainCamera;
    }

    public boolean isLiveEnabled() {
        return liveEnabled;
    }

    public boolean isDualEnabled() {
        return dualEnabled;
    }

    public void setMainCamera(boolean flag) {
        // These setters only store the flag; nothing is sent from here.
        mainCamera = flag;
    }

    public void setLiveEnabled(boolean flag) {
        liveEnabled = flag;
    }

    public void setDualEnabled(boolean flag) {
        dualEnabled = flag;
    }
}
