/*
 * Keeps at most one subscription loop running at a time. Each START or STOP intent increments
 * generation and closes the current socket, which ends the running loop. START then launches a
 * thread with the new generation, base URL and topics. subscribe speaks HTTP/1.0 over a raw
 * socket, skips the headers, and turns each message event of ntfy's line-per-event JSON stream
 * into a notification. The socket field is the state shared between the main thread and the loop.
 */
package ir.doonesh.hooshdars;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import app.push.bridge.NtfyConnectTask;

/**
 * Shows each message of the subscribed ntfy topics as a notification.
 */
public class NtfyPushService extends Service {
    public static final String ACTION_START = "ir.doonesh.hooshdars.ntfy.START";
    public static final String ACTION_STOP = "ir.doonesh.hooshdars.ntfy.STOP";
    public static final String THREAD_NAME = "ntfy";

    /**
     * A loop keeps reading only while this equals the generation it was started with, so an older
     * loop stops at its next line.
     */
    public final AtomicInteger generation = new AtomicInteger();
    /**
     * Written by the loop thread and closed from onStartCommand on the main thread, hence
     * volatile; it holds only the latest connection.
     */
    private volatile Socket socket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_START.equals(action) || ACTION_STOP.equals(action)) {
            int newGeneration = generation.incrementAndGet();
            // With its connection closed, the old loop ends at once.
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            if (ACTION_STOP.equals(action)) {
                stopSelf();
            } else {
                // The loop blocks on network reads, so it runs on its own thread; tests find that
                // thread by THREAD_NAME.
                new Thread(new NtfyConnectTask(this, newGeneration, intent.getStringExtra("base_url"),
                        intent.getStringArrayListExtra("topics")), THREAD_NAME).start();
            }
        }
        // If the service is killed, the system restarts it with the last intent, so a started
        // subscription comes back.
        return START_REDELIVER_INTENT;
    }

    /** Reads ntfy's JSON stream until it ends or the generation changes. */
    public void subscribe(String baseUrl, List<String> topics, int generation) throws IOException, JSONException {
        URL url = new URL(baseUrl + "/" + TextUtils.join(",", topics) + "/json");
        String host = url.getHost();
        // getPort returns -1 when the URL names no port; getDefaultPort then gives 80 for http or
        // 443 for https.
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        Socket plain = new Socket(host, port);
        // For https the plain socket is wrapped in TLS with autoClose true, so closing open also
        // closes plain.
        try (Socket open = url.getProtocol().equals("https") ? HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(plain, host, port, true) : plain;
             BufferedReader reader = new BufferedReader(new InputStreamReader(open.getInputStream(), "UTF-8"))) {
            // Published before the request is written, so a STOP that arrives during the handshake
            // or the headers can already close it.
            socket = open;
            // An SSLSocket checks the certificate chain but not the host name. The default
            // HostnameVerifier checks the name here, and getSession completes the handshake first.
            if (open instanceof SSLSocket && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) open).getSession())) {
                throw new IOException("Unverified host " + host);
            }
            // HTTP/1.0: a plain body that runs until the server closes it.
            open.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getAuthority() + "\r\n\r\n").getBytes("UTF-8"));
            String line = reader.readLine();
            // In a status line such as HTTP/1.1 200 OK the space is at index 8, so only a 200
            // status passes. A shorter line or any other status throws IOException.
            if (line == null || !line.startsWith(" 200", 8)) {
                throw new IOException("ntfy answered " + line);
            }
            // Skips header lines up to the blank line that ends them.
            while (!line.isEmpty()) {
                line = reader.readLine();
            }
            // The generation is checked before each read. A read that is already blocked ends only
            // when onStartCommand closes the socket. A line that is not valid JSON throws
            // JSONException out of subscribe.
            while (this.generation.get() == generation && (line = reader.readLine()) != null) {
                JSONObject event = new JSONObject(line);
                // Other events, such as the open event the server sends first, are skipped.
                if ("message".equals(event.optString("event"))) {
                    showNotification(event);
                }
            }
        }
    }

    private void showNotification(JSONObject event) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates it, so repeating this for
            // every message leaves a single channel.
            manager.createNotificationChannel(new NotificationChannel("ntfy", "ntfy", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "ntfy") : new Notification.Builder(this);
        String title = event.optString("title");
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title.isEmpty() ? event.optString("topic") : title)
                .setContentText(event.optString("message"))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        // Keyed by the message id's hash, so a message delivered twice replaces its notification
        // instead of adding a second one.
        manager.notify(event.optString("id").hashCode(), builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
