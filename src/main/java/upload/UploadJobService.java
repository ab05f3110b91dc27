/*
 * Builds an Uploader over a new SqlEventStore, reads the url and attempt extras, and hands them to
 * a task on a new thread.
 */
package upload;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import app.push.bridge.NtfyConnectTask;

import store.SqlEventStore;

import transport.UploadTarget;

/**
 * Runs one scheduled upload on a background thread.
 */
public class UploadJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        new Thread(new NtfyConnectTask(new Uploader(this, new SqlEventStore(this)),
                new UploadTarget(extras.getString(UploadScheduler.EXTRA_URL)),
                extras.getInt(UploadScheduler.EXTRA_ATTEMPT),
                () -> jobFinished(params, false))).start();
        // Returning true keeps the job open after this method returns. The completion callback
        // calls jobFinished without asking the system to reschedule, because retries come from
        // UploadScheduler.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a stopped job is not rescheduled by the system.
        return false;
    }
}
