/*
 * Node of the harbor quad tree. A leaf stores harbors until its count reaches capacity or a new
 * harbor lies farther than cellSize from a stored one on either axis; it then splits into four
 * quarter nodes and pushes its harbors down. Each leaf also remembers the last NATURHAMN and the
 * last other harbor inserted, which getTopHarborsInRegion returns as representatives, while
 * getHarborsInRegion returns whole leaves. Both queries skip subtrees whose bounds do not touch
 * the query box.
 */
package se.belbevio.boatweather;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.Set;

import se.belbevio.boatweather.data.natureharbors.HarborType;

public final class QuadTreeNode
{
    private int capacity = 12;
    private LatLng cellSize = new LatLng(0.6D, 1D);
    protected BoundingBox bounds;
    /**
     * Only leaves hold harbors; subdivide empties this set.
     */
    Set<HarborItem> harbors = new HashSet<>();
    /**
     * Last-inserted harbor of type NATURHAMN and of any other type in this leaf; an internal node
     * keeps the values it had before splitting, but queries on it go to the children.
     */
    HarborItem naturalHarbor;
    HarborItem otherHarbor;
    /**
     * A node never returns to leaf once subdivided.
     */
    boolean leaf = true;
    QuadTreeNode northWest;
    QuadTreeNode northEast;
    QuadTreeNode southEast;
    QuadTreeNode southWest;

    /**
     * Node without bounds; its corners default to 0,0.
     */
    QuadTreeNode(LatLng cellSize, int capacity) {
        this.cellSize = cellSize;
        this.capacity = capacity;
        bounds = new BoundingBox();
    }

    QuadTreeNode(LatLng nwCorner, LatLng seCorner, LatLng cellSize, int capacity) {
        this.cellSize = cellSize;
        this.capacity = capacity;
        bounds = new BoundingBox(nwCorner, seCorner);
    }

    final void insert(HarborItem harbor) {
        // minCorner is the north-west corner, so latitude must be at most minCorner's and above
        // maxCorner's. A harbor outside the node, or exactly on its east or south edge, is
        // ignored. That is how only the matching child keeps a harbor offered to all four.
        LatLng point = harbor.position;
        // Inside the node's bounds, its north and west edges included
        if (bounds.minCorner.longitude <= point.longitude && bounds.maxCorner.longitude > point.longitude
                && bounds.minCorner.latitude >= point.latitude && bounds.maxCorner.latitude < point.latitude) {

            if(leaf) {
                harbors.add(harbor);
                // The newest harbor of each kind replaces the previous representative.
                if(harbor.type==HarborType.NATURHAMN) {
                    naturalHarbor=harbor;
                } else {
                    otherHarbor=harbor;
                }
                boolean largeSubdivision=false;

                // Every stored harbor, the new one included, is compared with the new one. With
                // small cells, harbors at latitude 58.0 and 58.7 differ by 0.7 > 0.6 and force a
                // split, while 58.0 and 58.5 do not. Because each harbor is checked on entry, any
                // two harbors left in a leaf lie within cellSize on both axes.
                for(HarborItem harborInside : harbors) {
                    if(Math.abs(harborInside.position.latitude-harbor.position.latitude) > this.cellSize.latitude) {
                        largeSubdivision=true;
                        break;
                    } else if(Math.abs(harborInside.position.longitude-harbor.position.longitude) > this.cellSize.longitude) {
                        largeSubdivision=true;
                        break;
                    }
                }
                // Leaves thus hold fewer than capacity harbors; reaching capacity splits the node
                // even when all harbors are close together.
                if(largeSubdivision || harbors.size() >= capacity) {
                    subdivide();
                } else {
                    return;
                }
            }

            // Internal nodes pass the harbor down. Right after a split the harbor has already gone
            // down with the others, and offering it again adds nothing, since sets collapse equal
            // positions.
            insertIntoChildren(harbor);
        }
    }

    /**
     * Halves both axes at the midpoint. For the root, latitude 90 to -90 and longitude -180 to
     * 179.99 give a midpoint of 0, -0.005. Each child keeps the north-west corner first, which
     * insert's edge checks rely on, and the four quarters tile the node without overlap.
     */
    private void subdivide() {
        if(leaf) {
            leaf = false;
            LatLng minc = bounds.minCorner;
            LatLng maxc = bounds.maxCorner;

            double midX = (minc.longitude + maxc.longitude) / 2.0D;
            double midY = (minc.latitude + maxc.latitude) / 2.0D;
            LatLng midPoint = new LatLng(midY, midX);

            southWest = new QuadTreeNode(minc, midPoint, this.cellSize, capacity);
            northEast = new QuadTreeNode(midPoint, maxc, this.cellSize, capacity);
            southEast = new QuadTreeNode(new LatLng(minc.latitude, midPoint.longitude), new LatLng(midPoint.latitude, maxc.longitude), this.cellSize, capacity);
            northWest = new QuadTreeNode(new LatLng(midPoint.latitude, minc.longitude), new LatLng(maxc.latitude, midPoint.longitude), this.cellSize, capacity);

            for(HarborItem harbor : harbors) {
                insertIntoChildren(harbor);
            }

            // Harbors now live only in the children.
            harbors.clear();
        }
    }

