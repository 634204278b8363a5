package cz.galrirex.inewshd;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import de.zalrevex.inews.util.LogUtils;

public class Tools {

    /** Creates f empty (or empties it). */
    public static boolean createEmptyFile(File f) {
        try {
            new FileOutputStream(f).close();
            return true;
        } catch (IOException e) {
            LogUtils.e("createEmptyFile " + f, e);
            return false;
        }
    }

    /** Free space where the app keeps its files, in KB. */
    public static long getExternalStorageFreeSpaceKB() {
        long free = Environment.getDataDirectory().getUsableSpace();
        if (free == 0)
            free = Environment.getExternalStorageDirectory().getUsableSpace();
        return free / 1024;
    }

    /** True for the exceptions that mean the server cannot be reached at all. */
    public static boolean isNoNetworkException(Exception ex) {
        return ex instanceof UnknownHostException || ex instanceof ConnectException
                || ex instanceof NoRouteToHostException || ex instanceof PortUnreachableException
                || ex instanceof SocketTimeoutException;
    }
}
