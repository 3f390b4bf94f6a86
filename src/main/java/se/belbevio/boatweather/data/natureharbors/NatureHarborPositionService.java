/*
 * Serves the harbor list bundled as an app asset. On its first call, getNatureHarbors parses
 * nature_harbors.json with Gson and keeps the result in a static field for later calls.
 * findHarborForUUID scans that cached list, and customNatureHarbor builds a user-defined harbor
 * that is not added to it.
 */
package se.belbevio.boatweather.data.natureharbors;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.NoSuchElementException;

public class NatureHarborPositionService {

    private static final String NATURE_HARBORS_JSON = "nature_harbors.json";
    private static NatureHarbors natureHarbors = null;
    private static final String TAG = NatureHarborPositionService.class.getName();

    public static List<NatureHarbor> getNatureHarbors(Context context) {
        // The assignment inside the conditional fills the cache only on the first call; later
        // calls return the same list.
        return (natureHarbors != null ? natureHarbors : (natureHarbors = loadJSONFromFile(context))).getNatureHarbors();
    }

    private static NatureHarbors loadJSONFromFile(Context context) {
        try {
            long t0 = System.nanoTime();
            // The asset is opened from the app's assets and decoded as UTF-8.
            InputStream is = context.getAssets().open(NATURE_HARBORS_JSON);
            Charset utf8 = Charset.forName("UTF-8");
            InputStreamReader streamReader = new InputStreamReader(is, utf8);
            Gson gson = new Gson();
            NatureHarbors m = gson.fromJson(streamReader, NatureHarbors.class);
            try {
                is.close();
            } catch (Exception ignore) {}

            long delta = System.nanoTime() - t0;
            // Logs the load time in nanoseconds.
            Log.d(TAG, "loadJSONFromFile: " + delta);
            return m;

        } catch (IOException ex) {
            ex.printStackTrace();
            // Read failures surface as an unchecked RuntimeException wrapping the IOException.
            throw new RuntimeException("Unable to read JSON file", ex);
        }
    }

    public static NatureHarbor findHarborForUUID(String specificUUID, Context context){
        // Linear scan; a UUID that no harbor has, including null, ends in NoSuchElementException.
        for(NatureHarbor natureHarbor: getNatureHarbors(context)){
            if(natureHarbor.hasUUID(specificUUID)){
                return natureHarbor;
            }
        }
        throw new NoSuchElementException("Could not find NatureHarbor! No NatureHarbor with UUID " + specificUUID + ".");
    }

    public static NatureHarbor customNatureHarbor(String name, double lat, double lng) {
        // The label Naturhamn makes isNatureHarbor true; coordinates are narrowed to float, and
        // country and region are empty.
        return new NatureHarbor(name, "", "", "Naturhamn", (float)lng, (float)lat);
    }
}
