/*
 * Checks how the purchase server's answer decides the paid editions, and the shape of the data
 * sent to that server. The first test builds a DataSource as the newsstand job does and asks for
 * purchases before and after the server marks extra as paid. It checks getNewsStandContent, the
 * per-edition counter in shared preferences and isEditionPaid. The second test checks UserData's
 * map and the JSON body that checkPurchase posts. tidy clears the static globalPurchase_object so
 * no later test sees these purchases.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.DeviceUuidFactory;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.TestApp;

import de.valdezo.android.purchase.call.ServiceCallJson;
import de.valdezo.android.purchase.call.UserData;

import inews.model.AppConfig;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void tidy() {
        AppConfig.globalPurchase_object = null;
    }

    /** As the newsstand job joins them: init, initPurchases, then the newsstand's edition checks. */
    @Test
    public void purchaseServerAnswerDecidesPaidEditions() throws Exception {
        // Cleared so the run does not depend on an activity left over from another test.
        MainActivity.instance = null;
        Context c = TestApp.pointAtServer();
        StandInServer server = TestApp.server();
        DataSource ds = new DataSource(c);
        ds.init(c);
        String device = new DeviceUuidFactory(c).getDeviceUuid().toString();

        ds.initPurchases(c, device, false);
        // Before any payment the global purchase list is empty.
        assertTrue(GlobalPurchaseUtil.getActivePurchasedEditions(null, null).isEmpty());
        // With nothing paid the load returns false and leaves no newsstand_download marker.
        assertFalse(NewsstandUtils.getNewsStandContent(c, ds));
        assertFalse(new File(ds.DATADIR_PUBLICATIONS, "newsstand_download").exists());
        // The day's first edition is extra, not yet paid.
        List<PDFEdition> eds = ds.getPDFTitles().get(0).publDates.get(0).editions;
        assertEquals("extra", eds.get(0).name);
        assertFalse(NewsstandUtils.isEditionPaid(ds, eds.get(0)));

        server.markPaid(device, "extra");
        // The payment only shows after the server is asked again.
        ds.initPurchases(c, device, false);
        assertEquals(Collections.singletonList("extra"), GlobalPurchaseUtil.getActivePurchasedEditions(null, null));
        assertTrue(NewsstandUtils.getNewsStandContent(c, ds));
        SharedPreferences prefs = c.getSharedPreferences("", Context.MODE_PRIVATE);
        // The load counts 1 under a key made of title, day and edition for extra; main, being
        // unpaid, gets no key at all.
        assertEquals(1, prefs.getInt("edition_Daily_2026-12-17_extra", 0));
        assertFalse(prefs.contains("edition_Daily_2026-12-17_main"));
        eds = ds.getPDFTitles().get(0).publDates.get(0).editions;
        assertTrue(NewsstandUtils.isEditionPaid(ds, eds.get(0)));
        assertEquals("main", eds.get(1).name);
        // Paying extra does not make the other edition paid.
        assertFalse(NewsstandUtils.isEditionPaid(ds, eds.get(1)));
    }

    @Test
    public void requestRules() throws Exception {
        Map<String, Object> user = new HashMap<>();
        user.put("ident", null);
        user.put("abono", "ab");
        user.put("datalist", Collections.singletonMap("a", "1"));
        // A null ident stays as a key with value null, and an empty second argument is left out.
        // The list is read as key/value pairs, so ["a","1","b"] gives {a:1} and the odd last item
        // is dropped.
        assertEquals(Collections.singletonMap("user", user), new UserData(null, "", "ab", Arrays.asList("a", "1", "b")).getMapData());
        user.clear();
        user.put("ident", "i");
        user.put("appId", "app");
        // A null second or third argument is left out, and the last argument given as a string
        // becomes appId.
        assertEquals(Collections.singletonMap("user", user), new UserData("i", null, null, "app").getMapData());

        ServiceCallJson call = new ServiceCallJson();
        call.setGlobalPurchaseServer(TestApp.url("gp"));
        // The purchase is given as key/value pairs as well; the value x7 for page and the null
        // arguments are checked in the body below.
        call.checkPurchase("dev", Collections.singletonList(Arrays.asList("type", "edition", "page", "x7", "accesscount", "3")),
                "n", "p", "t", null, "app", "1", null);
        // The body is a JSON array whose second element holds the purchase object.
        JSONObject p = new JSONArray(TestApp.server().lastBody("checkPurchase")).getJSONObject(1).getJSONObject("purchase");
        assertTrue(p.has("page"));
        // page is present but JSON null, so the key survives while its value x7 is not sent.
        assertTrue(p.isNull("page"));
        // accesscount, given as the string "3", arrives as the number 3.
        assertEquals(3, p.get("accesscount"));
        assertEquals("edition", p.get("type"));
    }
}
