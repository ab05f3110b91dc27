/*
 * A stand-in for an ntfy server, on loopback: java stubs/NtfyServer.java PORT
 * PUT or POST /{topic} publishes the body (Title header as title); GET /{topic,...}/json streams an
 * "open" event, then a JSON line for each message published to those topics.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

/**
 * Each subscriber registers a queue in the shared map, and a publish appends its JSON line to each
 * queue listing that topic, so only later messages arrive.
 */
public class NtfyServer {
    static final Map<BlockingQueue<String>, List<String>> subscriptions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", NtfyServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String topic = path.substring(1);
        if (exchange.getRequestMethod().equals("GET") && path.matches("/[^/]+/json")) {
            topic = topic.substring(0, topic.length() - 5);
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            lines.add(event("open", topic, null, null));
            subscriptions.put(lines, List.of(topic.split(",")));
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Unlike ntfy, this loop sends no periodic keepalive events.
                while (true) {
                    out.write((lines.take() + "\n").getBytes("UTF-8"));
                    out.flush();
                }
            } catch (IOException | InterruptedException gone) {
                subscriptions.remove(lines);
            }
        } else if (exchange.getRequestMethod().matches("PUT|POST") && path.matches("/[^/,]+")) {
            // Only Title is read; ntfy also honors Priority, Tags and other headers.
            String line = event("message", topic, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"),
                    exchange.getRequestHeaders().getFirst("Title"));
            subscriptions.forEach((lines, topics) -> {
                if (topics.contains(path.substring(1))) {
                    lines.add(line);
                }
            });
            byte[] answer = (line + "\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    static String event(String event, String topic, String message, String title) {
        return "{\"id\":\"" + System.nanoTime() + "\",\"time\":" + System.currentTimeMillis() / 1000 + ",\"event\":\"" + event
                + "\",\"topic\":" + quote(topic) + (message == null ? "" : ",\"message\":" + quote(message))
                + (title == null ? "" : ",\"title\":" + quote(title)) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
