/*
 * Gson target for the asset JSON, where the top-level nature_harbors array becomes the list
 * returned by getNatureHarbors.
 */
package se.belbevio.boatweather.data.natureharbors;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NatureHarbors {


    @SerializedName("nature_harbors")
    private List<NatureHarbor> natureHarbors;

    NatureHarbors(){}

    public NatureHarbors(List<NatureHarbor> natureHarbors) {
        this.natureHarbors = natureHarbors;
    }

    public List<NatureHarbor> getNatureHarbors() {
        return natureHarbors;
    }

}
