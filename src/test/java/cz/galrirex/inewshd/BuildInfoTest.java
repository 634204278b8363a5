/*
 * Starts MainActivity and checks that its BuildInfo answers the build type, colors, strings and
 * sizes from the app's resources. The static MainActivity.instance is cleared after each test so
 * the next start begins fresh.
 */
package cz.galrirex.inewshd;

import android.content.res.Resources;
import android.graphics.Color;

import inews.build.BuildInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BuildInfoTest {

    @After
    public void tidy() {
        MainActivity.instance = null;
    }

    @Test
    public void buildInfoAnswersFromTheRunningActivity() throws Exception {
        MainActivity act = TestApp.startMain();
        BuildInfo info = act.buildInfo;
        Resources res = act.getResources();

        assertEquals(MainActivity.ABuild.BOY, info.getBuild());
        assertEquals(res.getColor(R.color.color_nav_text), info.getColor("c_navtext"));
        assertEquals(res.getColor(R.color.color_nav_text_selected), info.getColor("c_navtext2"));
        // A key with no color mapping gives black.
        assertEquals(Color.BLACK, info.getColor("c_other"));
        assertEquals(BuildInfo._FACEBOOK_APP_ID, info.getString(act, "3"));
        assertEquals(act.getString(R.string.app_name), info.getString(act, "app_name"));
        // An unknown name gives null rather than throwing.
        assertNull(info.getString(act, "no_such_string"));
        // 56 dp converted to pixels and rounded; at density 2 this is 112.
        assertEquals(Math.round(56 * res.getDisplayMetrics().density), info.getHeaderPanelHeight());
        assertEquals(res.getDimensionPixelSize(R.dimen.hst_navbar_text), info.getNavbarTextSize(), 0f);
    }
}
