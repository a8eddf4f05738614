/*
 * Wraps one map marker so it can be dragged by touch events passed in from outside: touchDistance
 * tests for a hit, beginDrag records where the finger sits relative to the marker, moveWithTouch
 * turns later touch points back into map coordinates and notifies the DragListener, and endDrag
 * finishes. The underlying Marker is created by setPosition or reset, and each setPosition call
 * replaces it with a new one. Icons are rendered once into static descriptors shared by every
 * instance, and the style string picks which pair is shown.
 */
package app.fleet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.brisazo.monarch.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.sentry.android.core.SentryLogcatAdapter;

public class DraggableMarker {

    private static final String TAG = DraggableMarker.class.getName();
    /**
     * Static, so the first constructor call builds them and later instances reuse them; loadIcons
     * checks only primaryIcon before building all four.
     */
    private static BitmapDescriptor primaryIcon;
    private static BitmapDescriptor primaryFocusedIcon;
    private static BitmapDescriptor secondaryIcon;
    private static BitmapDescriptor secondaryFocusedIcon;

    /**
     * "PRIMARY" selects the primary icons; any other string selects the secondary ones.
     */
    private String style = "PRIMARY";
    private int hitRadius;

    private DragListener listener;
    private Marker marker;
    /**
     * Package-visible so other classes can set it directly; while it is false, moveWithTouch
     * ignores events.
     */
    boolean dragging = false;
    private GoogleMap map;
    /**
     * Pixel offset from the marker's screen position to the touch that began the drag.
     */
    private int offsetX;
    private int offsetY;
    private boolean lockLatitude = false;
    private boolean lockLongitude = false;
    public Object tag = null;

    public DraggableMarker(Context context, GoogleMap map) {
        hitRadius = MapUtils.dpToPx(context, 20);
        this.map = map;
        loadIcons(context);
    }

    private void loadIcons(Context context) {
        if (primaryIcon == null) {
            primaryIcon = createIcon(context, R.drawable.map_polygon_vertex_primary);
            primaryFocusedIcon = createIcon(context, R.drawable.map_polygon_vertex_primary_focused);
            secondaryIcon = createIcon(context, R.drawable.map_polygon_vertex_secondary);
            secondaryFocusedIcon = createIcon(context, R.drawable.map_polygon_vertex_secondary_focused);
        }
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB bitmap, because the marker takes a
     * bitmap descriptor as its icon.
     */
    private BitmapDescriptor createIcon(Context context, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void refreshIcon() {
        if (marker == null)
            return;

        try {
            // Focused icons are shown while dragging, normal ones otherwise.
            BitmapDescriptor icon = dragging
                    ? (style.equals("PRIMARY")
                    ? primaryFocusedIcon
                    : secondaryFocusedIcon)
                    : (style.equals("PRIMARY")
                    ? primaryIcon
                    : secondaryIcon);
            marker.setAnchor(0.5f, 0.5f);
            marker.setIcon(icon);
        } catch (IllegalArgumentException e) {
            // On failure the marker is recreated at its current position through setPosition,
            // which calls refreshIcon again on the new marker.
            setPosition(marker.getPosition());
            SentryLogcatAdapter.d(TAG, "renderIcon: IllegalArgumentException, marker don't belong to map");
        }
    }

    public void setStyle(String style) {
        this.style = style;
        refreshIcon();
    }

    public void hide() {
        if (map == null || marker == null) {
            return;
        }
        marker.setVisible(false);
    }

    public void moveWithTouch(MotionEvent e) {
        if (!dragging) {
            return;
        }
        // Subtracting the offset keeps the marker's position relative to the finger: with offset
        // (10, 5), a touch at (150, 245) places the marker at screen point (140, 240).
        Point pt = new Point((int)e.getX(), (int)e.getY());
        pt.x -= offsetX;
        pt.y -= offsetY;
        LatLng latLng = map.getProjection().fromScreenLocation(pt);

        moveTo(latLng);
        if (listener != null) {
            listener.onDragMove(this);
        }
    }

    public void beginDrag(MotionEvent e) {
        Point pt = new Point((int)e.getX(), (int)e.getY());
        // Needs an existing marker; the offset is the touch minus the marker's screen point, e.g.
        // a touch at (110, 205) over a marker at (100, 200) gives (10, 5).
        Point cur = map.getProjection().toScreenLocation(marker.getPosition());
        offsetX = pt.x - cur.x;
        offsetY = pt.y - cur.y;

        dragging = true;
        refreshIcon();
        if (listener != null) {
            listener.onDragStart(this);
        }
    }

    public void endDrag() {
        // onDragEnd fires only if a drag was in progress, so calling this with no drag running has
        // no visible effect.
        if (dragging) {
            dragging = false;
            refreshIcon();
            if (listener != null) {
                listener.onDragEnd(this);
            }
        } else {
            dragging = false;
        }
    }

    public interface DragListener {
        public void onDragStart(DraggableMarker marker);
        public void onDragMove(DraggableMarker marker);
        public void onDragEnd(DraggableMarker marker);
    }

    /**
     * If e is close enough to the marker (in pixel distance), returns the distance. otherwise returns -1.
     */
    public double touchDistance(MotionEvent e) {
        if (map == null || marker == null || !marker.isVisible()) {
            return -1;
        }

        Point pt = new Point((int)e.getX(), (int)e.getY());
        Point cur = map.getProjection().toScreenLocation(marker.getPosition());
        // Straight-line screen distance: with hitRadius 40, a touch 12 pixels away returns 12 and
        // one 50 pixels away returns -1.
        double d = Math.hypot(pt.x - cur.x, pt.y - cur.y);
        if (d < hitRadius) {
            return d;
        } else {
            return -1;
        }
    }

    public void setLatitudeLocked(boolean isLocked) {
        this.lockLatitude = isLocked;
    }

    public void moveTo(final LatLng newPosition) {
        if (map == null || marker == null) {
            return;
        }
        double lat = newPosition.latitude;
        double lng = newPosition.longitude;
        // A locked axis keeps the marker's current coordinate, so with latitude locked only the
        // longitude follows newPosition.
        if (lockLatitude) {
            lat = marker.getPosition().latitude;
        }
        if (lockLongitude) {
            lng = marker.getPosition().longitude;
        }
        marker.setPosition(new LatLng(lat, lng));
    }

    public void show() {
        if (map == null || marker == null) {
            return;
        }
        marker.setVisible(true);
    }

    public LatLng getPosition() {
        return marker.getPosition();
    }

    public void reset() {
        setPosition(new LatLng(0, 0));
    }

    public void setPosition(LatLng position) {
        if (map == null) {
            return;
        }
        // The old marker is taken off the map first, so each instance shows at most one marker.
        remove();

        MarkerOptions markerOptions = new MarkerOptions().position(position);
        marker = map.addMarker(markerOptions);

        refreshIcon();
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    public void remove() {
        if (marker != null) {
            marker.remove();
        }
    }
}
