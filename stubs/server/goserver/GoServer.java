/*
 * Stand-in for the GoProject+ server, which can't be had here: the API that the app uses, after
 * ../../../shared/JOBS.md. Users come from stubs/server/users.txt. A login gives a random session
 * id that expires after an hour and a certification that a later login may give instead of the
 * password; register and unregister requests are kept and printed; /mobile/index.php needs a live
 * session cookie, else it redirects to /login.php; /logout.php ends the session.
 * Start: mvn test-compile exec:java -Dserver.port=PORT (it listens on 127.0.0.1:PORT).
 */
package goserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoServer {
    public static final String DIRECTORY = "/projectplus";
    private static final long SESSION_MILLIS = 60 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> certifications = new ConcurrentHashMap<>();
    // session id -> user name, and its end in milliseconds
    private final Map<String, String> sessionUsers = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionEnds = new ConcurrentHashMap<>();
    /** The registered devices: token -> the register request. */
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        GoServer goServer = new GoServer(Integer.parseInt(args[0]));
        System.out.println("GoProject+ server stand-in at http://127.0.0.1:" + goServer.port() + DIRECTORY);
    }

    public GoServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/users.txt"))) {
            int colon = line.indexOf(':');
            if (!line.startsWith("#") && colon > 0) {
                passwords.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(DIRECTORY + "/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(DIRECTORY.length());
        try {
            switch (path) {
                case "/api/go/login":
                    reply(exchange, 200, "application/json", login(body(exchange)).toString());
                    break;
                case "/api/go/register":
                    reply(exchange, 200, "application/json", register(body(exchange)).toString());
                    break;
                case "/api/go/unregister":
                    JSONObject request = body(exchange);
                    registrations.remove(request.optString("token"));
                    System.out.println("unregister " + request);
                    reply(exchange, 200, "application/json", new JSONObject().put("msg", "").toString());
                    break;
                case "/mobile/index.php":
                    String user = liveUser(cookieSession(exchange));
                    if (user == null) {
                        exchange.getResponseHeaders().set("Location", DIRECTORY + "/login.php");
                        reply(exchange, 302, "text/html", "");
                    } else {
                        reply(exchange, 200, "text/html", "<html><body><h1>EIP</h1><p>Welcome, " + user + ".</p>"
                                + "<p><a href=\"" + DIRECTORY + "/logout.php\">Log out</a></p></body></html>");
                    }
                    break;
                case "/logout.php":
                    String session = cookieSession(exchange);
                    if (session != null) {
                        sessionUsers.remove(session);
                        sessionEnds.remove(session);
                    }
                    reply(exchange, 200, "text/html", "<html><body>Logged out.</body></html>");
                    break;
                case "/login.php":
                    reply(exchange, 200, "text/html", "<html><body>Please log in.</body></html>");
                    break;
                default:
                    reply(exchange, 404, "text/plain", "Not found");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        String username = request.optString("username");
        boolean valid;
        if (request.has("certification")) {
            valid = request.getString("certification").equals(certifications.get(username));
        } else {
            valid = passwords.containsKey(username) && passwords.get(username).equals(request.optString("password"));
        }
        JSONObject reply = new JSONObject().put("sessionid", "").put("expire", "");
        if (!valid) {
            return reply.put("msg", request.has("certification")
                    ? "Your saved login is no longer valid." : "Wrong user name or password.");
        }
        String session = randomHex();
        long end = System.currentTimeMillis() + SESSION_MILLIS;
        sessionUsers.put(session, username);
        sessionEnds.put(session, end);
        String certification = randomHex();
        certifications.put(username, certification);
        System.out.println("login " + username);
        return reply.put("msg", "").put("sessionid", session).put("certification", certification)
                .put("expire", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(end), ZoneOffset.UTC)));
    }

    private JSONObject register(JSONObject request) throws JSONException {
        if (liveUser(request.optString("sessionid")) == null) {
            return new JSONObject().put("msg", "Not logged in.");
        }
        registrations.put(request.optString("token"), request);
        System.out.println("register " + request);
        return new JSONObject().put("msg", "");
    }

    private String liveUser(String session) {
        Long end = (session == null) ? null : sessionEnds.get(session);
        if (end == null || end < System.currentTimeMillis()) {
            return null;
        }
        return sessionUsers.get(session);
    }

    private static String cookieSession(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sessionid")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // The page in the app's web view is a file: page that calls this API.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
