/*
 * Runs the app end to end under Robolectric as a manual tool. It opens MainActivity with an
 * optional link and calls each channel as the Flutter side would, printing every reply. After the
 * scrollbar call it prints each new notification until the wait time passes, then stops the push
 * loop. The system properties in the usage line supply the link, the ntfy base URL, the topics and
 * the wait time in seconds.
 */
package ir.doonesh.hooshdars;

import static ir.doonesh.hooshdars.MainActivity.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import callbacks.ReplyResult;
import channel.ChannelCall;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: stands in for Android and for the Flutter side that calls MainActivity's channels.
 * mvn -q test -Dtest=HostRun -Dlink=URL -Dntfy=BASE_URL -Dtopics=a,b -Dwait=SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    private MainActivity activity;
    private ServiceController<NtfyPushService> service;

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link");
        // With no link property the intent carries no data.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).setup().get();
        send(INITIAL_LINK_CHANNEL, "getInitialLink", null);
        // -Dtopics=a,b gives the topic list [a, b].
        send(NTFY_CHANNEL, "start", Map.of("baseUrl", System.getProperty("ntfy", ""), "topics", List.of(System.getProperty("topics", "").split(","))));
        // As the web view plugin would:
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(new WebView(activity));
        send(SCROLLBAR_CHANNEL, "moveWebViewScrollbarLeft", null);
        Set<Notification> printed = new HashSet<>();
        // Polls every 100 ms until wait seconds pass; printed holds the notifications already
        // shown, so each prints once. A wait of 0 skips polling.
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("wait", 0); System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (printed.add(n)) {
                    System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
                }
            }
        }
        // Sends stop so the push loop is cut off before the run ends.
        send(NTFY_CHANNEL, "stop", null);
    }

    private void send(String channel, String method, Map<String, Object> arguments) {
        activity.channels.get(channel).onMethodCall(new ChannelCall(method, arguments), new ReplyResult(r -> System.out.println(channel + " " + method
                + " -> " + (r.notImplemented ? "not implemented" : r.errorCode != null ? "error " + r.errorCode + ": " + r.errorMessage : r.value))));
        // Runs main-looper work queued by the call, such as delayed scrollbar retries, for up to 2
        // simulated seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Delivers every service start the call queued. The first intent builds and creates
        // NtfyPushService; later ones reuse that instance through withIntent, so a stop reaches
        // the same service whose start opened the socket.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; service.startCommand(0, 0)) {
            service = service == null ? Robolectric.buildService(NtfyPushService.class, i).create() : service.withIntent(i);
        }
    }
}
