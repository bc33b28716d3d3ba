// Stand-in for the game's server (a game's server is not rebuilt here): HTTPS on 127.0.0.1:443 with
// the self-signed certificate of app-server.example that the build makes. It serves the app's three
// form posts, its answers worked out from each request. -Dmaintenance=true adds the header
// "maintenance: 1" to every reply.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {
    /** Whether every reply carries the maintenance header. */
    public static volatile boolean maintenance = Boolean.getBoolean("maintenance");
    /** The domain that configure hands out; null hands out the host asked. */
    public static volatile String domain;
    /** The last form posted to each path. */
    public static final Map<String, Map<String, String>> lastForm = new ConcurrentHashMap<>();
    /** The platform ids issued. */
    static final Set<String> platformIds = ConcurrentHashMap.newKeySet();
    /** The platform id of each token issued. */
    static final Map<String, String> platformOfToken = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private GameServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("stub.server.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", GameServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(exchange.getRequestBody());
        lastForm.put(path, form);
        Map<String, String> reply = null;
        switch (path) {
            case "/api/sp_configure.php":
                reply = Collections.singletonMap("domain", domain != null ? domain : exchange.getRequestHeaders().getFirst("Host").split(":")[0]);
                break;
            case "/api/sp_init.php":
                reply = signIn(form.get("platform_id"));
                break;
            case "/api/sp_payment_android.php":
                reply = pay(form.get("token"), form.get("receipt"));
                break;
            default:
                break;
        }
        if (maintenance) {
            exchange.getResponseHeaders().add("maintenance", "1");
        }
        byte[] body = reply == null ? new byte[0] : new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 403 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Install without a platform id, update with one issued here; null for an unknown one. */
    private static Map<String, String> signIn(String platformID) {
        if (platformID == null) {
            platformID = UUID.randomUUID().toString();
            platformIds.add(platformID);
        } else if (!platformIds.contains(platformID)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        platformOfToken.put(token, platformID);
        Map<String, String> reply = new HashMap<>();
        reply.put("platform_id", platformID);
        reply.put("token", token);
        return reply;
    }

    /** The user and date of a purchase whose token was issued here and whose receipt is a purchase. */
    private static Map<String, String> pay(String token, String receipt) {
        String platformID = token == null ? null : platformOfToken.get(token);
        if (platformID == null || receipt == null) {
            return null;
        }
        try {
            JsonObject purchase = new Gson().fromJson(new String(Base64.getDecoder().decode(receipt), StandardCharsets.UTF_8), JsonObject.class);
            if (purchase == null || !purchase.has("productId")) {
                return null;
            }
        } catch (IllegalArgumentException | JsonParseException e) {
            return null;
        }
        Map<String, String> reply = new HashMap<>();
        reply.put("user_id", platformID);
        reply.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return reply;
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return form;
    }
}
