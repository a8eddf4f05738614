package app.fleet;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For each item not yet visited, every item inside a square of side cellSize around it joins that
 * item's cluster. All item state is guarded by the quadTree monitor; lock and unlock do nothing.
 */
public class GridClusterer<T extends d9.b_2> implements e9.b_2<T> {

    private static final i9.b_2 projection = new i9.b_2(1.0);

    private final Collection<ClusterItemWrapper<T>> items = new ArrayList<>();
    private final j9.a_2<ClusterItemWrapper<T>> quadTree;

    public GridClusterer() {

        super();
        quadTree = new j9.a_2<>(0, 1, 0, 1);
    }

    @Override
    public  Collection<T> a() {
        // Returns a new list, so callers can iterate it without holding the monitor.
        List<T> clusterItemList = new ArrayList<>();
        if (quadTree == null || items == null) {
            return clusterItemList;
        }

        synchronized (quadTree) {
            for (ClusterItemWrapper<T> cit : items) {
                clusterItemList.add(cit.item);
            }
        }

        return clusterItemList;
    }

    @Override
    public boolean b(T item) {

        // Wrappers compare by the wrapped item, so a fresh wrapper finds the stored one; items
        // drops only the first equal entry. Always returns false.
        ClusterItemWrapper<T> cl = new ClusterItemWrapper<>(item);

        if (quadTree == null || items == null) {
            return false;
        }

        synchronized (quadTree) {
            items.remove(cl);
            quadTree.e(cl);
        }
        return false;
    }

    @Override
    public Set<? extends d9.a_2<T>> d(float zoom) {

        // zoom is truncated, so 10.7 acts like 10: 26 / 1024 / 256 is about 9.9e-5 per side. Each
        // whole zoom step halves the cell.
        double cellSize = 26d / Math.pow(2, (int) zoom) / 256;

                    /* Created a Set of clusters because it does not allow duplicates */
        Set<ClusterItemWrapper<T>> visitedCandidates = new HashSet<>();
        Set<d9.a_2<T>> results = new HashSet<>();
        Map<ClusterItemWrapper<T>, Double> distanceToCluster = new HashMap<>();
        Map<ClusterItemWrapper<T>, d9.a_2<T>> itemToCluster = new HashMap<>();

        synchronized (quadTree) {
            for (ClusterItemWrapper<T> candidate : items) {

                if (visitedCandidates.contains(candidate)) {
                    continue;

                } else {

                    h9.a_2 bounds = computeBounds(candidate.c(), cellSize);
                    Collection<ClusterItemWrapper<T>> clusterItems;
                    clusterItems = quadTree.f(bounds);
                    // Only the candidate fell in its cell, so its wrapper goes in as a one-item
                    // cluster at distance 0.
                    if (clusterItems.size() == 1) {
                        results.add(candidate);
                        visitedCandidates.add(candidate);
                        distanceToCluster.put(candidate, 0d);
                        continue;
                    }
                    e9.g_2 cluster = new e9.g_2<>(candidate.item.getPosition());
                    results.add(cluster);

                    for (ClusterItemWrapper<T> clusterItem : clusterItems) {
                        Double distance = distanceToCluster.get(clusterItem);
                        double d = squaredDistance(clusterItem.c(), candidate.c());
                        // An already claimed item stays unless this candidate is at least as
                        // close; on a tie it moves.
                        if (distance != null) {
                            // Item already belongs to another cluster. Check if it's closer to this
                            // cluster.
                            if (distance < d) {
                                continue;
                            } else {
                                // Move item to the closer cluster.
                                e9.g_2<T> oldCluster = (e9.g_2<T>) itemToCluster.get(clusterItem);
                                oldCluster.d(clusterItem.item);
                            }
                        }
                        distanceToCluster.put(clusterItem, d);
                        cluster.c(clusterItem.item);
                        itemToCluster.put(clusterItem, cluster);
                    }
                    // Members are marked visited so they never start a cluster, but a later,
                    // closer cluster can still take them.
                    visitedCandidates.addAll(clusterItems);
                }
            }

        }
        return results;
    }


    @Override

    public int g(){
        return 0;
    }

    @Override
    public boolean e(Collection<T> items) {

        for (T item : items) {
            f(item);
        }

        return false;
    }

    @Override
    public boolean f(T item) {

        // Adding the same item twice stores two wrappers.
        ClusterItemWrapper<T> _item = new ClusterItemWrapper<>(item);

        synchronized (quadTree) {

            items.add(_item);
            quadTree.a(_item);
        }

        return false;

    }

    @Override
    public void i() {

        if (quadTree == null || items == null){
            return;
        }
        synchronized (quadTree) {

            items.clear();
            quadTree.b();
        }
    }

    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }

    private h9.a_2 computeBounds(h9.b_2 worldPoint, double cellSize){

        // The bounds are centred on the point, half a cell each way.
        double cs2 = cellSize / 2;
        return new h9.a_2(worldPoint.a - cs2, worldPoint.a + cs2, worldPoint.b - cs2, worldPoint.b + cs2);
    }

    private double squaredDistance(h9.b_2 a, h9.b_2 b) {
        double dx = a.a - b.a;
        double dy = a.b - b.b;
        return dx * dx + dy * dy;
    }

    /**
     * This serves both as a tree entry and as a one-item cluster, so it can go straight into the
     * results.
     */
    private  static class ClusterItemWrapper<T extends d9.b_2> implements j9.a_2.a_3, d9.a_2<T> {

        private final T item;
        private final LatLng position;
        private final h9.b_2 point;
        private Set<T> itemSet;

        /**
         * equals and hashCode both defer to the item, which keeps the wrapper consistent as a set
         * and map key.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ClusterItemWrapper)) return false;
            ClusterItemWrapper<T> other = (ClusterItemWrapper<T>) obj;
            return other.item.equals(item);
        }

        private ClusterItemWrapper(T item) {
            this.item = item;
            this.position = item.getPosition();
            this.point = projection.b(this.position);
            itemSet = Collections.singleton(item);
        }

        @Override
        public int b() {
            return 1;
        }


        @Override
        public h9.b_2 c() {
            return this.point;
        }

        @Override
        public Set<T> a() {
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
