package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's server, https://api.service.example/androidResponse: an HTTPS server on
 * 127.0.0.1 with the certificate in stubs/server.p12, taking the app's form posts. Action 99 (a
 * registration) needs gcmId, action 1 (an action message) needs message and action 98 (an error
 * report) needs exception. Each is kept in posts and answered OK; a post that lacks what it needs
 * gets 400 and a one-line reason. It prints each post that it takes.
 */
public final class ServerStandIn {
    public static final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> NEEDS = Map.of("99", "gcmId", "1", "message", "98", "exception");
    private static HttpsServer server;

    public static synchronized void start(String stubs, int port) throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stubs + "/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/androidResponse", ServerStandIn::take);
        server.start();
    }

    /** Decodes a form body such as "action=1&message=a+b"; a pair without "=" is passed over. */
    public static Map<String, String> decodeForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return form;
    }

    private static void take(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String action = form.get("action");
        String need = NEEDS.get(action);
        int status = 400;
        String answer;
        if (need == null) {
            answer = "Unknown action: " + action;
        } else if (form.getOrDefault(need, "").isEmpty()) {
            answer = "Action " + action + " needs " + need;
        } else {
            status = 200;
            answer = "OK";
            posts.add(form);
        }
        System.out.println("Server took " + form + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
