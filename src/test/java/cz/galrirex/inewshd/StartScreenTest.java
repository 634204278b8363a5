/*
 * Starts MainActivity through TestApp and checks that the start screen is filled from the served
 * config. The config, data source, PDF manager and build info must point at each other. Headlines
 * must appear under the screen's content view, and the purchase server must have been asked about
 * this device.
 */
package cz.galrirex.inewshd;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /** Texts of every TextView below v, as the screen shows them. */
    static List<String> texts(android.view.View v) {
        // Walks the view tree depth-first, in child order, so the list follows the screen's layout
        // order.
        List<String> out = new ArrayList<>();
        // Empty texts are skipped, so blank labels add no entries.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void startScreenIsFilledFromTheConfig() throws Exception {
        // startMain runs the main looper until startScreenShown is set, so the screen is filled
        // before any assert runs.
        MainActivity act = TestApp.startMain();

        assertSame(act, MainActivity.instance);
        assertNotNull(act.getAppConf());
        assertEquals("main", act.getAppConf().editions.get(0).name);
        // The data source and PDF manager must hold each other's exact instances; a second
        // instance on either side fails assertSame.
        assertSame(act.getDataSource(), act.getPdfManager().ds);
        assertSame(act.pdfManager, act.getDataSource().pdfManager);
        assertSame(act, act.buildInfo.activity);
        List<String> texts = texts(act.findViewById(R.id.screen_content));
        // The whole list is the failure message, so a miss shows what the screen held; either
        // headline wording passes.
        assertTrue(texts.toString(), texts.contains("Harbour bridge reopens after repairs") || texts.contains("Bridge reopens"));
        assertTrue(texts.toString(), texts.contains("Local team wins the cup final"));
        // the start asked the purchase server about this device
        assertTrue(TestApp.server.lastBody("checkPurchase").contains(new DeviceUuidFactory(act).getDeviceUuid().toString()));
    }
}
