/**
 * Stand-in for the app's API server (the "servers" of app.setup): answers the app's /api/v4 requests
 * from a JSON data file of reports and shapes, which is read again on every request.
 * Run: java apiserver.ApiServer PORT DATA_FILE; listens on 127.0.0.1 only.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each request with a status from the data file's flags: maintenance is checked before
 * force_upgrade, either one turns every /api/v4/ request into that status, and "/" reports it as
 * text. A report search is run at once, and its results are held in memory under an id from a
 * counter until report_searches/<id> fetches them; that fetch and the shapes answer are cut to the
 * Range header's slice. HEAD clients records four request headers in an in-memory log, which
 * clients/log returns as JSON. A runtime exception or WKT parse error while routing is answered
 * with 400 and the exception's text.
 */
public final class ApiServer {
    private static final String API = "/api/v4/";
    /** Status codes agreed with the app's HttpCode. */
    private static final int MAINTENANCE = 503;
    private static final int FORCE_UPGRADE = 426;
    /** Metres per degree of latitude (and of longitude at the equator). */
    private static final double METRES_PER_DEGREE = 111320;

    private final HttpServer server;
    private final Path dataFile;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<Integer, List<JsonObject>> searches = new ConcurrentHashMap<>();
    private final AtomicInteger lastSearchId = new AtomicInteger();
    private final List<Map<String, String>> clientLog = Collections.synchronizedList(new ArrayList<>());

