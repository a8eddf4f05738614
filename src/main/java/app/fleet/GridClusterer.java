/*
 * Groups map items into clusters by searching a square around each item. Each item is stored
 * twice, as a wrapper: once in a list that sets the order of the clustering pass, and once in a
 * PointQuadTree that answers range searches. Every method that touches the list and the tree holds
 * the quadTree monitor, so the two stay in step. Positions are projected onto a unit square, so
 * all distances and cell sizes are fractions of the world width. getClusters walks the list and
 * gathers the neighbours around each unvisited item. It moves an item to a later cluster only when
 * that cluster's centre is at least as close.
 */
package app.fleet;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridClusterer<T extends ClusterItem> implements Algorithm<T> {

    /**
     * A world width of 1.0 maps every position into [0,1] on both axes, which matches the quad
     * tree bounds set in the constructor.
     */
    private static final SphericalMercatorProjection projection = new SphericalMercatorProjection(1.0);

    private final Collection<ClusterItemWrapper<T>> items = new ArrayList<>();
    private final PointQuadTree<ClusterItemWrapper<T>> quadTree;

    public GridClusterer() {

        super();
        quadTree = new PointQuadTree<>(0, 1, 0, 1);
    }

    @Override
    public  Collection<T> getItems() {
        List<T> clusterItemList = new ArrayList<>();
        if (quadTree == null || items == null) {
            return clusterItemList;
        }

        // Copies the items under the lock, so callers get a snapshot they can iterate while other
        // threads add or remove items.
        synchronized (quadTree) {
            for (ClusterItemWrapper<T> wrapper : items) {
                clusterItemList.add(wrapper.item);
            }
        }

        return clusterItemList;
    }

    @Override
    public boolean removeItem(T item) {

        // Wrappers compare and hash by the wrapped item alone, so this new wrapper matches the
        // stored one in the list.
        ClusterItemWrapper<T> wrapper = new ClusterItemWrapper<>(item);

        if (quadTree == null || items == null) {
            return false;
        }

        synchronized (quadTree) {
            items.remove(wrapper);
            quadTree.remove(wrapper);
        }
        // The result is false whether or not the item was found.
        return false;
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {

        // The cell side halves with each whole zoom level, and fractional zooms are truncated
        // first. At zoom 10 it is 26 / 1024 / 256, about 0.0000992 of the world width, which is 26
        // pixels on a map of 256-pixel tiles at that zoom.
        double cellSize = 26d / Math.pow(2, (int) zoom) / 256;

                    /* Created a Set of clusters because it does not allow duplicates */
        Set<ClusterItemWrapper<T>> visitedCandidates = new HashSet<>();
        Set<Cluster<T>> results = new HashSet<>();
        Map<ClusterItemWrapper<T>, Double> distanceToCluster = new HashMap<>();
        Map<ClusterItemWrapper<T>, Cluster<T>> itemToCluster = new HashMap<>();

        synchronized (quadTree) {
            for (ClusterItemWrapper<T> candidate : items) {

                if (visitedCandidates.contains(candidate)) {
                    continue;

                } else {

                    Bounds bounds = computeBounds(candidate.getPoint(), cellSize);
                    Collection<ClusterItemWrapper<T>> clusterItems;
                    clusterItems = quadTree.search(bounds);
                    // The search square is centred on the candidate and its edges are inclusive,
                    // so the result always contains the candidate. A size of one means it has no
                    // neighbours, and the wrapper, itself a one-item Cluster, is returned as it
                    // is.
                    if (clusterItems.size() == 1) {
                        results.add(candidate);
                        visitedCandidates.add(candidate);
                        distanceToCluster.put(candidate, 0d);
                        continue;
                    }
                    // The new cluster sits at the candidate's position, not at the centroid of its
                    // members.
                    StaticCluster<T> cluster = new StaticCluster<>(candidate.item.getPosition());
                    results.add(cluster);

                    for (ClusterItemWrapper<T> clusterItem : clusterItems) {
                        Double distance = distanceToCluster.get(clusterItem);
                        double d = squaredDistance(clusterItem.getPoint(), candidate.getPoint());
                        // A recorded distance means an earlier cluster claimed this item. Only a
                        // strictly smaller stored distance keeps it there, so on a tie the item
                        // moves to the current cluster.
                        if (distance != null) {
                            // Item already belongs to another cluster. Check if it's closer to this
                            // cluster.
                            if (distance < d) {
                                continue;
                            } else {
                                // Move item to the closer cluster.
                                StaticCluster<T> oldCluster = (StaticCluster<T>) itemToCluster.get(clusterItem);
                                oldCluster.remove(clusterItem.item);
                            }
                        }
                        distanceToCluster.put(clusterItem, d);
                        cluster.add(clusterItem.item);
                        itemToCluster.put(clusterItem, cluster);
                    }
                    // Every item found is marked visited, including those that stayed with a
                    // closer cluster, so none of them starts a cluster of its own later.
                    visitedCandidates.addAll(clusterItems);
                }
            }

        }
        return results;
    }


    @Override

    public int getMaxDistanceBetweenClusteredItems(){
        return 0;
    }

    /**
     * The cell size follows from the zoom alone, so there is no distance to set.
     */
    @Override
    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
    }

    @Override
    public boolean removeItems(Collection<T> items) {

        // Each removal takes and releases the lock separately, so another thread can see the batch
        // half applied.
        for (T item : items) {
            removeItem(item);
        }

        return false;
    }

    /**
     * Re-files the item at its current position. The stored wrapper is looked up by item because
     * it holds the old point, which the tree needs to find it. Returns false like the other item
     * methods.
     */
    @Override
    public boolean updateItem(T item) {

        synchronized (quadTree) {
            for (ClusterItemWrapper<T> stored : items) {
                if (stored.item.equals(item)) {
                    // The list is changed while it is being iterated, which works only because the
                    // loop breaks right after.
                    items.remove(stored);
                    quadTree.remove(stored);
                    // addItem re-enters the monitor already held here, which Java allows for the
                    // owning thread.
                    addItem(item);
                    break;
                }
            }
        }

        return false;
    }

    @Override
    public boolean addItems(Collection<T> items) {

        for (T item : items) {
            addItem(item);
        }

        return false;
    }

    @Override
    public boolean addItem(T item) {

        ClusterItemWrapper<T> wrapper = new ClusterItemWrapper<>(item);

        synchronized (quadTree) {

            // Nothing checks for duplicates, so adding the same item twice stores two wrappers.
            items.add(wrapper);
            quadTree.add(wrapper);
        }

        return false;

    }

    @Override
    public void clearItems() {

        if (quadTree == null || items == null){
            return;
        }
        synchronized (quadTree) {

            items.clear();
            quadTree.clear();
        }
    }

    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }

    private Bounds computeBounds(Point worldPoint, double cellSize){

        double halfCell = cellSize / 2;
        // Example: a point at (0.5, 0.5) with a cell of 0.0001 gives bounds from 0.49995 to
        // 0.50005 on both axes.
        return new Bounds(worldPoint.x - halfCell, worldPoint.x + halfCell, worldPoint.y - halfCell, worldPoint.y + halfCell);
    }

    private double squaredDistance(Point a, Point b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        // Squared distances are only stored and compared against each other, so the square root is
        // never needed.
        return dx * dx + dy * dy;
    }

    /**
     * Serves both as the quad tree entry and as a one-item Cluster, so getClusters can return a
     * lone item without building a StaticCluster.
     */
    private  static class ClusterItemWrapper<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {

        private final T item;
        private final LatLng position;
        private final Point point;
        private Set<T> itemSet;

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ClusterItemWrapper)) return false;
            ClusterItemWrapper<T> other = (ClusterItemWrapper<T>) obj;
            // Equality ignores the stored point, so wrappers built at different times for the same
            // item are equal; hashCode below matches this.
            return other.item.equals(item);
        }

        private ClusterItemWrapper(T item) {
            this.item = item;
            this.position = item.getPosition();
            // The point is fixed at construction and does not follow later changes to the item's
            // position.
            this.point = projection.toPoint(this.position);
            itemSet = Collections.singleton(item);
        }

        @Override
        public int getSize() {
            return 1;
        }


        @Override
        public Point getPoint() {
            return this.point;
        }

        @Override
        public Set<T> getItems() {
            return itemSet;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public int hashCode() {
            return this.item.hashCode();
        }
    }
}
