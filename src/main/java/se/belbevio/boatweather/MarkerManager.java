/*
 * Draws harbor markers on the Google map for whatever area is visible. addHarbors sorts harbors
 * into 45-degree longitude bands and builds two quad trees per band, one with small cells and one
 * with large cells. updateMarkersLevel shows at most two representative harbors per leaf with
 * small icons, from the small-cell trees or, for level 2, the large-cell ones; updateAllMarkers
 * shows every harbor in the visible leaves of the small-cell trees with full icons. Both diff the
 * wanted set against what is drawn and add or remove only the difference, and clearMarkers resets
 * the map and both records.
 */
package se.belbevio.boatweather;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.belbevio.boatweather.data.natureharbors.HarborType;
import se.belbevio.boatweather.data.natureharbors.NatureHarbor;

public class MarkerManager {

    static final String logTag = MarkerManager.class.getName();

    final GoogleMap map;

    /**
     * Icons are created once and reused for every marker.
     */
    private final BitmapDescriptor beachIcon;
    private final BitmapDescriptor naturalHarborIcon;
    private final BitmapDescriptor harborIcon;
    private final BitmapDescriptor naturalHarborSmallIcon;
    private final BitmapDescriptor harborSmallIcon;

    /**
     * Keyed by band index 0 to 7; level 1 trees use small cells, level 2 trees large ones, both
     * built from the same harbors.
     */
    Map<Integer, MarkerQuadTree> quadTreesLevel1 = new HashMap<>();
    Map<Integer, MarkerQuadTree> quadTreesLevel2 = new HashMap<>();
    /**
     * Drawn sets and marker maps are kept in step: each harbor in drawnSmallHarbors has its marker
     * in smallMarkersByHarbor, and likewise for the full markers.
     */
    Set<HarborItem> drawnSmallHarbors = new HashSet<>();
    Set<HarborItem> drawnHarbors = new HashSet<>();
    Map<HarborItem, Marker> smallMarkersByHarbor = new HashMap<>();
    Map<HarborItem, Marker> markersByHarbor = new HashMap<>();
    /**
     * updatingSmallMarkers and updatingAllMarkers are set by the matching update method;
     * clearMarkers resets updatingSmallMarkers and level2Active.
     */
    boolean updatingSmallMarkers;
    boolean updatingAllMarkers;
    boolean level2Active;

    MarkerManager(GoogleMap map) {
        this.map = map;
        this.beachIcon = BitmapDescriptorFactory.fromResource(R.drawable.el_ic_marker_beach);
        this.naturalHarborIcon = BitmapDescriptorFactory.fromResource(R.drawable.el_ic_marker_naturalharbor);
        this.harborIcon = BitmapDescriptorFactory.fromResource(R.drawable.el_ic_marker_harbor);
        this.naturalHarborSmallIcon = BitmapDescriptorFactory.fromResource(R.drawable.el_ic_marker_naturalharbor_small);
        this.harborSmallIcon = BitmapDescriptorFactory.fromResource(R.drawable.el_ic_marker_harbor_small);
     }

    /**
     * Null entries in the list are skipped. A second call replaces the trees of each band it has
     * harbors for and keeps the other bands' trees.
     */
    public final void addHarbors(List<NatureHarbor> markersList, Map<HarborType, String> labels) {
        Map<Integer, List<HarborItem>> harborsByLongitude = new HashMap<>();

        for (NatureHarbor nh : markersList) {
            double longitude;

            if (nh != null) {
                longitude = nh.getPosition().longitude;
                // Band index: longitude 18.06 gives floor(0.40) + 4 = 4, longitude -10 gives
                // floor(-0.22) + 4 = 3; longitudes from -180 up to but not including 180 land in 0
                // to 7.
                Integer boundary = (int) Math.floor(longitude / 45) + 4;

                if (!harborsByLongitude.containsKey(boundary)) {
                    harborsByLongitude.put(boundary, new ArrayList<HarborItem>());
                }

                // A type missing from labels leaves typeLabel null, which the marker titles print
                // as the text null.
                HarborItem harbor = new HarborItem(nh.getPosition(), nh.getName(), labels.get(nh.getType()), nh.getType());
                harborsByLongitude.get(boundary).add(harbor);
            }

        }
        Integer longitudeBoundary;

        for (Iterator<Integer> iterator = harborsByLongitude.keySet().iterator(); iterator.hasNext();) {
            longitudeBoundary = iterator.next();

            // Both trees share one harbor list and take the band index as their level, which their
            // equality uses.
            MarkerQuadTree quadTreeLevel1 = new MarkerQuadTree(harborsByLongitude.get(longitudeBoundary), longitudeBoundary,true);
            MarkerQuadTree quadTreeLevel2 = new MarkerQuadTree(harborsByLongitude.get(longitudeBoundary), longitudeBoundary,false);
            
            quadTreesLevel1.put(longitudeBoundary, quadTreeLevel1);
            quadTreesLevel2.put(longitudeBoundary, quadTreeLevel2);
        }
    }

