// Stand-in: job scheduling by Firebase JobDispatcher is a Google service that cannot be had here.
// A plain Service; whoever runs a job calls onStartJob, and jobFinished keeps the outcome on the
// job's JobParameters.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public void jobFinished(JobParameters job, boolean needsReschedule) {
        job.finished(needsReschedule);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
