/*
 * Stand-in for the app's backend (service.example, api.example, api.service.example,
 * recording.voiceapp.example, numbers.example), which can't be had: a small HTTP server on
 * loopback that serves the endpoints the app calls from its own state (users, numbers, credits,
 * messages, calls, recordings). The app reaches it through the one setting
 * lib.net.retrofit.config.AppConfig.backendUrl; the addresses the code names stay the defaults.
 * Each area's endpoints live in their own class (AccountApi, MessageApi, CallApi, NumberApi,
 * RecordApi), registered in start().
 */
package backend;

import com.google.gson.Gson;
import com.lorrivel.CipherUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Answers one endpoint: the returned object is sent as JSON (a String or byte[] as it is). */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    /** One request: query and form fields together, and the headers. */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String path, Map<String, String> params, Map<String, String> headers) {
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        /** A field, else the header of that name, else "". */
        public String param(String name) {
            String v = params.get(name);
            if (v == null) {
                v = headers.get(name.toLowerCase());
            }
            return v == null ? "" : v;
        }

        /** True when randkey is md5(uid + timestamp + the app's key), as RequestSigner signs. */
        public boolean signed() {
            return md5(param("uid") + param("timestamp") + CipherUtils.getCipherKeyFromJNI()).equals(param("randkey"));
        }
    }

    /** An account, as the backend knows it. */
    public static final class User {
        public String uid;
        public String area;
        public String phone;
        public String deviceId = "";
        public String pushToken = "";
        /** The US number the user holds ("" for none) and when it expires (seconds). */
        public String number = "";
        public long dateExpired;
        public double credit;
        public int callRemaining;
        public int smsRemaining;
        public String inviteCode;
        public String provider = "twilio";
        public long loginTime;
        public String credential = ""; // the credential get_token.php hands out; signs credit/number/invite requests
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    /** Accounts by uid. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Every request served, "path" in order (for tests that check what the app asked). */
    public final List<Request> served = Collections.synchronizedList(new ArrayList<>());

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
    }

    /** Starts a server on a free loopback port with every area's endpoints. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        AccountApi.register(backend);
        MessageApi.register(backend);
        CallApi.register(backend);
        NumberApi.register(backend);
        RecordApi.register(backend);
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves path (the last segment, e.g. "login.php") with the endpoint. */
    public void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    public User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    /** The user holding the US number (digits compared without a leading 1 or +). */
    public User holderOf(String number) {
        String n = digits(number);
        for (User u : users.values()) {
            if (!u.number.isEmpty() && digits(u.number).equals(n)) {
                return u;
            }
        }
        return null;
    }

    /** The account of uid, made on first sign-in. */
    public User account(String uid, String area, String phone) {
        return users.computeIfAbsent(uid, k -> {
            User u = new User();
            u.uid = k;
            u.area = area;
            u.phone = phone;
            u.inviteCode = Integer.toString(Math.abs(k.hashCode()) % 900000 + 100000);
            return u;
        });
    }

    public static String digits(String number) {
        String d = number == null ? "" : number.replaceAll("[^0-9]", "");
        return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply object built from name, value pairs. */
    public static Map<String, Object> reply(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1), type, params);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        Request request = new Request(path, params, headers);
        served.add(request);
        Endpoint endpoint = routes.get(name);
        int status = 200;
        byte[] out;
        try {
            Object result = endpoint == null ? null : endpoint.handle(request);
            if (endpoint == null) {
                status = 404;
                out = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof byte[]) {
                out = (byte[]) result;
            } else {
                out = (result instanceof String ? (String) result : GSON.toJson(result)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = GSON.toJson(reply("result", false, "message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(String body, String type, Map<String, String> into) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int nameAt = part.indexOf("name=\"");
            int split = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || split < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            into.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
