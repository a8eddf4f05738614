/*
 * Robolectric tests of the vehicle list screen, each starting from a fresh sign-in as admin
 * through Host. A test reads the vehicle list fragment's bound vehicles through shown(), works the
 * filter footer's buttons with tap() and tapGridItem(), and opens a vehicle card with openCard(),
 * which waits until the current fragment becomes a VehicleFragment. The card tests set a day and
 * an hour window, either through the card's fields and reloadBreadcrumbs() or through the date and
 * time picker dialogs, and then wait on the breadcrumb count. The tests share no mutable state;
 * ALL is the reference list every closed filter must give back.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.sugarModel.Facility;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.bottomsheet.FilterViewHolder;
import app.fleet.MapUtils;
import standin.host.Host;

/**
 * The vehicle list (J6), its filters (J7) and the vehicle card's trail (J8), against the stand-in
 * server's ten vehicles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VehicleListTest {

    /**
     * Order matters: shown() is compared with this list by equals, so it must match the order the
     * list shows after sign-in, and every closed filter is checked against it.
     */
    private static final List<String> ALL = Arrays.asList("Bus 3", "Van 12", "Van 14", "Pickup 7", "Truck 101",
            "Truck 102", "Car 21", "Forklift 4", "Shear 2", "Tow 5");

    /** The vehicle rows the list shows, in order (facility header rows left out). */
    private static List<String> shown(VehicleListFragment list) {
        List<String> names = new ArrayList<>();
        for (Vehicle vehicle : list.binding.getVehicles()) {
            // Facility header entries sit in the same bound list as the vehicles and are told
            // apart only by a blank vehicle name, so any entry with a blank name is dropped here.
            if (!vehicle.getVehicleName().isBlank()) {
                names.add(vehicle.getVehicleName());
            }
        }
        return names;
    }

    private static void tap(View view) {
        // performClick runs the listener at once; the second of Host time that follows lets posted
        // work and animations finish before the caller asserts.
        view.performClick();
        Host.elapse(1000);
    }

    private static void tapGridItem(GridView grid, int position) {
        // Grid children exist only after layout, and getChildAt returns null past the last child,
        // so this waits up to five seconds for the child at that position.
        assertTrue(Host.runUntil(() -> grid.getChildCount() > position, 5000));
        tap(grid.getChildAt(position));
    }

    /** Scrolls the list to the vehicle's card and taps it. */
    private static void openCard(DownloadingActivity main, int vehicleId) {
        VehicleListFragment list = (VehicleListFragment) main.currentFragment;
        // The adapter position is one past the index in the bound list, and that index already
        // counts facility header entries; for example, an index of 3 gives adapter position 4.
        int position = 1 + list.binding.getVehicles().indexOf(Vehicle.getById(vehicleId));
        RecyclerView rows = main.findViewById(R.id.recycler_view);
        // The row has to be scrolled into view and laid out first, because
        // findViewHolderForAdapterPosition returns null for a row that has no bound view holder.
        rows.scrollToPosition(position);
        Host.run(500);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The card opens asynchronously, so the wait ends only when the current fragment has
        // switched to the card.
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleFragment, 5000));
    }

    @Test
    public void listShowsTheServersVehiclesAndATapOpensTheCard() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        VehicleListFragment list = (VehicleListFragment) main.currentFragment;
        assertEquals(ALL, shown(list));
        List<String> texts = Host.texts(main);
        assertTrue(texts.containsAll(Arrays.asList("City Services", "Bus 3", "Elena Rossi", "600 E Grand Ave, Chicago, IL")));

        // The card for vehicle id 6 must show Bus 3's name, plate and state, and it must not show
        // the attachment label.
        openCard(main, 6);
        Host.run(1000);
        assertTrue(Host.texts(main).containsAll(Arrays.asList("Bus 3", "IL-B003", "Sleeping")));
        assertFalse(Host.texts(main).contains(main.getString(R.string.attachment_label)));
    }

    @Test
    public void eachFilterNarrowsTheListAndClosingItRestoresTheList() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        VehicleListFragment list = (VehicleListFragment) main.currentFragment;
        // Each button in this footer toggles its panel: the first tap opens the panel and narrows
        // the list, and the second tap closes it and must give back ALL.
        FilterViewHolder filters = list.binding.footerHolder;

        tap(filters.filterTextButton);
        // The match ignores case: "van" keeps only Van 12 and Van 14, and the list updates
        // asynchronously, hence the wait.
        filters.filterEditText.setText("van");
        assertTrue(Host.runUntil(() -> shown(list).equals(Arrays.asList("Van 12", "Van 14")), 5000));
        // A vehicle without an address is still found by its plate.
        list.vehicles.forEach(vehicle -> vehicle.setAddress(null));
        // The plate typed in lower case must still match, and this works only because addresses
        // were cleared just before.
        filters.filterEditText.setText("il-v014");
        assertTrue(Host.runUntil(() -> shown(list).equals(Arrays.asList("Van 14")), 5000));
        // Closing the text filter restores the list synchronously, so no wait is needed before the
        // equality check.
        tap(filters.filterTextButton);
        assertEquals(ALL, shown(list));

        tap(filters.filterColorButton);
        // The first colour in the grid leaves only Truck 101 in the served data, so this check
        // depends on the grid's order.
        tapGridItem(filters.colorsGrid, 0);
        assertEquals(Arrays.asList("Truck 101"), shown(list));
        tap(filters.filterColorButton);
        assertEquals(ALL, shown(list));

        tap(filters.filterCarButton);
        tapGridItem(filters.carsGrid, 0);
        assertEquals(Arrays.asList("Truck 101"), shown(list));
        tap(filters.filterCarButton);
        assertEquals(ALL, shown(list));

        tap(filters.filterCustomTypesButton);
        tapGridItem(filters.customTypesGrid, 0);
        // The first custom type in the grid keeps only Forklift 4.
        assertEquals(Arrays.asList("Forklift 4"), shown(list));
        tap(filters.filterCustomTypesButton);
        assertEquals(ALL, shown(list));

        tap(filters.filterHosButton);
        // The hosDrivingLine entry keeps Truck 101 and Car 21, in list order.
        tap(filters.hosDrivingLine);
        assertEquals(Arrays.asList("Truck 101", "Car 21"), shown(list));
        tap(filters.filterHosButton);
        assertEquals(ALL, shown(list));

        // The facilities come with the next download, as a pull to refresh starts it.
        Host.pullToRefresh(main, main.findViewById(R.id.swipeContainer));
        Host.elapse(1000);
        // The facilities button stays hidden until facilities are stored, which takes this second
        // download, so the wait allows up to ten seconds.
        assertTrue(Host.runUntil(() -> filters.filterFacilitiesButton.getVisibility() == View.VISIBLE, 10000));
        tap(filters.filterFacilitiesButton);
        ViewGroup facilityLines = (ViewGroup) filters.filterFacilityContainer;
        assertEquals(3, facilityLines.getChildCount());
        // The third facility line narrows the list to four vehicles.
        tap(facilityLines.getChildAt(2));
        assertTrue(Host.runUntil(() -> shown(list).equals(Arrays.asList("Car 21", "Forklift 4", "Shear 2", "Tow 5")), 5000));
        // A facility stored while the panel is open gets a row of its own on the next open.
        Facility east = new Facility();
        east.facilityId = 4;
        east.setName("East Yard");
        // Storing the facility while the panel is open must not change that panel; only the next
        // open rebuilds its lines.
        Facility.setFacility(east);
        // Tapping the button again closes the panel and clears the facility filter, and ALL comes
        // back asynchronously.
        tap(filters.filterFacilitiesButton);
        assertTrue(Host.runUntil(() -> shown(list).equals(ALL), 5000));
        tap(filters.filterFacilitiesButton);
        // The rebuilt panel has one more line, and the third line still filters to the same four
        // vehicles, so the new line does not come before it.
        assertEquals(4, facilityLines.getChildCount());
        tap(facilityLines.getChildAt(2));
        assertTrue(Host.runUntil(() -> shown(list).equals(Arrays.asList("Car 21", "Forklift 4", "Shear 2", "Tow 5")), 5000));
    }

    /** A vehicle stored without a position gets no map, and a past day's trail for it loads all the same. */
    @Test
    public void aPastTrailOfAVehicleWithoutAPositionLoadsWithoutAMap() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        Vehicle truck = Vehicle.getById(1);
        // A latitude of 0 is what this test uses for a vehicle without a position. save() is
        // needed because the card reads the stored vehicle.
        truck.setLat(0);
        truck.save();
        openCard(main, 1);
        VehicleFragment card = (VehicleFragment) main.currentFragment;
        // Eight breadcrumbs is the card's default trail before any day is chosen.
        assertTrue(Host.runUntil(() -> card.breadcrumbs.size() == 8, 10000));

        // Yesterday from 13:00 to 14:00, as the date and time pickers set it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // A GregorianCalendar built from only year, month and day is local midnight, so the window
        // below is counted from the start of yesterday.
        card.selectedDate = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).getTime();
        // Adding 13 times 3600000 ms, which is 13 hours, gives 13:00; adding 14 hours gives 14:00.
        card.startTime = new Date(card.selectedDate.getTime() + 13 * 3600000L);
        card.endTime = new Date(card.selectedDate.getTime() + 14 * 3600000L);
        // reloadBreadcrumbs() fetches the trail for the new date and window; the test passes if
        // the five crumbs arrive even though the vehicle has no map.
        card.reloadBreadcrumbs();
        assertTrue(Host.runUntil(() -> card.breadcrumbs.size() == 5, 10000));
        // The extra second lets any deferred map work run while the test is still going.
        Host.run(1000);
    }

    /** On a small screen held sideways the tapped card moves to the right half. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    public void inLandscapeATappedCardMovesToTheRightHalf() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        VehicleListFragment list = (VehicleListFragment) main.currentFragment;
        openCard(main, 1);
        Host.elapse(500);
        // The card's translation must equal half of MapUtils.screenWidth; the delta of 1 absorbs
        // rounding when the width is odd.
        assertEquals(MapUtils.screenWidth(main) / 2, list.detailCard.getTranslationX(), 1);
    }

    /**
     * Yesterday from 13:00 to 14:00 the stand-in server's trail of Truck 101 has five of its eight
     * crumbs: the card draws them between a start and an end marker over the trail's tile overlay.
     */
    @Test
    public void theCardDrawsTheTrailOfTheChosenDayAndHours() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        openCard(main, 1);
        VehicleFragment card = (VehicleFragment) main.currentFragment;
        assertTrue(Host.runUntil(() -> card.breadcrumbs.size() == 8, 10000));

        // The calendar button opens a DatePickerDialog, and after its OK two TimePickerDialogs
        // follow in turn, one for the start hour and one for the end hour; the loop answers them
        // with 13 and 14.
        main.findViewById(R.id.calendar_button).performClick();
        Host.run(300);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        for (int hour : new int[]{13, 14}) {
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, 0);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run(300);
        }
        assertTrue(Host.runUntil(() -> card.breadcrumbs.size() == 5, 10000));
        Host.run(1000);
        // The expected title uses the "d MMM" pattern in the default locale, joined to the fixed
        // 13:00-14:00 window.
        String day = new SimpleDateFormat("d MMM").format(yesterday.getTime());
        assertTrue(Host.texts(main).contains("Trail, " + day + ", 13:00-14:00"));

        // The card's private mapController field is read by reflection, and then the map's markers
        // and tileOverlays fields are read the same way.
        GoogleMap map = ReflectionHelpers.getField(card, "mapController");
        List<LatLng> shown = new ArrayList<>();
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "markers")) {
            // Only visible markers are counted, so the check covers what is actually drawn.
            if (marker.isVisible()) {
                shown.add(marker.getPosition());
            }
        }
        // The two points must both be among the visible markers; they are the trail's start and
        // end markers.
        assertTrue(shown.containsAll(Arrays.asList(new LatLng(41.87, -87.65), new LatLng(41.886, -87.642))));
        // Exactly one tile overlay must exist, so drawing the trail must not stack a second one.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(map, "tileOverlays").size());
    }
}
