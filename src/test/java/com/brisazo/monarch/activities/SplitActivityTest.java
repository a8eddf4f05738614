/*
 * Robolectric tests of the tablet split at 1280 by 800 dp in landscape. The activity's
 * currentFragment sits in the left container and its secondaryFragment in the right one. The tests
 * open items beside a list and check the containers' translations, widths and visibility, then
 * press back to close the right panel. rotate() changes the qualifiers and calls
 * onConfigurationChanged itself, because the activity handles configuration changes without being
 * recreated. openBus3AndThenItsMessages() builds a two-level split that both the rotation test and
 * the no-animation test start from.
 */
package com.brisazo.monarch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.brisazo.monarch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.fleet.AnimationUtils;
import app.fleet.ScreenType;
import app.fragments.DriverDetailsFragment;
import app.fragments.DriverListFragment;
import app.fragments.VehicleFragment;
import app.fragments.VehicleListFragment;
import app.fragments.VehicleMessagesFragment;
import standin.host.Host;

/** The tablet's split view (J5): a list and the item it opened side by side, in landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SplitActivityTest {

    /**
     * The search climbs from the label to its nearest clickable ancestor; unlike find in
     * NavigationTest, it does not check whether the view is shown.
     */
    private static View rowShowing(View root, String text) {
        View view = Host.withText(root, text);
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void aDriverOpensBesideTheListAndBackClosesIt() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        View left = main.findViewById(R.id.fragment_container);
        View right = main.findViewById(R.id.fragment_container_children);
        // At mdpi one dp is one pixel, so the decor view is 1280 px wide.
        int width = main.getWindow().getDecorView().getWidth();

        main.findViewById(R.id.toolbar_drivers).performClick();
        Host.elapse(1000);
        assertTrue(main.currentFragment instanceof DriverListFragment);
        assertTrue(Host.runUntil(() -> rowShowing(left, "Anna Kowalski") != null, 10000));

        rowShowing(left, "Anna Kowalski").performClick();
        Host.elapse(1000);
        assertTrue(main.currentFragment instanceof DriverListFragment);
        assertTrue(main.secondaryFragment instanceof DriverDetailsFragment);
        // The list stays pinned at the left edge while a detail is open.
        assertEquals(0, (int) left.getTranslationX());
        assertEquals(View.VISIBLE, right.getVisibility());
        // The right panel's right edge must meet the window's edge: its translation plus its width
        // equals the decor view's width.
        assertEquals(width, (int) right.getTranslationX() + right.getLayoutParams().width);
        // The right panel starts before the list's width ends, so the two overlap by the
        // difference.
        assertTrue(right.getTranslationX() < left.getLayoutParams().width);

        main.onBackPressed();
        Host.elapse(1000);
        assertTrue(main.currentFragment instanceof DriverListFragment);
        assertNull(main.secondaryFragment);
        assertEquals(View.GONE, right.getVisibility());
        // With no detail open, the list is centred; for example, a list 640 px wide would get a
        // translation of 320 in a window 1280 px wide (integer halves).
        assertEquals(width / 2, (int) left.getTranslationX() + left.getLayoutParams().width / 2);

        // In tablet mode, which a vehicle card that goes back by itself turns on, back also
        // closes only the right panel.
        rowShowing(left, "Anna Kowalski").performClick();
        Host.elapse(1000);
        // isTabletMode is static, so it is reset in finally to keep a failed assertion from
        // leaking the mode into later tests.
        NavigationActivity.isTabletMode = true;
        try {
            main.onBackPressed();
            Host.elapse(1000);
        } finally {
            NavigationActivity.isTabletMode = false;
        }
        assertTrue(main.currentFragment instanceof DriverListFragment);
        assertNull(main.secondaryFragment);
    }

    /** The device turns; the activity handles the change itself (its manifest's configChanges). */
    /** Bus 3 beside the list, then its messages beside the vehicle (the panels swap sides). */
    private static void openBus3AndThenItsMessages(DownloadingActivity main) {
        assertTrue(Host.runUntil(() -> rowShowing(main.findViewById(R.id.fragment_container), "Bus 3") != null, 10000));
        rowShowing(main.findViewById(R.id.fragment_container), "Bus 3").performClick();
        Host.elapse(1000);
        Bundle vehicle = new Bundle();
        // The messages screen is opened for the same vehicle, whose id is read from the card's
        // arguments.
        vehicle.putInt("VEHICLE_ID", main.secondaryFragment.getArguments().getInt("VEHICLE_ID"));
        NavigationActivity.changeFragment(main, ScreenType.MESSAGING, vehicle);
        Host.elapse(1000);
        // The card moves to the left as the current fragment, and the messages take the right
        // panel.
        assertTrue(main.currentFragment instanceof VehicleFragment);
        assertTrue(main.secondaryFragment instanceof VehicleMessagesFragment);
    }

    private static void rotate(DownloadingActivity main, String orientation) {
        // The leading "+" adds the orientation to the current qualifiers instead of replacing them
        // all.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        // The application's new configuration is copied into the activity's resources, so that
        // code reading them during onConfigurationChanged sees the new orientation.
        main.getResources().getConfiguration().setTo(config);
        main.onConfigurationChanged(new Configuration(config));
        Host.elapse(1000);
    }

    /**
     * A vehicle beside the list, then its messages beside the vehicle (the panels swap sides);
     * turned to portrait the messages show alone, and turned back the vehicle is beside them again.
     */
    @Test
    public void aSplitTurnedToPortraitShowsItsRightPanelAloneAndSplitsAgainInLandscape() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        openBus3AndThenItsMessages(main);

        rotate(main, "port");
        // In portrait only the former right panel remains, and it becomes the current fragment.
        assertTrue(main.currentFragment instanceof VehicleMessagesFragment);
        assertTrue(main.currentFragment.getView().isShown());
        assertNull(main.secondaryFragment);

        rotate(main, "land");
        // Back in landscape the card returns to the left and the messages to the right, and both
        // must be shown.
        assertTrue(main.currentFragment instanceof VehicleFragment);
        assertTrue(main.secondaryFragment instanceof VehicleMessagesFragment);
        assertTrue(main.currentFragment.getView().isShown() && main.secondaryFragment.getView().isShown());
    }

    /** With the animations switched off in the settings, the panels still swap sides both ways and the split closes. */
    @Test
    public void withoutAnimationsASplitSwapsSidesBothWaysAndCloses() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        main.findViewById(R.id.toolbar_settings).performClick();
        Host.elapse(1000);
        main.findViewById(R.id.animations_switch).performClick();
        // The switch must turn the static flag off at once, so the rest of the test runs without
        // animations.
        assertFalse(AnimationUtils.animationsEnabled);
        main.findViewById(R.id.toolbar_vehicles).performClick();
        openBus3AndThenItsMessages(main);
        // The first back undoes the swap: the list returns to the left and the card moves to the
        // right.
        main.onBackPressed();
        Host.run(500);
        assertTrue(main.currentFragment instanceof VehicleListFragment);
        assertTrue(main.secondaryFragment instanceof VehicleFragment);
        // The second back closes the split, leaving only the list.
        main.onBackPressed();
        Host.run(500);
        assertTrue(main.currentFragment instanceof VehicleListFragment);
        assertNull(main.secondaryFragment);
    }
}
