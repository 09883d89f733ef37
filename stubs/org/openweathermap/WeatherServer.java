// Stand-in for the OpenWeatherMap server (api.openweathermap.org), which can't be reached here.
// It answers GET /data/2.5/weather?lat=..&lon=..&appid=.. in OpenWeatherMap's JSON shape with the
// weather of the place nearest to lat/lon, from places.csv ("name,lat,lon,description" lines)
// next to this class on the class path. The app's URL stays; run the app's JVM with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> to send its request here.
package org.openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    private final HttpServer server;
    private final List<String[]> places;

    private WeatherServer(HttpServer server, List<String[]> places) {
        this.server = server;
        this.places = places;
    }

    // port 0 takes any free port.
    public static WeatherServer start(int port) throws IOException {
        List<String[]> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    places.add(line.split(",", 4));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final WeatherServer weatherServer = new WeatherServer(server, places);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                weatherServer.answer(exchange);
            }
        });
        server.start();
        return weatherServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // A request through a proxy names the whole URL; getPath and getRawQuery read either form.
        if (!"/data/2.5/weather".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"not found\"}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"lat and lon must be numbers\"}");
            return;
        }
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLon = Math.abs(Double.parseDouble(place[2]) - lon);
            // Longitudes wrap at 180 degrees; a degree of longitude shrinks towards the poles.
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = place;
            }
        }
        send(exchange, 200, "{\"weather\":[{\"description\":\"" + nearest[3] + "\"}],\"name\":\"" + nearest[0] + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.port());
    }
}
