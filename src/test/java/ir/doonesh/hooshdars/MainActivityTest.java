/*
 * Drives MainActivity's three channels under Robolectric as the Flutter side would, and collects
 * every reply in replies. It checks that the initial link is answered once and that unknown
 * methods are not implemented. It checks that the ntfy channel validates and normalizes its
 * config, starts NtfyPushService, notifies after a refused first subscription, and stops the loop.
 * It checks that the scrollbar call retries until it either gives up or finds a WebView.
 */
package ir.doonesh.hooshdars;

import static ir.doonesh.hooshdars.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import callbacks.ReplyResult;
import channel.ChannelCall;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<ReplyResult> replies = new ArrayList<>();
    private MainActivity activity;
    private ShadowApplication app;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://x/a"))).setup().get();
        app = shadowOf(activity.getApplication());
    }

    private ReplyResult send(String channel, String method, Map<String, Object> arguments) {
        // replies::add records each answer, so a test can assert how many replies arrived.
        ReplyResult reply = new ReplyResult(replies::add);
        activity.channels.get(channel).onMethodCall(new ChannelCall(method, arguments), reply);
        return reply;
    }

    @Test
    public void initialLinkIsAnsweredOnceAndOtherMethodsAreNotImplemented() {
        assertEquals("https://x/a", send(INITIAL_LINK_CHANNEL, "getInitialLink", null).value);
        // A second request gets null, because the link is handed out only once.
        assertNull(send(INITIAL_LINK_CHANNEL, "getInitialLink", null).value);
        // Each call is answered exactly once.
        assertEquals(2, replies.size());
        assertEquals(3, activity.channels.size());
        for (String channel : activity.channels.keySet()) {
            // Every channel answers an unknown method with notImplemented.
            assertTrue(send(channel, "listen", null).notImplemented);
        }
    }

    @Test
    public void startNeedsUrlAndTopicsThenPushShowsMessagesAfterARetryAndStopEndsTheLoop() throws Exception {
        // A blank base URL, or topics that are all blank, is rejected with invalid_config and
        // starts no service.
        for (Map<String, Object> bad : List.of(Map.of("baseUrl", " ", "topics", List.of("a")), Map.of("baseUrl", "http://x", "topics", List.of(" ")))) {
            assertEquals("invalid_config", send(NTFY_CHANNEL, "start", bad).errorCode);
            assertNull(app.getNextStartedService());
        }
        // The first subscription is refused; the retry gets a stream that stays open.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> paths = new ArrayList<>();
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // Length 0 announces a body of unknown length, and the exchange is never closed, so
            // the stream stays open after the lines are written.
            exchange.sendResponseHeaders(paths.size() == 1 ? 500 : 200, 0);
            // An open event, a titled message on topic b, and an untitled message on topic a.
            exchange.getResponseBody().write(("{\"event\":\"open\"}\n{\"id\":\"1\",\"event\":\"message\",\"topic\":\"b\",\"title\":\"T\",\"message\":\"M\"}\n"
                    + "{\"id\":\"2\",\"event\":\"message\",\"topic\":\"a\",\"message\":\"N\"}\n").getBytes());
            exchange.getResponseBody().flush();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The base URL is trimmed and the blank topic is dropped: the reply is true, and the
        // intent carries url and [a, b].
        assertEquals(true, send(NTFY_CHANNEL, "start", Map.of("baseUrl", " " + url + " ", "topics", List.of("a", " ", "b"))).value);
        Intent start = app.getNextStartedService();
        assertEquals(url, start.getStringExtra("base_url"));
        assertEquals(List.of("a", "b"), start.getStringArrayListExtra("topics"));
        ServiceController<NtfyPushService> service = Robolectric.buildService(NtfyPushService.class, start).create().startCommand(0, 1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Waits up to 200 × 50 ms = 10 s for both notifications, which come from the loop thread.
        for (int i = 0; i < 200 && shadowOf(manager).size() < 2; i++) {
            Thread.sleep(50);
        }
        // Sorted so the check does not depend on notification order; the untitled message takes
        // its topic as title and shows as a: N.
        assertEquals(List.of("T: M", "a: N"), shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT)).sorted().toList());

        // Found by name before the stop, since the thread may no longer exist afterwards.
        Thread loop = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(NtfyPushService.THREAD_NAME)).findFirst().get();
        assertEquals(true, send(NTFY_CHANNEL, "stop", null).value);
        // The stop intent goes to the same service instance, which closes the running loop's
        // socket.
        service.withIntent(app.getNextStartedService()).startCommand(0, 2);
        // Gives the closed socket up to 3 s to end the thread.
        loop.join(3000);
        assertFalse(loop.isAlive());
        // Both the refused request and the retry asked for the joined topics path.
        assertEquals(List.of("/a,b/json", "/a,b/json"), paths);
        server.stop(0);
    }

    @Test
    public void scrollbarAnswersFalseAfterTwentyOneTriesAndMovesLeftOnceTheWindowHoldsAWebView() {
        ReplyResult reply = send(SCROLLBAR_CHANNEL, "moveWebViewScrollbarLeft", null);
        // 1,590 simulated ms pass without an answer. The next 20 ms reach 1,600 = 20 × 80, where
        // the 21st try fails and the reply becomes false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * 80 - 10));
        assertEquals(0, replies.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(false, reply.value);

        WebView webView = new WebView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(webView);
        reply = send(SCROLLBAR_CHANNEL, "moveWebViewScrollbarLeft", null);
        // idle runs only tasks that are due now, so an answer here means the first try succeeded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, reply.value);
        assertEquals(View.SCROLLBAR_POSITION_LEFT, webView.getVerticalScrollbarPosition());
    }
}
