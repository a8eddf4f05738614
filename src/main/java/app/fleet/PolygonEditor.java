/*
 * Edits a closed polygon on the map, held as a list of LocationPoints: each point gets a vertex
 * marker tagged with that point, and each edge gets a midpoint marker tagged with the index of its
 * first point. Dragging a vertex moves its point, dragging a midpoint inserts a new point and
 * hands the drag to a new vertex, and dropping a vertex near another deletes it. After a change
 * the midpoint markers are rebuilt where needed, refreshPolygon redraws the outline and
 * EditListener.onChanged fires. The markers list comes from the caller, and markers are added to
 * and removed from it as they come and go.
 */
package app.fleet;

import android.content.Context;
import android.graphics.Point;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.SingleLocation.LocationPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a polygon on the map and, when editable, lets the user change it by dragging vertex
 * and midpoint markers.
 */
public class PolygonEditor {
    /**
     * Appended as created, not kept in polygon order; each marker's tag links it to its point.
     */
    private final List<DraggableMarker> vertexMarkers = new ArrayList<>();
    /**
     * Position i must match location i: refreshPolygon reads midpointMarkers.get(i) for every
     * location, so this list is rebuilt after every insertion or removal.
     */
    private final List<DraggableMarker> midpointMarkers = new ArrayList<>();
    private final List<DraggableMarker> markers;
    /**
     * The list passed to setLocations itself, not a copy, so insertions and removals here change
     * the caller's list.
     */
    private List<LocationPoint> locations;
    private Polygon polygon;
    private GoogleMap map;
    private EditListener listener;
    private boolean editable = true;

    private int strokeWidth;
    private int hitDistance;
    private int strokeColor;
    private int fillColor;

    public interface EditListener {
        void onChanged();
    }

    public PolygonEditor(Context context, List<DraggableMarker> markers, GoogleMap map,
                         boolean editable) {
        this(context, markers, map);

        this.editable = editable;
    }

    public PolygonEditor(Context context, List<DraggableMarker> markers, GoogleMap map) {
        this.strokeWidth = MapUtils.dpToPx(context, 2);
        this.hitDistance = MapUtils.dpToPx(context, 10);
        this.strokeColor = context.getResources().getColor(R.color.colorAccent);
        // The AND caps alpha at 0x55 and keeps the RGB, so an opaque accent such as 0xFF3F51B5
        // becomes the translucent fill 0x553F51B5.
        this.fillColor = (0x55ffffff & context.getResources().getColor(R.color.colorAccent));

        this.markers = markers;
        this.map = map;
    }

