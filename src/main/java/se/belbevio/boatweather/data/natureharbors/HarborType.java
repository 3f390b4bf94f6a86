/*
 * Enumerates harbor kinds by the labels that stored type strings are matched against, ignoring
 * case.
 */
package se.belbevio.boatweather.data.natureharbors;

public enum HarborType {

    NATURHAMN("Naturhamn"),
    BADPLATS("Badplats"),
    GASTHAMN("G\u00e4sthamn");

    private String type;

    HarborType(String type) {
        this.type = type;
    }

    public final boolean isType(String type) {
        return this.type.equalsIgnoreCase(type);
    }

    /**
     * Returns the first constant whose label matches; unknown or null input throws
     * NoSuchFieldError.
     */
    public static HarborType create(String type) {
        for (HarborType currentType : HarborType.values()) {
            if(currentType.isType(type))
                return currentType;
        }
        throw new NoSuchFieldError("HarborType of type: '" + type + "' not found!");
    }
}
