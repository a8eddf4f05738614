/*
 * Drives the fleet map screen through Robolectric with the Host helper. Each test signs in with
 * Host.start and opens the map from the navigation drawer. It then acts on the map with synthetic
 * touches placed through the map's own projection, alternating each action with Host.runUntil,
 * Host.run or Host.elapse before asserting on main.currentFragment, the latest dialog or the
 * sheet's views. The private fields googleMap and activeMode of BigMapFragment are read by
 * reflection, so renaming them breaks these tests.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.model.VehiclePlus;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.bottomsheet.BottomSheetPanel;
import standin.host.Host;

/** The fleet map (J9) and the vehicle finder it opens (J16). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FleetMapTest {

    /**
     * The point tapped to hit this vehicle's marker; after two zoom-outs the same point falls
     * inside a cluster instead.
     */
    private static final LatLng TRUCK_101 = new LatLng(41.903, -87.631);

    /** Opens the map from the drawer. */
    private static BigMapFragment openMap(DownloadingActivity main) {
        // Fires the drawer item as a user selection would, without opening the drawer first.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_item_map, 0);
        return shownMap(main);
    }

    /** The map on screen, once the vehicles are on it. */
    private static BigMapFragment shownMap(DownloadingActivity main) {
        // The map counts as ready only once the fragment is current and its googleMap field is
        // set; tap reads that field for its projection, so it must not run before this passes.
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof BigMapFragment
                && ReflectionHelpers.getField(main.currentFragment, "googleMap") != null, 5000));
        // The extra 1.5 s lets the vehicles be put on the map before a caller taps.
        Host.elapse(1500);
        return (BigMapFragment) main.currentFragment;
    }

    /** A finger tap on the map view at a point of the map. */
    private static void tap(BigMapFragment fragment, LatLng at) {
        MapView view = fragment.getView().findViewById(R.id.map);
        GoogleMap map = ReflectionHelpers.getField(fragment, "googleMap");
        // Going through the live projection keeps the tap on the same map point whatever the
        // camera position or zoom, so no test holds screen coordinates.
        Point p = map.getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms later at the same pixel, sharing downTime t, make a tap rather
        // than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Gives the click handling and any fragment change time to run before the caller asserts.
        Host.elapse(1000);
    }

    /**
     * Keeps adapter order so callers can compare order exactly; every item must be a VehiclePlus,
     * or the cast throws ClassCastException.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((VehiclePlus) adapter.getItem(i)).getVehicle().getVehicleName());
        }
        return names;
    }

    @Test
    public void aMarkerTapOpensTheVehicleAndAClusterTapListsItsVehicles() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        tap(openMap(main), TRUCK_101);
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleFragment
                && Host.texts(main).contains("IL-T101"), 5000));

        // Back returns to the map, and shownMap waits again until it is current and has its
        // googleMap.
        main.onBackPressed();
        BigMapFragment map = shownMap(main);
        ArrayList<View> zoomOut = new ArrayList<>();
        // Finds the zoom-out control by its visible label, so it depends on the map_zoom_out
        // string being shown as text.
        map.getView().findViewsWithText(zoomOut, main.getString(R.string.map_zoom_out), View.FIND_VIEWS_WITH_TEXT);
        // Two zoom-outs gather the six vehicles around TRUCK_101 into one cluster, so the same tap
        // now opens a list dialog instead of a vehicle.
        zoomOut.get(0).performClick();
        zoomOut.get(0).performClick();
        Host.elapse(1500);
        tap(map, TRUCK_101);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // Row 5 is the last of these six, and the click below must open that vehicle, identified
        // by its plate text.
        assertEquals(Arrays.asList("Truck 101", "Truck 102", "Pickup 7", "Van 12", "Van 14", "Bus 3"), names(rows.getAdapter()));
        // getChildAt(5) needs all six rows to be laid out as child views of the dialog's list.
        rows.performItemClick(rows.getChildAt(5), 5, 0);
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleFragment
                && Host.texts(main).contains("IL-B003"), 5000));
    }

    @Test
    public void aMarkerOfAVehicleRenamedSinceItWasDrawnOpensNothing() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        BigMapFragment map = openMap(main);
        // Vehicle 1 is renamed and saved locally after its marker was drawn under the old name;
        // the tap must then open nothing and leave the map current.
        Vehicle truck = DAO.getVehicleById(1);
        truck.setVehicleName("Truck 101 A");
        truck.save();
        tap(map, TRUCK_101);
        assertTrue(main.currentFragment instanceof BigMapFragment);
    }

    /** A device without the Play Store gets the store dialog, and network reports change nothing. */
    @Test
    public void withoutThePlayStoreTheMapOffersTheStoreAndNetworkReportsChangeNothing() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        // Without the store package the map shows its store dialog; getLatestDialog below must
        // still be that dialog after the network report.
        shadowOf(main.getPackageManager()).removePackage("com.android.vending");
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_item_map, 0);
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof BigMapFragment, 5000));
        Host.elapse(1500);
        // An online report after the map has opened must neither dismiss nor replace the store
        // dialog.
        Host.setOnline(true);
        Host.run(300);
        Dialog store = ShadowDialog.getLatestDialog();
        assertTrue(store.isShowing());
        assertTrue(Host.withText(store.getWindow().getDecorView(), main.getString(R.string.you_dont_have_play_store)) != null);
    }

    @Test
    public void theFinderListsTheVehiclesNearATappedPointNearestFirst() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        // A point away from every marker opens the vehicle finder sheet, whose summary names the
        // nearest vehicle and its distance.
        tap(openMap(main), new LatLng(41.80, -87.60));
        assertTrue(Host.runUntil(() -> Host.texts(main).contains("Nearest vehicle: Car 21, 2 mi"), 5000));
        // A network report while the panel is open keeps its close button in place.
        Host.setOnline(true);
        Host.run(300);
        // Close shown and distance hidden is the sheet state that the network report must leave
        // unchanged.
        assertEquals(View.VISIBLE, main.findViewById(R.id.close_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.distance_button).getVisibility());

        // Starts a search for vehicles near the tapped point, whose results fill the finder's
        // list.
        main.findViewById(R.id.position_vehicles_nearby_button).performClick();
        ListView found = main.findViewById(R.id.close_vehicle_finder_bottom_sheet_list);
        // The host draws no frames: one is drawn before the search answers, one after.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // This first frame is drawn while the search is still running.
        found.draw(frame);
        assertTrue(Host.runUntil(() -> found.getAdapter() != null, 5000));
        // Sorted by distance from the tapped point, nearest first, so Car 21 leads, in agreement
        // with the summary's 2 mi.
        assertEquals(Arrays.asList("Car 21", "Tow 5", "Forklift 4", "Shear 2", "Van 14", "Van 12", "Bus 3", "Truck 101",
                "Pickup 7", "Truck 102"), names(found.getAdapter()));
        assertEquals("2 mi", ((VehiclePlus) found.getAdapter().getItem(0)).getDistanceText());
        Host.run(300);
        found.draw(frame);
        // Only after a frame drawn once the adapter is set does the ListView create its child
        // rows.
        assertTrue("rows on screen", Host.runUntil(() -> found.getChildCount() > 0, 5000));
    }

    /** The sheet a map tap opens takes its height from the map, which ends above it. */
    @Test
    public void theMapShrinksAboveAnOpenSheet() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        BigMapFragment fragment = openMap(main);
        tap(fragment, new LatLng(41.80, -87.60));
        // activeMode is the sheet opened by the tap, and expandedHeight is its private full
        // height.
        BottomSheetPanel sheet = ReflectionHelpers.getField(fragment, "activeMode");
        int fullHeight = ReflectionHelpers.getField(sheet, "expandedHeight");
        assertTrue(sheet.getPeekHeight() > 0);
        // The map's layout height must equal the full height minus the peek height; for example,
        // 1800 px full with a 600 px peek gives a 1200 px map.
        assertEquals(fullHeight - sheet.getPeekHeight(), fragment.getView().findViewById(R.id.map).getLayoutParams().height);
    }

    /**
     * A finder row tapped while the next search's scan is still filling its list opens nothing;
     * once that search shows its list, a tapped row opens its own vehicle.
     */
    @Test
    public void aFinderRowOpensItsVehicleButNothingWhileTheNextSearchRuns() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        BigMapFragment fragment = openMap(main);
        tap(fragment, new LatLng(41.80, -87.60));
        main.findViewById(R.id.position_vehicles_nearby_button).performClick();
        ListView found = main.findViewById(R.id.close_vehicle_finder_bottom_sheet_list);
        assertTrue(Host.runUntil(() -> found.getAdapter() != null, 5000));

        // A location report at the same point starts the next search, whose scan is posted to
        // AsyncTask's serial executor.
        BottomSheetPanel finder = ReflectionHelpers.getField(fragment, "activeMode");
        finder.onLocationChanged(new LatLng(41.80, -87.60));
        CountDownLatch scanned = new CountDownLatch(1);
        // A latch queued after the scan on the same serial executor counts down only once the
        // scan's background work is done, while its result still waits for the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(scanned::countDown);
        assertTrue(scanned.await(5, TimeUnit.SECONDS));
        // A row tapped in that window must open nothing, and one second of run time later the map
        // is still current.
        found.performItemClick(found.getChildAt(0), 0, 0);
        Host.run(1000);
        assertTrue(main.currentFragment instanceof BigMapFragment);

        // The earlier run let the search show its list, so the same first row now opens its
        // vehicle: Car 21, the nearest.
        found.performItemClick(found.getChildAt(0), 0, 0);
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleFragment
                && Host.texts(main).contains("IL-C021"), 5000));
    }
}
