/*
 * Runs the app's one screen. Once the map fragment reports ready, the map is configured, harbor
 * markers are built through the shared MapConfigurator.markerManager, and the camera jumps to an
 * overview of all harbors. From then on each camera idle picks the harbor marker level by zoom and
 * hands the camera position to the weather fragment, which reaches back here through the
 * WeatherControlListener methods. A connectivity receiver registered in onCreate keeps the
 * connected flag current, reloads the weather on reconnection and shows a settings dialog when the
 * connection is lost.
 */
package se.belbevio.boatweather;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.EnumMap;
import java.util.Map;

import se.belbevio.boatweather.common.ConnectionListener;
import se.belbevio.boatweather.common.NetworkStatusListener;
import se.belbevio.boatweather.common.OpenLocationSettingsListener;
import se.belbevio.boatweather.common.OpenSettingsListener;
import se.belbevio.boatweather.common.SystemServices;
import se.belbevio.boatweather.data.natureharbors.HarborType;
import se.belbevio.boatweather.data.natureharbors.NatureHarbor;
import se.belbevio.boatweather.data.natureharbors.NatureHarborPositionService;
import se.belbevio.boatweather.forecast.WeatherFragment;
import se.belbevio.boatweather.util.ConsentPrefs;

/**
 * The app's start: the map with the harbors, the weather panel below it, and the system parts
 * (location, network, consent) that they need.
 */
