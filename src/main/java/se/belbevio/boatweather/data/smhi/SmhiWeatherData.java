/*
 * Gson target for the top level of the SMHI response: the geometry, the list of time steps and the
 * reference time string.
 */
package se.belbevio.boatweather.data.smhi;

import java.util.List;

public class SmhiWeatherData {

    private SmhiWeatherDataGeometry geometry;
    private List<SmhiWeatherDataForTime> timeSeries;
    private String referenceTime;

    public SmhiWeatherDataGeometry getGeometry() {
        return geometry;
    }

    public String getReferenceTime() {
        return referenceTime;
    }

    public List<SmhiWeatherDataForTime> getTimeSeries() {
        return timeSeries;
    }
}
