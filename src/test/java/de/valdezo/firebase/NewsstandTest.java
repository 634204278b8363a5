/*
 * Tests the newsstand download that loads the chosen paid edition from the test server into
 * publications/Daily/<day>/<edition>. It posts the newsstand notification and stores updateDate.
 * Three routes reach it: a push through FirebaseMessaging and WorkManager, a FirebaseJobs job, or
 * a direct NewsstandUtils.getNewsStandContent call. Payment is set per device on the server with
 * markPaid, keyed by the DeviceUuidFactory id, and a DataSource sees it only when built
 * afterwards. WorkManager's instances, MainActivity.instance and AppConfig.globalPurchase_object
 * are static, so tidy clears them after each test.
 */
package de.valdezo.firebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.firebase.jobdispatcher.JobParameters;
import com.google.firebase.messaging.RemoteMessage;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.DeviceUuidFactory;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.TestApp;

import de.zalrevex.inews.util.NewsstandUtils;

import inews.model.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsstandTest {

    /**
     * The application context for the current test; each test sets it from pointAtServer before
     * any helper below uses it.
     */
    Context c;

    /** WorkManager keeps static instances: drop them so the next test starts anew. */
    static void resetWorkManager() throws Exception {
        // Both static instance fields are set to null by reflection; otherwise
        // WorkManager.getInstance in the next test would hand back the previous test's instance.
        for (String f : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tidy() throws Exception {
        resetWorkManager();
        MainActivity.instance = null;
        AppConfig.globalPurchase_object = null;
    }

    /** The test's own call: the purchase stand-in pays this edition for the device from now on. */
    void markPaid(String edition) throws Exception {
        // Recorded on the server, not locally: it only counts once a DataSource calls
        // initPurchases afterwards, which is why dataSource() is rebuilt after each markPaid.
        TestApp.server().markPaid(new DeviceUuidFactory(c).getDeviceUuid().toString(), edition);
    }

    SharedPreferences prefs() {
        return c.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    File edition(String name) {
        // The folder the download must produce for an edition name; the asserts look for the
        // downloaded marker and the unzipped pages inside it.
        return new File(c.getFilesDir(), "publications/Daily/2026-12-17/" + name);
    }

    Notification newsstandNotification() {
        // Reads the notification posted under the newsstand id; a later post under that id
        // replaces the earlier one, so this shows the latest outcome.
        return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(NewsstandUtils.NEWSSTAND_NOTIFICATION_ID);
    }

    @Test
    public void pushRunsTheWorkerWhichUnzipsTheNewestPaidEdition() throws Exception {
        c = TestApp.pointAtServer();
        // the host's network: connected and validated, as WorkManager's CONNECTED constraint asks
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        // The validated capability on the active network lets the CONNECTED constraint pass;
        // without it the work would never start and waitFor would time out.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // create() only; onMessageReceived is then called directly, as the messaging service
        // would.
        FirebaseMessaging fm = Robolectric.buildService(FirebaseMessaging.class).create().get();
        // A data-only push on the newsstand topic: no notification part and an empty data map.
        RemoteMessage push = new RemoteMessage("/topics/newsstand", "m1", null, new HashMap<>());

        // nothing paid: the run loads no edition, shows the error and asks to run again
        fm.onMessageReceived(push);
        // the alarm that cancels the work is not due before the work runs
        assertTrue(shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
        // The first push enqueued one work item tagged with BackgroundJobs' class name; it is kept
        // so it can be looked up by id later.
        WorkInfo unpaid = works().get(0);
        // A run attempt count of 1 together with ENQUEUED means the first run ended asking for a
        // retry, not in failure or success.
        TestApp.waitFor(() -> info(unpaid).getRunAttemptCount() == 1 && info(unpaid).getState() == WorkInfo.State.ENQUEUED);
        assertEquals("Error", newsstandNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(new File(edition("main"), "downloaded").exists());

        markPaid("main");
        fm.onMessageReceived(push);
        List<WorkInfo> work = works();
        // The unpaid item is still queued for its retry, so the second push makes two items.
        assertEquals(2, work.size());
        // The paid item is whichever of the two has a different id from the unpaid one, e.g. index
        // 1 when index 0 is the old item.
        WorkInfo paid = work.get(work.get(0).getId().equals(unpaid.getId()) ? 1 : 0);
        TestApp.waitFor(() -> info(paid).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, info(paid).getState());
        // Sorted because File.list gives no order; the folder holds the marker and the three
        // pages.
        assertEquals(Arrays.asList("downloaded", "p1.pdf", "p2.pdf", "p3.pdf"), sorted(edition("main").list()));
        // Only one edition is loaded per run, even though extra is configured too.
        assertFalse(edition("extra").exists());
        Notification n = newsstandNotification();
        assertEquals("Main Edition is available", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1797483600000L, prefs().getLong("updateDate", 0)); // 2026-12-17T05:00:00.000+0000
    }

    List<WorkInfo> works() throws Exception {
        // The tag finds the items of every push; get() blocks until WorkManager answers.
        return WorkManager.getInstance(c).getWorkInfosByTag(BackgroundJobs.class.getName()).get();
    }

    WorkInfo info(WorkInfo w) {
        // Fetches a fresh WorkInfo by id, since a WorkInfo is a snapshot that does not update;
        // checked exceptions are wrapped so this works inside waitFor's BooleanSupplier.
        try {
            return WorkManager.getInstance(c).getWorkInfoById(w.getId()).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static List<String> sorted(String[] a) {
        // Sorts the array in place and returns a list backed by it; a null array, as File.list
        // gives for a missing folder, throws.
        Arrays.sort(a);
        return Arrays.asList(a);
    }

    @Test
    public void firebaseJobsDownloadsAndASecondRunSkips() throws Exception {
        c = TestApp.pointAtServer();
        markPaid("main");
        JobParameters job = new JobParameters("download");
        // onStartJob returning true means the job finishes later; awaitFinished blocks until
        // jobFinished is reported on the same JobParameters.
        assertTrue(Robolectric.setupService(FirebaseJobs.class).onStartJob(job));
        assertTrue(job.awaitFinished(60000));
        // A successful download asks for no reschedule.
        assertFalse(job.needsReschedule());
        assertTrue(new File(edition("main"), "downloaded").exists());
        // The last request the server saw was the main edition's zip, so the edition came from the
        // newsstand archive.
        assertTrue(TestApp.server.lastPath().endsWith("/newsstand/demo_Daily_main_2026-12-17.zip"));

        // same modified date: nothing downloaded
        assertTrue(NewsstandUtils.getNewsStandContent(c, dataSource()));
        assertTrue(TestApp.server.lastPath().endsWith("/main/edition.xml"));
    }

    /** As the app joins them: the config, then the purchase server's answer for this device. */
    DataSource dataSource() {
        DataSource ds = new DataSource(c);
        // init loads the config from appconfig_url. initPurchases must come after it, and it picks
        // up any markPaid made before this call.
        ds.init(c);
        ds.initPurchases(c, new DeviceUuidFactory(c).getDeviceUuid().toString(), false);
        return ds;
    }

    @Test
    public void networkScopeDeniesMobileAndGivesUpAfterFiveTries() throws Exception {
        c = TestApp.pointAtServer();
        // pushTries 4 makes the next failed run the fifth; Wi-Fi allowed and mobile not, so a
        // mobile network must refuse the load.
        prefs().edit().putBoolean("wifi", true).putBoolean("mobile", false).putInt("pushTries", 4).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        JobParameters job = new JobParameters("download");
        Robolectric.setupService(FirebaseJobs.class).onStartJob(job);
        assertTrue(job.awaitFinished(60000));
        // Refused on mobile: the job asks to reschedule, the count reaches five, and nothing is
        // written under publications.
        assertTrue(job.needsReschedule());
        assertEquals(5, prefs().getInt("pushTries", 0));
        assertFalse(new File(c.getFilesDir(), "publications").exists());

        // the fifth failed run was the last: the next one resets the count and does not ask again
        job = new JobParameters("download");
        Robolectric.setupService(FirebaseJobs.class).onStartJob(job);
        assertTrue(job.awaitFinished(60000));
        assertFalse(job.needsReschedule());
        // The default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, prefs().getInt("pushTries", -1));
        assertFalse(new File(c.getFilesDir(), "publications").exists());

        // on Wi-Fi the same settings let it load
        network(ConnectivityManager.TYPE_WIFI);
        markPaid("main");
        // Same wifi and mobile settings, now on Wi-Fi: the direct load succeeds once main is paid.
        assertTrue(NewsstandUtils.getNewsStandContent(c, dataSource()));
        assertTrue(new File(edition("main"), "downloaded").exists());
    }

    void network(int type) {
        // Replaces the active NetworkInfo with a connected, available one of the given
        // ConnectivityManager type and subtype 0.
        shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void editionChoice() throws Exception {
        c = TestApp.pointAtServer();
        // Built before any markPaid, so the server's answer holds no paid edition.
        DataSource ds = dataSource();
        // purchase off, nothing paid: every edition counts as paid, so the first configured
        // edition, though "extra" is listed first
        ds.getConfig().purchaseEnabled = false;
        assertEquals("Main Edition is available", choose(ds));
        // the first configured edition not published that day: the first paid one
        ds.getConfig().editions.get(0).name = "weekly";
        assertEquals("Extra Edition is available", choose(ds));
        // purchase on: a preferred edition that is not paid gives way to the first paid one
        prefs().edit().putString("preferedEditionId", "main").commit();
        markPaid("extra");
        // A new DataSource is needed so initPurchases sees the extra payment; the one from above
        // still has none.
        assertEquals("Extra Edition is available", choose(dataSource()));
        // the preferred edition once it is paid
        markPaid("main");
        assertEquals("Main Edition is available", choose(dataSource()));
    }

    /** Runs the newsstand load as if nothing was loaded before, and answers the notification's title. */
    String choose(DataSource ds) {
        // Without removing updateDate, a later call could skip the load as unchanged and leave the
        // previous title showing.
        prefs().edit().remove("updateDate").commit();
        NewsstandUtils.getNewsStandContent(c, ds);
        return newsstandNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void notificationMessage() throws Exception {
        // startMain sets MainActivity.instance, so the first message is handled with the app's
        // screen present; pointAtServer here only supplies the context.
        TestApp.startMain();
        c = TestApp.pointAtServer();
        Map<String, String> data = new HashMap<>();
        data.put("id", "42");
        data.put("alert", "yes");
        data.put("title", "Data title");
        FirebaseMessaging fm = Robolectric.setupService(FirebaseMessaging.class);
        // A message with both a notification part and data: the title and body go on the
        // notification, the data keys onto its content intent.
        fm.onMessageReceived(new RemoteMessage("/topics/newsstand", "m2", new RemoteMessage.Notification("Title", "Body"), data));
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // These messages are posted under id 0, apart from the newsstand notification's id.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
        android.content.Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Arrays.asList("42", "yes", "Data title"), Arrays.asList(i.getStringExtra("id"), i.getStringExtra("alert"), i.getStringExtra("title")));

        // without the app's screen the message is shown all the same
        nm.cancelAll();
        MainActivity.instance = null;
        // The sender is a plain string, not the topic, and it is still shown.
        fm.onMessageReceived(new RemoteMessage("sender", "m3", new RemoteMessage.Notification("T", "B"), data));
        assertEquals("T", shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