    private ApiServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("listening on http://127.0.0.1:" + apiServer.getPort());
    }

    /**
     * Starts serving dataFile on 127.0.0.1:port; port 0 picks a free port.
     */
    public static ApiServer start(int port, Path dataFile) throws IOException {
        return new ApiServer(port, dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException | ParseException e) {
            send(exchange, 400, "text/plain", e.toString());
        }
    }

    private void route(HttpExchange exchange) throws IOException, ParseException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        int status = flag(data, "maintenance") ? MAINTENANCE : flag(data, "force_upgrade") ? FORCE_UPGRADE : 200;
        if (path.equals("/")) {
            send(exchange, status, "text/plain", status == 200 ? "ok" : status == MAINTENANCE ? "maintenance" : "force upgrade");
        } else if (path.startsWith(API) && status != 200) {
            send(exchange, status, "text/plain", status == MAINTENANCE ? "maintenance" : "force upgrade");
        } else if (method.equals("GET") && path.equals(API + "tiles")) {
            Map<String, String> query = query(exchange);
            Geometry area = new WKTReader().read(required(query, "area"));
            sendJson(exchange, TileGrid.tilesFor(area, Double.parseDouble(required(query, "scale"))));
        } else if (method.equals("GET") && path.equals(API + "reports/search")) {
            int id = lastSearchId.incrementAndGet();
            searches.put(id, searchReports(data, query(exchange)));
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            sendJson(exchange, answer);
        } else if (method.equals("GET") && path.matches(API + "report_searches/\\d+")) {
            List<JsonObject> reports = searches.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            if (reports == null) {
                send(exchange, 404, "text/plain", "no such search");
            } else {
                sendJson(exchange, slice(exchange, "reports", reports));
            }
        } else if (method.equals("GET") && path.equals(API + "shapes")) {
            sendJson(exchange, slice(exchange, "shapes", shapesNear(data, query(exchange))));
        } else if (method.equals("HEAD") && path.equals(API + "clients")) {
            Map<String, String> entry = new LinkedHashMap<>();
            for (String header : new String[]{"X-Geolocation", "X-AppID", "X-InstallationID", "Authorization"}) {
                entry.put(header, exchange.getRequestHeaders().getFirst(header));
            }
            clientLog.add(entry);
            send(exchange, 200, "text/plain", "");
        } else if (method.equals("GET") && path.equals(API + "clients/log")) {
            synchronized (clientLog) {
                sendJson(exchange, new ArrayList<>(clientLog));
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * The reports in the tile, of one of the channels and the appearance, updated strictly after
     * filter[updated_after] when given, in data-file order and in the app's ReportBasicData form.
     */
    private List<JsonObject> searchReports(JsonObject data, Map<String, String> query) {
        String tileId = required(query, "filter[tile_id]");
        Set<Integer> channels = new HashSet<>();
        for (JsonElement channel : JsonParser.parseString(required(query, "filter[channels]")).getAsJsonArray()) {
            channels.add(channel.getAsInt());
        }
        String appearance = required(query, "filter[appearance]");
        Instant updatedAfter = query.containsKey("filter[updated_after]") ? Instant.parse(query.get("filter[updated_after]")) : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : array(data, "reports")) {
            JsonObject report = element.getAsJsonObject();
            double latitude = report.get("latitude").getAsDouble();
            double longitude = report.get("longitude").getAsDouble();
            if (TileGrid.contains(tileId, longitude, latitude)
                    && channels.contains(report.get("channel_id").getAsInt())
                    && appearance.equalsIgnoreCase(report.get("appearance").getAsString())
                    && (updatedAfter == null || Instant.parse(report.get("updated_at").getAsString()).isAfter(updatedAfter))) {
                JsonObject basic = new JsonObject();
                basic.addProperty("id", report.get("id").getAsInt());
                basic.addProperty("latitude", latitude);
                basic.addProperty("longitude", longitude);
                basic.addProperty("cache_key", report.has("cache_key") ? report.get("cache_key").getAsString() : "");
                basic.addProperty("pin", report.has("pin") ? report.get("pin").getAsString() : "");
                basic.addProperty("channel_id", report.get("channel_id").getAsInt());
                basic.addProperty("appearance", report.get("appearance").getAsString());
                found.add(basic);
            }
        }
        return found;
    }

    /**
     * The shapes within near_to_distance metres of the near_wkt point, nearest first.
     */
    private List<JsonObject> shapesNear(JsonObject data, Map<String, String> query) throws ParseException {
        WKTReader reader = new WKTReader();
        Coordinate near = reader.read(required(query, "near_wkt")).getCoordinate();
        double maxMetres = Double.parseDouble(required(query, "near_to_distance"));
        Map<JsonObject, Double> distances = new IdentityHashMap<>();
        for (JsonElement element : array(data, "shapes")) {
            JsonObject shape = element.getAsJsonObject();
            double metres = metresBetween(reader.read(shape.get("wkt").getAsString()), near);
            if (metres <= maxMetres) {
                JsonObject answer = new JsonObject();
                for (String key : new String[]{"id", "wkt", "normal_color", "highlight_color"}) {
                    answer.add(key, shape.get(key));
                }
                distances.put(answer, metres);
            }
        }
        List<JsonObject> shapes = new ArrayList<>(distances.keySet());
        shapes.sort(Comparator.comparing(distances::get));
        return shapes;
    }

    /**
     * Distance in metres from a geometry to a point, on a flat projection centred on the point
     * (good for the short distances the map asks about).
     */
    private static double metresBetween(Geometry geometry, Coordinate origin) {
        Geometry local = (Geometry) geometry.clone();
        double metresPerLongitude = METRES_PER_DEGREE * Math.cos(Math.toRadians(origin.y));
        local.apply((Coordinate c) -> {
            c.x = (c.x - origin.x) * metresPerLongitude;
            c.y = (c.y - origin.y) * METRES_PER_DEGREE;
        });
        local.geometryChanged();
        return local.distance(new GeometryFactory().createPoint(new Coordinate(0, 0)));
    }

    /**
     * The inclusive slice named by a "Range: unit=from-to" header; the whole list when there is none.
     */
    private static <T> List<T> slice(HttpExchange exchange, String unit, List<T> items) {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            return items;
        }
        Matcher matcher = Pattern.compile(unit + "=(\\d+)-(\\d+)").matcher(range.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("bad Range: " + range);
        }
        int from = Math.min(Integer.parseInt(matcher.group(1)), items.size());
        int to = Math.min(Integer.parseInt(matcher.group(2)) + 1, items.size());
        return items.subList(from, Math.max(from, to));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing query parameter " + name);
        }
        return value;
    }

    private static boolean flag(JsonObject data, String name) {
        return data.has(name) && data.get(name).getAsBoolean();
    }

    private static JsonArray array(JsonObject data, String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    /**
     * Sends JSON that no cache may keep: Volley keys its cache by URL alone, and pages share a URL.
     */
    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean noBody = exchange.getRequestMethod().equals("HEAD") || bytes.length == 0;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!noBody) {
                out.write(bytes);
            }
        }
        System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }
}
