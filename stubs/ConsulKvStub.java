// A small stand-in for Consul's key/value HTTP API, for trying configclient here; it is not Consul.
// It listens on 127.0.0.1 only, keeps the pairs in memory and serves GET and PUT on /v1/kv/<key>.
// Run: java -cp 'target/dependency/*' stubs/ConsulKvStub.java <port>
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests run one at a time under one lock; a PUT stores the body base64-encoded with the next
 * shared index, and a GET lists matching pairs or gives 404.
 */
public class ConsulKvStub {
    private static final String PREFIX = "/v1/kv/";
    private static final Map<String, JSONObject> pairs = new TreeMap<String, JSONObject>();
    private static int modifyIndex = 0;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ConsulKvStub::handle);
        server.start();
        System.out.println("Consul KV stand-in on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        int status = 404;
        String body = "";

        if(path.startsWith(PREFIX) && method.equals("PUT")) {
            String key = path.substring(PREFIX.length());
            JSONObject pair = new JSONObject();
            pair.put("Key", key);
            pair.put("Value", Base64.getEncoder().encodeToString(exchange.getRequestBody().readAllBytes()));
            pair.put("ModifyIndex", ++modifyIndex);
            pairs.put(key, pair);
            status = 200;
            body = "true";
        } else if(path.startsWith(PREFIX) && method.equals("GET")) {
            String key = path.substring(PREFIX.length());
            boolean recurse = false;
            // Only recurse is read here, and the stub answers at once; Consul would hold the reply
            // for its index and wait parameters.
            for(String param : query == null ? new String[0] : query.split("&")) {
                recurse |= param.split("=")[0].equals("recurse");
            }
            JSONArray found = new JSONArray();
            for(Map.Entry<String, JSONObject> entry : pairs.entrySet()) {
                if(recurse ? entry.getKey().startsWith(key) : entry.getKey().equals(key)) {
                    found.put(entry.getValue());
                }
            }
            if(found.length() > 0) {
                status = 200;
                body = found.toString();
            }
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
