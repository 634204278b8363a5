package de.zalrevex.inews.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cz.galrirex.inewshd.R;

public class AndroidUtils {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The active network, or null when there is none. */
    public static NetworkInfo getNetworkInfo(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context c) {
        NetworkInfo ni = getNetworkInfo(c);
        return ni != null && ni.isConnected();
    }

    /** One line about the active network for the log; the context may be null. */
    public static String getNetworkInfoForLog(Context c) {
        if (c == null)
            return "Network: no context";
        NetworkInfo ni = getNetworkInfo(c);
        if (ni == null)
            return "Network: none";
        return "Network: " + ni.getTypeName() + " " + ni.getSubtypeName() + ", connected: " + ni.isConnected()
                + ", roaming: " + ni.isRoaming();
    }

    /**
     * Shows a status bar notification. On O and later it goes to the channel named by the string
     * resource article. ledColor is "#RRGGBB" or null; intent may be null.
     */
    public static void notification(Context c, int id, String title, String text, int icon, String ledColor, PendingIntent intent) {
        String channelId = c.getString(R.string.article);
        Integer color = CommonUtils.isEmpty(ledColor) ? null : Color.parseColor(ledColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            if (color != null) {
                channel.enableLights(true);
                channel.setLightColor(color);
            }
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (intent != null)
            builder.setContentIntent(intent);
        if (color != null)
            builder.setLights(color, 1000, 2000);
        NotificationManagerCompat.from(c).notify(id, builder.build());
    }
}
