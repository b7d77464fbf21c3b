package com.ixdelin.laguddydoresfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player time format and when a screen offers Up. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    /** A screen whose parent names the test sets; it is only built, never created. */
    public static class Screen extends AndromoActivity {
        static String[] parents;

        @Override
        protected boolean isParentReachable() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected void setContentView() {
        }
    }

    @Test
    public void timesAreMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
    }

    @Test
    public void upIsOfferedOnlyForALoadableParentActivity() {
        Screen screen = Robolectric.buildActivity(Screen.class).get();
        AndromoActivity.ReachabilityChecker checker = new AndromoActivity.ReachabilityChecker();
        // missing classes, a class that is no activity, and the screen itself do not count
        Screen.parents = new String[] { ".Audio578999", "java.lang.String", UiHelpersTest.Screen.class.getName() };
        assertFalse(checker.isReachable(screen, "material"));
        Screen.parents = new String[] { ".Audio578999", ".AndromoActivity" };
        assertTrue(checker.isReachable(screen, "material"));
        assertFalse(checker.isReachable(screen, "holo"));
        assertFalse(checker.isReachable(Robolectric.buildActivity(Activity.class).get(), "material"));
    }
}
