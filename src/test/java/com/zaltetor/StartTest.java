/*
 * Checks the two ways into the app. On first run WelcomeActivity shows a three-page guide that
 * leads to MainActivity; once config's isFirstUse is false it shows the splash and moves on by
 * itself. MainActivity's four-tab switching is checked too. After each action a test idles
 * Robolectric's main looper so posted work runs, then reads the started Intent through the
 * activity's shadow, which takes that Intent out of the queue.
 */
package com.zaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltetor.client.book.R;
import com.zaltetor.ui.MainActivity;
import com.zaltetor.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsGuideAndEnterOpensMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.fl_welcome).getVisibility());
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) welcome.findViewById(R.id.viewGroup)).getChildCount());
        // The enter button is used on the last page, index 2 of 3.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(R.id.iv_enter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lastGuidePageLeavesOnASwipeToTheRightOnly() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The first gesture goes down at x 300 and up at 280; the second goes down at 100 and up
        // at 300, moving 200 pixels right.
        int[][] touches = { { 300, 280 }, { 100, 300 } }; // a tap, then a swipe to the right
        for (int[] xs : touches) {
            // Down at time 0 and up at 10 ms, both at y 100.
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xs[0], 100, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, xs[1], 100, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first gesture must start nothing; the Intent taken after the loop comes
            // from the second.
            if (xs[0] == 300)
                assertNull(shadowOf(welcome).getNextStartedActivity());
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainShowsFourTabsAndSwitchesOnTabClick() throws Exception {
        // Needed before MainActivity is built, since it launches embedded activities through
        // LocalActivityManager.
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
        assertEquals(4, pager.getAdapter().getCount());
        // The click on text4 must move the pager to index 3, and the title must follow it.
        main.findViewById(R.id.text4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("更多", ((TextView) main.findViewById(R.id.main_title_text)).getText().toString());
    }

    @Test
    public void laterRunShowsSplashThenMain() throws Exception {
        AppHost.startBackend();
        // commit writes synchronously, so the flag is in place before WelcomeActivity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstUse", false).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.rl_welcome).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.fl_welcome).getVisibility());
        Intent next = null;
        // Polls for up to 10 s of real time, idling the looper every 20 ms, since the move to
        // MainActivity does not happen within setup; if nothing starts, next stays null and the
        // last line fails.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
