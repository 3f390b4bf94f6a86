/*
 * Stand-in for the map SDK's GoogleMap, which no registry here serves. It draws nothing: it keeps
 * the camera, the padding and the markers of a map view, works out its projection, calls the
 * camera idle listener after each camera move, and does what a user's taps do on a real map: a
 * tap on a marker with a title shows its info window in the view, and a tap on that window calls
 * the info window click listener.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM = 21f;
    /** How far from a marker's position a tap still hits it, in dp. */
    private static final float TAP_RADIUS = 24f;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private int mapType;
    private float minZoom = 2f;
    private boolean myLocationEnabled;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap(FrameLayout view) {
        this.view = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }
        });
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        camera = new CameraPosition(camera.target, Math.max(camera.zoom, zoom));
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, density(), paddingLeft, paddingTop,
                view.getWidth() - paddingRight, view.getHeight() - paddingBottom);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Moves at once; the idle listener is called from the main looper, as after a real move. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.bounds == null ? new CameraPosition(update.target, update.zoom) : fit(update);
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(MAX_ZOOM, next.zoom)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** The highest zoom at which the bounds fit in the padded view, less the update's padding. */
    private CameraPosition fit(CameraUpdate update) {
        double west = Projection.worldX(update.bounds.southwest.longitude);
        double east = Projection.worldX(update.bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(update.bounds.northeast.latitude);
        double south = Projection.worldY(update.bounds.southwest.latitude);
        double tile = 256 * density();
        double width = view.getWidth() - paddingLeft - paddingRight - 2 * update.padding;
        double height = view.getHeight() - paddingTop - paddingBottom - 2 * update.padding;
        double zoom = Math.log(Math.min(width / ((east - west) * tile), height / ((south - north) * tile))) / Math.log(2);
        return new CameraPosition(Projection.fromWorld((west + east) / 2, (north + south) / 2), (float) zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added: what a real map would draw. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    /** Called by Marker.remove. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker.equals(infoWindowMarker)) {
            hideInfoWindow();
        }
    }

    /**
     * Called by Marker.showInfoWindow: the adapter's window, else its contents, else the title,
     * shown in the map view above the marker.
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        // Above the marker, centred on it, as a real map shows it.
        Point at = getProjection().toScreenLocation(marker.getPosition());
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.setX(at.x - window.getMeasuredWidth() / 2f);
        window.setY(at.y - window.getMeasuredHeight());
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindow = window;
        infoWindowMarker = marker;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    /** A tap shows the info window of the nearest titled marker within reach, else hides it. */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        Marker nearest = null;
        double reach = TAP_RADIUS * density();
        for (Marker marker : markers) {
            Point at = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(at.x - x, at.y - y);
            if (marker.getTitle() != null && distance <= reach) {
                nearest = marker;
                reach = distance;
            }
        }
        if (nearest == null) {
            hideInfoWindow();
        } else {
            nearest.showInfoWindow();
        }
    }
}