    final void updateMarkersLevel(boolean showLevel1) {
        long start;
        long duration;
        long start2;
        long duration2;

        start = System.nanoTime();
        updatingSmallMarkers = true;
        // level2Active records whether the coarse large-cell trees were used.
        level2Active = !showLevel1;
        // Reduces the visible region to a north-west and south-east corner pair.
        MapArea mapArea = toMapArea(this.map.getProjection().getVisibleRegion());
        duration = System.nanoTime()-start;
        Log.d(logTag, "mapAreaForCoordinateRegion: " + duration);

        LatLng nwCoord = mapArea.topLeft;
        LatLng seCoord = mapArea.bottomRight;

        if (quadTreesLevel1 == null) {
            Log.w(getClass().getName(), "MapQuadTree not initialized!");
        } else {
            start2 = System.nanoTime();
            // Only the bands that the visible longitudes reach are queried; each tree still spans
            // the whole globe but holds just its band's harbors.
            Set<MarkerQuadTree> quadTrees = selectQuadTrees(nwCoord.longitude, seCoord.longitude, showLevel1);

            Set<HarborItem> allHarbors = new HashSet<>();

            for (Iterator<MarkerQuadTree> iterator = quadTrees.iterator(); iterator.hasNext();) {
                MarkerQuadTree mapQuadTree = iterator.next();
                BoundingBox bb = new BoundingBox(nwCoord, seCoord);
                // getTopHarborsInRegion gives up to two harbors per leaf the view touches.
                allHarbors.addAll(mapQuadTree.root.getTopHarborsInRegion(bb));
            }
            duration2 = System.nanoTime() - start2;
            Log.d(logTag, "gatherLeafsInRegion: " + duration2);


            // Diffing keeps markers that stay visible instead of redrawing them; HarborItem
            // equality is by position.
            Set<HarborItem> markersToDraw = new HashSet<>(allHarbors);
            markersToDraw.removeAll(drawnSmallHarbors);

            Set<HarborItem> markersToRemove = new HashSet<>(drawnSmallHarbors);
            markersToRemove.removeAll(allHarbors);

            // Each harbor no longer wanted loses its marker on the map and its entries in both
            // records.
            for (HarborItem markerToRemove : markersToRemove) {
                if (smallMarkersByHarbor.containsKey(markerToRemove)) {
                    smallMarkersByHarbor.get(markerToRemove).remove();
                }
                smallMarkersByHarbor.remove(markerToRemove);
                drawnSmallHarbors.remove(markerToRemove);
            }

            start2 = System.nanoTime();

            Marker marker;
            BitmapDescriptor icon;
            String markerText;

            for (HarborItem harborItem : markersToDraw) {
                // Small icons: NATURHAMN gets the small natural-harbor icon, BADPLATS and GASTHAMN
                // the small harbor icon; any other type keeps the full-size harbor icon.
                icon = harborIcon;
                if (harborItem.type == HarborType.NATURHAMN) {
                    icon = naturalHarborSmallIcon;
                } else if (harborItem.type == HarborType.BADPLATS) {
                    icon = harborSmallIcon;
                } else if (harborItem.type == HarborType.GASTHAMN) {
                    icon = harborSmallIcon;
                }

                markerText=harborItem.name+" ("+harborItem.typeLabel+")";

                // Anchor 0.5, 1.0 pins the bottom centre of the icon to the harbor's position.
                marker = map.addMarker(new MarkerOptions().position(harborItem.position).title(markerText).icon(icon).anchor(0.5f, 1.0f));

                smallMarkersByHarbor.put(harborItem, marker);
                drawnSmallHarbors.add(harborItem);
            }

            // Logs the total now drawn, not just the new ones.
            Log.d(logTag, "Markers to draw: " + drawnSmallHarbors.size());
            duration2 = System.nanoTime() - start2;
            Log.d(logTag, "drawMarkers: " + duration2);


        }
    }

