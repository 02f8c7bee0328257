// A stand-in for the messaging platform, JDK only, for the tests and for trying the SDK by hand:
//   java stubs/PlatformStub.java PRIVATE_KEY CONTENTS_JSON [PORT]
// It answers 401 to a request whose Bearer token is not signed (HMAC-SHA256) with PRIVATE_KEY,
// keeps and prints the events POSTed to /events, answers GET /inappcontents with the JSON array
// in CONTENTS_JSON (read at each request), and serves the other files of that file's folder as
// they are, without a token. It listens on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformStub {

    /** The bodies of the events received, in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final String key;
    private final Path contents;

    public PlatformStub(String key, Path contents, int port) throws IOException {
        this.key = key;
        this.contents = contents.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/events") || path.equals("/inappcontents")) {
            if (!signed(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "not signed with the platform's key".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/events")) {
                String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                events.add(event);
                System.out.println("event " + event);
                answer(exchange, 200, new byte[0]);
            } else {
                answer(exchange, 200, Files.readAllBytes(contents));
            }
            return;
        }
        Path file = contents.getParent().resolve(path.substring(1)).normalize();
        if (file.startsWith(contents.getParent()) && Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    /** Whether the token's third part is the HMAC-SHA256 of its first two, keyed with the key. */
    private boolean signed(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = authorization.substring("Bearer ".length()).split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]));
        } catch (Exception e) {
            return false;
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PlatformStub.java PRIVATE_KEY CONTENTS_JSON [PORT]");
            System.exit(2);
        }
        PlatformStub stub = new PlatformStub(args[0], Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("platform stand-in at " + stub.url());
    }
}
