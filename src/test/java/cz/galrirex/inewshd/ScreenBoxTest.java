/*
 * Checks the start screen's boxes as MainActivity lays them out into screen_content. That covers
 * text boxes with their fonts, colors and article taps, images and the swipeable gallery, and web
 * and ad views when online, offline and with ads switched off. Helpers find views by exact class
 * in the order they were added, read the URL last loaded into the internal web view, and advance
 * the main looper's clock, which the 1500 ms single-click guard measures. The last three tests
 * call Size.percentizeSelf, MainActivity.generateSingleClicks and QueryData's title and summary
 * choice directly.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.adnuntius.android.sdk.AdnuntiusAdWebView;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.zalrevex.inews.view.AutoCropImageView;

import inews.model.QueryData;
import inews.model.Size;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenBoxTest {

    @After
    public void forgetClicks() throws Exception {
        // lastClicks is static, so clicks recorded in one test would block taps in the next.
        MainActivity.lastClicks.clear();
    }

    /** The screen's views of exactly class k, in the order the boxes added them. */
    static <T extends View> List<T> views(MainActivity act, Class<T> k) {
        ViewGroup c = act.findViewById(R.id.screen_content);
        List<T> out = new ArrayList<>();
        for (int i = 0; i < c.getChildCount(); i++)
            if (c.getChildAt(i).getClass() == k)
                out.add(k.cast(c.getChildAt(i)));
        return out;
    }

    static TextView text(MainActivity act, String s) {
        // Only EllipsizingTextView children are searched. The test fails here rather than getting
        // null when no text matches.
        for (TextView t : views(act, EllipsizingTextView.class))
            if (t.getText().toString().equals(s))
                return t;
        throw new AssertionError("no text " + s);
    }

    static String shownUrl(MainActivity act) {
        return shadowOf(act.internalWebView).getLastLoadedUrl();
    }

    static void idle(long ms) {
        // Advancing the main looper moves the clock the click guard reads, without any real
        // waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void textBoxesAndTheirClick() throws Exception {
        MainActivity act = TestApp.startMain();
        TextView title = text(act, "Bridge reopens");
        TextView summary = text(act, "Traffic flows again over the harbour bridge after six months of work.");
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(30f, title.getTextSize(), 0);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(0, ((ColorDrawable) title.getBackground()).getColor());
        assertSame(ResourcesCompat.getFont(act, R.font.roboto_regular), summary.getTypeface());
        assertEquals(0xFF212121, summary.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) summary.getBackground()).getColor());
        assertSame(ResourcesCompat.getFont(act, R.font.josefinsans_regular), text(act, "The council chamber").getTypeface());

        title.performClick();
        assertTrue(shownUrl(act).endsWith("/articles/a1.html"));
        TextView sport = text(act, "A late goal decided the final in front of a full stadium.");
        // This tap comes within the guard's interval after the title tap, so the web view still
        // shows a1.
        sport.performClick();
        assertTrue(shownUrl(act).endsWith("/articles/a1.html"));
        idle(1500);
        // After 1500 ms the same tap goes through and opens the sport article.
        sport.performClick();
        assertTrue(shownUrl(act).endsWith("/articles/s1.html"));
        idle(1500);
        views(act, AutoCropImageView.class).get(0).performClick();
        assertTrue(shownUrl(act).endsWith("/articles/a1.html"));

        // the box past the end of "sport": its summary view is empty and a tap does nothing
        TextView empty = text(act, "");
        // performClick returns false because no click listener was set on the empty box.
        assertFalse(empty.performClick());
        idle(1500);
        assertFalse(empty.performClick());
        assertTrue(shownUrl(act).endsWith("/articles/a1.html"));
    }

    static void swipe(View ly, float fromX, float toX) {
        // A down and an up event with no move between them. The x positions decide the swipe
        // direction, and y stays at 10.
        ly.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        ly.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    static boolean shows(ImageView v, String url) {
        // True only when the view's bitmap is the very object cached for url, so a separate copy
        // of the same picture fails.
        return v.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) v.getDrawable()).getBitmap() == MainActivity.getCachedImage(url);
    }

    /** The screen's gallery view (the last one). */
    static View gallery(MainActivity act) {
        View gallery = null;
        for (View v : views(act, android.widget.LinearLayout.class))
            if (v.findViewById(R.id.lyImageHolder) != null)
                gallery = v;
        return gallery;
    }

    @Test
    public void imageAndGallery() throws Exception {
        MainActivity act = TestApp.startMain();
        String img_ = TestApp.url("img/");
        List<AutoCropImageView> images = views(act, AutoCropImageView.class);
        TestApp.waitFor(() -> shows(images.get(0), img_ + "a1.png"));
        // The first image's box has a gradient, drawn as a GradientDrawable foreground; the third
        // has none.
        assertTrue(images.get(0).getForeground() instanceof GradientDrawable);
        assertNull(images.get(2).getForeground());

        View gallery = gallery(act);
        TextView dots = gallery.findViewById(R.id.tvPageIndicator);
        ViewGroup ly = (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.lyImageHolder)).getChildAt(0);
        ImageView img = (ImageView) ly.getChildAt(0);
        TestApp.waitFor(() -> shows(img, img_ + "g1.png?tn=MEDIUM"));
        assertEquals("\u25cf \u2022 \u2022 ", dots.getText().toString());
        swipe(ly, 100, 20);
        assertEquals("\u2022 \u25cf \u2022 ", dots.getText().toString());
        TestApp.waitFor(() -> shows(img, img_ + "g2.png?tn=MEDIUM"));
        swipe(ly, 100, 20);
        TestApp.waitFor(() -> shows(img, img_ + "g3.png?tn=MEDIUM"));
        // A swipe past the third picture wraps to the first, and a backward swipe from the first
        // wraps to the third.
        swipe(ly, 100, 20);
        assertEquals("\u25cf \u2022 \u2022 ", dots.getText().toString());
        swipe(ly, 20, 100);
        assertEquals("\u2022 \u2022 \u25cf ", dots.getText().toString());

        // A 5 px move counts as a tap rather than a swipe and opens ImageViewActivity at the
        // current picture.
        swipe(ly, 100, 95);
        Intent in = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(2, in.getIntExtra("gal_index", -1));
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, in).setup().get();
        TestApp.waitFor(() -> shows(view.imageView, img_ + "g3.png?tn=MEDIUM"));

        // a gallery without media: a swipe changes nothing
        for (inews.model.Box b : act.getDataSource().getBoxes())
            if (b.name.equals("gallery"))
                b.boxData.medias.clear();
        act.showStartScreen();
        gallery = gallery(act);
        swipe(((ViewGroup) gallery.findViewById(R.id.lyImageHolder)).getChildAt(0), 100, 20);
        // With no media the indicator shows a single filled dot, and the swipe doesn't move it.
        assertEquals("\u25cf", ((TextView) gallery.findViewById(R.id.tvPageIndicator)).getText().toString());
    }

    @Test
    public void webAndOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app start offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity act = TestApp.startMain();
        List<WebView> webs = views(act, WebView.class);
        assertEquals(3, webs.size());   // web, web, adweb
        for (WebView w : webs) {
            assertNull(shadowOf(w).getLastLoadedUrl());
            // Offline, each web view loads the config's defaultadweb text as data instead of a
            // URL.
            assertEquals(act.getAppConf().defaultadweb, shadowOf(w).getLastLoadData().data);
        }
    }

    @Test
    public void adsShownAndHidden() throws Exception {
        MainActivity act = TestApp.startMain();
        List<String> urls = new ArrayList<>();
        for (WebView w : views(act, WebView.class))
            urls.add(shadowOf(w).getLastLoadedUrl());
        assertEquals(List.of(TestApp.url("web/page.html"), TestApp.url("web/page.html"), TestApp.url("web/ad.html")), urls);
        assertEquals(1, views(act, AdnuntiusAdWebView.class).size());
        assertEquals(1, views(act, AdManagerAdView.class).size());
        // Only views of exactly class TextView count, so EllipsizingTextView text boxes are left
        // out.
        assertEquals(1, views(act, TextView.class).size());   // the adtech banner

        // Switching showAds off and starting again drops the adweb page and every ad view.
        act.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("showAds", false).commit();
        act = TestApp.startMain();
        urls.clear();
        for (WebView w : views(act, WebView.class))
            urls.add(shadowOf(w).getLastLoadedUrl());
        assertEquals(List.of(TestApp.url("web/page.html"), TestApp.url("web/page.html")), urls);
        assertEquals(0, views(act, AdnuntiusAdWebView.class).size() + views(act, AdManagerAdView.class).size()
                + views(act, TextView.class).size());
    }

    @Test
    public void percentizeSelf() {
        Size s = new Size(10, 25, 50, 12.5);
        Size p = s.percentizeSelf(400, 800);
        // x and w scale by width 400, y and h by height 800: 10% of 400 is 40, 25% of 800 is 200,
        // 50% of 400 is 200, and 12.5% of 800 is 100.
        assertArrayEquals(new double[]{40, 200, 200, 100}, new double[]{p.x, p.y, p.w, p.h}, 0);
        assertEquals(10, s.x, 0);
    }

    @Test
    public void generateSingleClicks() {
        // Each key has its own guard, so a and b both pass at once.
        assertTrue(MainActivity.generateSingleClicks("a", 1500));
        assertTrue(MainActivity.generateSingleClicks("b", 1500));
        idle(1499);
        // At 1499 ms key a is still blocked. At 1500 ms it passes again and restarts its interval,
        // so the next call is blocked.
        assertFalse(MainActivity.generateSingleClicks("a", 1500));
        idle(1);
        assertTrue(MainActivity.generateSingleClicks("a", 1500));
        assertFalse(MainActivity.generateSingleClicks("a", 1500));
    }

    @Test
    public void titleAndSummaryChoice() {
        QueryData q = new QueryData();
        q.title = "T";
        q.bookmarkTitle = "B";
        q.summary = "S";
        q.bookmarkSummary = "";
        assertEquals("B", QueryData.getArticleTitle(q, 1));
        assertEquals("T", QueryData.getArticleTitle(q, 0));
        // An empty bookmark summary falls back to the summary even with replace 1.
        assertEquals("S", QueryData.getArticleSummary(q, 1));
        // NO_DATA has null texts, which come back as empty strings.
        assertEquals("", QueryData.getArticleTitle(QueryData.NO_DATA, 1));
        assertEquals("", QueryData.getArticleSummary(QueryData.NO_DATA, 0));
    }
}
