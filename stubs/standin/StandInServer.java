/*
 * Stand-in for the app's outside services: the weather forecast service, the web geocoder,
 * the IP-location service, the country lookup and the radar map page. None of them can be
 * reached here, so this one small HTTP server answers all of them, by path, whatever host the
 * request names (the app reaches it through the JVM's http.proxyHost/http.proxyPort setting).
 * It computes every answer from the request: forecasts from latitude, longitude and time,
 * places from the small list of cities below, the IP location from its setting.
 * No canned replies, no randomness.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** name, country, country code, latitude, longitude */
    private static final Object[][] CITIES = {
            {"Paris", "France", "FR", 48.8566, 2.3522},
            {"London", "United Kingdom", "GB", 51.5074, -0.1278},
            {"Berlin", "Germany", "DE", 52.5200, 13.4050},
            {"Madrid", "Spain", "ES", 40.4168, -3.7038},
            {"Rome", "Italy", "IT", 41.9028, 12.4964},
            {"Moscow", "Russia", "RU", 55.7558, 37.6173},
            {"Istanbul", "Turkey", "TR", 41.0082, 28.9784},
            {"Reykjavik", "Iceland", "IS", 64.1466, -21.9426},
            {"New York", "United States", "US", 40.7128, -74.0060},
            {"Los Angeles", "United States", "US", 34.0522, -118.2437},
            {"Chicago", "United States", "US", 41.8781, -87.6298},
            {"Toronto", "Canada", "CA", 43.6532, -79.3832},
            {"Mexico City", "Mexico", "MX", 19.4326, -99.1332},
            {"Sao Paulo", "Brazil", "BR", -23.5505, -46.6333},
            {"Buenos Aires", "Argentina", "AR", -34.6037, -58.3816},
            {"Lima", "Peru", "PE", -12.0464, -77.0428},
            {"Cairo", "Egypt", "EG", 30.0444, 31.2357},
            {"Lagos", "Nigeria", "NG", 6.5244, 3.3792},
            {"Nairobi", "Kenya", "KE", -1.2921, 36.8219},
            {"Johannesburg", "South Africa", "ZA", -26.2041, 28.0473},
            {"Dubai", "United Arab Emirates", "AE", 25.2048, 55.2708},
            {"Mumbai", "India", "IN", 19.0760, 72.8777},
            {"Delhi", "India", "IN", 28.7041, 77.1025},
            {"Beijing", "China", "CN", 39.9042, 116.4074},
            {"Hanoi", "Vietnam", "VN", 21.0278, 105.8342},
            {"Singapore", "Singapore", "SG", 1.3521, 103.8198},
            {"Tokyo", "Japan", "JP", 35.6762, 139.6503},
            {"Seoul", "South Korea", "KR", 37.5665, 126.9780},
            {"Sydney", "Australia", "AU", -33.8688, 151.2093},
            {"Auckland", "New Zealand", "NZ", -36.8485, 174.7633},
    };

    private final HttpServer server;
    private final ExecutorService executor;
    private final Queue<String> seenPaths = new ConcurrentLinkedQueue<>();
    private final Set<String> refused = new CopyOnWriteArraySet<>();
    private volatile String ipCity = System.getProperty("standin.ip.city", "Paris");
    private volatile String ipCountry = System.getProperty("standin.ip.country", "France");
    private volatile String ipCountryCode = System.getProperty("standin.ip.countryCode", "FR");
    private volatile double ipLat = Double.parseDouble(System.getProperty("standin.ip.lat", "48.8566"));
    private volatile double ipLng = Double.parseDouble(System.getProperty("standin.ip.lng", "2.3522"));

    private StandInServer() throws IOException {
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts on a free port of 127.0.0.1; all its threads are daemon threads. */
    public static StandInServer start() {
        final StandInServer[] out = new StandInServer[1];
        final Throwable[] err = new Throwable[1];
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread starter = new Thread(() -> {
            try {
                out[0] = new StandInServer();
                out[0].server.start();
            } catch (Throwable e) {
                err[0] = e;
            }
        }, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (err[0] != null) throw new IllegalStateException("stand-in server failed to start", err[0]);
        return out[0];
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Routes every plain-http request of this JVM to this server, except those to localhost itself. */
    public void useProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]|0.0.0.0|[::0]");
    }

    public void setIpLocation(String city, String country, String countryCode, double lat, double lng) {
        ipCity = city; ipCountry = country; ipCountryCode = countryCode; ipLat = lat; ipLng = lng;
    }

    /** Number of requests received whose path starts with the prefix. */
    public int requestCount(String pathPrefix) {
        int n = 0;
        for (String p : seenPaths) if (p.startsWith(pathPrefix)) n++;
        return n;
    }

    /**
     * While on, requests whose path starts with the prefix are answered with HTTP 503. Turning a
     * prefix off lifts every refusal under it, so refuse("/", false) lifts them all.
     */
    public void refuse(String pathPrefix, boolean on) {
        if (on) refused.add(pathPrefix); else refused.removeIf(p -> p.startsWith(pathPrefix));
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println(s.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null || path.isEmpty()) path = "/";
            seenPaths.add(path);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            for (String p : refused) {
                if (path.startsWith(p)) { send(ex, 503, "text/plain", "Service Unavailable"); return; }
            }
            if (path.startsWith("/forecast/")) {
                // Only the last path segment is read as the coordinates, so a key segment before
                // it is never checked and query options such as units or exclude are ignored,
                // unlike the real forecast service, which rejects a bad key and honours those
                // options.
                JsonObject f = forecast(path.substring(path.lastIndexOf('/') + 1));
                if (f == null) send(ex, 400, "application/json", "{\"code\":400,\"error\":\"The given location is invalid.\"}");
                else send(ex, 200, "application/json", f.toString());
            } else if (path.startsWith("/maps/api/geocode/json")) {
                // No key is asked for here, unlike the web geocoder, which answers REQUEST_DENIED
                // to a request without a valid key.
                send(ex, 200, "application/json", geocode(q).toString());
            } else if (path.equals("/json") || path.equals("/json/")) {
                // Answers with the location set by the standin.ip.* properties or setIpLocation,
                // whatever address the request comes from, whereas the real IP-location service
                // locates the caller's address.
                JsonObject o = new JsonObject();
                o.addProperty("city", ipCity);
                o.addProperty("country", ipCountry);
                o.addProperty("country_code", ipCountryCode);
                o.addProperty("region", ipCity);
                o.addProperty("latitude", ipLat);
                o.addProperty("longitude", ipLng);
                send(ex, 200, "application/json", o.toString());
            } else if (path.startsWith("/pep/gcc")) {
                // Gives the same configured country code whatever the caller's address, unlike the
                // real country lookup.
                send(ex, 200, "text/plain", ipCountryCode);
            } else if (path.startsWith("/radar")) {
                String raw = ex.getRequestURI().getRawQuery();
                // Shows only a heading and the escaped query text, where the real radar page draws
                // a map.
                String shown = raw == null ? "" : raw.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
                send(ex, 200, "text/html", "<html><body><h1>Radar</h1><p>" + shown + "</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "Not Found");
            }
        } catch (Throwable e) {
            try { send(ex, 500, "text/plain", "Internal Error"); } catch (Throwable ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    // ---------------------------------------------------------------- geocoder

    private static JsonObject geocode(Map<String, String> q) {
        List<Object[]> found = new ArrayList<>();
        String latlng = q.get("latlng");
        String address = q.get("address");
        if (latlng != null) {
            // Reverse lookup gives the one nearest of the thirty table cities, measured as a
            // great-circle angle, however far away it is: 48.9,2.4 gives Paris, and a point in
            // mid-ocean still gives some city, where the real geocoder returns the addresses at
            // the point itself.
            String[] p = latlng.split(",");
            try {
                double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
                Object[] best = null;
                double bestD = Double.MAX_VALUE;
                for (Object[] c : CITIES) {
                    double d = distance(lat, lng, (Double) c[3], (Double) c[4]);
                    if (d < bestD) { bestD = d; best = c; }
                }
                found.add(best);
            } catch (RuntimeException e) {
                return status("INVALID_REQUEST");
            }
        } else if (address != null && !address.trim().isEmpty()) {
            String text = address.trim().toLowerCase(Locale.ROOT);
            for (Object[] c : CITIES) {
                String name = ((String) c[0]).toLowerCase(Locale.ROOT);
                String full = name + ", " + ((String) c[1]).toLowerCase(Locale.ROOT);
                // Forward lookup is a case-insensitive substring match against "name" or "name,
                // country" that keeps the first five hits in table order, so "united" gives
                // London, New York, Los Angeles, Chicago and Dubai; the real geocoder parses any
                // address, not just these cities.
                if ((name.contains(text) || full.contains(text)) && found.size() < 5) found.add(c);
            }
        } else {
            return status("INVALID_REQUEST");
        }
        if (found.isEmpty()) return status("ZERO_RESULTS");
        JsonObject o = status("OK");
        JsonArray results = o.getAsJsonArray("results");
        for (Object[] c : found) {
            JsonObject r = new JsonObject();
            r.addProperty("formatted_address", c[0] + ", " + c[1]);
            JsonArray comps = new JsonArray();
            comps.add(component((String) c[0], (String) c[0], "locality"));
            comps.add(component((String) c[1], (String) c[2], "country"));
            r.add("address_components", comps);
            JsonObject loc = new JsonObject();
            loc.addProperty("lat", (Double) c[3]);
            loc.addProperty("lng", (Double) c[4]);
            JsonObject geometry = new JsonObject();
            geometry.add("location", loc);
            r.add("geometry", geometry);
            r.addProperty("place_id", "standin-" + ((String) c[2]).toLowerCase(Locale.ROOT) + "-"
                    + ((String) c[0]).toLowerCase(Locale.ROOT).replace(' ', '-'));
            JsonArray types = new JsonArray();
            types.add("locality");
            types.add("political");
            r.add("types", types);
            results.add(r);
        }
        return o;
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("results", new JsonArray());
        return o;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        c.add("types", types);
        return c;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    // ---------------------------------------------------------------- forecast

    /** One computed hour: Fahrenheit, mph, inches/hour, hPa, miles. */
    private static final class Point {
        long time; boolean day;
        double temp, apparent, dew, humidity, pressure, wind, gust, cloud, visibility, ozone, intensity, probability;
        int bearing, uv;
        String type, icon, summary;
    }

    /** {lat},{lng} or {lat},{lng},{unixTime}; null when unreadable. */
    static JsonObject forecast(String spec) {
        double lat, lng;
        long now;
        try {
            String[] p = spec.split(",");
            lat = Double.parseDouble(p[0].trim());
            lng = Double.parseDouble(p[1].trim());
            now = p.length > 2 ? Long.parseLong(p[2].trim()) : System.currentTimeMillis() / 1000L;
        } catch (RuntimeException e) {
            return null;
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
        int offset = (int) Math.round(lng / 15.0);
        JsonObject o = new JsonObject();
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lng);
        // The zone comes from longitude alone in whole hours, with no daylight saving: Paris at
        // 2.35 rounds to offset 0 and gets Etc/GMT, Tokyo at 139.65 rounds to 9 and gets
        // Etc/GMT-9, whose sign follows the Etc convention; the real service names the place's own
        // zone and gives its actual offset.
        o.addProperty("timezone", offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
        o.addProperty("offset", offset);
        // Units are always Fahrenheit, mph, inches per hour, hPa and miles whatever the request
        // asks, and no minutely, alerts or flags blocks are sent, as the real service can send
        // them.
        o.add("currently", hourJson(point(lat, lng, now, offset)));

        JsonArray hours = new JsonArray();
        Map<String, Integer> hourIcons = new HashMap<>();
        String[] hourTop = {"clear-day", "Clear"};
        long hour0 = Math.floorDiv(now, 3600L) * 3600L;
        for (int i = 0; i < 48; i++) {
            Point pt = point(lat, lng, hour0 + i * 3600L, offset);
            hours.add(hourJson(pt));
            tally(hourIcons, pt, hourTop);
        }
        JsonObject hourly = new JsonObject();
        // The hourly and daily summaries are fixed sentences built around the most frequent icon
        // and summary pair, where the real service writes free text.
        hourly.addProperty("summary", hourTop[1] + " throughout the next two days.");
        hourly.addProperty("icon", hourTop[0]);
        hourly.add("data", hours);
        o.add("hourly", hourly);

        JsonArray days = new JsonArray();
        Map<String, Integer> dayIcons = new HashMap<>();
        String[] dayTop = {"clear-day", "Clear"};
        long midnight = Math.floorDiv(now + offset * 3600L, 86400L) * 86400L - offset * 3600L;
        for (int d = 0; d < 8; d++) {
            Point[] h = new Point[36];   // this day's 24 hours and the next morning's 12 (for the low)
            for (int i = 0; i < h.length; i++) h[i] = point(lat, lng, midnight + d * 86400L + i * 3600L, offset);
            JsonObject day = dayJson(lat, lng, midnight + d * 86400L, offset, h);
            days.add(day);
            Point summary = new Point();
            summary.icon = day.get("icon").getAsString();
            summary.summary = day.get("summary").getAsString();
            tally(dayIcons, summary, dayTop);
        }
        JsonObject daily = new JsonObject();
        daily.addProperty("summary", dayTop[1] + " over the coming week.");
        daily.addProperty("icon", dayTop[0]);
        daily.add("data", days);
        o.add("daily", daily);
        return o;
    }

    private static void tally(Map<String, Integer> counts, Point p, String[] top) {
        String key = p.icon + "|" + p.summary;
        int n = counts.merge(key, 1, Integer::sum);
        String topKey = top[0] + "|" + top[1];
        if (n > counts.getOrDefault(topKey, 0)) { top[0] = p.icon; top[1] = p.summary; }
    }

    private static Point point(double lat, double lng, long t, int offset) {
        // Every value is a fixed function of place and time, so the same coordinates and time
        // always give the same numbers, unlike the observed and forecast data of the real service.
        Point p = new Point();
        p.time = t;
        LocalDateTime local = LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.ofHours(offset));
        int doy = local.getDayOfYear();
        double hour = local.getHour() + local.getMinute() / 60.0;
        double hours = t / 3600.0;
        double la = Math.toRadians(lat);

        // cloud cover: smooth travelling waves in place and time
        double c = 0.5 + 0.3 * Math.sin(lat * 0.11 + lng * 0.07 + hours / 17.0)
                + 0.2 * Math.sin(lng * 0.05 - hours / 7.3 + 1.3) + 0.1 * Math.sin(lat * 0.3 + hours / 3.1);
        p.cloud = clamp(c, 0, 1);

        // sun: declination and elevation from local solar time
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + doy) / 365.0));
        double solar = hour - offset + lng / 15.0;
        double ha = Math.toRadians(15.0 * (solar - 12.0));
        double sinElev = Math.sin(la) * Math.sin(decl) + Math.cos(la) * Math.cos(decl) * Math.cos(ha);
        p.day = sinElev > 0;

        // temperature (Celsius first): latitude, season (opposite in the south), daily cycle
        double mean = 27 - 45 * Math.pow(Math.abs(lat) / 90.0, 2);
        double season = 14 * Math.abs(lat) / 90.0 * Math.cos(2 * Math.PI * (doy - 200) / 365.25) * (lat >= 0 ? 1 : -1);
        double daily = 6 * (1 - 0.5 * p.cloud) * Math.cos(2 * Math.PI * (hour - 15) / 24.0);
        double tc = mean + season + daily;
        p.temp = tc * 9 / 5 + 32;

        p.humidity = clamp(0.4 + 0.45 * p.cloud - 0.1 * Math.cos(2 * Math.PI * (hour - 15) / 24.0), 0.05, 1);
        double g = Math.log(p.humidity) + 17.62 * tc / (243.12 + tc);
        p.dew = (243.12 * g / (17.62 - g)) * 9 / 5 + 32;
        p.pressure = 1013 + 8 * Math.sin(lng * 0.02 + hours / 29.0) - 14 * (p.cloud - 0.5);
        p.wind = 3 + 14 * Math.pow(0.5 + 0.5 * Math.sin(lat * 0.05 - lng * 0.03 + hours / 11.0), 3) + 6 * p.cloud;
        p.gust = p.wind * 1.5 + 2;
        p.bearing = (int) Math.floorMod(Math.round(180 + 170 * Math.sin(lng * 0.04 + hours / 23.0)), 360L);
        p.probability = clamp((p.cloud - 0.55) / 0.35, 0, 1);
        p.intensity = p.probability < 0.3 ? 0 : 0.01 + 0.15 * (p.probability - 0.3);
        p.type = p.temp <= 32 ? "snow" : "rain";
        p.uv = (int) Math.round(Math.max(0, sinElev) * 11 * (1 - 0.6 * p.cloud));
        p.visibility = p.probability > 0.5 ? 4 : (p.humidity > 0.88 && p.wind < 6 ? 2 : 10);
        p.ozone = 300 + 40 * Math.abs(Math.sin(la)) + 15 * Math.sin(2 * Math.PI * doy / 365.25);

        if (p.temp <= 50 && p.wind > 3) {
            double v = Math.pow(p.wind, 0.16);
            p.apparent = 35.74 + 0.6215 * p.temp - 35.75 * v + 0.4275 * p.temp * v;
        } else if (p.temp >= 80) {
            p.apparent = 0.5 * (p.temp + 61 + (p.temp - 68) * 1.2 + p.humidity * 100 * 0.094);
            p.apparent = Math.max(p.temp, 0.5 * (p.apparent + p.temp) + (p.humidity - 0.4) * 10);
        } else {
            p.apparent = p.temp;
        }
        describe(p, p.day);
        return p;
    }

    private static void describe(Point p, boolean day) {
        String dn = day ? "day" : "night";
        if (p.probability >= 0.5 && p.intensity > 0) {
            boolean snow = "snow".equals(p.type);
            p.icon = snow ? "snow" : "rain";
            String word = snow ? "Snow" : "Rain";
            p.summary = p.intensity < 0.04 ? "Light " + word : p.intensity > 0.1 ? "Heavy " + word : word;
        } else if (p.wind >= 20) {
            p.icon = "wind"; p.summary = "Windy";
        } else if (p.visibility <= 2) {
            p.icon = "fog"; p.summary = "Foggy";
        } else if (p.cloud < 0.2) {
            p.icon = "clear-" + dn; p.summary = "Clear";
        } else if (p.cloud < 0.5) {
            p.icon = "partly-cloudy-" + dn; p.summary = "Partly Cloudy";
        } else if (p.cloud < 0.8) {
            p.icon = "partly-cloudy-" + dn; p.summary = "Mostly Cloudy";
        } else {
            p.icon = "cloudy"; p.summary = "Overcast";
        }
    }

    private static JsonObject hourJson(Point p) {
        JsonObject o = new JsonObject();
        o.addProperty("time", p.time);
        o.addProperty("summary", p.summary);
        o.addProperty("icon", p.icon);
        o.addProperty("temperature", r2(p.temp));
        o.addProperty("apparentTemperature", r2(p.apparent));
        common(o, p.dew, p.humidity, p.pressure, p.wind, p.gust, p.bearing, p.cloud, p.uv, p.visibility);
        o.addProperty("ozone", r2(p.ozone));
        o.addProperty("precipIntensity", r2(p.intensity));
        o.addProperty("precipProbability", r2(p.probability));
        o.addProperty("precipType", p.type);
        return o;
    }

    private static void common(JsonObject o, double dew, double hum, double pres, double wind, double gust,
                               int bearing, double cloud, int uv, double vis) {
        o.addProperty("dewPoint", r2(dew));
        o.addProperty("humidity", r2(hum));
        o.addProperty("pressure", r2(pres));
        o.addProperty("windSpeed", r2(wind));
        o.addProperty("windGust", r2(gust));
        o.addProperty("windBearing", bearing);
        o.addProperty("cloudCover", r2(cloud));
        o.addProperty("uvIndex", uv);
        o.addProperty("visibility", r2(vis));
    }

    /** h: 36 hours from local midnight (the day and the next morning). */
    private static JsonObject dayJson(double lat, double lng, long midnight, int offset, Point[] h) {
        Point min = h[0], max = h[0], amin = h[0], amax = h[0], high = h[6], low = h[18], wettest = h[0], windiest = h[0];
        double dew = 0, hum = 0, pres = 0, wind = 0, cloud = 0, vis = 0, ozone = 0, intensity = 0;
        int uv = 0;
        for (int i = 0; i < 24; i++) {
            Point p = h[i];
            if (p.temp < min.temp) min = p;
            if (p.temp > max.temp) max = p;
            if (p.apparent < amin.apparent) amin = p;
            if (p.apparent > amax.apparent) amax = p;
            if (i >= 6 && i <= 18 && p.temp > high.temp) high = p;
            if (p.probability > wettest.probability) wettest = p;
            dew += p.dew / 24; hum += p.humidity / 24; pres += p.pressure / 24; wind += p.wind / 24;
            cloud += p.cloud / 24; vis += p.visibility / 24; ozone += p.ozone / 24; intensity += p.intensity / 24;
            if (p.gust > windiest.gust) windiest = p;
            uv = Math.max(uv, p.uv);
        }
        for (int i = 18; i < 36; i++) if (h[i].temp < low.temp) low = h[i];

        LocalDateTime local = LocalDateTime.ofEpochSecond(midnight, 0, ZoneOffset.ofHours(offset));
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + local.getDayOfYear()) / 365.0));
        double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double h0 = Math.toDegrees(Math.acos(clamp(cosH, -1, 1))) / 15.0;   // half day length in hours
        long noon = midnight + Math.round((12 + offset - lng / 15.0) * 3600);
        long sunrise = noon - Math.round(h0 * 3600), sunset = noon + Math.round(h0 * 3600);

        Point d = new Point();
        d.cloud = cloud; d.wind = wind; d.intensity = intensity; d.probability = wettest.probability;
        d.type = wettest.type; d.visibility = vis; d.humidity = hum;
        if (d.intensity <= 0 && d.probability >= 0.5) d.intensity = wettest.intensity;
        describe(d, true);

        JsonObject o = new JsonObject();
        o.addProperty("time", midnight);
        o.addProperty("summary", d.summary);
        o.addProperty("icon", d.icon);
        o.addProperty("sunriseTime", sunrise);
        o.addProperty("sunsetTime", sunset);
        double phase = ((noon - 947182440L) / 86400.0) / 29.530588;
        o.addProperty("moonPhase", r2(phase - Math.floor(phase)));
        o.addProperty("precipIntensity", r2(intensity));
        o.addProperty("precipIntensityMax", r2(wettest.intensity));
        o.addProperty("precipIntensityMaxTime", wettest.time);
        o.addProperty("precipProbability", r2(wettest.probability));
        o.addProperty("precipType", wettest.type);
        o.addProperty("temperatureHigh", r2(high.temp));
        o.addProperty("temperatureHighTime", high.time);
        o.addProperty("temperatureLow", r2(low.temp));
        o.addProperty("temperatureLowTime", low.time);
        o.addProperty("temperatureMin", r2(min.temp));
        o.addProperty("temperatureMinTime", min.time);
        o.addProperty("temperatureMax", r2(max.temp));
        o.addProperty("temperatureMaxTime", max.time);
        o.addProperty("apparentTemperatureHigh", r2(high.apparent));
        o.addProperty("apparentTemperatureHighTime", high.time);
        o.addProperty("apparentTemperatureLow", r2(low.apparent));
        o.addProperty("apparentTemperatureLowTime", low.time);
        o.addProperty("apparentTemperatureMin", r2(amin.apparent));
        o.addProperty("apparentTemperatureMinTime", amin.time);
        o.addProperty("apparentTemperatureMax", r2(amax.apparent));
        o.addProperty("apparentTemperatureMaxTime", amax.time);
        common(o, dew, hum, pres, wind, windiest.gust, h[12].bearing, cloud, uv, vis);
        o.addProperty("windGustTime", windiest.time);
        o.addProperty("uvIndexTime", noon);
        o.addProperty("ozone", r2(ozone));
        return o;
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    private static double r2(double v) { return Math.round(v * 100) / 100.0; }
}
