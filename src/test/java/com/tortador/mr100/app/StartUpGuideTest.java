/*
 * Checks the first-start path through StartUpActivity and GuideActivity to H264Activity, the
 * long-press skip, and a later start that goes straight to the main screen. The setup_type flag in
 * CacheStore separates the two start paths: the guide sets it when it ends, and the third test
 * sets it itself before StartUpActivity. Started activities are read from the application's shadow
 * queue, where each read removes one intent, so a null on the next read shows that nothing else
 * was started.
 */
package com.tortador.mr100.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.util.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartUpGuideTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartGoesThroughTheGuideToTheMainScreen() {
        // With setup_type unset, StartUpActivity starts the guide during setup, with the
        // first-start extra, and finishes.
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        Intent guide = nextStarted();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("setup_novice_guide_isFirst", false));
        assertTrue(startUp.isFinishing());

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // the region is chosen in the dialog the guide opens with
        DialogFragment area = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fix_type");
        // Option tv_two stores area 2, the same option as in the settings tests.
        area.getView().findViewById(R.id.tv_two).performClick();
        assertEquals(2, CacheStore.getArea(activity));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        View next = activity.findViewById(R.id.guide_next);
        View progress = activity.findViewById(R.id.guide_frame_pro);
        // The progress bar's width tracks the page: (page + 1) × pageWidth, so page 0 starts at
        // one pageWidth.
        int pageWidth = progress.getLayoutParams().width;
        next.performClick();
        next.performClick();
        activity.findViewById(R.id.guide_back).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Next, Next, Back leaves page 1, the second page, so the width is (1 + 1) × pageWidth.
        assertEquals(2 * pageWidth, progress.getLayoutParams().width);
        // 21 more Next taps from page 1 reach page 22, the last, where Next reads exit.
        for (int i = 1; i < 22; i++) {
            next.performClick();
        }
        assertEquals(22, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.exit),
                ((TextView) activity.findViewById(R.id.guide_next_text)).getText().toString());
        // Reaching the last page starts nothing; only the tap on Next there does.
        assertNull(nextStarted());

        next.performClick();
        assertEquals(H264Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The guide's end sets setup_type, which the third test relies on for later starts.
        assertTrue(CacheStore.getBoolean(app, "setup_type"));
    }

    @Test
    public void skippingTheGuideOpensTheMainScreenOnce() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(22);
        // a real long press: the release after it must not also count as a click
        View next = activity.findViewById(R.id.guide_next);
        long t = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // One second of looper time passes the long-press timeout, so the long click fires while
        // the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(H264Activity.class.getName(), nextStarted().getComponent().getClassName());
        // Only one intent was started, so the release did not also count as a click.
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());
        assertTrue(CacheStore.getBoolean(app, "setup_type"));
    }

    @Test
    public void laterStartsGoStraightToTheMainScreen() {
        CacheStore.setBoolean(app, "setup_type", true);
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Advancing the looper by 1300 ms lets the start screen's posted work run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(H264Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
        assertTrue(startUp.isFinishing());
    }
}
