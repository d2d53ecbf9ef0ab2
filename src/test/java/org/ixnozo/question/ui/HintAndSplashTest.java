/*
 * Tests the hint pager and the splash screen. A flipper holds four hint pages and a row of
 * indicator dots; page() reads both the page shown and which dot has the focus image, so after
 * each swipe the two must agree. Swiping past the last page or tapping it marks the hints as seen
 * and opens the splash, but when home's help entry opened the hints, it only closes them. The
 * splash test moves the main looper clock forward to check the three-second delay.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.junit.Test;

/** Hints on the first start and from home's help view, and the splash. */
public class HintAndSplashTest extends AppTestSupport {

    /**
     * A fling from 300 to 50 moves to the next page; from 50 to 300 moves back.
     */
    private static void fling(Activity hint, float fromX, float toX) {
        fling(hint.findViewById(R.id.viewflipper), fromX, toX, 5);
    }

    /** The page shown and the focused indicator dot, e.g. "2/2". */
    private static String page(Activity hint) {
        ViewGroup dots = hint.findViewById(R.id.hint_indicator);
        // -1 means no dot is focused, and a second focused dot turns the value into -2, so a count
        // of other than exactly one dot shows up in the result.
        int focused = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.hint_indicator_focus) {
                focused = focused == -1 ? i : -2;
            }
        }
        // For example, after one forward swipe the flipper shows child 1 and dot 1 is focused,
        // giving "1/1".
        return ((ViewFlipper) hint.findViewById(R.id.viewflipper)).getDisplayedChild() + "/" + focused;
    }

    /**
     * Taps the first child of the page currently shown, then idles so the screen start it triggers
     * has run.
     */
    private static void tapLastHint(Activity hint) {
        ((ViewGroup) ((ViewFlipper) hint.findViewById(R.id.viewflipper)).getCurrentView()).getChildAt(0).performClick();
        idle();
    }

    @Test
    public void firstStartSwipesThroughFourHintsToTheSplashAndLaterStartsSkipThem() {
        HintActivity hint = start(HintActivity.class);
        assertEquals(4, ((ViewGroup) hint.findViewById(R.id.viewflipper)).getChildCount());
        assertEquals("0/0", page(hint));
        fling(hint, 300, 50);
        assertEquals("1/1", page(hint));
        // Swiping back from page 1 returns to page 0; swiping back again on page 0 stays there,
        // with no wrap to the last page.
        fling(hint, 50, 300);
        assertEquals("0/0", page(hint));
        fling(hint, 50, 300);
        assertEquals("0/0", page(hint));
        for (int i = 0; i < 3; i++) {
            fling(hint, 300, 50);
        }
        assertEquals("3/3", page(hint));
        // Reaching the last page does not mark the hints as seen; only swiping past it does.
        assertFalse(app().getUserManager().isHintLooked());
        fling(hint, 300, 50);
        assertTrue(app().getUserManager().isHintLooked());
        assertTrue(hint.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(hint).getNextStartedActivity().getComponent().getClassName());

        // Once the hints are seen, a new hint screen finishes at once and goes straight to the
        // splash.
        HintActivity later = start(HintActivity.class);
        assertTrue(later.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnTheLastHintOpensTheSplashButFromHomesHelpOnlyClosesTheHints() {
        HintActivity hint = start(HintActivity.class);
        for (int i = 0; i < 3; i++) {
            fling(hint, 300, 50);
        }
        tapLastHint(hint);
        assertTrue(app().getUserManager().isHintLooked());
        assertTrue(hint.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(hint).getNextStartedActivity().getComponent().getClassName());

        HomeActivity home = start(HomeActivity.class);
        // Started with the intent from home's help, the hint screen stays open on the first page
        // even though the hints are already seen.
        clickText(home, "帮助");
        Intent help = shadowOf(home).getNextStartedActivity();
        hint = start(HintActivity.class, help);
        assertFalse(hint.isFinishing());
        assertEquals("0/0", page(hint));
        for (int i = 0; i < 3; i++) {
            fling(hint, 300, 50);
        }
        tapLastHint(hint);
        assertTrue(hint.isFinishing());
        // Opened from help, tapping the last page only finishes the hints and starts no splash.
        assertNull(shadowOf(hint).getNextStartedActivity());
    }

    @Test
    public void splashOpensHomeAfterThreeSecondsAndFinishes() {
        SplashActivity splash = start(SplashActivity.class);
        // At 2900 ms nothing has happened; the next 100 ms brings the total to 3000 ms, when home
        // starts and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
