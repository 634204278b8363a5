package cz.galrirex.inewshd;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    /**
     * A loopback server of the test's own: the n-th request gets pages[n] with its whole length
     * declared, but only cuts[n] bytes of it (then the connection is reset) where cuts[n] >= 0.
     * What is no HTTP request within 2 s is closed unanswered. Answers the server's URL.
     */
    public static String serve(byte[][] pages, int[] cuts) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            for (int i = 0; i < pages.length; i++)
                try (Socket s = server.accept()) {
                    s.setSoTimeout(2000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty());
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + pages[i].length + "\r\nConnection: close\r\n\r\n").getBytes());
                    out.write(pages[i], 0, cuts[i] < 0 ? pages[i].length : cuts[i]);
                    out.flush();
                    if (cuts[i] >= 0) {
                        Thread.sleep(500);  // the client has read it all
                        s.setSoLinger(true, 0);
                    }
                } catch (Exception e) {
                }
            try {
                server.close();
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return "http://localhost:" + server.getLocalPort() + "/";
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
