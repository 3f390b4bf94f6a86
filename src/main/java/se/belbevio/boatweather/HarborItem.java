/*
 * Immutable record of one harbor shown on the map: position, name, type and display label.
 * Equality and hash use only the position, so two items at the same coordinates count as one in
 * every set and map that holds them.
 */
package se.belbevio.boatweather;

import com.google.android.gms.maps.model.LatLng;

import se.belbevio.boatweather.data.natureharbors.HarborType;

final class HarborItem {
    final LatLng position;
    final String name;
    final HarborType type;
    final String typeLabel;

    public HarborItem(LatLng coord, String name, String typeLabel, HarborType type) {
        // Rejected early because equals and hashCode dereference position.
        if (coord == null) {
            throw new IllegalArgumentException(String.format("Coordinate must not be null: %s, %s, %s ", name, typeLabel, type));
        }
        position = coord;
        this.name = name;
        this.typeLabel=typeLabel;
        this.type = type;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof HarborItem))
            return false;
        HarborItem harbor = (HarborItem)o;
        return position.equals(harbor.position);
    }

    @Override
    public final int hashCode() {
        return position.hashCode();
    }

}
