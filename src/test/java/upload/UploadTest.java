/*
 * Exercises the upload path against a local HTTP server. Each test starts with two events queued
 * for target, runs the upload task synchronously the way UploadJobService builds it, and then
 * reads the attempt stored in the pending job. The tests cover a successful post, three kinds of
 * failure, cleanUp's age cut-off, and the scheduler's backoff and replace rules.
 */
package upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.*;
import android.net.ConnectivityManager;
import app.push.bridge.NtfyConnectTask;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import store.SqlEventStore;
import transport.UploadTarget;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = context.getSystemService(JobScheduler.class);
    private final List<String> bodies = new ArrayList<>();
    private int status = 200;
    private HttpServer server;
    private SqlEventStore store;
    private UploadTarget target;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes()));
            // Answers with the current status and no body (-1); each test sets status as it needs.
            exchange.sendResponseHeaders(status, -1);
        });
        server.start();
        target = new UploadTarget("http://127.0.0.1:" + server.getAddress().getPort() + "/e");
        store = new SqlEventStore(context);
        store.persist(target, "{\"a\":1}");
        store.persist(target, "{\"a\":2}");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JobInfo pending() {
        // The same id UploadScheduler uses: the URL's hash.
        return jobs.getPendingJob(target.url.hashCode());
    }

    /** A run as UploadJobService builds it; returns the attempt scheduled next, or -1. */
    private int run(int attempt) {
        int[] completions = {0};
        // Runs on the test thread, so the work finishes before run returns; the completion
        // callback must fire exactly once.
        new NtfyConnectTask(new Uploader(context, store), target, attempt, () -> completions[0]++).run();
        assertEquals(1, completions[0]);
        return pending() == null ? -1 : pending().getExtras().getInt(UploadScheduler.EXTRA_ATTEMPT);
    }

    @Test
    public void onlineRunPostsTheQueueAsOneArrayAndDropsIt() {
        // A 200 at attempt 0 schedules no retry.
        assertEquals(-1, run(0));
        // Both events went out in one array, oldest first.
        assertEquals(List.of("[{\"a\":1},{\"a\":2}]"), bodies);
        assertEquals(0, store.loadBatch(target).size());
    }

    @Test
    public void failedAnswerOfflineOrGuardFailureKeepsTheEventsAndSchedulesTheNextAttempt() {
        status = 500;
        // A 500 at attempt 1 keeps the events and schedules attempt 2.
        assertEquals(2, run(1));
        assertEquals(1, bodies.size());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pending().getNetworkType());
        assertEquals(target.url, pending().getExtras().getString(UploadScheduler.EXTRA_URL));
        // Clears the pending job so the next unforced schedule is not skipped.
        jobs.cancelAll();
        // With no active network nothing is posted, yet attempt 3 is still scheduled and both
        // events stay queued.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(3, run(2));
        assertEquals(1, bodies.size());
        assertEquals(2, store.loadBatch(target).size());
        jobs.cancelAll();
        // With the table gone, the load fails inside the guard, and the run still schedules the
        // next attempt, 5.
        store.getWritableDatabase().execSQL("DROP TABLE events");
        assertEquals(5, run(4));
    }

    @Test
    public void cleanUpDropsOnlyEventsOlderThanSevenDays() {
        // One event a minute past the limit and one a minute inside it.
        for (long age : new long[]{SqlEventStore.MAX_AGE_MS + 60_000, SqlEventStore.MAX_AGE_MS - 60_000}) {
            store.getWritableDatabase().execSQL("INSERT INTO events (url, payload, queued_at) VALUES (?, '{}', ?)",
                    new Object[]{target.url, System.currentTimeMillis() - age});
        }
        // Only the older event is dropped; the younger one joins the two queued in serve.
        assertEquals(1, store.cleanUp());
        assertEquals(3, store.loadBatch(target).size());
    }

    @Test
    public void scheduleWaitsLongerEachAttemptAndLeavesAPendingJobUnlessForced() {
        UploadScheduler scheduler = new UploadScheduler(context);
        scheduler.schedule(target, 0, false);
        // Ignored: the attempt 0 job is still pending, so its 30,000 ms delay stays.
        scheduler.schedule(target, 3, false);
        assertEquals(30_000L, pending().getMinLatencyMillis());
        scheduler.schedule(target, 3, true);
        // Forced, attempt 3 gives 30,000 << 3 = 240,000 ms.
        assertEquals(240_000L, pending().getMinLatencyMillis());
        scheduler.schedule(target, 30, true);
        // Attempt 30 is shifted by at most 20, and the result is capped at one hour.
        assertEquals(UploadScheduler.MAX_DELAY_MS, pending().getMinLatencyMillis());
    }
}
