/*
 * Stand-in for the two forecast servers that the app fetches from, SMHI's point forecast and
 * met.no's locationforecast, which can't be reached here: the JDK's HTTP server on 127.0.0.1 on a
 * free port. The JVM's proxy setting (http.proxyHost, http.proxyPort) sends the app's requests to
 * it, and it answers by path with an hourly forecast from the current hour, worked out from the
 * position and the hour. SMHI answers only inside its area, else 404.
 */
package forecastserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers with forecasts worked out by formula from the position and the hour, not from a weather
 * model as the real services do. It serves only the two path prefixes below, so other requests
 * sent through the proxy port get the JDK server's own 404.
 */
public final class ForecastServer {

    /**
     * Always 60 hourly steps from the current hour, a shorter reach than the real services, whose
     * steps also widen further ahead.
     */
    static final int HOURS = 60;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final Pattern SMHI_PATH = Pattern.compile(
            "/api/category/pmp2g/version/2/geotype/point/lon/(-?[0-9.]+)/lat/(-?[0-9.]+)/data\\.json");
    private static final Pattern METNO_QUERY = Pattern.compile("lat=(-?[0-9.]+)[;&]lon=(-?[0-9.]+)");

    private final HttpServer server;

    private ForecastServer(HttpServer server) {
        this.server = server;
    }

