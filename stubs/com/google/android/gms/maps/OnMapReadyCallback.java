/*
 * Stand-in for the map SDK's OnMapReadyCallback.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
