/*
 * Receives Firebase Cloud Messaging callbacks and splits them two ways. A data-only message whose
 * sender contains "newsstand" enqueues one network-constrained WorkManager request for
 * BackgroundJobs, plus, on Android M and later, an alarm that cancels that request after
 * NEWSSTAND_MAX_LOADTIME. Any other message is turned by handleNow into a title and text, and
 * sendNotification shows it as a notification that opens MainActivity with the message's id, alert
 * and title as extras. Null pointers and missing methods during handling are caught and printed,
 * so they end that message without crashing the service.
 */
package de.valdezo.firebase;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;
import cz.galrirex.inewshd.ShareManager;

import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NewsstandUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FirebaseMessaging extends FirebaseMessagingService {

    /**
     * Sent as the "type" input value of the download work request.
     */
    private static final String WORK_TAG = "download";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            LogUtils.i("Message data from: " + remoteMessage.getFrom());
            LogUtils.i("Message data id: " + remoteMessage.getMessageId());

            if (remoteMessage.getNotification() != null)
            {
                LogUtils.i("Message data notification body: " + remoteMessage.getNotification().getBody());
                LogUtils.i("Message data notification title: " + remoteMessage.getNotification().getTitle());
            }
            // data-only newsstand messages trigger a background download
            if(remoteMessage.getFrom() != null && remoteMessage.getFrom().contains("newsstand") && remoteMessage.getNotification() == null)
            {
                // The download runs later under WorkManager, not in this callback, and returning
                // here means a data-only newsstand push never shows a notification.
                scheduleJob(WORK_TAG);
                return;
            }
                Log.i(ShareManager.TAG, "Message start notification");

            // A message carrying a notification, or a data message from any other sender, ends up
            // as a visible notification.
            handleNow(remoteMessage);
         }
        catch( NullPointerException | NoSuchMethodError e )
        {
            // Only these two error kinds are caught; any other exception leaves the method.
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token)
    {
        Log.d(ShareManager.TAG, "Refreshed token: " + token);
    }

    private void scheduleJob(String type)
    {
            Data data = new Data.Builder().putString("type", type).build();

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Exponential backoff from 30000 ms: when the worker asks to retry, the delays roughly
            // double, about 30 s, then 60 s, then 120 s and so on.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackgroundJobs.class)
                    .setInputData(data)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build();

            // Each call enqueues a new, independent request; nothing here replaces one already
            // pending.
            WorkManager.getInstance(this).enqueue(request);

            // A failure while setting the alarm is only logged. The request has already been
            // enqueued. The alarm cancels the work once the newsstand's maximum load time has passed.
            try
            {
                AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

                // Below Android M no alarm is set, so the request is not cancelled by time here.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // RTC_WAKEUP with setAndAllowWhileIdle lets the cancel fire at wall-clock now
                    // plus the max load time even while the device is idle.
                    alarmService.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + NewsstandUtils.NEWSSTAND_MAX_LOADTIME,
                            WorkManager.getInstance( this ).createCancelPendingIntent(request.getId()));
                }
            }
            catch( Exception e )
            {
                Log.d( "FirebaseMessaging", e.getMessage() );
            }
    }

    private void handleNow(RemoteMessage remoteMessage) {
        Log.d(ShareManager.TAG, "Short lived task is done.");

        String title = "";
        String message = "";

        if( remoteMessage.getNotification() != null )
        {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

       // The title comes from the notification; when it is null or empty the data payload's
       // "title" is used, and anything still null becomes "".
       if( title == null  ||  title.length() == 0 )
       {
           if( remoteMessage.getData().size() > 0 )
           {
               title = remoteMessage.getData().get("title");
           }
       }

       if( title == null )
           title = "";

       if( message == null )
           message = "";

       sendNotification(title, message, remoteMessage.getData());
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody, Map<String, String> data)
    {
        Intent intent = new Intent( this, MainActivity.class );
        // The article string serves as channel id, channel name and fallback text when the body is
        // empty.
        String channelId = getString( R.string.article );

        // Extras are added only for a non-empty data map; a key absent from it is stored as a null
        // extra.
        if( data.size() > 0 )
        {
            intent.putExtra( "id",data.get( "id" ) );
            intent.putExtra( "alert",data.get( "alert" ) );
            intent.putExtra( "title",data.get( "title" ) );
        }

        PendingIntent pendingIntent= null;

        try
        {
            pendingIntent = PendingIntent.getActivity( this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        }
        catch( Exception e )
        {
            // On failure pendingIntent stays null and the notification is still shown, just
            // without a tap action.
            LogUtils.e( "FirebaseMessaging PendingIntent.getActivity() Fehler: " + e.getMessage() );
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        NotificationCompat.Builder notificationBuilder=
                new NotificationCompat.Builder( this, channelId )
                                      .setSmallIcon( R.drawable.app_icon )
                                      .setContentTitle( title )
                                      .setContentText( messageBody != null  &&  messageBody.length() > 0? messageBody : channelId )
                                      .setAutoCancel( true )
                                      .setSound( defaultSoundUri )
                                      .setContentIntent( pendingIntent );

        NotificationManager notificationManager =
                (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Since android Oreo notification channel is needed.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Uses IMPORTANCE_DEFAULT; creating a channel whose id already exists does not add a
            // second one.
            NotificationChannel channel = new NotificationChannel( channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Fixed id 0: each new notification replaces the one shown before.
        notificationManager.notify(0 /* ID of notification */ , notificationBuilder.build());
    }
}
