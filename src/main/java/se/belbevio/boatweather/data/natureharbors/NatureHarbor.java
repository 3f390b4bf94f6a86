/*
 * Holds one harbor entry (name, country, region, type label and coordinates) together with a
 * random UUID generated per instance. Equality and hash code depend only on that UUID, so two
 * instances with identical data are not equal. The type label is turned into a HarborType on each
 * getType call, and the three is* predicates compare against that result.
 */
package se.belbevio.boatweather.data.natureharbors;

import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

public class NatureHarbor {

    public static String NATURE_HARBOR = "natureHarborTypeNatureHarbor";
    public static String BEACH = "natureHarborTypeBeach";
    public static String MARINA = "natureHarborTypeMarina";

    private String name;
    private String country;
    private String region;
    private String type;
    private float lng;
    private float lat;
    private final String uuid;

    /**
     * Used when Gson builds instances from JSON; it still assigns a random UUID.
     */
    NatureHarbor(){
        this.uuid = UUID.randomUUID().toString();
    }

    public NatureHarbor(String name, String country, String region, String type, float lng, float lat) {
        this.name = name;
        this.country = country;
        this.region = region;
        this.type = type;
        this.lng = lng;
        this.lat = lat;
        this.uuid = UUID.randomUUID().toString();
    }

    public String getName() {
        return name;
    }

    public float getLng() {
        return lng;
    }

    public float getLat() {
        return lat;
    }

    public String getUUID() {
        return uuid;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Throws NoSuchFieldError when the stored label matches no HarborType, and so do the is*
     * methods that call it.
     */
    public HarborType getType() {
        return HarborType.create(this.type);
    }

    @Override
    public int hashCode() {
        // Hashes the UUID alone, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    /**
     * Compares against the string form that getUUID returns; null yields false.
     */
    public boolean hasUUID(String uuid) {
        return this.uuid.equals(uuid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NatureHarbor other = (NatureHarbor) obj;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "NatureHarbor [name=" + name + ", country=" + country
                + ", region=" + region + ", type=" + type + ", lng=" + lng
                + ", lat=" + lat + ", uuid=" + uuid + "]";
    }

    /**
     * LatLng takes latitude first, the reverse of the field and constructor order.
     */
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }


    public boolean isNatureHarbor() {
        return this.getType() == HarborType.NATURHAMN;
    }

    public boolean isBath() {
        return this.getType() == HarborType.BADPLATS;
    }

    public boolean isGuestHarbor() {
        return this.getType() == HarborType.GASTHAMN;
    }
}
