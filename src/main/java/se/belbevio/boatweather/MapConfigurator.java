/*
 * Configures the Google map for a MapActivity: hybrid tiles, a zoom floor, trimmed UI controls,
 * vertical padding, a custom info window for harbor markers and the activity's positionMarker, and
 * a click handler that zooms in on a tapped harbor. setupMap creates the shared MarkerManager
 * last; the adapter and listener only read it later, when the map calls them for a marker.
 * findHarbor maps a marker back to its HarborItem and returns null until setupMap has run.
 */
package se.belbevio.boatweather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapConfigurator {

    final String className = MapConfigurator.class.getName();
    MapActivity activity;
    GoogleMap map;

    /**
     * Static, so findHarbor and the info window callbacks reach it without an instance; each
     * setupMap call replaces it, and it is null before the first.
     */
    static MarkerManager markerManager;

    public MapConfigurator(MapActivity activity) {
        this.activity = activity;
    }

    public final void setupMap(GoogleMap googleMap) {

        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Only fine location is requested, with request code 1, and only when neither fine nor
        // coarse access is granted; the answer arrives in the activity's permission result
        // callback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        // Stops the user from zooming out past level 4.5.
        map.setMinZoomPreference(4.5f);

        // The built-in my-location layer stays off whatever the permission outcome.
        map.setMyLocationEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Height of the action bar from the theme, 0 if the theme does not define it
        int actionBarHeight = 0;
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        // The same padding goes on top and bottom, so the map's usable centre stays at the
        // screen's vertical centre. Example: an action bar of 168 px and a 300 px dimension give
        // 468 px at each edge.
        int padding = actionBarHeight + activity.getResources().getDimensionPixelSize(R.dimen.weather_details_portrait_height);
        map.setPadding(0, padding, 0, padding);

        this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @SuppressLint("InflateParams")
            @Override
            public View getInfoContents(Marker marker) {
                // Reached only when getInfoWindow returned null for this marker, since the map
                // tries getInfoWindow first.
                View v = null;
                // getHarborForMarker matches by marker id across both small and full markers.
                if(markerManager.getHarborForMarker(marker)!=null || marker.equals(activity.positionMarker)) {
                    // Getting view from the layout file info_window_layout
                    ((Boatweather) activity.getApplicationContext()).getTracker(Boatweather.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Map popup").setAction("Harbor selected").setLabel(marker.getTitle()).build());
                    v = activity.getLayoutInflater().inflate(R.layout.info_window_layout, null);

                    TextView label = (TextView) v.findViewById(R.id.textMapInfoWindowLabel);
                    label.setText(marker.getTitle());
                    if(marker.equals(activity.positionMarker) || activity.infoButtonHidden) {
                        View infoButton = v.findViewById(R.id.buttonInfoWindow);
                        infoButton.setVisibility(View.GONE);
                        View separator = v.findViewById(R.id.viewMapInfoWindowSeparator);
                        separator.setVisibility(View.GONE);
                    } else if (marker.getId() == null) {
                        v = null;
                    }
                }
                return v;

            }

            // A non-null view replaces the whole info window, frame included; null falls back to
            // getInfoContents.
            @Override
            public View getInfoWindow(Marker marker) {
                boolean markerIsHarbour=false;
                View v = null;

                // containsValue scans each map's markers, so the cost grows with the number of
                // drawn markers.
                markerIsHarbour=markerManager.markersByHarbor.containsValue(marker) || markerManager.smallMarkersByHarbor.containsValue(marker);
                if(markerIsHarbour || marker.equals(activity.positionMarker)) {
                    // The map asks for contents only when this returns null, so the event is sent here.
                    ((Boatweather) activity.getApplicationContext()).getTracker(Boatweather.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Map popup").setAction("Harbor selected").setLabel(marker.getTitle()).build());
                    v = activity.getLayoutInflater().inflate(R.layout.info_window_layout, null);

                    TextView label = (TextView) v.findViewById(R.id.textMapInfoWindowLabel);
                    label.setText(marker.getTitle());
                    // The position marker and the infoButtonHidden state both drop the info button
                    // and its separator, leaving only the title.
                    if(marker.equals(activity.positionMarker) || activity.infoButtonHidden) {
                        View infoButton = v.findViewById(R.id.buttonInfoWindow);
                        infoButton.setVisibility(View.GONE);
                        View separator = v.findViewById(R.id.viewMapInfoWindowSeparator);
                        separator.setVisibility(View.GONE);
                    }
                }

                return v;

            }
        });

        // A tap on the info window either hands the position marker to the activity or zooms to
        // the harbor behind the marker.
        this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                HarborItem selectedHarbor;
                if(marker.equals(activity.positionMarker)) {
                    activity.onPositionMarkerSelected();
                } else {
                    LatLng position = marker.getPosition();
                    // Stored before the lookup, so even a marker with no matching harbor becomes
                    // the selected one.
                    MapActivity.selectedMarker = marker;
                    selectedHarbor=MapConfigurator.findHarbor(marker);
                    if (selectedHarbor != null) {
                        ((Boatweather)activity.getApplication()).getTracker(Boatweather.TrackerType.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Map popup").setAction("Zoom to harbour").setLabel(selectedHarbor.name).build());
                        // Jumps without animation to zoom 14.7, centred on the marker's position.
                        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.7f));
                    }
                }
            }
        });

        // Created after the callbacks are registered; they read the static field only when the map
        // invokes them.
        markerManager = new MarkerManager(map);
    }

    /**
     * Returns null before setupMap has run; otherwise delegates to the id scan in MarkerManager.
     */
    public static HarborItem findHarbor(Marker marker) {
        return markerManager == null ? null : markerManager.getHarborForMarker(marker);
    }

}
