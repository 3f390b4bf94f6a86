package se.belbevio.boatweather.forecast;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.belbevio.boatweather.MapActivity;
import se.belbevio.boatweather.R;
import se.belbevio.boatweather.data.WeatherData;

/**
 * Keeps a checkerboard grid of wind arrows spaced one arrow bitmap apart in screen pixels,
 * measured at the zoom used to build the grid. Camera moves add markers only for cells not already
 * in the grid. A zoom rebuilds the grid.
 */
class WindMarkerManager {
    /** Log tag. */
    private static final String tag = WindMarkerManager.class.getName();
    /** The last camera position. */
    private CameraPosition lastPosition;
    /** Stores the grid positions that have markers */
    private List<LatLng> gridPositions = new ArrayList<LatLng>();
    /** The total list of grid markers */
    List<Marker> markers = new ArrayList<Marker>();
    /** Flag telling whether markers have been drawn at least once */
    boolean drawn = false;
    /** The zoom level at last map update. **/
    private float lastZoom = 40f;
    /**
     * Stores the bitmap dimension of a wind arrow marker in _pixels_ (NOT density
     * independent pixels). The value is cached to avoid loading the bitmap to
     * figure out its dimensions every time.
     */
    private int arrowSize = -1;
    /** Animates wind arrow rotations. */
    MarkerAnimator animator = new MarkerAnimator();
    /**
     * Set by initGrid. origin is a grid node, and the steps are the degrees covered by one arrow
     * size. The offsets are the visible height and width in degrees.
     */
    private double lonStep;
    private LatLng origin;
    private double latStep;
    private double latOffset;
    private double lonOffset;

    WindMarkerManager(LatLng gridOrigin, LatLng farLeft, LatLng nearRight,
        Projection projection, Resources resources) {
        initGrid(gridOrigin, farLeft, nearRight, projection, arrowSizeFor(resources));
    }

    private void initGrid(LatLng gridOrigin, LatLng farLeft, LatLng nearRight,
        Projection projection, int arrowSize) {

        Point originPoint = projection.toScreenLocation(gridOrigin );

        this.origin = gridOrigin;
        // Measured in screen pixels: moving right raises longitude and moving up (smaller y)
        // raises latitude, so both steps are positive on an unrotated map.
        Point point = new Point(originPoint.x + arrowSize, originPoint.y);
        this.lonStep = projection.fromScreenLocation(point).longitude - gridOrigin.longitude;
        point = new Point(originPoint.x, originPoint.y - arrowSize);
        this.latStep = projection.fromScreenLocation(point).latitude - gridOrigin.latitude;

        // Longitude increases from west to east
        this.latOffset = farLeft.latitude - nearRight.latitude;
        this.lonOffset = nearRight.longitude - farLeft.longitude;
    }

    /**
     * Skips a cell when its row and column have the same parity, which leaves every other cell
     * filled. A cell counts as even when its offset from origin, rounded to whole steps, is an
     * even multiple of the step.
     */
    private boolean isSkippedCell(double latitude, double longitude) {
        return (isEvenRow(latitude) && isEvenColumn(longitude)) || (!isEvenRow(latitude)
            && !isEvenColumn(longitude));
    }

    private boolean isEvenColumn(double longitude) {
        // The absolute value gives cells west and east of origin the same parity rule. Rounding
        // absorbs the error of the repeated additions that give the cell coordinates.
        return Math.round(Math.abs((origin.longitude - longitude) / lonStep)) % 2 == 0;
    }

    private boolean isEvenRow(double latitude) {
        return Math.round(Math.abs((origin.latitude - latitude ) / latStep)) % 2 == 0;
    }

