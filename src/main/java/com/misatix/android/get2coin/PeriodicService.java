/*
 * Periodic job that runs only when a phone number is stored: it restarts the XMPP connection if it
 * is down and starts the first queued job in App's pool. Eight seconds later it reports the job
 * finished and asks for a reschedule. A Handler created in onCreate carries that delayed finish,
 * and both onStopJob and onDestroy drop it.
 */
package com.misatix.android.get2coin;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import com.misatix.android.get2coin.job.JobPool;

public class PeriodicService extends JobService {

    private Handler myHandler;

    public void onCreate() {
        super.onCreate();

        myHandler = new Handler();
    }

    public void onDestroy() {
        super.onDestroy();
        // the pending finish of a job belongs to this service
        myHandler.removeCallbacksAndMessages(null);
    }

    int currentJobId = 3;

    @Override
    public boolean onStartJob(final JobParameters params) {
        try {
            // Any throwable is swallowed, so the delayed finish below is still scheduled.
            if (!XMPPPhonenumber.ReadPhonenumber().isEmpty()) {
                if(!App.XMPPGlobals.xmppIsConnected()) {
                    XMPPTransfer.writeMsgStatToLogFile("PeriodicService.onStartJob: not connected -> StartXmpp\n");
                    XMPPTransfer.StartXmpp(false, true);
                }
                JobPool jobPool = App.mJobPool;
                if(jobPool != null)
                    jobPool.startFirst();
            }
        } catch (Throwable ignored) {}

        // Returning true keeps the job open until this delayed jobFinished, whose true argument
        // requests a reschedule.
        myHandler.postDelayed(new Runnable() {
            public void run() {
                jobFinished(params, true);
            }
        }, 8000);

        return true;
    }

    public boolean onStopJob(JobParameters params) {
        // A job stopped by the system is not rescheduled, nor finished later.
        myHandler.removeCallbacksAndMessages(null);
        return false;
    }
}
