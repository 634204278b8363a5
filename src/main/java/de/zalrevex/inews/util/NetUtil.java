/*
 * HTTP GET helpers over HttpURLConnection. One buffers the body in memory; the other streams it to
 * a file within a deadline and checks its length. Both treat any non-2xx status as failure, log
 * every failure instead of throwing, and disconnect in finally.
 */
package de.zalrevex.inews.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {

    /**
     * Used for both the connect timeout and each read timeout, not as a total limit.
     */
    private static final int TIMEOUT = 30 * 1000;   // ms

    private static HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        return con;
    }

    /** The body of url, or null on any failure or an HTTP error. */
    public static byte[] getUrlData(String url) {
        HttpURLConnection con = null;
        try {
            con = open(url, TIMEOUT);
            // Integer division keeps only 200–299: for example, 304 / 100 = 3, so it is rejected.
            if (con.getResponseCode() / 100 != 2) {
                LogUtils.e("getUrlData " + url + ": HTTP " + con.getResponseCode());
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1)
                    out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LogUtils.e("getUrlData " + url, e);
            return null;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * Saves the body of url into target. True only when the whole body arrived (as long as the
     * Content-Length says, when the server sends one) within maxMillis.
     */
    public static boolean getUrlData(String url, File target, long maxMillis) {
        long start = System.currentTimeMillis();
        HttpURLConnection con = null;
        try {
            // The timeouts never exceed maxMillis: with maxMillis 5000, both become 5000 ms. The
            // cast cannot overflow, since the minimum is at most 30000.
            con = open(url, (int) Math.min(TIMEOUT, maxMillis));
            if (con.getResponseCode() / 100 != 2) {
                LogUtils.e("getUrlData " + url + ": HTTP " + con.getResponseCode());
                return false;
            }
            // This is -1 when the server sends no length, and then the length check below is
            // skipped.
            long expected = con.getContentLengthLong();
            long received = 0;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    received += n;
                    // The deadline is checked only after a chunk arrives, so a blocked read can
                    // run past it by up to the read timeout.
                    if (System.currentTimeMillis() - start > maxMillis) {
                        LogUtils.e("getUrlData " + url + ": longer than " + maxMillis + " ms");
                        // target keeps whatever bytes were already written.
                        return false;
                    }
                }
            }
            // For example, 600 bytes received of 1000 announced fails even though the stream ended
            // normally.
            if (expected >= 0 && received != expected) {
                LogUtils.e("getUrlData " + url + ": " + received + " of " + expected + " bytes");
                return false;
            }
            return true;
        } catch (IOException e) {
            LogUtils.e("getUrlData " + url, e);
            return false;
        } finally {
            // This runs on every return path, including the early false returns.
            if (con != null)
                con.disconnect();
        }
    }
}