    private List<LatLng> computeNewPositions(LatLng center) {

        List<LatLng> newPositions = new ArrayList<LatLng>();

        // Snaps the center to a grid node toward origin, since Java's % keeps the dividend's sign.
        // Example: step 0.5, latDiff 1.3 gives origin + 1.0, and latDiff -1.3 gives origin - 1.0.
        double latDiff = (center.latitude - origin.latitude);
        double latRest = latDiff % latStep;
        double latTop = origin.latitude + (latDiff - latRest);

        double lonDiff = (center.longitude - origin.longitude);
        double lonRest = lonDiff % lonStep;
        double lonWest = origin.longitude + (lonDiff - lonRest);

        // Grid bounds around the center, enlarged by one step
        double northLat = latTop + (latOffset - latOffset % latStep) + latStep;
        double southLat = latTop - (latOffset - latOffset % latStep) - latStep;

        // Each side spans the whole steps of the visible extent plus one step. Example: lonOffset
        // 2.3 and lonStep 0.5 give 2.0 + 0.5 = 2.5 on each side of the snapped node, so the grid
        // covers about twice the visible span.
        double westLon = lonWest - (lonOffset - lonOffset % lonStep) - lonStep;
        double eastLon = lonWest + (lonOffset - lonOffset % lonStep) + lonStep;

        Log.i(tag, "Before update, there are " + gridPositions.size() + " markers.");

        // Longitude increases from west to east
        // Latitude increases from south to north
        for (double currentLat = northLat; currentLat > southLat; currentLat -= latStep) {
            for (double currentLon = westLon; currentLon < eastLon; currentLon += lonStep) {

                if (isSkippedCell(currentLat, currentLon)) {
                    continue;
                }

                LatLng newPos = new LatLng(currentLat, currentLon);

                // Positions are recorded as soon as they are found, so the returned list has no
                // duplicates and later calls skip these cells. Each check is a linear scan of
                // gridPositions.
                if (!hasPositionAt(newPos)) {
                    newPositions.add(newPos);
                    gridPositions.add(newPos);
                }
            }
        }

        Log.i(tag, "After update, there are " + gridPositions.size() + " markers.");

        return newPositions;
    }

    private boolean hasPositionAt(LatLng position) {

        for (LatLng pos : gridPositions) {
            if (Double.compare(pos.latitude, position.latitude) == 0
                && Double.compare(pos.longitude, position.longitude) == 0) {
                return true;
            }
        }
        return false;
    }

    private void rotateVisibleMarkers(float windDirection, List<Marker> arrows,
        Resources resources, GoogleMap map) {

        // Only markers inside the visible region padded by two arrow sizes are rotated. Markers
        // outside keep their old rotation.
        LatLngBounds bounds = visibleBounds(arrowSizeFor(resources), map);

        for (Marker arrow : arrows) {
            if (!bounds.contains(arrow.getPosition())) {
                continue;
            }
            arrow.setRotation(windDirection);
        }
    }

