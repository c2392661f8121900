// A stand-in for the SDK's location server (POST /deviceLocation) and for a host's upload API
// (POST /upload), so that the SDK can be run here; it is not the real server.
// Run from the project's root: java stubs/LocationServer.java PORT (listens on 127.0.0.1; beacon
// positions in stubs/beacons.csv: id (major_minor), lat, lon, floor).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocationServer {
    private static final Pattern READING = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"rssi\"\\s*:\\s*(-?\\d+)");
    private static final Map<String, String[]> beacons = new HashMap<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs", "beacons.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",");
            beacons.put(cells[0], cells);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/deviceLocation", LocationServer::deviceLocation);
        server.createContext("/upload", exchange -> {
            System.out.println("POST /upload " + gunzip(exchange));
            reply(exchange, 200, "{}");
        });
        server.start();
        System.out.println("location server stand-in on http://127.0.0.1:" + args[0] + " with " + beacons.size() + " beacons");
    }

    /** The known readings' positions, weighted by signal power; the floor with the most weight. */
    private static void deviceLocation(HttpExchange exchange) throws IOException {
        String body = gunzip(exchange);
        double lat = 0, lon = 0, total = 0;
        Map<String, Double> floors = new HashMap<>();
        Matcher reading = READING.matcher(body.substring(Math.max(0, body.indexOf("\"scanResults\""))));
        while (reading.find()) {
            String[] known = beacons.get(reading.group(1));
            if (known == null) continue;
            double weight = Math.pow(10, Integer.parseInt(reading.group(2)) / 20.0);
            lat += weight * Double.parseDouble(known[1]);
            lon += weight * Double.parseDouble(known[2]);
            total += weight;
            floors.merge(known[3], weight, Double::sum);
        }
        System.out.println("POST /deviceLocation appKey=" + field(body, "appKey") + " projectId=" + field(body, "projectId") + " " + body);
        if (total == 0) {
            reply(exchange, 404, "{\"error\":\"no known beacon\"}");
            return;
        }
        String floor = floors.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        reply(exchange, 200, String.format("{\"lat\":%.6f,\"lon\":%.6f,\"floor\":\"%s\"}", lat / total, lon / total, floor));
    }

    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String gunzip(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        return new String(new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        System.out.println("  -> " + code + " " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
