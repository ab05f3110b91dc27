/*
 * A guarded section that reschedules the target's upload at attempt plus one.
 */
package tasks;

import sync.SectionGuard;

import transport.UploadTarget;

import upload.Uploader;

/**
 * Run with no network: schedules the upload again, one attempt later.
 */
public final class PendingUploadSection implements SectionGuard.CriticalSection<Void> {
    public final Uploader uploader;
    public final UploadTarget target;
    public final int attempt;

    public PendingUploadSection(Uploader uploader, UploadTarget target, int attempt) {
        this.uploader = uploader;
        this.target = target;
        this.attempt = attempt;
    }

    @Override
    public final Void execute() {
        // force is false, so if a job is already pending for this target it is left unchanged and
        // no second job is queued.
        uploader.scheduler.schedule(target, attempt + 1, false);
        return null;
    }
}
