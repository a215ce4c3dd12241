/*
 * Each Place turns what a test gives it into ready JSON strings at once, and serve only joins
 * them, so the test's setters and the server thread share each Place's fields under that Place's
 * lock, while the map of places is a concurrent map that place() can add to at any time. A known
 * place whose current conditions or pressure were never set also gets a 404, with an empty body.
 * The nearest place is found by the plain straight-line distance in degrees of latitude and
 * longitude, so a point 0.6 degrees north and 0.8 east of a place is exactly 1 away and still
 * matches. On a tie, whichever place the map's iteration reaches later wins.
 */
package stubserver.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.cloud.CloudServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the weather service and the sea-level pressure service that the app's weather
 * parsers and SlfFetcherTask query: a plain HTTP server on this machine (127.0.0.1, a port picked at
 * start), reached through the "weather.server" setting, which holds {@link #server()}. It knows the
 * places a test gives it (key, name, point) with their weather, and answers from them: the place
 * nearest a searched point (within a degree) or of a key, its current conditions, its daily and
 * hourly forecasts (as many as asked and given), and its pressure as XML; anything else is a 404.
 */
public final class WeatherServer {
    private static final Pattern FORECAST = Pattern.compile("/forecasts/v1/(daily|hourly)/(\\d+)(day|hour)/([^/]+)\\.json");

    private final HttpServer http;
    private final Map<String, Place> places = new ConcurrentHashMap<>();

    /** One place and its weather as given: times in seconds since 1970, temperatures in Celsius. */
    public static final class Place {
        final String key, name;
        final double latitude, longitude;
        private String now;
        private Float pressure;
        private final List<String> days = new ArrayList<>();
        private final List<String> hours = new ArrayList<>();

        Place(String key, String name, double latitude, double longitude) {
            this.key = key;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public synchronized Place now(long time, String text, int icon, boolean daytime, float celsius) {
            now = String.format(Locale.ROOT, "{\"LocalObservationDateTime\":\"%s\",\"EpochTime\":%d,\"WeatherText\":\"%s\","
                    + "\"WeatherIcon\":%d,\"IsDayTime\":%b,\"Temperature\":{\"Metric\":{\"Value\":%s,\"Unit\":\"C\"},"
                    + "\"Imperial\":{\"Value\":%s,\"Unit\":\"F\"}}}", iso(time), time, text, icon, daytime, celsius,
                    fahrenheit(celsius));
            return this;
        }

        public synchronized Place day(long time, int dayIcon, int nightIcon, float min, float max, long sunrise, long sunset) {
            days.add(String.format(Locale.ROOT, "{\"Date\":\"%s\",\"EpochDate\":%d,"
                    + "\"Sun\":{\"Rise\":\"%s\",\"EpochRise\":%d,\"Set\":\"%s\",\"EpochSet\":%d},"
                    + "\"Moon\":{\"Rise\":null,\"EpochRise\":null,\"Set\":null,\"EpochSet\":null},"
                    + "\"Temperature\":{\"Minimum\":{\"Value\":%s},\"Maximum\":{\"Value\":%s}},"
                    + "\"Day\":{\"Icon\":%d,\"IconPhrase\":null},\"Night\":{\"Icon\":%d,\"IconPhrase\":null}}",
                    iso(time), time, iso(sunrise), sunrise, iso(sunset), sunset, min, max, dayIcon, nightIcon));
            return this;
        }

        public synchronized Place hour(long time, int icon, boolean daylight, float celsius) {
            hours.add(String.format(Locale.ROOT, "{\"DateTime\":\"%s\",\"EpochDateTime\":%d,\"WeatherIcon\":%d,"
                    + "\"IconPhrase\":null,\"IsDaylight\":%b,\"Temperature\":{\"Value\":%s}}", iso(time), time, icon, daylight,
                    celsius));
            return this;
        }

        /** The sea-level pressure in hPa. */
        public synchronized Place pressure(float hectopascals) {
            pressure = hectopascals;
            return this;
        }

        private String json() {
            return String.format(Locale.ROOT, "{\"Key\":\"%s\",\"Type\":\"City\",\"Rank\":10,\"EnglishName\":\"%s\","
                    + "\"LocalizedName\":\"%s\"}", key, name, name);
        }
    }

    private WeatherServer(HttpServer http) {
        this.http = http;
    }

    /** Binds 127.0.0.1 on a free port; it knows no place yet. */
    public static WeatherServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        WeatherServer server = new WeatherServer(http);
        http.createContext("/", server::serve);
        http.start();
        return server;
    }

    /** The value for the "weather.server" setting: "http://127.0.0.1:PORT". */
    public String server() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A place the server knows from now on, to give its weather to. */
    public Place place(String key, String name, double latitude, double longitude) {
        Place place = new Place(key, name, latitude, longitude);
        places.put(key, place);
        return place;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String q = CloudServer.parseQuery(exchange.getRequestURI().getRawQuery()).get("q");
        String body = null;
        Matcher forecast = FORECAST.matcher(path);
        if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            Place place = nearest(q);
            body = place == null ? null : place.json();
        } else if (path.startsWith("/locations/v1/") && places.containsKey(key(path, "/locations/v1/"))) {
            body = places.get(key(path, "/locations/v1/")).json();
        } else if (path.startsWith("/currentconditions/v1/") && places.containsKey(key(path, "/currentconditions/v1/"))) {
            Place place = places.get(key(path, "/currentconditions/v1/"));
            synchronized (place) {
                body = place.now == null ? null : "[" + place.now + "]";
            }
        } else if (forecast.matches() && places.containsKey(forecast.group(4))) {
            Place place = places.get(forecast.group(4));
            synchronized (place) {
                boolean daily = forecast.group(1).equals("daily");
                List<String> items = daily ? place.days : place.hours;
                String list = "[" + String.join(",", items.subList(0, Math.min(items.size(), Integer.parseInt(forecast.group(2))))) + "]";
                body = daily ? "{\"Headline\":{},\"DailyForecasts\":" + list + "}" : list;
            }
        } else if (path.equals("/premium/v1/weather.ashx")) {
            Place place = nearest(q);
            if (place != null) {
                synchronized (place) {
                    body = place.pressure == null ? null : String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<data><request><type>LatLon</type><query>%s</query></request><current_condition><pressure>%d"
                            + "</pressure></current_condition><nearest_area><areaName>%s</areaName></nearest_area></data>",
                            q, Math.round(place.pressure), place.name);
                }
            }
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ashx") ? "text/xml" : "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    /** The place nearest "lat,lon", within a degree; null for none. */
    private Place nearest(String point) {
        String[] parts = point == null ? new String[0] : point.split(",");
        if (parts.length != 2) {
            return null;
        }
        double lat = Double.parseDouble(parts[0].trim()), lon = Double.parseDouble(parts[1].trim());
        Place best = null;
        double bestDistance = 1;
        for (Place place : places.values()) {
            double distance = Math.hypot(place.latitude - lat, place.longitude - lon);
            if (distance <= bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static String key(String path, String prefix) {
        return path.substring(prefix.length()).replaceAll("\\.json$", "");
    }

    private static String iso(long seconds) {
        return Instant.ofEpochSecond(seconds).atOffset(ZoneOffset.UTC).toString();
    }

    private static String fahrenheit(float celsius) {
        return String.format(Locale.ROOT, "%.1f", celsius * 9 / 5 + 32);
    }
}
