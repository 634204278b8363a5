/*
 * Tests SupplementUtil's two stores of supplements. One is the rows of the SUPPLEMENTS table,
 * written when the start screen loads the feed; the other is a static in-memory list that
 * parseSupplementXml fills. rows and names turn either store into a string for compact asserts.
 * loadFeed fills the static list without running the activity's lifecycle, and loadOffline empties
 * it again by parsing with no active network, so each test that uses loadFeed ends with
 * loadOffline.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import cz.galrirex.inewshd.DatabaseHelper;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupplementUtilTest {

    static final long Y2020 = 1577836800000L, Y2021 = 1609459200000L; // 1 Jan, 00:00 UTC
    static final long SPORT = 1797483600000L; // 2026-12-17T06:00:00+01:00, Sport's publishing time

    static String rows(MainActivity act) {
        // Ordered by uuid, then edition, so the string does not depend on insert order; there is
        // one row per supplement and sales edition.
        Cursor c = new DatabaseHelper(act).getReadableDatabase()
                .rawQuery("SELECT uuid, edition FROM SUPPLEMENTS ORDER BY uuid, edition", null);
        List<String> out = new ArrayList<>();
        while (c.moveToNext())
            out.add(c.getString(0) + "/" + c.getString(1));
        c.close();
        return out.toString();
    }

    static String names(List<Supplement> list) {
        List<String> out = new ArrayList<>();
        for (Supplement s : list)
            out.add(s.issue == null ? s.name : s.name + "/" + s.issue);
        return out.toString();
    }

    /** A bare MainActivity with the feed loaded into the static list. */
    static MainActivity loadFeed() throws Exception {
        // get() without setup runs no lifecycle, so the start screen does not load the feed
        // itself.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).get();
        new SupplementUtil().parseSupplementXml(act, TestApp.url("supplements/feed.xml"), false, "2026-12-17");
        return act;
    }

    /** Loads offline: nothing is fetched and the static list is emptied (leaves it tidy). */
    static void loadOffline(MainActivity act) throws Exception {
        // A null active NetworkInfo makes the parse run offline.
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new SupplementUtil().parseSupplementXml(act, TestApp.url("supplements/feed.xml"), false, "2026-12-17");
    }

    @Test
    public void startLoadsTodaysSupplementsIntoTheTableOnce() throws Exception {
        MainActivity act = TestApp.startMain();
        // sup-weekend sells in two editions, so it has two rows.
        String expected = "[sup-old/main, sup-weekend/extra, sup-weekend/main]";
        assertEquals(expected, rows(act));

        // Parsing the same feed again leaves the rows as they were, with no duplicates.
        new SupplementUtil().parseSupplementXml(act, act.getAppConf().supplementURL, true, "2026-12-17");
        assertEquals(expected, rows(act));

        // a publishing date that does not read: that row and the next are stored all the same
        String d = "2026-12-17T00:00:00.000+0000", dates = "' dateFrom='" + d + "' dateTo='" + d + "'>",
                sales = "<salesEdition edition='main' publicationFrom='" + d + "' publicationTo='" + d + "'/></supplement>";
        // sup-a's publishingDate is written in a dotted form, unlike the ISO form of sup-b and of
        // its other dates.
        String feed = "<supplements><supplement uuid='sup-a' name='A' publishingDate='17.12.2026" + dates + sales
                + "<supplement uuid='sup-b' name='B' publishingDate='" + d + dates + sales + "</supplements>";
        // Served once in full, since a cut of -1 sends the whole page.
        String url = TestApp.serve(new byte[][] {feed.getBytes()}, new int[] {-1});
        new SupplementUtil().parseSupplementXml(act, url + "daily.xml", true, "2026-12-17");
        // Both new rows join the three written at start.
        assertEquals("[sup-a/main, sup-b/main, sup-old/main, sup-weekend/extra, sup-weekend/main]", rows(act));
    }

    @Test
    public void tableListsByEditionWindowAndPriorityAndDropsExpired() throws Exception {
        MainActivity act = TestApp.startMain();
        // sup-old (priority 3, main only) is on sale until Y2021, sup-weekend (priority 2) until 2099
        assertEquals("[Old Guide/main, Weekend/main]", names(SupplementUtil.getSupplements(act, "main", Y2021)));
        // Y2021 is sup-old's last instant on sale, so one millisecond later only Weekend is left;
        // before Y2020 nothing for main is on sale.
        assertEquals("[Weekend/main]", names(SupplementUtil.getSupplements(act, "main", Y2021 + 1)));
        assertEquals("[]", names(SupplementUtil.getSupplements(act, "main", Y2020 - 1)));
        assertEquals("[Weekend/extra]", names(SupplementUtil.getSupplements(act, "extra", Y2020)));
        // Called without a time, it still finds both of main's rows.
        assertEquals(2, SupplementUtil.getSupplements(act, "main").size());

        // sup-old's validity ended in 2021: listed once more, then deleted
        assertEquals("[Weekend/main, Weekend/extra, Old Guide/main]", names(SupplementUtil.getSupplements(act)));
        // The delete has already happened by the time the listing call returns.
        assertEquals("[sup-weekend/extra, sup-weekend/main]", rows(act));
    }

    @Test
    public void feedEntriesAreKeptInMemory() throws Exception {
        MainActivity act = loadFeed();
        List<Supplement> extra = SupplementUtil.getSupplements("extra");
        assertEquals("[Weekend, Christmas]", names(extra));
        assertEquals("supplements/weekend.pdf", extra.get(0).contentUrl);
        // Only the prefix is checked, as the x parameter's value is not fixed.
        assertTrue(extra.get(0).previewUrl.startsWith("supplements/weekend.png?size=small&v=1&x="));

        loadOffline(act);
        // Offline, the static list is emptied, so extra finds nothing.
        assertEquals("[]", names(SupplementUtil.getSupplements("extra")));
    }

    @Test
    public void feedListsEditionPublishedOnOrBeforeDate() throws Exception {
        MainActivity act = loadFeed();
        assertEquals("[Weekend, Sport]", names(SupplementUtil.getSupplements("main", new Date(SPORT))));
        // At SPORT exactly, Sport is listed, and one millisecond earlier it is not: the bound is
        // inclusive.
        assertEquals("[Weekend]", names(SupplementUtil.getSupplements("main", new Date(SPORT - 1))));
        // Called without a date, it lists every main entry.
        assertEquals("[Weekend, Sport]", names(SupplementUtil.getSupplements("main")));
        loadOffline(act);
    }
}
