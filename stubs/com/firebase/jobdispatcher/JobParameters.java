// Stand-in: job scheduling by Firebase JobDispatcher is a Google service that cannot be had here.
// A job's tag, and the outcome JobService.jobFinished reports.
package com.firebase.jobdispatcher;

public class JobParameters {

    private final String tag;
    private boolean finished;
    private boolean needsReschedule;

    public JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    synchronized void finished(boolean needsReschedule) {
        this.needsReschedule = needsReschedule;
        finished = true;
        notifyAll();
    }

    /** Waits up to maxMillis for jobFinished; true when it came. */
    public synchronized boolean awaitFinished(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!finished && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return finished;
    }

    public synchronized boolean needsReschedule() {
        return needsReschedule;
    }
}
