/*
 * Returns a forecast for a position, serving it from an in-memory cache when possible. The cache
 * maps a square reaching 0.06 degrees to each side of a requested point to that point's forecast,
 * and it is scanned linearly. The first square that contains the position and holds data no older
 * than 30 minutes wins. On a miss, data is generated or fetched and then stored under a new
 * square.
 */
package se.belbevio.boatweather.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import se.belbevio.boatweather.data.metno.MetNoDataService;
import se.belbevio.boatweather.data.smhi.SmhiDataService;

/**
 * Weather data service, is responsible for caching and getting data from the correct endpoint.
 */
public class WeatherDataService {
	private final static ConcurrentHashMap<LatLngBounds, WeatherData> data = new ConcurrentHashMap<LatLngBounds, WeatherData>();
	private static final double CACHE_GRID_SIZE_LAT = 0.06;
	private static final double CACHE_GRID_SIZE_LNG = 0.06;
	private static int CACHE_MAX_MINUTES = 30;
	
	public synchronized static  WeatherData getWeatherData(LatLng latLng, boolean forceUseOfGeneratedData) throws IOException, ParserConfigurationException, SAXException {
		// Casting to AbstractMap makes the call compile against the Set-returning keySet
		// signature.
		for (LatLngBounds bounds : ((AbstractMap<LatLngBounds, WeatherData>) data).keySet()) {
			WeatherData wData = data.get(bounds);
			if (bounds.contains(latLng) && !wData.isStale(CACHE_MAX_MINUTES)) {
				return wData;
			}  
		}	
			

		
		WeatherData newWData = null;
		if (forceUseOfGeneratedData) {
			newWData = WeatherDataGenerator.generateTestData(36, latLng.latitude, latLng.longitude);
		} else {
			// If SmhiDataService throws anything, MetNoDataService is tried instead, and its own
			// exceptions reach the caller.
			try {
				newWData = SmhiDataService.fetchWeatherData(latLng);
			} catch (Exception e) {
				newWData = MetNoDataService.fetchWeatherData(latLng);
			}
		}
		
		
		LatLng topLeft = new LatLng(latLng.latitude - CACHE_GRID_SIZE_LAT,  latLng.longitude - CACHE_GRID_SIZE_LNG);
		LatLng bottomRight =  new LatLng(latLng.latitude + CACHE_GRID_SIZE_LAT,  latLng.longitude + CACHE_GRID_SIZE_LNG);
		LatLngBounds bounds = new LatLngBounds(topLeft, bottomRight);
		
		// Squares for nearby points can overlap; the lookup returns whichever fresh match it meets
		// first.
		data.put(bounds, newWData);
		return newWData;

	}

	/**
	 * Applies the same test as the lookup in getWeatherData but never fetches, and unlike
	 * getWeatherData it takes no lock.
	 */
	public static boolean isCached(LatLng position) {
		for (LatLngBounds bounds : ((AbstractMap<LatLngBounds, WeatherData>) data).keySet()) {
			WeatherData wData = data.get(bounds);
			if (bounds.contains(position) && !wData.isStale(CACHE_MAX_MINUTES)) {
				return true;
			}  
		}
		return false;
	}
}
