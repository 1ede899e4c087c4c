/*
 * Stand-in for the OpenWeatherMap 2.5 server, which can't be reached here. It answers the calls
 * weatherlib makes (weather and daily forecast by city id, cities near a latitude and longitude)
 * from the table stubs/cities.csv (id, name, country, lat, lon, degrees Celsius, condition code,
 * main, description, icon), in the units asked, with the server's error answer for an unknown id.
 * weatherlib names its host itself, so the app reaches this server through the JVM's proxy
 * setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Run alone from the project's root: java stubs/WeatherServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class WeatherServer {

    private static final long DAY = 86400;

    private final List<String[]> cities;

    private WeatherServer() throws IOException {
        cities = Files.readAllLines(Paths.get("stubs", "cities.csv")).stream().map(line -> line.split(","))
                .collect(Collectors.toList());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/", new WeatherServer()::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Weather server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            query.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=?", ""));
        }
        String path = exchange.getRequestURI().getPath();
        String units = query.get("units");
        int count = Integer.parseInt(query.getOrDefault("cnt", "7"));
        String[] c = cities.stream().filter(city -> city[0].equals(query.get("id"))).findFirst().orElse(null);
        String body;
        if (path.endsWith("/find")) {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            body = "{\"cod\":\"200\",\"list\":[" + cities.stream()
                    .sorted(Comparator.comparingDouble(city -> Math.hypot(lat - Double.parseDouble(city[3]),
                            (lon - Double.parseDouble(city[4])) * Math.cos(Math.toRadians(lat)))))
                    .limit(count)
                    .map(city -> String.format("{\"id\":%s,\"name\":\"%s\",\"sys\":{\"country\":\"%s\"}}", city[0], city[1], city[2]))
                    .collect(Collectors.joining(",")) + "]}";
        } else if (c != null && path.endsWith("/weather")) {
            long now = System.currentTimeMillis() / 1000;
            body = String.format("{\"coord\":{\"lat\":%s,\"lon\":%s},\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},"
                    + "\"name\":\"%s\",\"weather\":[%s],\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s,\"humidity\":70,"
                    + "\"pressure\":1013},\"wind\":{\"speed\":3,\"deg\":240},\"clouds\":{\"all\":40},\"cod\":200}",
                    c[3], c[4], c[2], now - 21600, now + 21600, c[1], condition(c),
                    temperature(c, 0, units), temperature(c, -3, units), temperature(c, 3, units));
        } else if (c != null && path.endsWith("/forecast/daily")) {
            long noon = System.currentTimeMillis() / 1000 / DAY * DAY + DAY / 2;
            // Each day is one degree warmer than the day before.
            body = String.format("{\"cod\":\"200\",\"city\":{\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"country\":\"%s\","
                    + "\"population\":0},\"list\":[%s]}", c[1], c[3], c[4], c[2], IntStream.range(0, count)
                    .mapToObj(day -> String.format("{\"dt\":%d,\"temp\":{\"day\":%s,\"min\":%s,\"max\":%s,\"night\":%s,"
                            + "\"eve\":%s,\"morn\":%s},\"pressure\":1013,\"humidity\":70,\"weather\":[%s],\"speed\":3,"
                            + "\"deg\":240,\"clouds\":40}", noon + day * DAY, temperature(c, day, units),
                            temperature(c, day - 4, units), temperature(c, day + 4, units), temperature(c, day - 5, units),
                            temperature(c, day - 1, units), temperature(c, day - 3, units), condition(c)))
                    .collect(Collectors.joining(",")));
        } else {
            body = null;
        }
        byte[] bytes = (body == null ? "{\"cod\":\"404\",\"message\":\"city not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String condition(String[] c) {
        return String.format("{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}", c[6], c[7], c[8], c[9]);
    }

    /** The city's temperature plus some degrees Celsius, in the units asked (Kelvin when none). */
    private static String temperature(String[] c, int warmer, String units) {
        double celsius = Double.parseDouble(c[5]) + warmer;
        double value = "imperial".equals(units) ? celsius * 9 / 5 + 32 : "metric".equals(units) ? celsius : celsius + 273.15;
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
