// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}. It draws nothing: it keeps what is added to it, its camera, map
 * type, style and UI settings, and calls its listeners as a real map does:
 * <ul>
 * <li>after each moveCamera or animateCamera, once the main looper runs, the CancelableCallback
 * of the last animateCamera gets onFinish (an earlier one that was cut off gets onCancel) and
 * the camera-idle listener is called; the new camera position itself applies at once;</li>
 * <li>a tap on the map view (see {@link MapView}) on a visible marker closes the open info
 * window and calls the marker-click listener; unless that returns true, the camera moves to the
 * marker and its info window opens. A tap elsewhere closes the info window and calls the
 * map-click listener with the tapped point.</li>
 * </ul>
 * Opening an info window asks the InfoWindowAdapter for getInfoWindow, then getInfoContents if
 * that gave null; a marker without title and snippet gets none. Zoom is kept between 2 and 21.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * These zoom limits are fixed here, whereas on a real map the zoom range depends on the map
     * type and the place shown.
     */
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final MarkerHost markerHost = new MarkerHost();

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private Marker infoWindowMarker;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    /**
     * This stub stores these three listeners but never calls them, unlike a real map, which calls
     * them when the user taps or long-presses an info window or drags a marker.
     */
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private InfoWindowAdapter infoWindowAdapter;

    private CancelableCallback pendingCallback;
    private boolean idlePending;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerHost, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles::remove);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons::remove);
        polygons.add(polygon);
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays::remove);
        tileOverlays.add(overlay);
        return overlay;
    }

    /**
     * Removes every marker, circle, polygon and tile overlay; camera, settings and listeners stay.
     */
    public void clear() {
        infoWindowMarker = null;
        markers.clear();
        circles.clear();
        polygons.clear();
        tileOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, mapView.getWidth(),
                mapView.getHeight(), density());
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    /**
     * @return false when the style is not a JSON array of rules, true otherwise (null resets the
     * style)
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        this.mapStyle = style;
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        this.onInfoWindowLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.onMarkerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    /**
     * A tap at (x, y) on the map view, from {@link MapView}. The top marker under the tap is the
     * one with the highest z-index, the later added one among equals.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker tapped = null;
        for (Marker marker : markers) {
            Point anchor = projection.toScreenLocation(marker.getPosition());
            if (marker.isTappedAt(anchor, x, y, mapView.getResources())
                    && (tapped == null || marker.getZIndex() >= tapped.getZIndex())) {
                tapped = marker;
            }
        }
        infoWindowMarker = null;
        if (tapped != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(tapped)) {
                animateCamera(CameraUpdateFactory.newLatLng(tapped.getPosition()));
                tapped.showInfoWindow();
            }
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.move.apply(cameraPosition, mapView.getWidth(), mapView.getHeight(),
                density());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);

        CancelableCallback interrupted = pendingCallback;
        pendingCallback = callback;
        if (interrupted != null) {
            interrupted.onCancel();
        }
        if (!idlePending) {
            idlePending = true;
            handler.post(this::onCameraSettled);
        }
    }

    private void onCameraSettled() {
        idlePending = false;
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onFinish();
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    /**
     * The map side of the markers it added.
     */
    private class MarkerHost implements Marker.Host {

        @Override
        public void removeMarker(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker) || !marker.isVisible()
                    || (marker.getTitle() == null && marker.getSnippet() == null)) {
                return;
            }
            infoWindowMarker = marker;
            // The adapter's views are requested and then discarded here, while a real map draws
            // the returned window, or its own frame around the returned contents.
            if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
                infoWindowAdapter.getInfoContents(marker);
            }
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }
}