    private void insertIntoChildren(HarborItem harbor) {
        // Offers the harbor to all four child nodes; only the one containing it keeps it
        southWest.insert(harbor);
        southEast.insert(harbor);
        northWest.insert(harbor);
        northEast.insert(harbor);
    }

    /**
     * A leaf returns its own set rather than a copy; MarkerManager only copies from it with
     * addAll. Leaves are returned whole, including harbors outside the query box.
     */
    public final Set<HarborItem> getHarborsInRegion(BoundingBox bb) {
        Set<HarborItem> mapCoords;
        
        if (!intersects(bb)) {
            mapCoords = new HashSet<>();
        } else {
            if (leaf) {
                mapCoords = this.harbors;
            } else {
                mapCoords = new HashSet<>();
                mapCoords.addAll(southWest.getHarborsInRegion(bb));
                mapCoords.addAll(southEast.getHarborsInRegion(bb));
                mapCoords.addAll(northWest.getHarborsInRegion(bb));
                mapCoords.addAll(northEast.getHarborsInRegion(bb));
            }
        }
        return mapCoords;
    }

    /**
     * Each touched leaf contributes at most its two representatives, so an area with many harbors
     * yields far fewer markers.
     */
    public final Set<HarborItem> getTopHarborsInRegion(BoundingBox bb) {
        Set<HarborItem> mapCoords;

        if (!intersects(bb)) {
            mapCoords = new HashSet<>();
        } else {
            if (leaf) {
                mapCoords = new HashSet<>();
                if(naturalHarbor!=null) {
                    mapCoords.add(naturalHarbor);
                }
                if(otherHarbor!=null) {
                    mapCoords.add(otherHarbor);
                }
            } else {
                mapCoords = new HashSet<>();
                mapCoords.addAll(southWest.getTopHarborsInRegion(bb));
                mapCoords.addAll(southEast.getTopHarborsInRegion(bb));
                mapCoords.addAll(northWest.getTopHarborsInRegion(bb));
                mapCoords.addAll(northEast.getTopHarborsInRegion(bb));
            }
        }
        return mapCoords;
    }

    /**
     * Two boxes overlap if a corner of either box lies inside the other, or if both per-axis span
     * tests pass: on each axis the centres lie closer than half the summed spans. Spans stay
     * positive because latitude is taken as north minus south.
     */
    private boolean intersects(BoundingBox mapBounds)
    {
        // Sums of the two boxes' longitude spans and of their latitude spans. Example: a view over
        // longitude 10 to 20 and a node over 15 to 30 give a span sum of 25, while twice the
        // centre gap is 45 - 30 = 15, so the longitude test passes.
        double lengthSum = mapBounds.maxCorner.longitude - mapBounds.minCorner.longitude + this.bounds.maxCorner.longitude - this.bounds.minCorner.longitude;
        double widthSum = mapBounds.minCorner.latitude - mapBounds.maxCorner.latitude + this.bounds.minCorner.latitude - this.bounds.maxCorner.latitude;

        // Twice the distance between the centres on each axis.
        boolean lengthDoesIntersect = Math.abs(mapBounds.minCorner.longitude + mapBounds.maxCorner.longitude - this.bounds.minCorner.longitude - this.bounds.maxCorner.longitude) < lengthSum;
        boolean widthDoesIntersect = Math.abs(mapBounds.minCorner.latitude + mapBounds.maxCorner.latitude - this.bounds.minCorner.latitude - this.bounds.maxCorner.latitude) < widthSum;
        boolean mapPartiallyContainedByBounds = (containsPoint(this.bounds, mapBounds.minCorner)) || (containsPoint(this.bounds, mapBounds.maxCorner)) || (containsPoint(this.bounds, new LatLng(mapBounds.minCorner.latitude, mapBounds.maxCorner.longitude))) || (containsPoint(this.bounds, new LatLng(mapBounds.maxCorner.latitude, mapBounds.minCorner.longitude)));
        boolean boundsPartiallyContainedByMap = (containsPoint(mapBounds, this.bounds.minCorner)) || (containsPoint(mapBounds, this.bounds.maxCorner)) || (containsPoint(mapBounds, new LatLng(this.bounds.minCorner.latitude, this.bounds.maxCorner.longitude))) || (containsPoint(mapBounds, new LatLng(this.bounds.maxCorner.latitude, this.bounds.minCorner.longitude)));

        return (lengthDoesIntersect && widthDoesIntersect) || mapPartiallyContainedByBounds || boundsPartiallyContainedByMap;
    }

    /**
     * Inclusive on all four edges, unlike insert, which leaves out the south and east edges.
     */
    private static boolean containsPoint(BoundingBox box, LatLng point) {
        return (!(box.maxCorner.longitude < point.longitude)) &&
                (!(box.minCorner.longitude > point.longitude)) &&
                (!(box.minCorner.latitude < point.latitude)) &&
                (!(box.maxCorner.latitude > point.latitude));
    }
}
