/*
 * Tests adapter rules directly on adapters fed with hand-built data, without signing in: the
 * unread badge on conversation rows, the counts and driver rows of VehicleGroupAdapter, and the
 * selection rules of the three filter adapters. The list tests put a RecyclerView into a bare
 * Activity so that rows are laid out and bound, then read the bound child views in position order.
 */
package com.brisazo.monarch.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.model.MessageGroup;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DriverSugar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fragments.MessageGroupFragment;
import standin.host.Host;

/** The rules the vehicle list's filters (J7), the asset group rows (J10) and the conversations list (J11) rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdapterRulesTest {

    /**
     * Only the vehicle name and unread count vary; the driver and message text are fixed.
     */
    private static MessageGroup group(String vehicle, int unread) {
        MessageGroup group = new MessageGroup();
        group.vehicleName = vehicle;
        group.driverName = "Driver";
        group.fragmentOfMessage = "Hello";
        group.unread = unread;
        return group;
    }


    @Test
    public void theUnreadBadgeShowsTheCountUpTo99ThenTwoDotsAndNothingAtZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // 100, 99 and 0 cover the three badge cases: above 99, exactly 99, and none.
        list.setAdapter(new MessageGroupAdapter(Arrays.asList(group("Bus 3", 100), group("Van 12", 99), group("Car 21", 0)),
                new ArrayList<>(), MessageGroupFragment.TYPE_VEHICLES));
        // Gives the RecyclerView time to lay out and bind its rows before they are read.
        Host.run(300);

        List<String> badges = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView unread = list.getChildAt(i).findViewById(R.id.unread);
            // A hidden badge is recorded as an empty string, so the list keeps one entry per row
            // in order.
            badges.add(unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "");
        }
        assertEquals(Arrays.asList("..", "99", ""), badges);
    }

    /**
     * Asset group rows (J10): each count shows in its own place, and a driver row bound again to
     * another driver keeps nothing of the first.
     */
    @Test
    public void groupRowsShowTheirOwnCountsAndDriverRowsTheirOwnDriver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        List<VehicleGroupAdapter.VehicleGroupInfo> groups = Arrays.asList(
                new VehicleGroupAdapter.VehicleGroupInfo("", 1, "North Region", 2, 110, 3, 5, "Region"));
        DriverSugar anna = new DriverSugar();
        anna.setName("Anna Kowalski");
        anna.setAssignedVehicle("Truck 101");
        VehicleGroupAdapter adapter = new VehicleGroupAdapter(activity, groups, null);
        // Replaces the data with the same group and one driver assigned to a vehicle.
        adapter.setData(activity, groups, null, Arrays.asList(anna));
        list.setAdapter(adapter);
        Host.run(300);
        // The test expects the group row at position 1.
        View group = list.getChildAt(1);
        assertEquals("3", ((TextView) group.findViewById(R.id.driversCount)).getText().toString());
        assertEquals("5", ((TextView) group.findViewById(R.id.vehiclesCount)).getText().toString());

        DriverSugar spare = new DriverSugar();
        spare.setName("Spare driver");
        // Rebinds with a driver who has no assigned vehicle, so the row must drop Anna's vehicle
        // name.
        adapter.setData(activity, groups, null, Arrays.asList(spare));
        Host.run(300);
        // An empty vehicle name shows that the rebound row kept nothing from the first driver.
        assertEquals("", ((TextView) list.getChildAt(3).findViewById(R.id.tv_vehicleName)).getText().toString());
    }

    @Test
    public void filterAdaptersPassEverythingUntilSomethingIsSelected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A listener that does nothing, set on each adapter before its rows are clicked.
        AdapterView.OnItemClickListener filter = (parent, view, position, id) -> { };

        ColorFilterAdapter colors = new ColorFilterAdapter(activity, Arrays.asList("blue", "red"));
        colors.setOnItemClickListener(filter);
        // With nothing selected every value passes, even one such as green that is not in the
        // list.
        assertTrue(colors.isItemSelected("blue") && colors.isItemSelected("green"));
        // Clicking row 1 selects red; from then on only red passes.
        colors.getView(1, null, null).performClick();
        assertTrue(colors.isItemSelected("red"));
        assertFalse(colors.isItemSelected("blue") || colors.isItemSelected("green"));

        CarTypeFilterAdapter types = new CarTypeFilterAdapter(activity, Arrays.asList(0, 6));
        types.setOnItemClickListener(filter);
        // Before any click even -1, which is not in the list, passes.
        assertTrue(types.isItemSelected(0) && types.isItemSelected(6) && types.isItemSelected(-1));
        types.getView(1, null, null).performClick();
        assertTrue(types.isItemSelected(6));
        assertFalse(types.isItemSelected(0) || types.isItemSelected(-1));
        // A container narrower than one cell, as in an early layout pass, gets just the padding.
        assertEquals(colors.computeHeight(1), types.computeHeight(1));

        // Custom vehicle types carry negative type ids; the standard types are 0 and up.
        CustomIcon forklift = new CustomIcon();
        forklift.setTruckTypeId(-1);
        CustomIcon crane = new CustomIcon();
        crane.setTruckTypeId(-2);
        IconFilterAdapter icons = new IconFilterAdapter(activity, Arrays.asList(forklift, crane));
        icons.setOnItemClickListener(filter);
        // Both custom ids and the standard type 6 pass before any click.
        assertTrue(icons.isItemSelected(-1) && icons.isItemSelected(-2) && icons.isItemSelected(6));
        // Row 0 is the forklift, so only type id -1 passes afterwards.
        icons.getView(0, null, null).performClick();
        assertTrue(icons.isItemSelected(-1));
        assertFalse(icons.isItemSelected(-2) || icons.isItemSelected(6));
        assertEquals(colors.computeHeight(1), icons.computeHeight(1));
    }
}
