/*
 * Turns a target and an attempt number into one JobScheduler job per target URL. The delay grows
 * with each attempt, and the job runs only when a network is available.
 */
package upload;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import transport.UploadTarget;

/**
 * Schedules a target's upload as a network job, later each attempt.
 */
public final class UploadScheduler {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ATTEMPT = "attempt";
    public static final long MAX_DELAY_MS = 3_600_000L;

    public final Context context;

    public UploadScheduler(Context context) {
        this.context = context;
    }

    public void schedule(UploadTarget target, int attempt, boolean force) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // One job per URL; scheduling again with the same id replaces the earlier job.
        int jobId = target.url.hashCode();
        // An unforced call leaves a pending job, with its attempt and delay, unchanged.
        if (!force && jobScheduler.getPendingJob(jobId) != null) {
            return;
        }
        // 30 s doubled per attempt, at most one hour: attempt 0 gives 30,000 ms and attempt 3
        // gives 240,000 ms. Attempt 7 would give 3,840,000 ms and is capped at 3,600,000. Limiting
        // the shift to 20 keeps the long from overflowing.
        long delay = Math.min(MAX_DELAY_MS, 30_000L << Math.min(attempt, 20));
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_URL, target.url);
        extras.putInt(EXTRA_ATTEMPT, attempt);
        jobScheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, UploadJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delay)
                .setExtras(extras)
                .build());
    }
}