    /**
     * Runs when a vertex drag ends: if any other vertex is within hitDistance pixels on screen,
     * the dragged vertex and its point are removed, merging it into the nearby one.
     */
    private void removeVertexIfClose(Context context, DraggableMarker target) {
        DraggableMarker found = null;
        for (DraggableMarker cur : vertexMarkers) {
        if (cur != target) {
                int d = pixelDistance(target, cur);
                if (d < hitDistance) {
                    found = cur;
                    break;
                }
            }
        }

        if (found != null) {
            // The point and marker are removed before the midpoints are rebuilt, so the new
            // midpoint count matches the shorter list.
            vertexMarkers.remove(target);
            markers.remove(target);
            removeLocationPoint(target.tag);
            target.remove();

            clearMidpoints();
            addMidpointMarkers(context);

            refreshPolygon();
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    private void clearVertices() {
        for (DraggableMarker m : vertexMarkers) {
            markers.remove(m);
            m.remove();
        }
        vertexMarkers.clear();
    }

    private void clearMidpoints() {
        for (DraggableMarker m : midpointMarkers) {
            markers.remove(m);
            m.remove();
        }
        midpointMarkers.clear();
    }

    private void removeLocationPoint(Object tag) {
        if (tag == null) {
            return;
        }
        if (tag instanceof LocationPoint) {
            for (LocationPoint p : locations) {
                // Identity comparison: the tag is the very object stored in the list.
                if (p == tag) {
                    locations.remove(p);
                    break;
                }
            }
        }
    }

    /**
     * Inserts a new point in our list of points after the indexed point.
     */
    private LocationPoint insertLocationPoint(int index, LatLng latLng) {
        LocationPoint newPoint = new LocationPoint();
        newPoint.setLatLng(latLng);
        // Index + 1 places the point between points index and index + 1; for the last edge, e.g.
        // index 3 of 4 points, it goes at the end, between the old last point and the first.
        locations.add(index + 1, newPoint);
        return newPoint;
    }

    /**
     * Adds a new draggable polygon vertex.
     */
    private DraggableMarker addVertexMarker(final Context context, LocationPoint p) {
        // Returns null when not editable, which the midpoint listener checks for.
        if (!editable) {
            return null;
        }
        DraggableMarker m = new DraggableMarker(context, map);
        vertexMarkers.add(m);
        markers.add(m);
        m.tag = p;
        m.setPosition(p.getLatLng());

        m.setListener(new DraggableMarker.DragListener() {
            @Override
            public void onDragStart(DraggableMarker m) {
            }

            @Override
            public void onDragMove(DraggableMarker m) {
                updateLocationPoint(m.tag, m.getPosition());
                refreshPolygon();
                if (listener != null) {
                    listener.onChanged();
                }
            }

            @Override
            public void onDragEnd(DraggableMarker m) {
                removeVertexIfClose(context, m);
            }
        });
        return m;
    }

    /**
     * (Re)Creates the midpoint markers.
     */
    private void addMidpointMarkers(final Context context) {
        if (!editable) {
            return;
        }
        for (int i = 0; i < locations.size(); ++i) {
            final DraggableMarker m = new DraggableMarker(context, map);
            m.setStyle("SECONDARY");
            midpointMarkers.add(m);
            markers.add(m);
            // Placed at (0, 0) only until refreshPolygon moves it onto its edge.
            m.reset();
            // Tag i marks the edge from point i to point i + 1, wrapping to point 0 after the
            // last.
            m.tag = i;

            m.setListener(new DraggableMarker.DragListener() {
                @Override
                public void onDragStart(DraggableMarker m) {
                }

                @Override
                public void onDragMove(DraggableMarker m) {
                    // The first move event of a midpoint drag turns it into a real vertex at the
                    // marker's position.
                    LocationPoint p = insertLocationPoint((Integer)m.tag, m.getPosition());
                    DraggableMarker added = addVertexMarker(context, p);
                    if (added == null) {
                        return;
                    }
                    // The drag passes to the new vertex: it is flagged as dragging so
                    // moveWithTouch moves it on later events, with zero offsets so it centers on
                    // the touch, and the old midpoint stops responding before it is removed.
                    added.dragging = true;
                    m.dragging = false;

                    clearMidpoints();
                    addMidpointMarkers(context);
                    refreshPolygon();

                    if (listener != null) {
                        listener.onChanged();
                    }
                }

                @Override
                public void onDragEnd(DraggableMarker m) {
                }
            });
        }
    }


    private void updateLocationPoint(Object tag, LatLng latLng) {
        if (tag == null) {
            return;
        }
        if (tag instanceof LocationPoint) {
            for (LocationPoint p : locations) {
                if (p == tag) {
                    p.setLatLng(latLng);
                }
            }
        }
    }

    private void refreshPolygon() {
        if (locations == null || locations.isEmpty()) {
            return;
        }

        if (polygon == null) {
            PolygonOptions polygonOptions = new PolygonOptions();
            for (LocationPoint point : locations) {
                polygonOptions.add(point.getLatLng());
            }
            // The first point is added again at the end to close the outline.
            polygonOptions.add(locations.get(0).getLatLng());
            polygon = map.addPolygon(polygonOptions
                .strokeWidth(strokeWidth)
                .strokeColor(strokeColor)
                .fillColor(fillColor));
        } else {
            List<LatLng> list = new ArrayList<>();
            for (LocationPoint point : locations) {
                list.add(point.getLatLng());
            }
            list.add(locations.get(0).getLatLng());
            polygon.setPoints(list);
        }

        // Skipped when not editable, since no midpoint markers exist then.
        if (editable && !locations.isEmpty()) {
            for (int i = 0; i < locations.size(); ++i) {
                DraggableMarker m = midpointMarkers.get(i);

                int next;
                if (i < locations.size() - 1) {
                    next = i + 1;
                } else {
                    next = 0;
                }
                LatLng pos1 = locations.get(i).getLatLng();
                LatLng pos2 = locations.get(next).getLatLng();
                // A plain average of coordinates, not a geodesic midpoint: (0, 0) and (2, 4) give
                // (1, 2).
                LatLng midpoint = new LatLng((pos2.latitude + pos1.latitude) / 2, (pos2.longitude + pos1.longitude) / 2);
                m.moveTo(midpoint);
            }
        }
    }

    private int pixelDistance(DraggableMarker m1, DraggableMarker m2) {
        Point pt1 = map.getProjection().toScreenLocation(m1.getPosition());
        Point pt2 = map.getProjection().toScreenLocation(m2.getPosition());

        double d = Math.hypot(pt1.x - pt2.x, pt1.y - pt2.y);
        return (int)d;
    }

    public void clear() {
        clearVertices();
        clearMidpoints();
        if (polygon != null) {
            polygon.remove();
            polygon = null;
        }
    }

    public void setLocations(Context context, List<LocationPoint> points) {
        // Clearing first removes the previous markers and polygon; a null or empty list then
        // leaves the map empty.
        clear();

        locations = points;
        if (locations == null || locations.isEmpty()) {
            return;
        }
        for (LocationPoint p : locations) {
            addVertexMarker(context, p);
        }
        addMidpointMarkers(context);
        refreshPolygon();
    }

    public void zoomToFit(LatLng centerFallback) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LocationPoint p : locations) {
            builder.include(p.getLatLng());
        }
        // The bounds include centerFallback as well, so the view covers both the polygon and that
        // point.
        builder.include(centerFallback);
        MapUtils.animateToBoundsDefaultZoom(map, builder, centerFallback);
    }

    public List<LocationPoint> getLocations() {
        return locations;
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }
}
