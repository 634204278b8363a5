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
	private long now= 0;
    private boolean result = false;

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
            // This is a timed acquire: 1000 * 60 * 20 = 1,200,000 ms, after which the lock lapses
            // by itself.
            wl.acquire(1000 * 60 * 20);

            Runnable task = new Runnable()
            {

                @Override
                public void run()
                {
                    LogUtils.d("Thread() Google Analytics event");
                    try
                    {
                        LogUtils.i(AndroidUtils.getNetworkInfoForLog(getApplicationContext()));
                        CommonUtils.tryToSleep(5 * 1000);

                        DataSource dataSource = new DataSource( getApplicationContext() );
                        SharedPreferences appPreferences = getApplicationContext().getSharedPreferences( "", Context.MODE_PRIVATE );
                        // pushTries is stored in preferences so it counts runs across reschedules.
                        // When it reaches 5, it is reset and the job finishes without retry.
                        int pushTries = appPreferences.getInt("pushTries", 0);

                        if (pushTries == 5)
                        {
                            LogUtils.i("Load Edition via push abort with max retry");

                            appPreferences.edit().putInt("pushTries", 0).apply();
                            jobFinished(jobParameters, false);
                        }
                        else
                        {
                            appPreferences.edit().putInt("pushTries", ++pushTries).apply();

                            if (dataSource.getConfig() == null)
                            {
                                dataSource.init( getApplicationContext() );
                                LogUtils.i("dataSource init finished.");
                                LogUtils.i ("server config version = " + Arrays.toString (NetUtil.getUrlData( dataSource.getAPPCONFIG_URL_ver ())));
                            }

                            dataSource.initParse(getApplicationContext().getResources().getColor(R.color.bg_site_bg), false, true);

                            String deviceId = new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString();
                            dataSource.initPurchases( getApplicationContext(), deviceId, true);
                            // Set just before the load, so the reported timing covers only
                            // getNewsStandContent.
                            now = System.currentTimeMillis();

                            result = NewsstandUtils.getNewsStandContent(getApplicationContext(), dataSource);
                            if(now > 0 && result)
                            {
                                LogUtils.i("Google Analytics event on thread");
                                GoogleAnalyticsUtils.sendTiming(getApplicationContext(), System.currentTimeMillis() - now, "newsstand", "", "newsstand_duration");
                            }
                            // reschedule when loading the newsstand content failed
                            jobFinished(jobParameters, !result);
                            LogUtils.i("Load Edition via push result: " + result);
                        }
                    } catch (final Exception e)
                    {
                        LogUtils.e(e);
                        LogUtils.i("Load Edition via push abort");
                        // Any exception during setup or loading asks the scheduler to run the job
                        // again.
                        jobFinished(jobParameters, true);
                    }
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
}
