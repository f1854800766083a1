/*
 * Checks where the splash sends the user and how the guide pager behaves. The first test relies on
 * state the first startWelcome leaves behind: the first run routes to the guide, and the second,
 * with no uid saved, routes to Login. The second test swipes the pager with synthetic touch
 * events. After each swipe it checks which dot drawable is selected and whether the last-page
 * button is shown.
 */
package com.briritra.skydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briritra.skydream.login.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash's routes and the guide pages. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void firstRunShowsTheGuideThenLoginWithoutSavedUid() {
        assertEquals(Welcome_PageView.class.getName(), Steps.startWelcome().getComponent().getClassName());
        // The same call again is now a second run, so the guide is not shown.
        assertEquals(Login.class.getName(), Steps.startWelcome().getComponent().getClassName());
    }

    @Test
    public void dotsFollowThePageAndTheLastPageButtonOpensLogin() {
        Welcome_PageView guide = Robolectric.buildActivity(Welcome_PageView.class).setup().visible().get();
        View pager = guide.findViewById(R.id.myViewPager);
        View button = guide.findViewById(R.id.viewpager_button);
        ViewGroup dots = guide.findViewById(R.id.viewGroup);
        // swipes gives the direction of each step (0 stays, -1 drags left to the next page, 1
        // drags back) and pages the page expected after it; e.g. the fourth step goes from page 2
        // back to 1.
        int[] swipes = {0, -1, -1, 1, -1};
        int[] pages = {0, 1, 2, 1, 2};
        for (int i = 0; i < swipes.length; i++) {
            // Each drag covers half the pager's width, which is enough for the pager to turn the
            // page.
            swipe(pager, swipes[i] * pager.getWidth() / 2f);
            for (int dot = 0; dot < 3; dot++) {
                assertEquals(dot == pages[i] ? R.drawable.dot_select : R.drawable.dot_normal,
                        shadowOf(dots.getChildAt(dot).getBackground()).getCreatedFromResId());
            }
            // The button shows only on the last page, index 2, and is GONE elsewhere.
            assertEquals(pages[i] == 2 ? View.VISIBLE : View.GONE, button.getVisibility());
        }
        button.performClick();
        assertEquals(Login.class.getName(), Steps.next(0).getComponent().getClassName());
        // The guide finishes itself after starting Login.
        assertTrue(guide.isFinishing());
    }

    private static void swipe(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down and up are 100 ms apart at y 10 from the horizontal centre; only the up point is
        // moved by dx.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, 10, 0));
    }
}
