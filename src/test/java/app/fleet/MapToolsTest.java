/*
 * Runs the app's map helpers under Robolectric and checks four things: grid clustering of
 * breadcrumbs at different zooms, the speed-shaded trail tile, the polygon fence editor driven by
 * real drags through the touch wrapper, and tinted icons. The builders crumb and point make model
 * objects with only coordinates set. The helpers groups, assertShape and assertHue turn results
 * into order-free sets or per-pixel checks, so each test compares whole outcomes. The fence test
 * must wait for a ready, laid-out map before it takes any screen point, because every drag start
 * and target comes from the map's projection.
 */
package app.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.Breadcrumb;
import com.brisazo.monarch.sugarModel.SingleLocation.LocationPoint;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.TouchableWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Tile;
import com.google.maps.android.clustering.Cluster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.host.Host;

/** The app's map helpers on the stand-in map: trail clustering (J8), fence polygon editing (J15), icon colours (J6, J9). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MapToolsTest {

    /**
     * The tests read only the coordinates set here, plus speed where a test sets it, so the
     * constructor arguments are never checked.
     */
    private static Breadcrumb crumb(double lat, double lon) {
        Breadcrumb crumb = new Breadcrumb("", 0, 0);
        crumb.setLat(lat);
        crumb.setLon(lon);
        return crumb;
    }

    /**
     * Reduces clusters to a set of member sets, so the assertions ignore cluster order and the
     * clusterer's own cluster objects.
     */
    private static Set<Set<Breadcrumb>> groups(Set<? extends Cluster<Breadcrumb>> clusters) {
        Set<Set<Breadcrumb>> groups = new HashSet<>();
        for (Cluster<Breadcrumb> cluster : clusters) {
            groups.add(new HashSet<>(cluster.getItems()));
        }
        return groups;
    }

    /**
     * At zoom 10 (10.7 counts as 10) crumbs 0.01 degrees apart share a cluster and one 0.05 degrees
     * away stays alone; at zoom 12 all split. A crumb inside two cells goes to the nearer cluster.
     */
    @Test
    public void nearbyCrumbsClusterUntilZoomedInAndACrumbJoinsTheNearerCluster() {
        // Crumbs a and b are 0.01 degrees of longitude apart, and c sits 0.05 degrees north of a.
        Breadcrumb a = crumb(41.900, -87.630);
        Breadcrumb b = crumb(41.900, -87.620);
        Breadcrumb c = crumb(41.950, -87.630);
        GridClusterer<Breadcrumb> clusterer = new GridClusterer<>();
        clusterer.addItems(Arrays.asList(a, b, c));
        // At 10.7 the grouping must match zoom 10: a and b share a cluster and c stays alone.
        assertEquals(Set.of(Set.of(a, b), Set.of(c)), groups(clusterer.getClusters(10.7f)));
        // At zoom 12 the same three crumbs must all be separate.
        assertEquals(Set.of(Set.of(a), Set.of(b), Set.of(c)), groups(clusterer.getClusters(12f)));

        // Crumb d is 0.0185 degrees east of a and 0.0085 east of b, so b is the nearer cluster.
        Breadcrumb d = crumb(41.900, -87.6115);
        clusterer.addItem(d);
        // The expected result pairs d with b and leaves a on its own.
        assertEquals(Set.of(Set.of(a), Set.of(b, d), Set.of(c)), groups(clusterer.getClusters(10f)));
    }

    /**
     * A trail segment from 10 mph to 70 mph, past full speed (60), is drawn as two halves; the
     * first half's colours run from 10 up to the ends' mean, 40, so a quarter along shows 25.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSegmentPastFullSpeedShadesItsFirstHalfUpToTheMeanSpeed() {
        Context context = RuntimeEnvironment.getApplication();
        // On the zoom-0 world tile, longitudes -45 and 45 fall at 135/360 = 3/8 and 225/360 = 5/8
        // of the width, and the equator falls at half the height.
        Breadcrumb slow = crumb(0, -45);
        Breadcrumb fast = crumb(0, 45);
        slow.setSpeed(10);
        fast.setSpeed(70);
        Tile tile = new BreadcrumbTileProvider(context, Arrays.asList(slow, fast)).getTile(0, 0, 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // 7/16 of the width lies half way from the slow crumb at 3/8 to the segment middle at 1/2,
        // so the first half's gradient is at its midpoint there: 10 + (40 − 10)/2 = 25.
        int shown = bitmap.getPixel(tile.width * 7 / 16, tile.height / 2);
        int low = context.getColor(R.color.breadcrumb_lowspeed);
        int mid = context.getColor(R.color.breadcrumb_mid1speed);
        // Speed 25 is placed 25/30 of the way from the low-speed colour to the mid1 colour, a
        // scale on which those two colours sit at 0 and 30.
        float at = 25f / 30;
        // Red and green may differ by 8 levels each; blue is not checked.
        assertEquals(Color.red(low) + (Color.red(mid) - Color.red(low)) * at, Color.red(shown), 8);
        assertEquals(Color.green(low) + (Color.green(mid) - Color.green(low)) * at, Color.green(shown), 8);
    }

    /**
     * A fence corner with only its LatLng set.
     */
    private static LocationPoint point(double lat, double lon) {
        LocationPoint point = new LocationPoint();
        point.setLatLng(new LatLng(lat, lon));
        return point;
    }

    /** A quick finger drag (one move) on the map's touch wrapper from a map point to a screen point. */
    private static void drag(TouchableWrapper wrapper, GoogleMap map, LatLng from, Point to) {
        // The start point is projected with the map's current camera, so callers must have a
        // laid-out, positioned map.
        Host.drag(wrapper, map.getProjection().toScreenLocation(from), to);
    }

    /** The editor's points in order, the polygon ring closed on them, and a handle on each vertex and edge middle. */
    private static void assertShape(PolygonEditor editor, List<DraggableMarker> handles, LocationPoint... points) {
        // Order counts here: getLocations must equal the given points in sequence.
        assertEquals(Arrays.asList(points), editor.getLocations());
        List<LatLng> ring = new ArrayList<>();
        Set<LatLng> expected = new HashSet<>();
        for (int i = 0; i < points.length; i++) {
            LatLng p = points[i].getLatLng();
            // The modulo wraps the last vertex back to the first, so the closing edge's middle is
            // expected too.
            LatLng next = points[(i + 1) % points.length].getLatLng();
            ring.add(p);
            expected.add(p);
            // An edge middle is the plain average of latitude and longitude, e.g. nw (41.905,
            // -87.635) and ne (41.905, -87.625) give (41.905, -87.630).
            expected.add(new LatLng((next.latitude + p.latitude) / 2, (next.longitude + p.longitude) / 2));
        }
        // The polygon's point list must repeat the first vertex at its end.
        ring.add(points[0].getLatLng());
        // Reads the editor's private field named polygon by reflection, so renaming that field
        // breaks this helper.
        assertEquals(ring, ((Polygon) ReflectionHelpers.getField(editor, "polygon")).getPoints());
        Set<LatLng> shown = new HashSet<>();
        for (DraggableMarker handle : handles) {
            shown.add(handle.getPosition());
        }
        // The count check catches duplicate handles that the set comparison below would hide.
        assertEquals(2 * points.length, handles.size());
        assertEquals(expected, shown);
    }

    /**
     * On the map screen's layout, dragging the middle of the north edge adds a vertex there, and
     * dropping that vertex onto a corner (within 10 dp) removes it again, as the fence editor
     * drives them.
     */
    @Test
    public void draggingAnEdgeMiddleAddsAVertexAndDroppingItOnAnotherRemovesIt() {
        // A plain activity inflates the map screen's layout, so the touch wrapper and MapView are
        // the ones that layout defines.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.fragment_big_map);
        TouchableWrapper wrapper = activity.findViewById(R.id.upper_contener);
        MapView mapView = activity.findViewById(R.id.map);
        // The MapView is given onCreate before getMapAsync is asked for a map.
        mapView.onCreate(null);
        GoogleMap[] ready = new GoogleMap[1];
        mapView.getMapAsync(map -> ready[0] = map);
        // Waits up to 2000 ms for both the map callback and a measured width, because screen
        // points are taken from the projection of this view.
        assertTrue(Host.runUntil(() -> ready[0] != null && mapView.getWidth() > 0, 2000));
        GoogleMap map = ready[0];

        LocationPoint nw = point(41.905, -87.635);
        LocationPoint ne = point(41.905, -87.625);
        LocationPoint se = point(41.895, -87.625);
        LocationPoint sw = point(41.895, -87.635);
        // The editor places its handles in the wrapper's draggable marker list, which assertShape
        // reads back.
        PolygonEditor editor = new PolygonEditor(activity, wrapper.getDraggableMarkerList(), map);
        editor.setLocations(activity, new ArrayList<>(Arrays.asList(nw, ne, se, sw)));
        // Centres the camera on the square's middle before any screen point is taken.
        editor.zoomToFit(new LatLng(41.9, -87.63));
        assertShape(editor, wrapper.getDraggableMarkerList(), nw, ne, se, sw);

        // The drop target is 0.003 degrees north of the north edge's middle at (41.905, -87.630).
        Point north = map.getProjection().toScreenLocation(new LatLng(41.908, -87.630));
        // Dragging the north edge's middle handle inserts a vertex between nw and ne, so the new
        // vertex becomes index 1.
        drag(wrapper, map, new LatLng(41.905, -87.630), north);
        LocationPoint added = editor.getLocations().get(1);
        // The new vertex must land on exactly the screen pixel where it was dropped.
        assertEquals(north, map.getProjection().toScreenLocation(added.getLatLng()));
        assertShape(editor, wrapper.getDraggableMarkerList(), nw, added, ne, se, sw);

        Point nearNe = map.getProjection().toScreenLocation(ne.getLatLng());
        // The drop lands 12 px right and 12 px below ne, about 17 px away, under 10 dp, which is
        // 30 px at xxhdpi density 3.
        nearNe.offset(12, 12);
        drag(wrapper, map, added.getLatLng(), nearNe);
        // Dropping onto ne removes the added vertex and restores the four corners with their eight
        // handles.
        assertShape(editor, wrapper.getDraggableMarkerList(), nw, ne, se, sw);
    }

    /**
     * Every pixel must match the wanted hue within 3 degrees and the wanted saturation within
     * 0.05; brightness is not compared.
     */
    private static void assertHue(int color, Bitmap bitmap) {
        float[] want = new float[3];
        float[] got = new float[3];
        Color.colorToHSV(color, want);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // An empty bitmap would otherwise pass the loop with nothing checked.
        assertFalse(pixels.length == 0);
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, got);
            assertEquals(want[0], got[0], 3f);
            assertEquals(want[1], got[1], 0.05f);
        }
    }

    /** The colour filter's swatch and a vehicle's map icon take the hue of the scheme named. */
    @Test
    public void iconsTakeTheHueOfTheirColourScheme() {
        Context context = RuntimeEnvironment.getApplication();
        // The swatch must be a BitmapDrawable, or the cast fails before any hue is checked.
        Bitmap swatch = ((BitmapDrawable) IconColorScheme.getDrawable(context, "green")).getBitmap();
        assertHue(context.getColor(R.color.ic_green), swatch);

        Vehicle car = new Vehicle();
        // The hue check follows the line colour name set next, not the vehicle type.
        car.setVehicleType(4);
        car.setLineColor("blue");
        assertHue(context.getColor(R.color.ic_blue), car.getColoredVehicleBitmap(context));
    }
}
