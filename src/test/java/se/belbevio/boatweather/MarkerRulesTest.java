/*
 * Checks the rules under the harbor markers without going through onCameraIdle. It covers how
 * MarkerQuadTree groups harbors into leaves and answers region queries, how a MarkerManager picks,
 * keeps and clears markers as the camera moves, and when NetworkStatusListener calls its
 * ConnectionListener. The fixed harbors are HarborItem values, and the regions are BoundingBox
 * objects given by their north-west and south-east corners.
 */
package se.belbevio.boatweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.belbevio.boatweather.common.ConnectionListener;
import se.belbevio.boatweather.common.NetworkStatusListener;
import se.belbevio.boatweather.data.natureharbors.HarborType;
import se.belbevio.boatweather.data.natureharbors.NatureHarbor;

/** The rules under the harbor markers and the network status. */
@RunWith(RobolectricTestRunner.class)
public class MarkerRulesTest {

    /**
     * A and D lie 0.05 degrees of latitude and 0.1 of longitude apart, with B a little further
     * away. AROUND_A is a box 0.02 degrees wide around A only.
     */
    private static final HarborItem A = harbor("A", 59.0, 18.0, HarborType.NATURHAMN);
    private static final HarborItem B = harbor("B", 59.1, 18.2, HarborType.GASTHAMN);
    private static final HarborItem D = harbor("D", 59.05, 18.1, HarborType.NATURHAMN);
    private static final BoundingBox AROUND_A = new BoundingBox(new LatLng(59.01, 17.99), new LatLng(58.99, 18.01));

    private static HarborItem harbor(String name, double latitude, double longitude, HarborType type) {
        return new HarborItem(new LatLng(latitude, longitude), name, type.name(), type);
    }

    private static Set<HarborItem> set(HarborItem... harbors) {
        return new HashSet<>(Arrays.asList(harbors));
    }

    @Test
    public void quadtreeLeavesSplitByCellSizeAndAnswerWithWholeLeaves() {
        // With all three in one leaf, a box holding only A still returns the whole leaf. The top
        // harbors for the same box are B and D, not A.
        MarkerQuadTree near = new MarkerQuadTree(Arrays.asList(A, B, D), 4, true);
        assertEquals(set(A, B, D), near.root.getHarborsInRegion(AROUND_A));
        assertEquals(set(B, D), near.root.getTopHarborsInRegion(AROUND_A));

        HarborItem far = harbor("Far", 57.6, 18.3, HarborType.BADPLATS);
        // Far lies about 1.4 degrees south of A, so the tree splits them, and each box gets only
        // its own harbor.
        MarkerQuadTree split = new MarkerQuadTree(Arrays.asList(A, far), 4, true);
        assertEquals(set(A), split.root.getHarborsInRegion(AROUND_A));
        assertEquals(set(far), split.root.getHarborsInRegion(new BoundingBox(new LatLng(57.61, 18.29), new LatLng(57.59, 18.31))));

        HarborItem north = harbor("North", 59.7, 18.0, HarborType.GASTHAMN);
        // North is 0.7 degrees from A. With the third argument true they fall into separate
        // leaves, with false into one, so the flag changes the cell size used for splitting.
        assertEquals(set(A), new MarkerQuadTree(Arrays.asList(A, north), 4, true).root.getHarborsInRegion(AROUND_A));
        assertEquals(set(A, north), new MarkerQuadTree(Arrays.asList(A, north), 4, false).root.getHarborsInRegion(AROUND_A));

        // A leaf from 60 N 17 E to 58 N 19 E: a thin strip across it overlaps it, a box beside it doesn't.
        QuadTreeNode leaf = new QuadTreeNode(new LatLng(60, 17), new LatLng(58, 19), new LatLng(0.6, 1), 30);
        leaf.insert(A);
        // The strip spans more latitude than the leaf but lies inside its longitudes, so neither
        // box holds a corner of the other, yet the two count as overlapping. A, at 18.0 E, lies
        // outside the strip and is still returned with its leaf.
        assertEquals(set(A), leaf.getHarborsInRegion(new BoundingBox(new LatLng(61, 18.5), new LatLng(57, 18.6))));
        // This box begins at 19.5 E, east of the leaf's 19 E edge, so nothing is returned.
        assertEquals(set(), leaf.getHarborsInRegion(new BoundingBox(new LatLng(63, 19.5), new LatLng(55, 25))));
    }

