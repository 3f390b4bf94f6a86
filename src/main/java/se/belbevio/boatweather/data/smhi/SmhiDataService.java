/*
 * Downloads an SMHI point forecast as JSON and converts it into WeatherData. fetchWeatherData
 * builds the URL and opens the HTTP stream through readDataFromURL. Gson maps the stream onto
 * SmhiWeatherData and its nested classes, and the reader is then closed. toWeatherData then turns
 * each time step's named parameters into one WeatherDataForTime.
 */
package se.belbevio.boatweather.data.smhi;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import se.belbevio.boatweather.data.WeatherData;
import se.belbevio.boatweather.data.WeatherDataForTime;

public class SmhiDataService {

    /**
     * Passed to WeatherData; true because a separate gust parameter is read from the response.
     */
    private static final boolean hasGust = true;

    public static WeatherData fetchWeatherData(LatLng latLng) throws IOException {
        final String urlString = createURLString(latLng.latitude, latLng.longitude);
        final URL url = new URL(urlString);


        // Build the JSON parser from the settings of a default builder
        final Gson gson = new GsonBuilder().create();

        // The reader is consumed and closed here.
        final SmhiWeatherData smhiData;
        try (InputStreamReader streamReader = readDataFromURL(url)) {
            smhiData = gson.fromJson(streamReader, SmhiWeatherData.class);
        }

        return toWeatherData(smhiData);
    }

    private static WeatherData toWeatherData(SmhiWeatherData smhiData) {
        List<WeatherDataForTime> timeSeries = toTimeSeries(smhiData.getTimeSeries());
        String referenceTime = smhiData.getReferenceTime();
        // The first coordinate pair is read as [longitude, latitude], so index 0 is longitude and
        // index 1 latitude; both become strings.
        String lng = smhiData.getGeometry().getCoordinates().get(0).get(0).toString();
        String lat = smhiData.getGeometry().getCoordinates().get(0).get(1).toString();
        return new WeatherData(UUID.randomUUID(), lat, lng, referenceTime, timeSeries, hasGust);
    }

    private static List<WeatherDataForTime> toTimeSeries(List<SmhiWeatherDataForTime> timeSeries) {
        ArrayList<WeatherDataForTime> result = new ArrayList<>();
        // Produces one WeatherDataForTime per time step, in response order.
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
            for (SmhiWeatherDataParameter smhiWeatherDataParameter : parameters) {
                final String parameterName = smhiWeatherDataParameter.getName();
                // Only the first value of each parameter is used; names are matched exactly, and
                // unrecognised names are ignored.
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
            WeatherDataForTime dataForTime = new WeatherDataForTime(validTime, t, wd, ws, gust, tstm, tcc_mean, pcat, spp, pmean);
            result.add(dataForTime);
        }
        return result;
    }

    protected static String createURLString(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so 18.07
        // becomes 18.070000; longitude precedes latitude in this path.
        return String.format(Locale.US, "http://opendata-download-metfcst.smhi.se/api/category/pmp2g/version/2/geotype/point/lon/%f/lat/%f/data.json", longitude, latitude);
    }

    private static InputStreamReader readDataFromURL(URL url) throws IOException {
        HttpURLConnection urlconnection = (HttpURLConnection)url.openConnection();
        urlconnection.setRequestProperty("Accept-Encoding", "gzip");
        urlconnection.setAllowUserInteraction(false);
        urlconnection.connect();

        // Only a Content-Encoding containing "gzip" is unpacked; with any other Content-Encoding,
        // or none at all, the raw body is read.
        final InputStream inputStream = urlconnection.getContentEncoding() != null
                ? urlconnection.getContentEncoding().contains("gzip")
                ? new GZIPInputStream(urlconnection.getInputStream())
                : urlconnection.getInputStream()
                : urlconnection.getInputStream();


        // No charset is given, so the platform default charset decodes the JSON.
        return new InputStreamReader(inputStream);
    }
}
