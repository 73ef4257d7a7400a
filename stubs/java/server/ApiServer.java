// Stand-in for the OPV server (not available here): a small working HTTP server on 127.0.0.1,
// port 0, whose base URL ("http://127.0.0.1:PORT/") is the session's server. It issues and
// rotates JWT-shaped tokens, keeps chat threads, answers the voice endpoints and records the
// pilot task stops. Transcription is a plain stand-in: it answers the phrase that the speaking
// side queued when the WAV holds sound (RMS of at least 0.01), and "" for silence.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private final HttpServer http;
    private final AtomicInteger serial = new AtomicInteger();
    /** Valid access and refresh tokens, each to its subject. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Queue<String> transcripts = new ConcurrentLinkedQueue<>();
    /** Thread ids, newest last, and each thread's messages. */
    private final List<String> threads = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    /** Every request as "METHOD path", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        addThread("thread-1");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Signs a user in: a new {access, refresh} pair whose "sub" is userId. */
    public String[] signIn(String userId) {
        String access = token(userId, "access");
        String refresh = token(userId, "refresh");
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        return new String[] {access, refresh};
    }

    /** Refuses this access token from now on, as an expired one. */
    public void expire(String access) {
        accessTokens.remove(access);
    }

    /** The phrase transcribe answers for the next WAV that holds sound. */
    public void queueTranscript(String text) {
        transcripts.add(text);
    }

    public void addThread(String id) {
        threads.add(id);
        messages.putIfAbsent(id, new CopyOnWriteArrayList<>());
    }

    public List<String> messages(String threadId) {
        return messages.getOrDefault(threadId, new ArrayList<>());
    }

    private String token(String subject, String kind) {
        String payload = "{\"sub\":\"" + subject + "\",\"kind\":\"" + kind + "\",\"n\":" + serial.incrementAndGet() + "}";
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".stand-in";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(method + " " + path);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("v1/auth/refresh")) {
                String subject = refreshTokens.remove(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("refresh"));
                if (subject == null) {
                    send(exchange, 401, "{\"error\":\"invalid refresh\"}", "application/json");
                    return;
                }
                accessTokens.values().removeIf(subject::equals);
                String[] pair = signIn(subject);
                send(exchange, 200, new JSONObject().put("access", pair[0]).put("refresh", pair[1]).toString(), "application/json");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !accessTokens.containsKey(authorization.substring(7))) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}", "application/json");
                return;
            }
            String[] parts = path.split("/");
            if (method.equals("POST") && path.equals("v1/voice/transcribe")) {
                String text = rms(body) >= 0.01 ? transcripts.poll() : "";
                send(exchange, 200, new JSONObject().put("text", text == null ? "" : text).toString(), "application/json");
            } else if (method.equals("POST") && path.equals("v1/voice/tts")) {
                String text = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("text");
                byte[] audio = new byte[400 + 40 * text.length()];
                System.arraycopy("ID3".getBytes(StandardCharsets.US_ASCII), 0, audio, 0, 3);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio);
                }
            } else if (method.equals("GET") && path.equals("v1/chat/threads")) {
                JSONArray newest = new JSONArray();
                if (!threads.isEmpty()) newest.put(new JSONObject().put("id", threads.get(threads.size() - 1)));
                send(exchange, 200, newest.toString(), "application/json");
            } else if (parts.length == 5 && parts[2].equals("threads") && messages.containsKey(parts[3])) {
                List<String> thread = messages.get(parts[3]);
                if (method.equals("POST") && parts[4].equals("messages")) {
                    thread.add(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("content"));
                    send(exchange, 202, "{\"status\":\"accepted\"}", "application/json");
                } else if (method.equals("GET") && parts[4].equals("stream")) {
                    String last = thread.isEmpty() ? "" : thread.get(thread.size() - 1);
                    StringBuilder events = new StringBuilder();
                    for (String word : ("You said: " + last).split(" ")) {
                        events.append("event: text_delta\ndata: ")
                                .append(new JSONObject().put("text", word + " ")).append("\n\n");
                    }
                    events.append("event: turn_end\ndata: {}\n\n");
                    send(exchange, 200, events.toString(), "text/event-stream");
                } else {
                    send(exchange, 404, "{}", "application/json");
                }
            } else if (method.equals("POST") && parts.length == 5 && path.startsWith("v1/pilot/tasks/") && parts[4].equals("stop")) {
                send(exchange, 200, "{\"stopped\":true}", "application/json");
            } else {
                send(exchange, 404, "{}", "application/json");
            }
        } catch (JSONException error) {
            send(exchange, 400, "{}", "application/json");
        } finally {
            exchange.close();
        }
    }

    /** RMS of the 16-bit PCM after a WAV's 44-byte header, found in the request body. */
    private static double rms(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("RIFF");
        int end = text.lastIndexOf("\r\n--");
        if (start < 0 || end < start + 44) return 0;
        double sum = 0;
        int count = 0;
        for (int i = start + 44; i + 1 < end; i += 2) {
            double sample = (short) ((body[i] & 0xff) | (body[i + 1] << 8)) / 32768.0;
            sum += sample * sample;
            count++;
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    private static void send(HttpExchange exchange, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