public class MapActivity extends Activity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
        WeatherFragment.WeatherControlListener, ConnectionListener {

    /** The marker whose info window was tapped last. */
    public static Marker selectedMarker;

    /** Room around the harbors in the overview, in pixels, so that no marker sits on the edge. */
    private static final int OVERVIEW_PADDING = 48;

    /**
     * Null until onMapReady. mapReady turns true in that same callback, so code that may run
     * earlier checks the flag first, as onConnected does.
     */
    public GoogleMap map;
    public boolean mapReady = false;
    public ActionBar actionBar;
    /**
     * The current "My position" marker, or null before the first fix. clearMap replaces it with a
     * new Marker object after clearing the map, so no older reference to it stays valid.
     */
    public Marker positionMarker;
    /**
     * When true, harbor info windows hide their button and separator, as the tests check.
     */
    public boolean infoButtonHidden = false;
    /**
     * False while the weather panel is hidden. onWeatherVisibilityChanged sets it before the
     * markers are redrawn.
     */
    public boolean windMarkersVisible = true;

    private WeatherFragment weatherFragment;
    private SystemServices systemServices;
    private NetworkStatusListener networkStatusListener;
    /**
     * Cached connection state. It is seeded from the active network in onCreate, kept up to date
     * by onConnected and onDisconnected, and returned to the network listener by isConnected.
     */
    private boolean connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        actionBar = getActionBar();
        weatherFragment = (WeatherFragment) getFragmentManager().findFragmentById(R.id.fragmentWeather);

        systemServices = new SystemServices(this);
        // No active network (null info) counts as offline, so a start without any network begins
        // disconnected.
        NetworkInfo network = systemServices.connectivityManager.getActiveNetworkInfo();
        connected = network != null && network.isConnected();
        networkStatusListener = new NetworkStatusListener(this);
        // The receiver reports through ConnectionListener. It stays registered for the activity's
        // whole life and is unregistered in onDestroy.
        registerReceiver(networkStatusListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The notice shows on each start until its button is pressed. dismissConsent makes
        // shouldShowConsent return false from then on, as MapActivityTest checks.
        if (ConsentPrefs.shouldShowConsent(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.consentMessage)
                    .setPositiveButton(R.string.alertNeutralButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConsentPrefs.dismissConsent(MapActivity.this);
                        }
                    })
                    .show();
        }

        ((MapFragment) getFragmentManager().findFragmentById(R.id.fragmentNavigationMap)).getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. Android reports a leaked receiver if the
        // activity is destroyed while it is still registered.
        unregisterReceiver(networkStatusListener);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Map type, gestures and the other map settings come from MapConfigurator. The tests check
        // for a hybrid map with the compass on and rotation off.
        new MapConfigurator(this).setupMap(map);

        // The labels are the string resources whose names NatureHarbor holds.
        Map<HarborType, String> labels = new EnumMap<>(HarborType.class);
        // Each label is put in parentheses after a harbor's name in its marker title, so with the
        // English strings a GASTHAMN harbor gets a title like "Sandhamn (Guest harbour)".
        labels.put(HarborType.NATURHAMN, stringNamed(NatureHarbor.NATURE_HARBOR));
        labels.put(HarborType.BADPLATS, stringNamed(NatureHarbor.BEACH));
        labels.put(HarborType.GASTHAMN, stringNamed(NatureHarbor.MARINA));
        MapConfigurator.markerManager.addHarbors(NatureHarborPositionService.getNatureHarbors(this), labels);

        // The listener is set before zoomToOverview, so the overview's camera move ends in
        // onCameraIdle and draws the first harbor markers. mapReady also turns true here, which
        // lets onConnected use the map from now on.
        map.setOnCameraIdleListener(this);
        mapReady = true;
        zoomToOverview();
    }

    /**
     * Resolves a string resource by its name at run time. A name with no such resource gives id 0,
     * and getString then throws Resources.NotFoundException.
     */
    private String stringNamed(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }

    /**
     * Harbor markers by zoom: level 2 below 7, level 1 below 9, all harbors from 9 on. Then the
     * weather panel gets the camera position.
     */
    @Override
    public void onCameraIdle() {
        CameraPosition position = map.getCameraPosition();
        MarkerManager markerManager = MapConfigurator.markerManager;
        // Example: going from zoom 10 to 8, the full markers are being tracked, so the map is
        // cleared and that tracking is reset before level 1 is drawn. Going from 8 back to 10, the
        // small markers are tracked, so clearMap runs before updateAllMarkers.
        if (position.zoom < 9 && markerManager.updatingAllMarkers) {
            clearHarborMarkers();
        }
        // The arguments false and true pick level 2 and level 1. The tests see level2Active true
        // only below zoom 7.
        if (position.zoom < 7) {
            markerManager.updateMarkersLevel(false);
        } else if (position.zoom < 9) {
            markerManager.updateMarkersLevel(true);
        } else {
            if (markerManager.updatingSmallMarkers) {
                clearMap();
            }
            markerManager.updateAllMarkers();
        }
        // Runs on every idle whatever the zoom, and only after the markers are settled.
        weatherFragment.onCameraMove(position);
    }

    /** Clears the map and the tracking of both marker sets. */
    private void clearHarborMarkers() {
        clearMap();
        MapConfigurator.markerManager.updatingAllMarkers = false;
    }

    /** Clears the map through the marker manager, then puts a shown position marker back. */
    private void clearMap() {
        // clearMarkers empties the whole map, the position marker included (MarkerRulesTest finds
        // no markers left afterwards). So that marker is rebuilt from the old object's position
        // and title, and the field is replaced with the new Marker.
        MapConfigurator.markerManager.clearMarkers();
        if (positionMarker != null) {
            positionMarker = map.addMarker(new MarkerOptions().position(positionMarker.getPosition()).title(positionMarker.getTitle()));
        }
    }

    @Override
    public void zoomToOverview() {
        // With no harbors, the builder has nothing to include and build() throws
        // IllegalStateException. The padding keeps edge markers off the screen border.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (NatureHarbor harbor : NatureHarborPositionService.getNatureHarbors(this)) {
            bounds.include(harbor.getPosition());
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), OVERVIEW_PADDING));
    }

    @Override
    public void zoomToMyLocation() {
        // Fine location is requested only when neither fine nor coarse location is granted. This
        // click then ends, so placing the marker needs a later call made with the permission
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        LocationManager locationManager = systemServices.locationManager;
        // When both providers are off, the dialog's button opens the location source settings and
        // no marker is placed.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.locationOffMessage)
                    .setPositiveButton(R.string.settingsButton, new OpenLocationSettingsListener(systemServices))
                    .show();
            return;
        }
        // The GPS fix is preferred and the network provider's last fix is the fallback. Both are
        // cached fixes, not fresh readings, and each is null until its provider has one.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            Toast.makeText(this, R.string.noLocationYet, Toast.LENGTH_LONG).show();
            return;
        }
        // Removing the old marker first keeps a single position marker on the map.
        if (positionMarker != null) {
            positionMarker.remove();
        }
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        positionMarker = map.addMarker(new MarkerOptions().position(position).title(getString(R.string.myPosition)));
        // Only the camera target moves; the current zoom is kept, as the test checks.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
    }

    /** The position marker's info window was tapped: zoom in on it as on a harbor. */
    public void onPositionMarkerSelected() {
        // Uses the same 14.7 zoom as a tapped harbor's info window. positionMarker must be
        // non-null here. The camera idle that follows at that zoom shows all harbor markers, which
        // can clear the map and re-add the position marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(positionMarker.getPosition(), 14.7f));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // There is a single item, always shown in the action bar; onOptionsItemSelected ignores
        // which item it gets for that reason.
        menu.add(R.string.menuWeather).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /** The one menu item hides or shows the weather panel. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The toggle is based on the fragment's current hidden state, so repeated taps alternate
        // between hiding and showing.
        if (weatherFragment.isHidden()) {
            transaction.show(weatherFragment);
        } else {
            transaction.hide(weatherFragment);
        }
        transaction.commit();
        return true;
    }

    /**
     * Called by the weather panel when it is hidden or shown. The wind arrows follow the panel;
     * the harbors are drawn again either way.
     */
    public void onWeatherVisibilityChanged() {
        // Set before the redraw, so anything reading it during onCameraIdle already sees the
        // panel's new state. Only hiding clears the map, which removes the wind arrows along with
        // the harbors (MapActivityTest finds no untitled markers afterwards). Showing only runs
        // onCameraIdle again.
        windMarkersVisible = !weatherFragment.isHidden();
        if (!windMarkersVisible) {
            clearHarborMarkers();
        }
        onCameraIdle();
    }

    @Override
    public boolean isConnected() {
        // NetworkStatusListener reads this to tell a real change from a repeated broadcast. In
        // MarkerRulesTest, two identical offline broadcasts give only one onDisconnected.
        return connected;
    }

    @Override
    public void onConnected() {
        // The flag is set first, then the forecast reloads for the current camera. Before
        // onMapReady the map is still null, which is why mapReady guards the reload.
        connected = true;
        if (mapReady) {
            weatherFragment.onCameraMove(map.getCameraPosition());
        }
    }

    @Override
    public void onDisconnected() {
        connected = false;
        // Each call shows a new dialog, and its button opens the general settings. In
        // MapActivityTest, a second broadcast with the same offline state shows no second dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.noNetworkMessage)
                .setPositiveButton(R.string.settingsButton, new OpenSettingsListener(systemServices))
                .show();
    }
}
