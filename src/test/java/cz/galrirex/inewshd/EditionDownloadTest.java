/*
 * Tapping the start screen's PDF box downloads every page of the shown edition beneath
 * DATADIR_PUBLICATIONS. The tests check the page files, the toast, the written info.xml, and that
 * an edition already downloaded is not fetched again. Other tests call DownloadWorker directly:
 * cut-off answers are retried, an https URL fails when SDK_INT is 20, and a third worker waits in
 * MainActivity.downloadTasksQueue while two run. The last test checks which edition's title page
 * the PDF box shows, before and after a preferred edition is saved.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import inews.model.PDFTitle.PublicationDate.PDFEdition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EditionDownloadTest {

    MainActivity act;

    /** Static state: the single-click guard keeps clicks across tests (the clock restarts each test). */
    @After
    public void tidy() throws Exception {
        MainActivity.lastClicks.clear();
        // Running tasks and page indications are static as well, so they are emptied for the same
        // reason.
        MainActivity.runningDownloadTasks.clear();
        MainActivity.pageNumberDownloadIndication.clear();
    }

    <T extends View> T child(Class<T> c) {
        // Returns the first direct child of exactly class c, or null. Subclasses don't match, so
        // child(ImageView.class) skips an AutoCropImageView.
        ViewGroup g = act.findViewById(R.id.screen_content);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i).getClass() == c)
                return c.cast(g.getChildAt(i));
        return null;
    }

    /** Taps the PDF box and waits until the download removed its bar. */
    ProgressBar tap() throws Exception {
        // Clears the click guard first, so a second tap soon after the first still gets through.
        tidy();
        child(ImageView.class).performClick();
        // The bar is looked up right after the click, while the download shows it. The wait ends
        // once it has been detached from the screen.
        ProgressBar bar = child(ProgressBar.class);
        TestApp.waitFor(() -> bar.getParent() == null);
        return bar;
    }

    File file(String name) {
        // Pages land in one folder per title, publication date and edition beneath
        // DATADIR_PUBLICATIONS; file("") is that folder itself.
        return new File(act.getDataSource().DATADIR_PUBLICATIONS, "Daily/2026-12-17/main/" + name);
    }

    PDFEdition edition(String name) {
        for (PDFEdition e : act.getDataSource().getPDFNewestEdition().getOwner().editions)
            if (e.name.equals(name))
                return e;
        return null;
    }

    @Test
    public void tapDownloadsTheShownEditionAndASecondTapSkipsIt() throws Exception {
        act = TestApp.startMain();
        assertEquals(3, tap().getProgress());
        for (String p : new String[] {"p1.pdf", "p2.pdf", "p3.pdf"})
            assertArrayEquals(Files.readAllBytes(new File("stubs/content/pdf/Daily/2026-12-17/main/" + p).toPath()),
                    Files.readAllBytes(file(p).toPath()));
        assertEquals("Main Edition is available", ShadowToast.getTextOfLatestToast());
        String info = new String(Files.readAllBytes(file("info.xml").toPath()));
        // info.xml records each page's pdf path together with its fetched boxes.
        assertTrue(info, info.contains("pdf=\"pdf/Daily/2026-12-17/main/p3.pdf\"><boxes><box>10,10,80,40 articles/a1.html</box>"));

        File[] files = file("").listFiles();
        // Stamping every file with an old time reveals whether the second tap rewrites any of
        // them.
        for (File f : files)
            f.setLastModified(1000);
        tap();
        for (File f : files)
            assertEquals(f.getName(), 1000, f.lastModified());
    }

    @Test
    public void pageAnswering404StaysMissingAndTheRestArrive() throws Exception {
        act = TestApp.startMain();
        PDFEdition ed = edition("main");
        // Pages are fetched first, so the second page's pdf path can be pointed at a location the
        // server doesn't have.
        act.getDataSource().fetchAllPages(ed);
        ed.pages.get(1).pdf = "pdf/none/p2.pdf";
        // Two of the three pages arrive. The missing one leaves an empty file, and the edition
        // doesn't count as downloaded.
        assertEquals(2, tap().getProgress());
        assertEquals("The new edition could not be downloaded", ShadowToast.getTextOfLatestToast());
        assertFalse(act.pdfManager.isEditionDownloaded(ed));
        assertEquals(0, file("p2.pdf").length());
        assertEquals(619, file("p1.pdf").length());
        assertEquals(619, file("p3.pdf").length());
    }

    DownloadTask task(String url) throws Exception {
        DownloadTask t = new DownloadTask();
        t.sourceURL = url;
        t.targetFile = File.createTempFile("page", ".pdf");
        return t;
    }

    @Test
    public void brokenAnswersAreFetchedAgainFromTheStart() throws Exception {
        act = TestApp.startMain();
        byte[] big = new byte[300000], small = new byte[1000];
        new Random(1).nextBytes(big);
        new Random(2).nextBytes(small);
        // big: lost after 250000 bytes (reopened at once), then whole; small: 600 bytes twice, then whole
        String url = TestApp.serve(new byte[][] {big, big, small, small, small}, new int[] {250000, -1, 600, 600, -1});
        DownloadTask b = task(url + "big"), s = task(url + "small");
        // Both tasks go through one worker; after the retries each target holds the whole body.
        new DownloadWorker().work(b, s);
        assertTrue(b.success && s.success);
        assertArrayEquals(big, Files.readAllBytes(b.targetFile.toPath()));
        assertArrayEquals(small, Files.readAllBytes(s.targetFile.toPath()));
    }

    @Test
    public void oldAndroidKeepsASecureUrlSecure() throws Exception {
        act = TestApp.startMain();
        DownloadTask t = task(TestApp.serve(new byte[][] {{1}}, new int[] {-1}).replace("http:", "https:") + "p1.pdf");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is swapped by reflection and restored in finally, so later tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            new DownloadWorker().work(t);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(t.success);
        assertEquals(0, t.targetFile.length());
    }

    @Test
    public void queuedWorkerStartsWhenARunningOneEnds() throws Exception {
        act = TestApp.startMain();
        // The gate holds each started worker inside preTask until it is released.
        CountDownLatch gate = new CountDownLatch(1);
        File done = File.createTempFile("page", ".pdf");
        Files.write(done.toPath(), new byte[] {1});
        List<DownloadWorker> ws = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            DownloadTask t = new DownloadTask();
            t.parent = new DownloadCompoundTask();
            t.parent.notifyOnFinish = true;
            t.targetFile = done;
            t.targetFileTmpName = new File(done + ".tmp");
            DownloadWorker w = new DownloadWorker();
            w.preTask = () -> { try { gate.await(); } catch (InterruptedException e) { } };
            // executeNowOrLater either starts the worker or puts it in act.downloadTasksQueue; the
            // assertions below show which happened.
            w.executeNowOrLater(t);
            ws.add(w);
        }
        // two run (the first waits at the gate), the third waits in the queue
        assertEquals(ws.subList(2, 3), act.downloadTasksQueue);
        assertEquals(Status.RUNNING, ws.get(1).getStatus());
        assertEquals(Status.PENDING, ws.get(2).getStatus());
        gate.countDown();
        // Waits until the queued worker has run to its end and
        // MainActivity.canExecuteBgDownloadTask allows another background download.
        TestApp.waitFor(() -> ws.get(2).getStatus() == Status.FINISHED && MainActivity.canExecuteBgDownloadTask());
        assertTrue(act.downloadTasksQueue.isEmpty());
    }

    @Test
    public void pdfBoxShowsTheFirstConfiguredOrThePreferredEdition() throws Exception {
        // The image cache is static, and clearing it ensures the title pages are loaded within
        // this test.
        MainActivity.imageCache.clear();
        act = TestApp.startMain();
        ImageView view = child(ImageView.class);
        int size = MainActivity.PHONE_LAYOUT ? 0 : 1;
        String main = PDFManager.getTitlePageKey(edition("main"), size), extra = PDFManager.getTitlePageKey(edition("extra"), size);
        TestApp.waitFor(() -> view.getDrawable() != null);
        assertEquals("2026-12-17", edition("main").getOwner().name);
        assertSame(MainActivity.getCachedImage(main), ((BitmapDrawable) view.getDrawable()).getBitmap());
        // Only the first configured edition's title page has been loaded.
        assertNull(MainActivity.getCachedImage(extra));

        // Saving preferedEditionId and refreshing rebuilds the PDF box, so the wait is for a new
        // ImageView with a picture.
        act.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("preferedEditionId", "extra").commit();
        act.refreshNewestEdition();
        TestApp.waitFor(() -> child(ImageView.class) != view && child(ImageView.class).getDrawable() != null);
        assertSame(MainActivity.getCachedImage(extra), ((BitmapDrawable) child(ImageView.class).getDrawable()).getBitmap());
    }
}
