/*
 * Drives the location screens through the Host helper, with a geocoder shadow that resolves an
 * address given to Host.address to the coordinates given with it. Tests go from the toolbar to the
 * location groups, then to one group's locations, then to the location editor on BigMapFragment.
 * They fill the editor by text, slider, spinner and map touches, then check the map's circles and
 * polygons, read by reflection, or what FleetServer stored. rows, openLocations and tapRow wait
 * until a list has enough rows before a caller indexes into it.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.sugarModel.SingleLocation;
import com.brisazo.monarch.views.SettingsEditText;
import com.brisazo.monarch.views.TouchableWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.fleet.PolygonEditor;
import standin.host.DeviceGeocoder;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * Location groups and their locations (J14), and a new location with a circle fence in a new
 * group, its address geocoded, or with a custom shape (J15).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = DeviceGeocoder.class)
public class LocationsTest {

    /** The first text of each row the list shows. */
    private static List<String> rows(RecyclerView list) {
        // Each row's title is read from R.id.title or, when the row has none, R.id.txt_title; a
        // row with neither adds "" so that positions stay in step with getChildAt.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(R.id.txt_title);
            rows.add(title == null ? "" : title.getText().toString());
        }
        return rows;
    }

    /**
     * Waits for the groups fragment, 1.5 s for the transition, then up to 10 s for at least rows
     * children.
     */
    private static RecyclerView openLocations(DownloadingActivity main, int rows) {
        main.findViewById(R.id.toolbar_locations).performClick();
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof LocationGroupsFragment, 5000));
        Host.elapse(1500);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertTrue(Host.runUntil(() -> list.getChildCount() >= rows, 10000));
        return list;
    }

    /**
     * Clicks the row at that position and returns the next screen's list.
     */
    private static RecyclerView tapRow(DownloadingActivity main, RecyclerView list, int position, int rows) {
        list.getChildAt(position).performClick();
        Host.elapse(1500);
        RecyclerView next = main.findViewById(R.id.recycler_view);
        // A screen with no recycler_view, such as the editor, returns null without waiting;
        // callers pass rows 0 for those.
        if (next != null) {
            assertTrue(Host.runUntil(() -> next.getChildCount() >= rows, 10000));
        }
        return next;
    }

    /**
     * Depth-first search for the first EditText, used on a dialog whose field has no known id;
     * returns null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user's finger moves the slider's thumb to the given percent of its track. */
    private static void slide(SeekBar bar, int percent) {
        // The thumb travels only between the paddings: width 1000 with padding 50 on each side
        // gives a track of 900, and 80 percent lands at x = 50 + 720 = 770; the drag starts at the
        // track's left end, halfway down.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        Point to = new Point(bar.getPaddingLeft() + Math.round(track * percent / 100f), bar.getHeight() / 2);
        Host.drag(bar, new Point(bar.getPaddingLeft(), to.y), to);
    }

    /** A finger tap on the map view at a point of the map. */
    private static void tapMap(DownloadingActivity main, LatLng at) {
        // Unlike the map tap in the fleet map tests, this one does not wait afterwards, so callers
        // give it time themselves.
        GoogleMap map = ReflectionHelpers.getField(main.currentFragment, "googleMap");
        Point p = map.getProjection().toScreenLocation(at);
        View view = main.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void aNewLocationWithACircleFenceInANewGroupIsSavedAndListed() throws Exception {
        // The address typed into the editor must resolve to these coordinates, against which the
        // circle's centre and the stored lat and lng are checked.
        Host.address("600 W Chicago Ave, Chicago, IL", 41.8966, -87.6436);
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        FleetServer server = Host.server();
        RecyclerView groups = openLocations(main, 3);
        assertEquals(Arrays.asList("Locations", "Customers", "Fuel Stations"), rows(groups));
        // Row 1 opens Customers, whose list is a title row followed by its locations, hence at
        // least 5 children.
        RecyclerView customers = tapRow(main, groups, 1, 5);
        assertEquals(Arrays.asList("Locations: Customers", "Acme Warehouse", "Harbor Office", "Lakeside Mall"), rows(customers).subList(0, 4));

        // Row 4, after the title and three locations, opens the editor for a new location on the
        // map screen.
        tapRow(main, customers, 4, 0);
        assertTrue(main.currentFragment instanceof BigMapFragment);
        SettingsEditText address = main.findViewById(R.id.full_address_edittext);
        address.getEditText().setText("600 W Chicago Ave, Chicago, IL");
        // The search action starts geocoding of the typed address.
        address.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((SettingsEditText) main.findViewById(R.id.name_edittext)).getEditText().setText("Depot West");
        // 80 percent of the slider gives 80 ft, on a slider that ends at 100 ft.
        slide(main.findViewById(R.id.radius_bar), 80);
        Spinner group = main.findViewById(R.id.group_spinner);
        // A touch, then position 0; on save this leads to the dialog that asks for a new group's
        // name.
        long t = SystemClock.uptimeMillis();
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        group.setSelection(0);
        Host.elapse(1000);
        GoogleMap map = ReflectionHelpers.getField(main.currentFragment, "googleMap");
        List<Circle> fence = ReflectionHelpers.getField(map, "circles");
        assertEquals(new LatLng(41.8966, -87.6436), fence.get(0).getCenter());
        // The slider's feet are drawn in metres: 80 × 0.3048 = 24.384 m, while the server is sent
        // 80.
        assertEquals(80 * 0.3048, fence.get(0).getRadius(), 0.01);
        main.findViewById(R.id.save_button).performClick();
        Host.run(300);
        Dialog newGroup = ShadowDialog.getLatestDialog();
        // The new group is named in the dialog's only text field, and its positive button saves
        // the location.
        findEditText(newGroup.getWindow().getDecorView()).setText("Depots");
        ((AlertDialog) newGroup).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> !server.storedLocations().isEmpty(), 5000));
        JsonObject stored = server.storedLocations().get(0);
        assertEquals("Depot West", stored.get("name").getAsString());
        assertEquals("Depots", stored.get("groupName").getAsString());
        assertEquals(80.0, stored.get("radius").getAsDouble(), 0.01);
        assertEquals(41.8966, stored.get("lat").getAsDouble(), 1e-6);
        assertEquals(-87.6436, stored.get("lng").getAsDouble(), 1e-6);

        // Reopened, the list has four rows, with Depots third, between Customers and Fuel
        // Stations.
        groups = openLocations(main, 4);
        assertEquals(Arrays.asList("Locations", "Customers", "Depots", "Fuel Stations"), rows(groups));
        RecyclerView depots = tapRow(main, groups, 2, 2);
        assertEquals(Arrays.asList("Locations: Depots", "Depot West"), rows(depots).subList(0, 2));
    }

    /**
     * A new location switched to a custom shape gets the default four-vertex shape; each vertex
     * follows a finger drag, the east one too, where the hidden radius handle sits.
     */
    @Test
    public void eachVertexOfANewCustomShapeFollowsADrag() throws Exception {
        Host.address("600 W Chicago Ave, Chicago, IL", 41.8966, -87.6436);
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        RecyclerView customers = tapRow(main, openLocations(main, 3), 1, 5);
        tapRow(main, customers, 4, 0);
        SettingsEditText address = main.findViewById(R.id.full_address_edittext);
        address.getEditText().setText("600 W Chicago Ave, Chicago, IL");
        address.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.elapse(1000);
        // activeMode's private location is the SingleLocation being edited; its radius is read
        // before the switch to compare afterwards.
        SingleLocation location = ReflectionHelpers.getField(ReflectionHelpers.getField(main.currentFragment, "activeMode"), "location");
        double radius = location.getRadius();
        // The switch replaces the circle with the default four-vertex shape, giving 1 s for it to
        // be built.
        main.findViewById(R.id.custom_shape_switch).performClick();
        Host.elapse(1000);
        // The default shape's vertices lie on the circle, so its radius stays in feet.
        assertEquals(radius, location.getRadius(), radius / 100);

        GoogleMap map = ReflectionHelpers.getField(main.currentFragment, "googleMap");
        // polygonEditor holds the shape's vertices in order; the loop below drags each in turn.
        PolygonEditor editor = ReflectionHelpers.getField(ReflectionHelpers.getField(main.currentFragment, "activeMode"), "polygonEditor");
        // Drags go to upper_contener, the TouchableWrapper over the map, not to the map view
        // itself.
        TouchableWrapper wrapper = main.findViewById(R.id.upper_contener);
        assertEquals(4, editor.getLocations().size());
        // Each vertex is moved 30 px right and down and must project back exactly onto the target
        // pixel, including the east vertex, which shares its place with the hidden radius handle.
        for (int i = 0; i < 4; i++) {
            Point from = map.getProjection().toScreenLocation(editor.getLocations().get(i).getLatLng());
            Point to = new Point(from.x + 30, from.y + 30);
            Host.drag(wrapper, from, to);
            assertEquals(to, map.getProjection().toScreenLocation(editor.getLocations().get(i).getLatLng()));
        }
    }

    /**
     * A location opened offline with a radius above the slider's 100 ft keeps it; text typed in
     * the editor before a map tap moves the location, or before the tapped point's address comes,
     * stays.
     */
    @Test
    public void theEditorKeepsALoadedRadiusAndTypedTextOnAMapTap() throws Exception {
        Host.address("1520 N Elston Ave, Chicago, IL", 41.9090, -87.6595);
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        RecyclerView customers = tapRow(main, openLocations(main, 3), 1, 5);
        // Offline, the location opened next is shown from what was already loaded.
        Host.setOnline(false);
        tapRow(main, customers, 1, 0);
        Host.elapse(1000);
        GoogleMap map = ReflectionHelpers.getField(main.currentFragment, "googleMap");
        List<Circle> fence = ReflectionHelpers.getField(map, "circles");
        // 500 ft is beyond the slider's range but must still be drawn: 500 × 0.3048 = 152.4 m.
        assertEquals(500 * 0.3048, fence.get(0).getRadius(), 0.01);

        // A name typed before a map tap must survive the tap moving the location.
        EditText name = ((SettingsEditText) main.findViewById(R.id.name_edittext)).getEditText();
        name.setText("Acme North Dock");
        tapMap(main, new LatLng(41.9090, -87.6595));
        assertEquals("Acme North Dock", name.getText().toString());
        // The phone number is typed after the tap but before the tapped point's address arrives;
        // after 1 s the address field has been filled and both typed texts remain.
        EditText phone = ((SettingsEditText) main.findViewById(R.id.phone_edittext)).getEditText();
        phone.setText("312-555-0399");
        Host.elapse(1000);
        assertEquals("1520 N Elston Ave, Chicago, IL", ((SettingsEditText) main.findViewById(R.id.full_address_edittext)).getText());
        assertEquals(Arrays.asList("Acme North Dock", "312-555-0399"), Arrays.asList(name.getText().toString(), phone.getText().toString()));
    }

    /**
     * Without the right to edit, a location shows read-only: a map tap leaves the camera where the
     * user moved it, and offline a custom-shape location is drawn as its shape, not as a circle.
     */
    @Test
    public void aReadOnlyFenceKeepsTheCameraOnAMapTapAndDrawsItsShapeOffline() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        // The live static set of rights, so removing Edit_Locations makes every editor opened
        // later in this test read-only.
        Set<Integer> rights = ReflectionHelpers.getStaticField(AccessControl.class, "accessControls");
        rights.remove(AccessControl.Edit_Locations);
        tapRow(main, tapRow(main, openLocations(main, 3), 1, 4), 1, 0);
        GoogleMap map = ReflectionHelpers.getField(main.currentFragment, "googleMap");
        // Moves the camera away from the location, so any recentring by the tap would show.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.95, -87.70), 14));
        // A tap close to the camera's target must leave both the target and the zoom of 14
        // unchanged.
        tapMap(main, new LatLng(41.951, -87.701));
        Host.elapse(500);
        assertEquals(new LatLng(41.95, -87.70), map.getCameraPosition().target);
        assertEquals(14, map.getCameraPosition().zoom, 0.01);

        RecyclerView customers = tapRow(main, openLocations(main, 3), 1, 4);
        Host.setOnline(false);
        // Row 3 is a custom-shape location; offline it must draw as exactly one polygon and no
        // circle.
        tapRow(main, customers, 3, 0);
        GoogleMap shown = ReflectionHelpers.getField(main.currentFragment, "googleMap");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(shown, "polygons")).size());
        assertTrue(((List<?>) ReflectionHelpers.getField(shown, "circles")).isEmpty());
    }
}
