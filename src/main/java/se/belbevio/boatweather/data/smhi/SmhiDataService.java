package se.belbevio.boatweather.data.smhi;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.a_2;
import com.google.gson.b.a;
import com.google.gson.f;
import com.google.gson.g;
import com.google.gson.v;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import se.belbevio.boatweather.data.WeatherData;
import se.belbevio.boatweather.data.WeatherDataForTime;

/**
 * Fetches the SMHI point forecast and converts it into WeatherData.
 */
public class SmhiDataService {

    /**
     * Every WeatherData built here carries true; gust is read from its own parameter.
     */
    private static final boolean hasGust = true;

    public static WeatherData fetchWeatherData(LatLng latLng) throws IOException {
        final String urlString = createURLString(latLng.latitude, latLng.longitude);
        final URL url = new URL(urlString);


        final InputStreamReader streamReader = readDataFromURL(url);

        // Build the JSON parser from the settings of a default builder
        final g gsonBuilder = new g();

        // The order of this list is kept as built: the entries of e reversed, then those of f,
        // then any date entries appended below.
        final List factories = new ArrayList<>();
        factories.addAll(gsonBuilder.e);
        Collections.reverse(factories);
        factories.addAll(gsonBuilder.f);

        final String datePattern = gsonBuilder.h;
        final int dateStyle = gsonBuilder.i;
        final int timeStyle = gsonBuilder.j;


        // A pattern of only whitespace counts as absent.
        final boolean createDateTypeAdapter = (datePattern != null && !"".equals(datePattern.trim()));
        // Needs both styles set away from DateFormat.DEFAULT; one non-default style alone adds
        // nothing.
        final boolean createDefaultDateTypeAdapter = (dateStyle != DateFormat.DEFAULT && timeStyle != DateFormat.DEFAULT);

        // A pattern takes precedence, and the style pair is used only without one. The same value
        // is registered for Date, Timestamp and java.sql.Date.
        if (createDateTypeAdapter) {

            final a_2 dateTypeAdapter = new a_2(datePattern);
            factories.add(v.a(
                    a.a(Date.class),
                    dateTypeAdapter
            ));
            factories.add(v.a(
                    a.a(Timestamp.class),
                    dateTypeAdapter
            ));
            factories.add(v.a(
                    a.a(java.sql.Date.class),
                    dateTypeAdapter
            ));

        } else if (createDefaultDateTypeAdapter) {

            final a_2 dateTypeAdapter = new a_2(dateStyle, timeStyle);
            factories.add(v.a(
                    a.a(Date.class),
                    dateTypeAdapter
            ));

            factories.add(v.a(
                    a.a(Timestamp.class),
                    dateTypeAdapter
            ));

            factories.add(v.a(
                    a.a(java.sql.Date.class),
                    dateTypeAdapter
            ));
        }

        // The factory list built above goes in last; the other values come from the builder
        // unchanged.
        final f gson = new f(
                gsonBuilder.a,
                gsonBuilder.c,
                gsonBuilder.d_3,
                gsonBuilder.g,
                gsonBuilder.k,
                gsonBuilder.o,
                gsonBuilder.m,
                gsonBuilder.n,
                gsonBuilder.l,
                gsonBuilder.b,
                factories
        );

        // The reader is consumed here.
        final SmhiWeatherData smhiData = gson.a(streamReader, SmhiWeatherData.class);

        return toWeatherData(smhiData);
    }

    /**
     * Position comes from the first coordinate pair, with longitude at index 0 and latitude at
     * index 1, both kept as strings.
     */
    private static WeatherData toWeatherData(SmhiWeatherData smhiData) {
        List<WeatherDataForTime> timeSeries = toTimeSeries(smhiData.getTimeSeries());
        String referenceTime = smhiData.getReferenceTime();
        String lng = smhiData.getGeometry().getCoordinates().get(0).get(0).toString();
        String lat = smhiData.getGeometry().getCoordinates().get(0).get(1).toString();
        final WeatherData weatherData = new WeatherData(UUID.randomUUID(), lat, lng, referenceTime, timeSeries, hasGust);

        return weatherData;
    }

    /**
     * One entry per time step, in response order.
     */
    private static List<WeatherDataForTime> toTimeSeries(List<SmhiWeatherDataForTime> timeSeries) {
        ArrayList<WeatherDataForTime> result = new ArrayList<>();
        for (SmhiWeatherDataForTime timeToParse : timeSeries) {
            final String validTime = timeToParse.getValidTime();
            // Parameters missing from the response stay 0.
            float t = 0.0f;
            float wd = 0.0f;
            float ws = 0.0f;
            float gust = 0.0f;
            float tstm = 0.0f;
            float tcc_mean = 0.0f;
            float pcat = 0.0f;
            float spp = 0.0f;
            float pmean = 0.0f;
            final List<SmhiWeatherDataParameter> parameters = timeToParse.getParameters();
            // Unknown parameter names are ignored; if a name repeats, its last occurrence wins.
            for (SmhiWeatherDataParameter smhiWeatherDataParameter : parameters) {
                final String parameterName = smhiWeatherDataParameter.getName();
                // Only the first value counts. An empty list throws IndexOutOfBoundsException, and
                // a null value fails on unboxing.
                final Float value = smhiWeatherDataParameter.getValues().get(0);
                if(parameterName.equals("t")) t = value;
                if(parameterName.equals("wd")) wd = value;
                if(parameterName.equals("ws")) ws = value;
                if(parameterName.equals("gust")) gust = value;
                if(parameterName.equals("tstm")) tstm = value;
                if(parameterName.equals("tcc_mean")) tcc_mean = value;
                if(parameterName.equals("pcat")) pcat = value;
                if(parameterName.equals("spp")) spp = value;
                if(parameterName.equals("pmean")) pmean = value;
            }
            // Argument order must match the WeatherDataForTime constructor; MetNoDataParser fills
            // the same slots.
            WeatherDataForTime wd_ = new WeatherDataForTime(validTime, t, wd, ws, gust, tstm, tcc_mean, pcat, spp, pmean);
            result.add(wd_);
        }
        return result;
    }

    protected static String createURLString(double latitude, double longitude) {
        // Longitude precedes latitude in this path. Locale.US keeps a dot as decimal separator,
        // and %f gives six decimals.
        return String.format(Locale.US, "http://opendata-download-metfcst.smhi.se/api/category/pmp2g/version/2/geotype/point/lon/%f/lat/%f/data.json", longitude, latitude);
    }

    private static InputStreamReader readDataFromURL(URL url) throws IOException {
        HttpURLConnection urlconnection = (HttpURLConnection)url.openConnection();
        urlconnection.setRequestProperty("Accept-Encoding", "gzip");
        urlconnection.setAllowUserInteraction(false);
        urlconnection.connect();

        // Only a Content-Encoding containing "gzip" is unpacked; with no Content-Encoding header
        // at all, the raw body is read.
        final InputStream inputStream = urlconnection.getContentEncoding() != null
                ? urlconnection.getContentEncoding().toString().contains("gzip")
                ? new GZIPInputStream(urlconnection.getInputStream())
                : null
                : urlconnection.getInputStream();


        // No charset is given, so the platform default decodes the body.
        final InputStreamReader streamReader = new InputStreamReader(inputStream);
        return streamReader;
    }
}
