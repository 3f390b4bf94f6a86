/*
 * Quad tree over all harbors of one longitude band, built at construction with either small cells
 * (0.6 by 1 degree, capacity 30) or large cells (1.2 by 2 degrees, capacity 100). The root spans
 * the whole globe and callers query through root. Equality and hashing use only level, which
 * MarkerManager sets to the band index.
 */
package se.belbevio.boatweather;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MarkerQuadTree
{
    private List<HarborItem> harbors = new ArrayList<>();
    private Integer level;
    private BoundingBox bounds;
    boolean subdivided = false;
    QuadTreeNode root;
    LatLng smallCellSize = new LatLng(0.6D, 1D);
    LatLng largeCellSize = new LatLng(1.2D, 2D);
    int smallCapacity = 30;
    int largeCapacity = 100;
    
    /**
     * With an empty list the placeholder root made here stays: an empty leaf whose corners are
     * both at 0,0, so queries on it return nothing.
     */
    public MarkerQuadTree(List<HarborItem> harborItemsList, Integer level, boolean smallCellSize)
    {
        this.harbors = harborItemsList;
        this.level = level;
        bounds = new BoundingBox();

        if (smallCellSize) {
            root = new QuadTreeNode(this.smallCellSize, this.smallCapacity);
            insertHarbors(this.smallCellSize, this.smallCapacity);
        } else {
            root = new QuadTreeNode(largeCellSize, this.largeCapacity);
            insertHarbors(largeCellSize, this.largeCapacity);
        }
    }
    
    private void insertHarbors(LatLng cell, int capacity) {
        LatLng topLeft = new LatLng(90.0D, -180.0D);
        // Insert excludes the south and east edges, so latitude -90 and longitudes from 179.99 on
        // fall outside the root and are dropped.
        LatLng bottomRight = new LatLng(-90.0D, 179.99D);
        bounds = new BoundingBox(topLeft, bottomRight);

        for (Iterator<HarborItem> iterator = harbors.iterator(); iterator.hasNext();) {
            HarborItem harborItem = iterator.next();

            if (!subdivided) {
                // The first harbor replaces the placeholder root with a globe-wide node; the rest
                // go into that node.
                root = new QuadTreeNode(bounds.minCorner, bounds.maxCorner, cell, capacity);
                root.insert(harborItem);
                subdivided = true;
            } else {
                root.insert(harborItem);
            }
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MarkerQuadTree))
            return false;

        MarkerQuadTree mapQuadTree = (MarkerQuadTree)o;
        if (level!=null) {
            return level.equals(mapQuadTree.level);
        }
        return mapQuadTree.level == null;
    }

    @Override
    public final int hashCode() {
        if (level!=null)
            return this.level.hashCode();
        return 0;
    }

}
