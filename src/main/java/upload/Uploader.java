/*
 * Reads a target's queue in one guarded section and posts it as a JSON array. On a 2xx answer it
 * deletes exactly the sent ids in a second section. Any other status or an I/O error leaves the
 * events queued and schedules the next attempt without forcing. An empty queue sends nothing. One
 * SqlEventStore serves as both store and guard, so each section runs in that store's transaction.
 * A GuardException from either section goes to the caller.
 */
package upload;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import store.EventStore;
import store.SqlEventStore;

import sync.GuardException;
import sync.SectionGuard;

import transport.UploadTarget;

/**
 * Sends a target's queued events in one POST; drops them once accepted.
 */
public final class Uploader {
    public final Context context;
    public final EventStore eventStore;
    public final SectionGuard guard;
    public final UploadScheduler scheduler;

    public Uploader(Context context, SqlEventStore store) {
        this.context = context;
        this.eventStore = store;
        this.guard = store;
        this.scheduler = new UploadScheduler(context);
    }

    public void upload(UploadTarget target, int attempt) throws GuardException {
        Map<Long, String> batch = guard.runCriticalSection(() -> eventStore.loadBatch(target));
        if (batch.isEmpty()) {
            return;
        }
        // Payloads are joined unchanged; for example, {"a":1} and {"a":2} give [{"a":1},{"a":2}].
        byte[] body = ("[" + TextUtils.join(",", batch.values()) + "]").getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target.url).openConnection();
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body);
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 200 && code < 300) {
                guard.runCriticalSection(() -> {
                    // Only the ids that were sent are deleted, so events queued during the POST
                    // stay for the next upload.
                    eventStore.recordSuccess(batch.keySet());
                    return null;
                });
                return;
            }
        } catch (IOException e) {
            // Kept for the next attempt.
        }
        scheduler.schedule(target, attempt + 1, false);
    }
}
