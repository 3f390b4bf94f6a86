/*
 * Gson target for geometry, whose first coordinate pair SmhiDataService reads as longitude then
 * latitude.
 */
package se.belbevio.boatweather.data.smhi;

import java.util.List;

public class SmhiWeatherDataGeometry {

    List<List<Float>> coordinates;
    String type;

    public List<List<Float>> getCoordinates() {
        return coordinates;
    }

    public String getType() {
        return type;
    }
}
