/*
 * One forecast time step, holding its validTime string and its named parameters.
 */
package se.belbevio.boatweather.data.smhi;

import java.util.List;

public class SmhiWeatherDataForTime {

    private String validTime;
    private List<SmhiWeatherDataParameter> parameters;

    public List<SmhiWeatherDataParameter> getParameters() {
        return parameters;
    }

    public String getValidTime() {
        return validTime;
    }
}
