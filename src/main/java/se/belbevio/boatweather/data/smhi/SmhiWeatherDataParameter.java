/*
 * One named forecast parameter within a time step, holding level, unit and a list of values;
 * SmhiDataService reads only the first value.
 */
package se.belbevio.boatweather.data.smhi;

import java.util.List;

public class SmhiWeatherDataParameter {

    private int level;
    private String levelType;
    private String name;
    private String unit;
    private List<Float> values;

    public int getLevel() { return level; }

    public String getLevelType() {
        return levelType;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public List<Float> getValues() {
        return values;
    }
}
