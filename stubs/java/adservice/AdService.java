/*
 * Runs one shared HTTP server, created by start only while none is running and released by stop,
 * which routes every request under the root to handle. handle records the path and decoded form
 * fields first, then chooses the reply by path: a JSON app list built from matching tab-separated
 * rows, a per-package click tally, or a PNG icon read from disk. stop leaves the recorded requests
 * and click counts in place.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad service that the exit and interstitial screens call, which can't be had
 * here: a small HTTP server on 127.0.0.1 port 80 serving /prank_adservice/. The apps of each list
 * come from stubs/adservice/apps.tsv, their icons from stubs/adservice/icons. It keeps every
 * request that it served, with its form fields, and counts the clicks that are reported to it.
 */
public class AdService {

    private static final String ROOT = "/prank_adservice/";
    private static final File DATA = new File("stubs/adservice");

    public record Request(String name, Map<String, String> fields) {
    }

    private static final List<Request> sRequests = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> sClicks = new ConcurrentHashMap<>();
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            sServer.createContext(ROOT, AdService::handle);
            sServer.start();
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    public static List<Request> requests() {
        return sRequests;
    }

    public static int clicks(String packageName) {
        return sClicks.getOrDefault(packageName, 0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        sRequests.add(new Request(name, fields));
        String type = "application/json";
        byte[] body;
        switch (name) {
            case "getadexit.php":
                body = apps("exit", fields, exchange.getRequestHeaders().getFirst("Host"));
                break;
            case "getadinterstitial.php":
                body = apps("interstitial", fields, exchange.getRequestHeaders().getFirst("Host"));
                break;
            case "updatecount.php":
                String clicked = fields.get("clickedpackagename");
                if (clicked != null) {
                    sClicks.merge(clicked, 1, Integer::sum);
                }
                body = (clicked == null ? "{\"success\":0}" : "{\"success\":1}").getBytes(StandardCharsets.UTF_8);
                break;
            default:
                File icon = new File(DATA, name);
                if (!name.startsWith("icons/") || !icon.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                type = "image/png";
                body = Files.readAllBytes(icon.toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Rows of apps.tsv: list, app name, description, package name, icon name.
    private static byte[] apps(String list, Map<String, String> fields, String host) throws IOException {
        if (!fields.containsKey("packagename")) {
            return "{\"success\":0}".getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder data = new StringBuilder();
        for (String line : Files.readAllLines(new File(DATA, "apps.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (row[0].equals(list)) {
                data.append(data.length() == 0 ? "" : ",")
                        .append("{\"app_name\":").append(quote(row[1]))
                        .append(",\"app_desc\":").append(quote(row[2]))
                        .append(",\"package_name\":").append(quote(row[3]))
                        .append(",\"app_icon\":").append(quote("http://" + host + ROOT + "icons/" + row[4] + ".png"))
                        .append('}');
            }
        }
        return ("{\"success\":1,\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
