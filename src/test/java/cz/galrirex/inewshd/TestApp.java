package cz.galrirex.inewshd;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stand-in server on loopback, and MainActivity started against it. */
public final class TestApp {

    public static StandInServer server;

    public static StandInServer server() throws IOException {
        if (server == null)
            server = StandInServer.start(0, new File("stubs/content"));
        return server;
    }

    public static String url(String path) throws IOException {
        return "http://localhost:" + server().getPort() + "/" + path;
    }

    /** Points the app's appconfig_url setting at the stand-in server. */
    public static Context pointAtServer() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("appconfig_url", url("appconfig.xml")).commit();
        return c;
    }

    public static MainActivity startMain() throws IOException {
        pointAtServer();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> act.startScreenShown);
        return act;
    }

    /** Runs the main looper until cond holds (at most 60 s). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", cond.getAsBoolean());
    }
}
