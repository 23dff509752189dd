// Stand-in for the fleet backend at API_BASE, which can't be had here. It answers the calls the app
// makes, computed from a JSON data file that it reads on each request (drivers with phone, one-time
// code and optional earlier reports given as minutes ago; trips with driver, active flag, origin
// and destination) and from the location reports it receives, time-stamped on arrival.
package roadfleet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves all paths through one HTTP handler that parses the request body as JSON and passes it to
 * route, which rereads the data file on each call and picks the reply by the last path segment. A
 * call outside OPEN gets 401 unless its Authorization value, less a leading "Bearer ", is a token
 * issued by a successful verify. Received location reports, safety events and cargos go into the
 * public synchronized lists. reportsOf merges the received reports with the file's reports,
 * stamped relative to now, to answer the status calls. Any exception while routing becomes an
 * empty 400 reply.
 */
public class FleetBackend {
    /** The calls that the app makes without a Bearer token. */
    private static final Set<String> OPEN = Set.of("request", "verify", "gps-status", "current-trip-distance",
            "current-trip-destination-distance");

    private final HttpServer server;
    private final Path dataFile;
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> safetyEvents = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> cargos = Collections.synchronizedList(new ArrayList<>());

    private record Answer(int status, JSONObject body) {
    }

    public FleetBackend(InetSocketAddress address, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Answer answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            answer = route(exchange.getRequestURI().getPath().split("/"), query(exchange.getRequestURI().getRawQuery()),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text), auth == null ? "" : auth);
        } catch (Exception e) {
            System.out.println("backend: " + e);
            answer = new Answer(400, new JSONObject());
        }
        byte[] bytes = answer.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) values.put(pair.split("=")[0], pair.split("=")[1]);
        }
        return values;
    }

    private Answer route(String[] path, Map<String, String> query, JSONObject body, String auth) throws Exception {
        JSONObject data = new JSONObject(Files.readString(dataFile));
        String call = path[path.length - 1];
        if (!OPEN.contains(call) && !tokens.containsKey(auth.replaceFirst("^Bearer ", ""))) {
            return new Answer(401, new JSONObject().put("error", "OTP authentication is required"));
        }
        if ("auth".equals(path[1])) return otp(call, data, body);
        if ("online-cargos".equals(call)) {
            cargos.add(body);
            return new Answer(201, new JSONObject().put("id", cargos.size()));
        }
        int id = Integer.parseInt(path[2]);
        if ("safety-events".equals(call)) {
            safetyEvents.add(body.put("trip_id", id));
            return new Answer(201, new JSONObject().put("id", safetyEvents.size()));
        }
        if ("stop-status".equals(call)) {
            JSONObject trip = find(data.getJSONArray("trips"), "id", id);
            return new Answer(200, stopStatus(reportsOf(data, trip.getInt("driver_id")), query));
        }
        if ("location".equals(call)) {
            reports.add(body.put("driver_id", id).put("time", System.currentTimeMillis()));
            return new Answer(200, new JSONObject());
        }
        List<JSONObject> driverReports = reportsOf(data, id);
        JSONObject last = driverReports.isEmpty() ? null : driverReports.get(driverReports.size() - 1);
        switch (call) {
            case "gps-status": return new Answer(200, gpsStatus(last, query));
            case "speed-safety": return new Answer(200, speedSafety(last, query));
            case "driving-duration": return new Answer(200, drivingDuration(driverReports, query));
            default: break;
        }
        if (!call.startsWith("current-trip")) return new Answer(404, new JSONObject());
        JSONObject trip = null;
        JSONArray trips = data.getJSONArray("trips");
        for (int i = 0; i < trips.length(); i++) {
            JSONObject candidate = trips.getJSONObject(i);
            if (candidate.getInt("driver_id") == id && candidate.getBoolean("active")) trip = candidate;
        }
        if (trip == null) return new Answer(200, new JSONObject().put("active", false));
        JSONObject answer = new JSONObject().put("active", true).put("trip_id", trip.getInt("id"));
        if ("current-trip-distance".equals(call)) tripDistance(answer, trip, last, "origin");
        if ("current-trip-destination-distance".equals(call)) tripDistance(answer, trip, last, "destination");
        return new Answer(200, answer);
    }

    private Answer otp(String call, JSONObject data, JSONObject body) throws JSONException {
        JSONObject driver = find(data.getJSONArray("drivers"), "phone", body.optString("phone"));
        if ("request".equals(call)) {
            if (driver == null) return new Answer(404, new JSONObject().put("error", "unknown phone"));
            System.out.println("SMS to " + driver.getString("phone") + ": code " + driver.getString("code"));
            return new Answer(200, new JSONObject());
        }
        if (driver == null || !driver.getString("code").equals(body.optString("code"))) {
            return new Answer(401, new JSONObject().put("error", "wrong code"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, driver.getInt("id"));
        return new Answer(200, new JSONObject().put("token", token).put("driver_id", driver.getInt("id")));
    }

    private static JSONObject find(JSONArray items, String key, Object value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(value).equals(String.valueOf(items.getJSONObject(i).opt(key)))) return items.getJSONObject(i);
        }
        return null;
    }

    /** The driver's earlier reports from the data file and the ones received, oldest first. */
    private List<JSONObject> reportsOf(JSONObject data, int driverId) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONObject driver = find(data.getJSONArray("drivers"), "id", driverId);
        JSONArray earlier = driver == null ? null : driver.optJSONArray("reports");
        for (int i = 0; earlier != null && i < earlier.length(); i++) {
            JSONObject report = earlier.getJSONObject(i);
            all.add(new JSONObject(report.toString())
                    .put("time", System.currentTimeMillis() - (long) (report.getDouble("minutes_ago") * 60000)));
        }
        synchronized (reports) {
            for (JSONObject report : reports) if (report.getInt("driver_id") == driverId) all.add(report);
        }
        all.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
        return all;
    }

    private static JSONObject gpsStatus(JSONObject last, Map<String, String> query) throws JSONException {
        if (last == null) return new JSONObject().put("state", "offline");
        double age = (System.currentTimeMillis() - last.getLong("time")) / 1000.0;
        String state = age >= Double.parseDouble(query.get("offline_seconds")) ? "offline"
                : age >= Double.parseDouble(query.get("stale_seconds")) ? "stale" : "online";
        return new JSONObject().put("state", state).put("age_seconds", age);
    }

    private static JSONObject speedSafety(JSONObject last, Map<String, String> query) throws JSONException {
        double speed = last == null ? 0 : last.getDouble("speed_kmh");
        double limit = Double.parseDouble(query.get("speed_limit_kmh"));
        String state = speed > limit ? "overspeed"
                : speed >= limit - Double.parseDouble(query.get("warning_margin_kmh")) ? "near_limit" : "normal";
        return new JSONObject().put("state", state).put("speed_kmh", speed).put("speed_limit_kmh", limit);
    }

    /** Driving is the run of reports faster than 5 km/h up to the last one. */
    private static JSONObject drivingDuration(List<JSONObject> reports, Map<String, String> query) throws JSONException {
        int start = reports.size();
        while (start > 0 && reports.get(start - 1).getDouble("speed_kmh") > 5) start--;
        boolean driving = start < reports.size();
        double minutes = driving
                ? (reports.get(reports.size() - 1).getLong("time") - reports.get(start).getLong("time")) / 60000.0 : 0;
        return new JSONObject().put("driving", driving).put("continuous_driving_minutes", minutes)
                .put("fatigue_due", driving && minutes >= Double.parseDouble(query.get("fatigue_minutes")));
    }

    /** A stop is the run of reports within the radius of the last one, up to it. */
    private static JSONObject stopStatus(List<JSONObject> reports, Map<String, String> query) throws JSONException {
        if (reports.isEmpty()) return new JSONObject().put("stopped", false);
        JSONObject last = reports.get(reports.size() - 1);
        double radiusKm = Double.parseDouble(query.get("radius_meters")) / 1000;
        double lat = 0, lon = 0;
        int start = reports.size();
        while (start > 0 && distanceKm(reports.get(start - 1), last.getDouble("latitude"), last.getDouble("longitude")) <= radiusKm) {
            start--;
            lat += reports.get(start).getDouble("latitude");
            lon += reports.get(start).getDouble("longitude");
        }
        int count = reports.size() - start;
        double minutes = (last.getLong("time") - reports.get(start).getLong("time")) / 60000.0;
        return new JSONObject().put("stopped", minutes >= Double.parseDouble(query.get("min_minutes")))
                .put("center_latitude", lat / count).put("center_longitude", lon / count)
                .put("duration_minutes", minutes);
    }

    private static void tripDistance(JSONObject answer, JSONObject trip, JSONObject last, String end) throws JSONException {
        answer.put(end, trip.getString(end));
        if (last == null) {
            answer.put("inside_" + end + "_10km", false);
            return;
        }
        double km = distanceKm(last, trip.getDouble(end + "_latitude"), trip.getDouble(end + "_longitude"));
        answer.put("distance_to_" + end + "_km", km).put("inside_" + end + "_10km", km <= 10);
    }

    /** Haversine distance in km on a sphere of radius 6371 km. */
    private static double distanceKm(JSONObject report, double lat, double lon) throws JSONException {
        double p1 = Math.toRadians(report.getDouble("latitude")), p2 = Math.toRadians(lat);
        double dLat = p2 - p1, dLon = Math.toRadians(lon - report.getDouble("longitude"));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }
}