    /**
     * Returns the bitmap dimension of a wind arrow marker, in pixels.
     * 
     * @param resources
     *            used to load the bitmap.
     * @return the bitmap dimension, in pixels.
     */
    private int arrowSizeFor(final Resources resources) {
        // -1 means not yet measured. inJustDecodeBounds reads the dimensions without decoding
        // pixels. The larger side is used.
        if (arrowSize != -1) {
            return arrowSize;
        } else {
            // Load the size from the resources
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, R.drawable.el_ic_windarrow, options);
            arrowSize = Math.max(options.outWidth, options.outHeight);
            return arrowSize;
        }
    }

    /**
     * Pads the visible region by markerSize * 2 pixels on every side. latDiff is positive and
     * lonDiff is negative for an unrotated map, so both corners move outward.
     */
    private static LatLngBounds visibleBounds(int markerSize, GoogleMap map) {
        // return visible region enlarged by twice the marker size

        LatLngBounds currentBounds = map.getProjection().getVisibleRegion().latLngBounds;

        LatLng origin = map.getProjection().fromScreenLocation(new Point(0, 0));
        LatLng topRightEdge = map.getProjection().fromScreenLocation(
            new Point(markerSize * 2, markerSize * 2));

        double latDiff = origin.latitude - topRightEdge.latitude;
        double lonDiff = origin.longitude - topRightEdge.longitude;

        LatLng southWestBound = new LatLng(currentBounds.southwest.latitude - latDiff, currentBounds.southwest.longitude
            + lonDiff);
        LatLng northEastBound = new LatLng(currentBounds.northeast.latitude + latDiff, currentBounds.northeast.longitude
            - lonDiff);

        return new LatLngBounds(southWestBound, northEastBound);
    }

    /**
     * Removes all markers from the provided collection that are not within the current viewport.
     * 
     * @param map
     *            the map that contains the markers.
     * @param markers
     *            the markers to remove.
     * @param resources
     *            used when looking up a marker bitmap.
     */
    private void removeOffscreenMarkers(final GoogleMap map, final List<Marker> markers, Resources resources) {

        // Doubling the size pads by four arrow sizes, twice the padding used for rotation.
        LatLngBounds visibleBounds = visibleBounds(arrowSizeFor(resources) * 2, map);

        Log.i(tag, "Cleaning up markers. Before:\t " + markers.size());

        for (Iterator<Marker> iterator = markers.iterator(); iterator.hasNext();) {
            Marker marker = iterator.next();
            if (!visibleBounds.contains(marker.getPosition())) {
                // Removed from the list and from the map together, so markers keeps matching what
                // is drawn.
                iterator.remove();
                marker.remove();
            }
        }

        Log.i(tag, "Cleaning up markers. After:\t " + markers.size());

        // Also forgets grid cells outside the padded area, so computeNewPositions creates markers
        // again when those cells come back into view.
        for (Iterator<LatLng> iterator = gridPositions.iterator(); iterator.hasNext();) {
            LatLng position = iterator.next();
            if (!visibleBounds.contains(position)) {
                iterator.remove();
            }
        }
    }

    /**
     * fragment.getActivity() must be a MapActivity, because it is cast unchecked.
     */
    public final void onCameraChanged(final CameraPosition newPosition, final WeatherFragment fragment,
        final GoogleMap map) {

        Log.v(tag, "Wind markers: " + markers.size());

        Resources resources = fragment.getResources();
        WeatherData weatherData = fragment.weatherData;
        final MapActivity parent = (MapActivity) fragment.getActivity();

        boolean update = true;
        if (!parent.windMarkersVisible) {
            // Clear all grid-related variables
            gridPositions.clear();
            MarkerAnimator.fadeOutMarkers(markers);
        } else {
            if (lastPosition == null) {
                Log.i(tag, "No position known, setting new: LAT: " + newPosition.target.latitude + " LON: "
                    + newPosition.target.longitude);
                lastPosition = newPosition;
                update = true;
            } else {
                // Compares exact coordinates and zoom, so a zoom with an unchanged target counts
                // as a change.
                if (newPosition.target.latitude == lastPosition.target.latitude
                    && newPosition.target.longitude == lastPosition.target.longitude
                    && newPosition.zoom == lastPosition.zoom) {
                    Log.i(tag, "Same position, no need to change");
                    update = false;
                } else {
                    Log.i(tag, "Setting new internal position: LAT: " + newPosition.target.latitude + " LON: "
                        + newPosition.target.longitude);
                    lastPosition = newPosition;
                    update = true;
                }
            }
            // The map position has changed
            if (update) {
                // Check also if the map was zoomed in/out
                if (drawn && (Float.compare(this.lastZoom, newPosition.zoom) != 0)) {
                    // Map was rescaled, remove current old ones

                    // fadeOutMarkers copies the list before fillGrid appends new markers, so only
                    // the old markers fade and are removed. The list itself keeps only the
                    // markers that stay.
                    MarkerAnimator.fadeOutMarkers(markers);
                    markers.clear();

                    // fillGrid sets the origin to this same target, so computeNewPositions below
                    // starts from identical values and finds those cells already present.
                    fillGrid(newPosition.target, map, parent);
                }

                Log.i(tag, "Camera changed! Check if new markers need to be drawn!");

                List<LatLng> newMarkerPositions = computeNewPositions(newPosition.target);

                BitmapDescriptor arrow = BitmapDescriptorFactory.fromResource(R.drawable.el_ic_windarrow);

                // Without weather data, new arrows get rotation 0 and existing arrows are not
                // rotated.
                float windDirection = 0f;
                if (weatherData != null) {
                    windDirection = fragment.getSelectedWd();
                    rotateVisibleMarkers(windDirection, markers, resources, map);
                }

                for (LatLng position : newMarkerPositions) {
                    Marker arrowMarker = map.addMarker(new MarkerOptions().position(position)
                        .icon(arrow).anchor(0.5f, 0.5f).draggable(false));

                    arrowMarker.setRotation(windDirection);
                    markers.add(arrowMarker);

                    MarkerAnimator.fadeInMarker(arrowMarker, fragment.getActivity());
                }

                // Remove off-screen markers when there are too many
                if (markers.size() > 150) {
                    removeOffscreenMarkers(map, markers, resources);
                }

                // Save the last zoom level
                lastZoom = newPosition.zoom;
                Log.i(tag, "Last Zoomlevel updated: " + lastZoom);
                drawn = true;
            }
        }
    }

    /**
     * Generate the first grid and add markers
     * 
     * @param newPositionTarget the grid origin.
     * @param map the map to add the markers to.
     * @param parent used to load resources and animations.
     */
    protected final void fillGrid(LatLng newPositionTarget, final GoogleMap map, Context parent) {

        BitmapDescriptor arrow = BitmapDescriptorFactory.fromResource(R.drawable.el_ic_windarrow);
        Projection projection = map.getProjection();

        VisibleRegion visibleRegion = projection.getVisibleRegion();

        int markerSize = arrowSizeFor(parent.getResources());

        // Re-aligns the grid to the given target and re-measures the steps at the current zoom.
        initGrid(newPositionTarget, visibleRegion.farLeft, visibleRegion.nearRight, projection, markerSize);

        List<LatLng> positions = new ArrayList<LatLng>();

        // Grid bounds around the origin, enlarged by one step
        double northLat = origin.latitude + (latOffset - latOffset % latStep) + latStep;
        double southLat = origin.latitude - (latOffset - latOffset % latStep) - latStep;

        double westLon = origin.longitude - (lonOffset - lonOffset % lonStep) - lonStep;
        double eastLon = origin.longitude + (lonOffset - lonOffset % lonStep) + lonStep;

        // Longitude increases from west to east
        // Latitude increases from south to north
        for (double currentLat = northLat; currentLat > southLat; currentLat -= latStep) {
            for (double currentLon = westLon; currentLon < eastLon; currentLon += lonStep) {

                if (isSkippedCell(currentLat, currentLon)) {
                    continue;
                }

                LatLng newPos = new LatLng(currentLat, currentLon);
                positions.add(newPos);
            }
        }
        this.gridPositions = positions;
        for (LatLng position : positions) {
            Marker arrowMarker = map.addMarker(new MarkerOptions().position(position).icon(
                arrow).anchor(0.5f, 0.5f).draggable(false));
            markers.add(arrowMarker);
            // Set before the animator starts so the first frame is not fully opaque.
            arrowMarker.setAlpha(0);

            AnimatorSet fadeInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(parent,
                R.animator.wind_marker_fade_in_animator);
            fadeInAnimation.setTarget(arrowMarker);
            fadeInAnimation.start();
        }
    }
    
    /**
     * Updates the rotation of all currently visible wind marker arrows to the
     * specified rotation.
     * 
     * @param windDirection the new rotation, in degrees.
     */
    protected final void updateRotation(final float windDirection) {
		// Incremented before starting, so a running rotation stops on its next frame and the new
		// one begins from lastRotation.
		animator.generation.incrementAndGet();
		animator.rotateMarkers(windDirection, markers, 200);
    }

    public final void cancelAnimations() {
        // Stops every rotation, and every SeekRunnable created with this animator's current
        // generation, on its next frame.
        animator.generation.incrementAndGet();
    }
}
