/*
 * Tries to read comma-separated numbers from the broadcast's data URI. Then, if an XMPP id is
 * stored, schedules PeriodicService as a persisted periodic job.
 */
package com.misatix.android.get2coin;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Uri data = intent.getData();
        try {
            // The first six characters of the URI are skipped. A null URI, a short string or a
            // non-numeric first field throws, and the catch below ignores it.
            String sync_step = data.toString().substring(6);
            String[] args = sync_step.split(",");
            int referrer_id = Integer.parseInt(args[0]);
            if (args.length > 1) {
                int company_id = Integer.parseInt(args[1]);
                if (args.length > 2) {
                    String salesman = args[2];
                }
            }
        } catch (Exception e) {
            //missing or malformed data is ignored
        }

        String jid = App.XMPPGlobals.getMyXmppJid();
        if (!jid.equals("")) {
            XMPPTransfer.writeToLogFile("BootReceiver onReceive(): found myjid -> start NotificationService\n");

            // Job id 4 names this job; scheduling again with the same id replaces the earlier job
            // in JobScheduler.
            JobInfo.Builder builder = new JobInfo.Builder(4, new ComponentName(context, PeriodicService.class));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPersisted(true);
            // Runs every 15 minutes with a 2-minute flex window and survives reboots through
            // setPersisted; on Android O and later it also waits until the battery is not low.
            builder.setPeriodic(15*60*1000, 2*60*1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setRequiresBatteryNotLow(true);

            JobInfo myJobInfo = builder.build();
            JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            tm.schedule(myJobInfo);
        }
    }
}
