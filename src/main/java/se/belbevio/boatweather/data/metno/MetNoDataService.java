package se.belbevio.boatweather.data.metno;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import se.belbevio.boatweather.data.WeatherData;

/**
 * Fetches and parses the met.no forecast for one position.
 */
public class MetNoDataService {

    public static WeatherData fetchWeatherData(LatLng latLng) throws IOException, ParserConfigurationException, SAXException {
        final String urlString = createURLString(latLng.latitude, latLng.longitude);
        final URL url = new URL(urlString);

        // The HTTP stream is handed to the parser as is, consumed there and closed here.
        try (InputStream stream = readDataFromURL(url)) {
            return MetNoDataParser.parseMetNoXML(stream);
        }
    }

    protected static String createURLString(double latitude, double longitude) {
        // Locale.US keeps a dot as decimal separator, and %f gives six decimals, so 57.7 becomes
        // "57.700000". Latitude comes first in this query.
        return String.format(Locale.US, "http://api.met.no/weatherapi/locationforecast/1.9/?lat=%f;lon=%f", latitude, longitude);
    }

    private static InputStream readDataFromURL(URL url) throws IOException {
        HttpURLConnection urlconnection = (HttpURLConnection)url.openConnection();
        urlconnection.setRequestProperty("Accept-Encoding", "gzip");
        urlconnection.setAllowUserInteraction(false);
        urlconnection.connect();

        // Only a Content-Encoding containing "gzip" is unpacked; with any other Content-Encoding,
        // or none at all, the raw body is read.
        return urlconnection.getContentEncoding() != null
                ? urlconnection.getContentEncoding().contains("gzip")
                ? new GZIPInputStream(urlconnection.getInputStream())
                : urlconnection.getInputStream()
                : urlconnection.getInputStream();
    }
}
