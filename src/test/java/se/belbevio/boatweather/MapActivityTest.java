/*
 * Drives MapActivity end to end under Robolectric. Before each test, AppHarness.start launches the
 * activity against the local forecast server and waits until the map is ready and a temperature is
 * shown. Tests then act as a user would: they move the camera, tap markers and info windows, press
 * buttons and the menu item, and send connectivity broadcasts. They check the resulting markers,
 * camera, dialogs, started intents and analytics log. After each change the main looper is idled,
 * so the posted camera idle and UI work run before the assertions.
 */
package se.belbevio.boatweather;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.belbevio.boatweather.AppHarness.countMarkers;
import static se.belbevio.boatweather.AppHarness.logged;
import static se.belbevio.boatweather.AppHarness.moveCamera;
import static se.belbevio.boatweather.AppHarness.titles;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import se.belbevio.boatweather.data.natureharbors.NatureHarbor;
import se.belbevio.boatweather.data.natureharbors.NatureHarborPositionService;
import se.belbevio.boatweather.util.ConsentPrefs;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * A fresh activity for each test, set by startApp. AppHarness keeps one forecast server across
     * tests and points the proxy setting at it again on each start.
     */
    private MapActivity activity;

    @Before
    public void startApp() throws IOException {
        activity = AppHarness.start();
    }

    /**
     * Checks what setupMap and onMapReady leave behind: the map settings, the fine-location
     * request made during start, and an overview that contains every harbor.
     */
    @Test
    public void startSetsUpTheMapAndShowsEveryHarbor() {
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, activity.map.getMapType());
        assertTrue(activity.map.getUiSettings().isCompassEnabled());
        assertFalse(activity.map.getUiSettings().isRotateGesturesEnabled());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertShowsEveryHarbor();
        assertTrue(countMarkers(activity, true) > 0);

        // A zoom of 2 is asked for but 4.5 results, so the map clamps its zoom at a minimum of
        // 4.5.
        moveCamera(activity, 60, 17, 2f);
        assertEquals(4.5f, activity.map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void overviewButtonShowsEveryHarbor() {
        // Zoom 12 near Sandhamn first hides most harbors, so the overview button has something to
        // undo.
        moveCamera(activity, 59.288, 18.913, 12f);
        activity.findViewById(R.id.imageButtonWeatherZoomToOverview).performClick();
        // The camera move and its idle callback run on the main looper; idling lets them finish
        // before the bounds are read.
        shadowOf(getMainLooper()).idle();
        assertShowsEveryHarbor();
    }

    private void assertShowsEveryHarbor() {
        // Uses the visible region's bounds, so padding and screen size take part in the check;
        // each harbor's name is the failure message.
        LatLngBounds visible = activity.map.getProjection().getVisibleRegion().latLngBounds;
        for (NatureHarbor harbor : NatureHarborPositionService.getNatureHarbors(activity)) {
            assertTrue(harbor.getName(), visible.contains(harbor.getPosition()));
        }
    }

    @Test
    public void harborMarkersFollowZoomAndVisibleRegion() {
        MarkerManager markers = MapConfigurator.markerManager;
        // At start the overview zoom is below 7, so onCameraIdle chose level 2 and small markers
        // exist.
        assertTrue(markers.level2Active);
        assertFalse(markers.smallMarkersByHarbor.isEmpty());

        // Zoom 8 falls in the level 1 band, from 7 to below 9, where no full markers exist.
        moveCamera(activity, 59.3, 18.5, 8f);
        assertFalse(markers.level2Active);
        assertTrue(markers.markersByHarbor.isEmpty());

        // Zoom 10 reaches updateAllMarkers. The small markers were being tracked, so clearMap
        // emptied them. Full markers then appear, titled with name and label, only for harbors in
        // view; Visby is off screen.
        moveCamera(activity, 59.288, 18.913, 10f);
        assertTrue(markers.smallMarkersByHarbor.isEmpty());
        assertTrue(titles(activity).contains("Sandhamn (Guest harbour)"));
        assertTrue(titles(activity).contains("Bullerö (Nature harbour)"));
        assertFalse(titles(activity).contains("Visby (Guest harbour)"));

        // At the same zoom with the camera on Visby, the full markers follow the visible region,
        // and Sandhamn drops out.
        moveCamera(activity, 57.641, 18.288, 10f);
        assertTrue(titles(activity).contains("Visby (Guest harbour)"));
        assertFalse(titles(activity).contains("Sandhamn (Guest harbour)"));

        // Going back below 7 from full markers runs clearHarborMarkers, which clears the full set
        // and updatingAllMarkers, and the level 2 small markers return.
        moveCamera(activity, 60, 17, 5f);
        assertTrue(markers.markersByHarbor.isEmpty());
        assertFalse(markers.updatingAllMarkers);
        assertFalse(markers.smallMarkersByHarbor.isEmpty());
    }

    @Test
    public void tapOnHarborShowsItsInfoWindowAndTapOnTheWindowZoomsToIt() {
        // Zoom 10 gives Sandhamn a full, titled marker to tap.
        moveCamera(activity, 59.288, 18.913, 10f);
        Marker sandhamn = markerTitled("Sandhamn (Guest harbour)");
        View window = tap(sandhamn);
        assertEquals("Sandhamn (Guest harbour)",
                ((TextView) window.findViewById(R.id.textMapInfoWindowLabel)).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.buttonInfoWindow).getVisibility());

        // Clicking the window stores the marker in selectedMarker and zooms to 14.7 on it. It also
        // sends an analytics event whose log line holds the action and the harbor's name.
        window.performClick();
        shadowOf(getMainLooper()).idle();
        assertSame(sandhamn, MapActivity.selectedMarker);
        assertEquals(sandhamn.getPosition(), activity.map.getCameraPosition().target);
        assertEquals(14.7f, activity.map.getCameraPosition().zoom, 0f);
        assertTrue(logged("action=Zoom to harbour", "label=Sandhamn"));

        // With infoButtonHidden set, a newly shown info window hides both its button and the
        // separator.
        activity.infoButtonHidden = true;
        window = tap(sandhamn);
        assertEquals(View.GONE, window.findViewById(R.id.buttonInfoWindow).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.viewMapInfoWindowSeparator).getVisibility());
    }

    @Test
    public void myLocationButtonPlacesPositionMarkerWhoseWindowZoomsToIt() {
        View myLocation = activity.findViewById(R.id.imageButtonWeatherMyLocation);
        // Fine location is granted, so zoomToMyLocation passes the permission check and reaches
        // the provider check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both providers are off, so a dialog appears, and its button starts the location source
        // settings activity.
        myLocation.performClick();
        AlertDialog locationOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.locationOffMessage), shadowOf(locationOff).getMessage());
        locationOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is on but has no fix, and the network provider is still off with no fix either, so
        // only the noLocationYet toast shows.
        myLocation.performClick();
        assertEquals(activity.getString(R.string.noLocationYet), ShadowToast.getTextOfLatestToast());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(58.9);
        location.setLongitude(17.9);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The zoom before the click, kept to check that placing the marker leaves it unchanged.
        float zoom = activity.map.getCameraPosition().zoom;
        myLocation.performClick();
        shadowOf(getMainLooper()).idle();
        Marker position = activity.positionMarker;
        assertEquals("My position", position.getTitle());
        assertEquals(58.9, position.getPosition().latitude, 1e-9);
        assertEquals(position.getPosition(), activity.map.getCameraPosition().target);
        assertEquals(zoom, activity.map.getCameraPosition().zoom, 0f);

        // The position marker's window has no button; clicking the window calls
        // onPositionMarkerSelected.
        View window = tap(position);
        assertEquals(View.GONE, window.findViewById(R.id.buttonInfoWindow).getVisibility());
        window.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(position.getPosition(), activity.map.getCameraPosition().target);
        assertEquals(14.7f, activity.map.getCameraPosition().zoom, 0f);
        // The zoom to 14.7 passes 9, so the idle can clear the map, and clearMap then re-adds the
        // marker as a new object. That is why positionMarker is read again here instead of the
        // earlier reference.
        assertTrue(activity.map.getMarkers().contains(activity.positionMarker));
        assertEquals(position.getPosition(), activity.positionMarker.getPosition());
        assertEquals("My position", activity.positionMarker.getTitle());
    }

    @Test
    public void weatherMenuItemHidesAndShowsPanelWithItsWindArrows() {
        // Wind arrows are the untitled markers, as counted by AppHarness.countMarkers.
        assertTrue(countMarkers(activity, false) > 0);
        View play = activity.findViewById(R.id.buttonWeatherPlayForecast);
        SeekBar seekBar = activity.findViewById(R.id.seekBarWeatherSelectTime);
        // Playback starts first, so the test can show that hiding the panel stops it: two seconds
        // later the seek bar hasn't moved and the play button's tag reads Paused.
        play.performClick();
        shadowOf(getMainLooper()).idle();
        int progress = seekBar.getProgress();
        shadowOf(activity).clickMenuItem(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(progress, seekBar.getProgress());
        assertEquals("Paused", play.getTag());
        assertFalse(activity.windMarkersVisible);
        // Hiding clears every wind arrow, while onCameraIdle redraws the titled harbor markers.
        assertEquals(0, countMarkers(activity, false));
        assertTrue(countMarkers(activity, true) > 0);

        // Showing the panel again brings the arrows back without removing the harbors.
        shadowOf(activity).clickMenuItem(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.windMarkersVisible);
        assertTrue(countMarkers(activity, false) > 0);
        assertTrue(countMarkers(activity, true) > 0);
    }

    @Test
    public void networkLossShowsSettingsDialogOnceAndItsReturnReloadsTheForecast() throws IOException {
        final SeekBar seekBar = activity.findViewById(R.id.seekBarWeatherSelectTime);
        // With the servers unreachable, the forecast request for this camera fails; this disables
        // the seek bar and shows the weather data alert. Waiting for both makes sure the failure
        // is handled before the network is cut.
        AppHarness.makeServersUnreachable();
        moveCamera(activity, 62.5, 17.8, 8f);
        AppHarness.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !seekBar.isEnabled() && activity.getString(R.string.weatherDataAlertTitle).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            }
        });

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network and both the mobile and Wi-Fi entries are all set offline before the
        // broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noNetworkMessage), shadowOf(noNetwork).getMessage());
        // The dialog's button starts the general settings activity.
        noNetwork.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // A second broadcast with the same offline state must not open another dialog, so the
        // latest dialog is still the first one.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertSame(noNetwork, ShadowAlertDialog.getLatestAlertDialog());

        // With the servers reachable and Wi-Fi connected, the broadcast leads to onConnected,
        // which reloads the forecast; the seek bar is enabled once the forecast arrives.
        AppHarness.makeServersReachable();
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return seekBar.isEnabled();
            }
        });
    }

    @Test
    public void consentNoticeShowsUntilDismissed() throws IOException {
        // The notice shows on the first start because no dismissal is stored yet; its button
        // stores one.
        AlertDialog consent = consentDialog();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(ConsentPrefs.shouldShowConsent(activity));

        // Forgetting the shown dialogs lets consentDialog see only the second start's dialogs, and
        // that start must not show the notice.
        ShadowDialog.reset();
        AppHarness.start();
        assertEquals(null, consentDialog());
    }

    private AlertDialog consentDialog() {
        // Matches by message because other alert dialogs may also have been shown. String.valueOf
        // turns a null message into text that never equals the notice.
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && activity.getString(R.string.consentMessage)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void trackersAreMadeOncePerTypeAndSendTheirHitsToTheLog() {
        Boatweather app = (Boatweather) activity.getApplication();
        // getTracker keeps one tracker per type: the same object for the same type and a different
        // one for another type.
        Tracker appTracker = app.getTracker(Boatweather.TrackerType.APP_TRACKER);
        assertSame(appTracker, app.getTracker(Boatweather.TrackerType.APP_TRACKER));
        assertNotSame(appTracker, app.getTracker(Boatweather.TrackerType.GLOBAL_TRACKER));

        // Each tracker's hits appear in the log under Tracker.TAG with that tracker's own id and
        // the event's action.
        app.getTracker(Boatweather.TrackerType.ECOMMERCE_TRACKER).send(
                new HitBuilders.EventBuilder().setCategory("Shop").setAction("Buy").build());
        assertTrue(logged("UA-00000000-2", "action=Buy"));
        appTracker.send(new HitBuilders.EventBuilder().setCategory("Map").setAction("Look").build());
        assertTrue(logged("UA-00000000-1", "action=Look"));
    }

    private Marker markerTitled(String title) {
        // Returns the first marker with exactly this title; a missing one fails the test with that
        // title.
        for (Marker marker : activity.map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("No marker " + title);
    }

    /** A finger's tap on the map view at the marker; returns the info window that it shows. */
    private View tap(Marker marker) {
        ViewGroup mapView = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.fragmentNavigationMap).getView();
        // The projection turns the marker's LatLng into pixels in the map view. The down and up
        // events are sent there 50 ms apart at the same point, as a tap.
        Point at = activity.map.getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // The info window is taken to be the map view's last child, added by the tap.
        return mapView.getChildAt(mapView.getChildCount() - 1);
    }
}
