/*
 * Runnable with two unrelated jobs, chosen by the constructor used. Mode 0 keeps a push
 * subscription alive by calling subscribe repeatedly, and ends as soon as the service's generation
 * counter no longer matches the value it was created with. Mode 1 runs one upload attempt. First
 * it runs a guarded section over the event store. It then uploads at once on a connected network
 * or hands the target to a pending section. On guard failure it reschedules, and in every case it
 * then runs the completion callback.
 */
package app.push.bridge;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ir.doonesh.hooshdars.NtfyPushService;

import java.util.List;

import callbacks.IndexedCallback;

import sync.GuardException;

import tasks.PendingUploadSection;

import transport.UploadTarget;

import upload.Uploader;

public final class NtfyConnectTask implements Runnable {
    public final int mode;
    public final Object service;
    /**
     * Holds the subscription generation in mode 0 and the attempt number in mode 1.
     */
    public final int generation;
    public final Object payload;
    public final Object extra;

    public NtfyConnectTask(NtfyPushService service, int generation, String baseUrl, List<String> topics) {
        this.mode = 0;
        this.service = service;
        this.generation = generation;
        this.payload = baseUrl;
        this.extra = topics;
    }

    public NtfyConnectTask(Uploader service, UploadTarget target, int attempt, Runnable onDone) {
        this.mode = 1;
        this.service = service;
        this.payload = target;
        this.generation = attempt;
        this.extra = onDone;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String baseUrl = (String) payload;
                List<String> topics = (List<String>) extra;
                // The wait doubles after each failure and is capped at 60: 1, 2, 4, 8, 16, 32, 60,
                // 60 seconds. A subscribe that returns normally resets it to 1, but a 1 s pause
                // still comes before the next connection.
                long backoffSeconds = 1L;
                while (true) {
                    NtfyPushService pushService = (NtfyPushService) service;
                    // The generation is checked before each subscribe, after it returns and after
                    // it fails, so an outdated loop exits without sleeping or connecting again.
                    if (pushService.generation.get() != generation) {
                        return;
                    }
                    try {
                        pushService.subscribe(baseUrl, topics, generation);
                        if (pushService.generation.get() != generation) {
                            return;
                        }
                        // An interrupt during this sleep is caught below like any other failure
                        // and leads to a backoff sleep, not an exit.
                        Thread.sleep(1000L * backoffSeconds);
                        backoffSeconds = 1L;
                    } catch (Exception e) {
                        if (pushService.generation.get() != generation) {
                            return;
                        }
                        try {
                            Thread.sleep(1000L * backoffSeconds);
                        } catch (InterruptedException e2) {
                            // An interrupt during the backoff sleep is rethrown unchecked and ends
                            // run. Writing it as throw lets the compiler see that this path does
                            // not continue.
                            throw sneakyThrow(e2);
                        }
                        backoffSeconds = Math.min(60L, backoffSeconds * 2);
                    }
                }
            // Case 0 cannot fall through here, because its loop is left only by return or an
            // exception.
            default:
                UploadTarget target = (UploadTarget) payload;
                Runnable onComplete = (Runnable) extra;
                Uploader svc = (Uploader) service;

                try {
                    // This first guarded section runs before the network check. If it throws
                    // GuardException, neither the upload nor the pending hand-off happens.
                    svc.guard.runCriticalSection(new IndexedCallback(18, svc.eventStore));

                    // "connectivity" is the key Context.CONNECTIVITY_SERVICE uses for
                    // ConnectivityManager.
                    ConnectivityManager cm = (ConnectivityManager) svc.context.getSystemService("connectivity");
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // The upload runs now only on a connected active network; otherwise the
                    // target goes to PendingUploadSection inside the guard.
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        svc.upload(target, generation);
                    } else {
                        svc.guard.runCriticalSection(new PendingUploadSection(svc, target, generation));
                    }
                } catch (GuardException ex) {
                    // If a guarded section fails, the target is rescheduled with the attempt
                    // raised by one.
                    svc.scheduler.schedule(target, generation + 1, false);
                } finally {
                    // Runs whether the target was uploaded, deferred or rescheduled, and also when
                    // some other exception escapes.
                    onComplete.run();
                }
                break;
        }
    }

    // Rethrows a checked exception as is, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
