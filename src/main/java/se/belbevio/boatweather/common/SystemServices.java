package se.belbevio.boatweather.common;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

/**
 * Convenience class to easy handling of system services, only one reference needed to
 * the application context and to all the services available.
 */
public final class SystemServices {
	public Context context;
	public LocationManager locationManager;
	public ConnectivityManager connectivityManager;

	/**
	 * Both services are looked up once from the given context. Either field is null if the
	 * platform returns no service.
	 */
	public SystemServices(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
