/*
 * Callback interface through which a CameraPosition is passed to a listener.
 */
package se.belbevio.boatweather;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraMoveListener {
    void onCameraMove(CameraPosition position);
}
