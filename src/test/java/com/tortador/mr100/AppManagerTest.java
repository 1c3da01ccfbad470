package com.tortador.mr100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortador.mr100.app.CalibrationVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens' resume/pause pair feeds the foreground count that gates the UDP streams; exitApp closes every screen. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Test
    public void resumedScreensAreCountedAndExitClosesThemAll() {
        AppManager manager = AppManager.getInstance();
        int before = manager.getConnectionCount();
        ActivityController<CalibrationVideoActivity> first = Robolectric.buildActivity(CalibrationVideoActivity.class).setup();
        ActivityController<CalibrationVideoActivity> second = Robolectric.buildActivity(CalibrationVideoActivity.class).setup();
        assertEquals(before + 2, manager.getConnectionCount());
        first.pause();
        second.pause();
        assertEquals(before, manager.getConnectionCount());

        manager.exitApp();
        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
    }
}
