/*
 * Stand-in for the map SDK's Projection, worked out for real: Web Mercator with 256 dp tiles at
 * zoom 0, the camera target at the centre of the map view less its padding, north up.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /** The viewport is the view's rectangle from (left, top) to (right, bottom), in pixels. */
    Projection(CameraPosition camera, float density, int left, int top, int right, int bottom) {
        this.worldSize = 256 * density * Math.pow(2, camera.zoom);
        this.targetX = worldX(camera.target.longitude) * worldSize;
        this.targetY = worldY(camera.target.latitude) * worldSize;
        this.centerX = (left + right) / 2.0;
        this.centerY = (top + bottom) / 2.0;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Longitude as a share of the world's width, from 0 at -180 to 1 at 180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the world's height, from 0 at the top to 1 at the bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + worldX(location.longitude) * worldSize - targetX),
                (int) Math.round(centerY + worldY(location.latitude) * worldSize - targetY));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld((targetX + point.x - centerX) / worldSize, (targetY + point.y - centerY) / worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
