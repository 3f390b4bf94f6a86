/*
 * Rectangle given by two corners; the map code treats minCorner as the north-west corner and
 * maxCorner as the south-east one.
 */
package se.belbevio.boatweather;

import com.google.android.gms.maps.model.LatLng;

public final class BoundingBox {

    protected LatLng minCorner;
    protected LatLng maxCorner;

    BoundingBox() {
        minCorner = new LatLng(0.0D, 0.0D);
        maxCorner = new LatLng(0.0D, 0.0D);
    }

    public BoundingBox(LatLng topLeft, LatLng botRight) {
        minCorner = topLeft;
        maxCorner = botRight;
    }
}