    /**
     * Band i covers longitudes from (i - 4) * 45 to (i - 4) * 45 + 45, with strict comparisons.
     * For example, band 4 covers 0 to 45. An edge lying exactly on a multiple of 45 selects
     * neither neighbouring band by itself; a band that lies wholly between the edges is selected
     * too. When both edges fall in the same band, the set keeps that tree once, because
     * MarkerQuadTree equality uses the band index.
     */
    private Set<MarkerQuadTree> selectQuadTrees(double nwCoordLongitude, double seCoordLongitude, boolean showLevel1) {

        Set<MarkerQuadTree> quadTrees = new HashSet<>();
        int bounds, leftBound, rightBound;
        Map<Integer, MarkerQuadTree> selectedQuadTree = quadTreesLevel1;

        if(!showLevel1) {
            Log.d(logTag, "Drawing level 2.");
            selectedQuadTree = quadTreesLevel2;
        }

        for (int i = 0; i < 8; i++) {
            if (selectedQuadTree.containsKey(i)) {
                bounds = (i - 4) * 45;
                leftBound = bounds;
                rightBound = bounds + 45;

                // Example: a view from longitude 10 to 60 selects band 4 through this first test
                // and band 5 through the second; a view from -100 to 100 selects band 2 through
                // the second half of this test.
                if(nwCoordLongitude > leftBound && nwCoordLongitude < rightBound
                        || nwCoordLongitude <= leftBound && seCoordLongitude >= rightBound) {
                    quadTrees.add(selectedQuadTree.get(i));
                }
                if(seCoordLongitude > leftBound && seCoordLongitude < rightBound) {
                    quadTrees.add(selectedQuadTree.get(i));
                }
            }
        }

        return quadTrees;
    }

    /**
     * Same flow as updateMarkersLevel but always over the small-cell trees, taking every harbor in
     * the visible leaves and drawing full-size icons; its markers are tracked apart from the small
     * ones, so neither method removes the other's markers.
     */
    final void updateAllMarkers() {
        long start;
        long duration;
        long start2;
        long duration2;

        updatingAllMarkers = true;

        start = System.nanoTime();
        MapArea mapArea = toMapArea(this.map.getProjection().getVisibleRegion());
        duration = System.nanoTime()-start;
        Log.d(logTag, "mapAreaForCoordinateRegion: " + duration);

        LatLng nwCoord = mapArea.topLeft;
        LatLng seCoord = mapArea.bottomRight;

        if (quadTreesLevel1 == null) {
            Log.w(getClass().getName(), "MapQuadTree not initialized!");
        } else {
            start2 = System.nanoTime();
            Set<MarkerQuadTree> quadTrees = selectQuadTrees(nwCoord.longitude, seCoord.longitude, true);

            Set<HarborItem> allHarbors = new HashSet<>();

            for (Iterator<MarkerQuadTree> iterator = quadTrees.iterator(); iterator.hasNext();) {
                MarkerQuadTree mapQuadTree = iterator.next();
                BoundingBox bb = new BoundingBox(nwCoord, seCoord);
                // getHarborsInRegion returns whole leaves, so harbors just outside the view but in
                // a touched leaf are drawn too.
                allHarbors.addAll(mapQuadTree.root.getHarborsInRegion(bb));
            }
            duration2 = System.nanoTime() - start2;
            Log.d(logTag, "gatherLeafsInRegion: " + duration2);


            Set<HarborItem> markersToDraw = new HashSet<>(allHarbors);
            markersToDraw.removeAll(drawnHarbors);

            Set<HarborItem> markersToRemove = new HashSet<>(drawnHarbors);
            markersToRemove.removeAll(allHarbors);
            Log.d(logTag, "Removing marker.");
            for (HarborItem markerToRemove : markersToRemove) {
                if (markersByHarbor.containsKey(markerToRemove)) {
                    Marker m = markersByHarbor.get(markerToRemove);
                    m.remove();
                    Log.d(logTag, "Removing marker.");
                }
                markersByHarbor.remove(markerToRemove);
                drawnHarbors.remove(markerToRemove);
            }

            start2 = System.nanoTime();

            Marker marker;
            BitmapDescriptor icon;
            String markerText;

            for (HarborItem harborItem : markersToDraw) {
                // Full icons: NATURHAMN the natural-harbor icon, BADPLATS the beach icon, GASTHAMN
                // and any other type the harbor icon.
                icon = harborIcon;
                if (harborItem.type == HarborType.NATURHAMN) {
                    icon = naturalHarborIcon;
                } else if (harborItem.type == HarborType.BADPLATS) {
                    icon = beachIcon;
                } else if (harborItem.type == HarborType.GASTHAMN) {
                    icon = harborIcon;
                }

                markerText=harborItem.name+" ("+harborItem.typeLabel+")";

                marker = map.addMarker(new MarkerOptions().position(harborItem.position).title(markerText).icon(icon).anchor(0.5f, 1.0f));

                markersByHarbor.put(harborItem, marker);
                drawnHarbors.add(harborItem);
            }

            Log.d(logTag, "Markers to draw: " + drawnHarbors.size());
            duration2 = System.nanoTime() - start2;
            Log.d(logTag, "drawMarkers: " + duration2);


        }
    }

