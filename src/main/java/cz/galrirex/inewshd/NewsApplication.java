package cz.galrirex.inewshd;

import android.app.Application;

import androidx.work.Configuration;

/**
 * The app's Application: it hands WorkManager its configuration, so that WorkManager sets itself
 * up on first use (FirebaseMessaging's background download) without a startup provider.
 */
public class NewsApplication extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