    @Test
    public void markersComeFromTheBandsAtTheViewsEdgesAndStayWhileVisible() throws IOException {
        MapActivity activity = AppHarness.start();
        // The activity's camera idle listener is removed, so only this separate manager reacts to
        // the camera moves below.
        activity.map.setOnCameraIdleListener(null);
        MarkerManager manager = new MarkerManager(activity.map);
        Map<HarborType, String> labels = new EnumMap<>(HarborType.class);
        for (HarborType type : HarborType.values()) {
            labels.put(type, type.name());
        }
        // The two floats are longitude then latitude: West at 2 W and East at 2 E, both on 50 N,
        // and Far at 100 E. The type text picks the HarborType, as the GASTHAMN title below shows.
        manager.addHarbors(Arrays.asList(new NatureHarbor("West", "", "", "Naturhamn", -2f, 50f),
                new NatureHarbor("East", "", "", "G\u00e4sthamn", 2f, 50f), new NatureHarbor("Far", "", "", "Badplats", 100f, 50f)), labels);
        assertEquals(new HashSet<>(Arrays.asList(3, 4, 6)), manager.quadTreesLevel1.keySet());

        // At zoom 7 on 50 N 0 E, both near harbors are in view and Far is not.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50, 0), 7f));
        manager.updateMarkersLevel(true);
        assertEquals(Arrays.asList("East", "West"), names(manager.smallMarkersByHarbor.keySet()));
        // A newly built HarborItem finds the stored key, so HarborItem equality follows its
        // values. The title is the name with the label in parentheses.
        Marker east = manager.smallMarkersByHarbor.get(harbor("East", 50, 2, HarborType.GASTHAMN));
        assertEquals("East (GASTHAMN)", east.getTitle());

        // After the pan to 3 E, West leaves the small set, while East keeps the very same Marker
        // object rather than a new one.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50, 3), 7f));
        manager.updateMarkersLevel(true);
        assertEquals(Arrays.asList("East"), names(manager.smallMarkersByHarbor.keySet()));
        assertSame(east, manager.smallMarkersByHarbor.values().iterator().next());

        manager.updateAllMarkers();
        assertEquals(Arrays.asList("East"), names(manager.markersByHarbor.keySet()));
        Marker full = manager.markersByHarbor.values().iterator().next();
        assertEquals("East", manager.getHarborForMarker(full).name);
        // clearMarkers empties both sets and removes every marker from the map, not only this
        // manager's.
        manager.clearMarkers();
        assertTrue(manager.smallMarkersByHarbor.isEmpty());
        assertTrue(manager.markersByHarbor.isEmpty());
        assertTrue(activity.map.getMarkers().isEmpty());
        // updateAllMarkers then draws East again from scratch.
        manager.updateAllMarkers();
        assertEquals(Arrays.asList("East (GASTHAMN)"), AppHarness.titles(activity));
    }

    private static List<String> names(Set<HarborItem> harbors) {
        List<String> names = new ArrayList<>();
        for (HarborItem harbor : harbors) {
            names.add(harbor.name);
        }
        // Sorted because HashSet order is unspecified.
        Collections.sort(names);
        return names;
    }

    @Test
    public void networkListenerAnswersConnectivityChangesOnly() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        // The listener's state starts as connected, matching the default network, and each
        // callback updates it as MapActivity does.
        final boolean[] connected = {true};
        NetworkStatusListener receiver = new NetworkStatusListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                calls.add("connected");
                connected[0] = true;
            }

            @Override
            public void onDisconnected() {
                calls.add("disconnected");
                connected[0] = false;
            }

            @Override
            public boolean isConnected() {
                return connected[0];
            }
        });
        // The connectivity matches isConnected, so no call is made.
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(new ArrayList<String>(), calls);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // Other actions are ignored even though the networks are now down.
        receiver.onReceive(context, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertEquals(new ArrayList<String>(), calls);
        // Two identical broadcasts give only one onDisconnected, because the first one set the
        // state to disconnected.
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList("disconnected"), calls);
    }
}