    /**
     * Uses the bounds' north latitude and west longitude for the top-left corner and south
     * latitude and east longitude for the bottom-right, matching BoundingBox's corner order.
     */
    private MapArea toMapArea(VisibleRegion region)
    {
        LatLng topLeft = new LatLng(region.latLngBounds.northeast.latitude, region.latLngBounds.southwest.longitude);
        LatLng botRight = new LatLng(region.latLngBounds.southwest.latitude, region.latLngBounds.northeast.longitude);

        return new MapArea(topLeft, botRight);
    }

    /**
     * Plain holder for the two corners of the visible area.
     */
    final class MapArea {
        LatLng topLeft;
        LatLng bottomRight;

        public MapArea(LatLng nw, LatLng se) {
            this.topLeft = nw;
            this.bottomRight = se;
        }

    }

    /**
     * map.clear() removes every marker from the map, including full ones, so the tracking of both
     * marker sets is reset here.
     */
    public final void clearMarkers() {
        Log.d(logTag, "Hide small markers: " + smallMarkersByHarbor.size());

        this.map.clear();
        smallMarkersByHarbor.clear();
        drawnSmallHarbors.clear();
        markersByHarbor.clear();
        drawnHarbors.clear();
        updatingSmallMarkers = false;
        level2Active = false;
    }

    /**
     * Linear scan by marker id, ignoring case, over small markers first and then full ones;
     * returns null when no harbor owns the marker. m's id is read for every recorded marker, so m
     * must not be null once any marker is drawn.
     */
    public final HarborItem getHarborForMarker(Marker m) {
        if (smallMarkersByHarbor != null) {
            for (Iterator<HarborItem> iterator = smallMarkersByHarbor.keySet().iterator(); iterator.hasNext();) {
                HarborItem harborItem = iterator.next();
                Marker marker = smallMarkersByHarbor.get(harborItem);

                if (marker != null) {
                    if (marker.getId().equalsIgnoreCase(m.getId())) {
                        return harborItem;
                    }
                }
            }
        }

        if (markersByHarbor != null) {
            for (Iterator<HarborItem> iterator = markersByHarbor.keySet().iterator(); iterator.hasNext();) {
                HarborItem harborItem = iterator.next();
                Marker marker = markersByHarbor.get(harborItem);

                if (marker != null) {
                    if (marker.getId().equalsIgnoreCase(m.getId())) {
                        return harborItem;
                    }
                }
            }
        }

        return null;
    }

}
