package se.belbevio.boatweather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import forecastserver.ForecastServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a user does: the forecast servers' stand-in behind the proxy setting, then
 * MapActivity, until its map and first forecast are shown.
 */
public final class AppHarness {

    private static ForecastServer server;

    private AppHarness() {
    }

    public static MapActivity start() throws IOException {
        if (server == null) {
            server = ForecastServer.start();
        }
        server.useAsProxy();
        final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().visible().get();
        final TextView temperature = activity.findViewById(R.id.textWeatherTempValue);
        idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.mapReady && !"-".contentEquals(temperature.getText());
            }
        });
        return activity;
    }

    /** Runs the main looper, as the app's thread runs it, until the condition holds (20 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Markers with a title are harbors (or the position); those without are wind arrows. */
    public static int countMarkers(MapActivity activity, boolean titled) {
        int count = 0;
        for (Marker marker : activity.map.getMarkers()) {
            if ((marker.getTitle() != null) == titled) {
                count++;
            }
        }
        return count;
    }

    /** Moves the camera as a user's pan or zoom ends, and lets the app answer the camera idle. */
    public static void moveCamera(MapActivity activity, double latitude, double longitude, float zoom) {
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> titles(MapActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : activity.map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** Points the proxy setting at a port where nothing answers, as with no server reachable. */
    public static void makeServersUnreachable() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        }
    }

    public static void makeServersReachable() {
        server.useAsProxy();
    }

    /** Whether the analytics stand-in logged a hit holding every part. */
    public static boolean logged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.TAG)) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
