package de.valdezo.firebase;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.zalrevex.inews.util.LogUtils;

/**
 * The WorkManager job that FirebaseMessaging enqueues. For type "download" it runs the same work as
 * FirebaseJobs (FirebaseJobs.runDownload) and answers the same way: success when the newsstand
 * content was loaded, failure after the maximum number of tries, retry otherwise.
 */
public class BackgroundJobs extends Worker {

    public BackgroundJobs(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String type = getInputData().getString("type");
        if (!"download".equals(type)) {
            LogUtils.i("BackgroundJobs: unknown type " + type);
            return Result.failure();
        }
        Boolean done = FirebaseJobs.runDownload(getApplicationContext());
        if (done == null)
            return Result.failure();
        return done ? Result.success() : Result.retry();
    }
}
