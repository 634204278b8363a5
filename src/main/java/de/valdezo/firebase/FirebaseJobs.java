package de.valdezo.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.DeviceUuidFactory;
import cz.galrirex.inewshd.R;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NetUtil;
import de.zalrevex.inews.util.NewsstandUtils;

import java.util.Arrays;

/**
 * Runs jobs whose tag is "download" on a background thread. It loads the newsstand content and
 * reports the load time.
 */
public class FirebaseJobs extends JobService {

    private static final String TAG = "MyJobService";

	/**
	 * Called when the scheduling engine has decided to run this job.
	 */
	@Override
	public boolean onStartJob(final JobParameters jobParameters)
    {
        LogUtils.i("Google Analytics event");
        String type= jobParameters.getTag();
        if(type.equals("download"))
        {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

            // enable 20 minutes wakelock for downloads
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getApplicationInfo().name + "WAKE_LOCK_FOR_NEWSSTAND");
            // This is a timed acquire: after NEWSSTAND_MAX_LOADTIME the lock lapses by itself. The
            // job releases it as soon as its work ends.
            wl.acquire(NewsstandUtils.NEWSSTAND_MAX_LOADTIME);

            Runnable task = new Runnable()
            {

                @Override
                public void run()
                {
                    Boolean done = runDownload(getApplicationContext());
                    // null: stopped after the maximum tries, true: loaded, false: run again
                    jobFinished(jobParameters, done != null && !done);
                    if (wl.isHeld())
                        wl.release();
                }
            };

            Thread thread = new Thread(task);
            // Minimum priority keeps the download from competing with UI threads.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

		// true tells the scheduler that work continues on the thread and that jobFinished will
		// report the outcome.
		return  true;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// false means a job stopped by the system is not retried.
		return false;
	}

	/**
	 * The "download" job's work, run on a background thread by onStartJob and by BackgroundJobs.
	 * Returns true when the newsstand content was loaded, false when the job should run again, and
	 * null when it stops without retry after the maximum number of tries.
	 */
	static Boolean runDownload(Context context)
	{
        LogUtils.d("Thread() Google Analytics event");
        long now= 0;
        boolean result = false;
        try
        {
            LogUtils.i(AndroidUtils.getNetworkInfoForLog(context));
            CommonUtils.tryToSleep(5 * 1000);

            DataSource dataSource = new DataSource( context );
            SharedPreferences appPreferences = context.getSharedPreferences( "", Context.MODE_PRIVATE );
            // pushTries is stored in preferences so it counts runs across reschedules.
            // When it reaches 5, it is reset and the job finishes without retry.
            int pushTries = appPreferences.getInt("pushTries", 0);

            if (pushTries == 5)
            {
                LogUtils.i("Load Edition via push abort with max retry");

                appPreferences.edit().putInt("pushTries", 0).apply();
                return null;
            }
            else
            {
                appPreferences.edit().putInt("pushTries", ++pushTries).apply();

                if (dataSource.getConfig() == null)
                {
                    dataSource.init( context );
                    LogUtils.i("dataSource init finished.");
                    LogUtils.i ("server config version = " + Arrays.toString (NetUtil.getUrlData( dataSource.getAPPCONFIG_URL_ver ())));
                }

                dataSource.initParse(context.getResources().getColor(R.color.bg_site_bg), false, true);

                String deviceId = new DeviceUuidFactory(context).getDeviceUuid().toString();
                dataSource.initPurchases( context, deviceId, true);
                // Set just before the load, so the reported timing covers only
                // getNewsStandContent.
                now = System.currentTimeMillis();

                result = NewsstandUtils.getNewsStandContent(context, dataSource);
                if(now > 0 && result)
                {
                    LogUtils.i("Google Analytics event on thread");
                    GoogleAnalyticsUtils.sendTiming(context, System.currentTimeMillis() - now, "newsstand", "", "newsstand_duration");
                }
                // reschedule when loading the newsstand content failed
                LogUtils.i("Load Edition via push result: " + result);
                return result;
            }
        } catch (final Exception e)
        {
            LogUtils.e(e);
            LogUtils.i("Load Edition via push abort");
            // Any exception during setup or loading asks the scheduler to run the job
            // again.
            return false;
        }
	}
}
