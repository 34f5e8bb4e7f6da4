/*
 * Drives the app end to end under Robolectric and prints every visible non-empty text of each
 * screen instead of asserting anything. launch starts the backend, prepares the host and marks the
 * app as past first use. It builds the welcome activity and waits for the intent it starts, then
 * builds the main activity from that intent and clicks each tab in turn. print and printTexts walk
 * a view tree depth first to produce the output.
 */
package com.zaltetor.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltetor.AppHost;
import com.zaltetor.client.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: the app on Robolectric as its host, against the backend stand-in,
 * printing what each screen shows. Not one of the tests (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHost.startBackend();
        AppHost.prepare();
        // The flag is written before the welcome activity is built, and commit writes it
        // synchronously, so the preference is already stored when setup runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstUse", false).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        print("WelcomeActivity", welcome);
        Intent next = null;
        // Polls for up to 10 seconds. Idling the main looper runs tasks the welcome screen has
        // posted, and the short sleep gives other threads time to post more. The loop ends at the
        // deadline even when no intent has appeared.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
            Thread.sleep(20);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
        int[] tabs = { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The tab number comes from the pager's current item plus one, not from the loop
            // index, so the output shows where the click actually landed.
            System.out.println("== MainActivity tab " + (pager.getCurrentItem() + 1) + ": "
                    + ((TextView) main.findViewById(R.id.main_title_text)).getText());
            // pageViews is indexed by the same pager position, so only the page now shown is
            // printed.
            printTexts((View) main.pageViews.get(pager.getCurrentItem()), "  ");
        }
    }

    private static void print(String name, Activity activity) {
        System.out.println("== " + name);
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so nested texts print flat at one level in
                // tree order.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