    public static ForecastServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/category/pmp2g/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Matcher m = SMHI_PATH.matcher(exchange.getRequestURI().getPath());
                if (!m.matches()) {
                    answer(exchange, 404, "text/plain", "Not found");
                    return;
                }
                double lon = Double.parseDouble(m.group(1));
                double lat = Double.parseDouble(m.group(2));
                if (lat < 52 || lat > 72 || lon < 2 || lon > 38) {
                    answer(exchange, 404, "text/plain", "Requested point is out of bounds");
                } else {
                    answer(exchange, 200, "application/json", smhi(lat, lon));
                }
            }
        });
        server.createContext("/weatherapi/locationforecast/1.9/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                Matcher m = METNO_QUERY.matcher(query == null ? "" : query);
                if (m.find()) {
                    answer(exchange, 200, "application/xml", metNo(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
                } else {
                    answer(exchange, 400, "text/plain", "lat and lon are required");
                }
            }
        });
        server.start();
        return new ForecastServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Sends the JVM's plain HTTP requests to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The forecast for one hour at one place. */
    static final class Hour {
        final Instant time;
        final double temperature;
        final double windDirection;
        final double windSpeed;
        final double gust;
        final int cloudCover;
        final int precipitationCategory;
        final double thunderProbability;

        Hour(double lat, double lon, Instant time, int step) {
            this.time = time;
            int hourOfDay = time.atZone(ZoneOffset.UTC).getHour();
            // Made up, not forecast: at 55 N and 15:00 UTC this gives 20 + 4·sin(π/2) = 24 °C.
            temperature = 20 - 0.7 * (lat - 55) + 4 * Math.sin(2 * Math.PI * (hourOfDay - 9) / 24);
            windDirection = ((lon * 10 + lat * 3 + step * 7) % 360 + 360) % 360;
            windSpeed = 5 + 3 * Math.sin(lat + lon + step / 6.0);
            gust = windSpeed * 1.5;
            cloudCover = (int) Math.round(4 + 4 * Math.sin(lon + step / 5.0));
            // Under 6 octas gives 0. Otherwise frost gives 1, under 2 °C gives 2, exactly 6 octas
            // gives 4, and anything else gives 3. For example, 7 octas at 10 °C gives 3, which
            // metNoSymbol turns into Rain.
            precipitationCategory = cloudCover < 6 ? 0 : temperature < 0 ? 1 : temperature < 2 ? 2 : cloudCover == 6 ? 4 : 3;
            thunderProbability = cloudCover >= 7 && temperature > 15 ? 60 : 5;
        }

        String metNoSymbol() {
            if (thunderProbability > 50) {
                return "LightRainThunder";
            }
            switch (precipitationCategory) {
                case 1: return "Snow";
                case 2: return "Sleet";
                case 3: return "Rain";
                case 4: return "Drizzle";
                default: return cloudCover >= 6 ? "Cloud" : cloudCover >= 2 ? "PartlyCloud" : "Sun";
            }
        }
    }

    static List<Hour> forecast(double lat, double lon) {
        Instant start = Instant.now().truncatedTo(ChronoUnit.HOURS);
        List<Hour> hours = new ArrayList<>();
        for (int step = 0; step < HOURS; step++) {
            hours.add(new Hour(lat, lon, start.plus(step, ChronoUnit.HOURS), step));
        }
        return hours;
    }

    static String smhi(double lat, double lon) {
        List<Object> timeSeries = new ArrayList<>();
        List<Hour> hours = forecast(lat, lon);
        for (Hour hour : hours) {
            List<Object> parameters = new ArrayList<>();
            parameters.add(parameter("t", "Cel", hour.temperature));
            parameters.add(parameter("wd", "degree", hour.windDirection));
            parameters.add(parameter("ws", "m/s", hour.windSpeed));
            parameters.add(parameter("gust", "m/s", hour.gust));
            parameters.add(parameter("tstm", "percent", hour.thunderProbability));
            parameters.add(parameter("tcc_mean", "octas", hour.cloudCover));
            parameters.add(parameter("pcat", "category", hour.precipitationCategory));
            parameters.add(parameter("spp", "percent", hour.temperature < 0 ? 100 : 0));
            // The amount grows with cloud cover: at 8 octas it is 0.2·3 = 0.6 kg/m2/h.
            parameters.add(parameter("pmean", "kg/m2/h", hour.precipitationCategory == 0 ? 0 : 0.2 * (hour.cloudCover - 5)));
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("validTime", TIME.format(hour.time));
            step.put("parameters", parameters);
            timeSeries.add(step);
        }
        Map<String, Object> geometry = new LinkedHashMap<>();
        geometry.put("type", "Point");
        geometry.put("coordinates", List.of(List.of(lon, lat)));
        Map<String, Object> forecast = new LinkedHashMap<>();
        forecast.put("referenceTime", TIME.format(hours.get(0).time));
        forecast.put("geometry", geometry);
        forecast.put("timeSeries", timeSeries);
        return new Gson().toJson(forecast);
    }

    private static Map<String, Object> parameter(String name, String unit, double value) {
        Map<String, Object> parameter = new LinkedHashMap<>();
        parameter.put("name", name);
        parameter.put("levelType", "hl");
        parameter.put("level", name.equals("t") ? 2 : 10);
        parameter.put("unit", unit);
        parameter.put("values", List.of(Math.round(value * 10) / 10.0));
        return parameter;
    }

    static String metNo(double lat, double lon) {
        String location = String.format(Locale.US, "<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", lat, lon);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n");
        List<Hour> hours = forecast(lat, lon);
        xml.append("<meta><model name=\"stand-in\" from=\"").append(TIME.format(hours.get(0).time))
                .append("\" to=\"").append(TIME.format(hours.get(hours.size() - 1).time)).append("\"/></meta>\n");
        xml.append("<product class=\"pointData\">\n");
        for (Hour hour : hours) {
            String time = TIME.format(hour.time);
            xml.append("<time datatype=\"forecast\" from=\"").append(time).append("\" to=\"").append(time).append("\">")
                    .append(location)
                    .append(String.format(Locale.US, "<temperature unit=\"celsius\" value=\"%.1f\"/>", hour.temperature))
                    .append(String.format(Locale.US, "<windDirection deg=\"%.1f\"/>", hour.windDirection))
                    .append(String.format(Locale.US, "<windSpeed mps=\"%.1f\"/>", hour.windSpeed))
                    .append(String.format(Locale.US, "<cloudiness percent=\"%.1f\"/>", hour.cloudCover * 12.5))
                    .append("</location></time>\n");
            xml.append("<time datatype=\"forecast\" from=\"").append(TIME.format(hour.time.minus(1, ChronoUnit.HOURS)))
                    .append("\" to=\"").append(time).append("\">").append(location)
                    .append("<symbol id=\"").append(hour.metNoSymbol()).append("\"/>")
                    .append("</location></time>\n");
        }
        return xml.append("</product>\n</weatherdata>\n").toString();
    }
}
