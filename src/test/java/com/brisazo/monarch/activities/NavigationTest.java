/*
 * Robolectric tests of the main screen's drawer navigation, of the back button, of the ways back
 * to the login page, and of Street View's start point. freshInstall() runs before each test and
 * resets Host's process state and the stored preferences, and each test then signs in through the
 * real login page with signIn(). The helpers build on one another: collect() and find() locate a
 * shown, clickable view by its text; slide() advances the drawer's animation; openDrawer(),
 * drawer() and open() stack those steps into the user's taps. back() presses back and checks which
 * fragment comes to the front.
 */
package com.brisazo.monarch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.fleet.GroupCache;
import app.fleet.ScreenType;
import app.fragments.BigMapFragment;
import app.fragments.DriverListFragment;
import app.fragments.LocationGroupsFragment;
import app.fragments.SettingsFragment;
import app.fragments.VehicleListFragment;
import icons.CustomIconStore;
import login.LoginHelper;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * The main screen's navigation (J5), the ways back to the login page (J3) and Street View (J20).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class NavigationTest {

    /**
     * The server is kept in a field so a test can change its state, as forgetSessions() does.
     */
    private FleetServer server;

    /** Each test is a fresh install: the app's process-wide state and its preferences start unset. */
    @Before
    public void freshInstall() throws Exception {
        server = Host.server();
        Host.newProcess();
        // commit() writes synchronously, so the preferences are empty before the test body runs.
        MonarchApplication.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /**
     * Signs in on the login page and waits until the downloads that follow (the list may start a
     * pass of its own) end.
     */
    private static DownloadingActivity signIn(Activity login, String user, String password) throws Exception {
        Host.signIn(login.findViewById(R.id.login_web_view), user, password);
        // Host.next returns the next activity started within ten seconds, which is the main screen
        // after the login page.
        DownloadingActivity main = (DownloadingActivity) Host.next(10000);
        // The app is considered ready when two custom icons are stored, the group cache is filled
        // and no download is running; settle then waits up to thirty seconds for any remaining
        // work.
        assertTrue(Host.runUntil(() -> CustomIconStore.getAll().size() == 2 && GroupCache.cachedGroups != null
                && !DownloadingActivity.isDownloading, 10000));
        assertTrue(Host.settle(30000));
        return main;
    }

    private static void collect(View view, String text, List<View> found) {
        // contentEquals is used because getText returns a CharSequence that may not be a String,
        // and String.equals would then fail.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        // The walk is depth-first and visits the parent before its children, so found.get(0) is
        // the first match in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The clickable view that shows the text, or null when none is shown. */
    private static View find(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, text, found);
        View view = found.isEmpty() ? null : found.get(0);
        // Drawer rows take the click, not their labels, so the search climbs to the nearest
        // clickable ancestor; it stops with null when the parent is not a View, as at the root.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // A hidden view gives null, so an entry that is present but not shown counts as absent in
        // the rights test.
        return view != null && view.isShown() ? view : null;
    }

    /**
     * Lets the drawer slide until it is open or closed. It moves as frames are drawn
     * (DrawerLayout.computeScroll); Robolectric draws none, so the frames' part is done here while
     * the time passes.
     */
    private static void slide(DownloadingActivity main, boolean open) {
        // The loop runs at most 100 frames of 20 ms, about two seconds. When opening it runs until
        // isDrawerOpen is true; when closing it runs until the drawer is no longer visible at all.
        for (int frame = 0; frame < 100 && (open ? !main.drawerLayout.isDrawerOpen(GravityCompat.START)
                : main.drawerLayout.isDrawerVisible(GravityCompat.START)); frame++) {
            Host.elapse(20);
            main.drawerLayout.computeScroll();
        }
        // One more frame lets the drawer's state settle before both checks.
        Host.elapse(20);
        assertEquals(open, main.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(open, main.drawerLayout.isDrawerVisible(GravityCompat.START));
    }

    /** The user opens the drawer with the toolbar's hamburger. */
    private static void openDrawer(DownloadingActivity main) {
        ViewGroup vehicles = main.findViewById(R.id.toolbar_vehicles);
        // The hamburger is found as an ImageView child that has a click listener, and every such
        // child of the toolbar is clicked.
        for (int i = 0; i < vehicles.getChildCount(); i++) {
            if (vehicles.getChildAt(i) instanceof ImageView && vehicles.getChildAt(i).hasOnClickListeners()) {
                vehicles.getChildAt(i).performClick();
            }
        }
        slide(main, true);
    }

    /** The user opens the drawer and taps an entry. */
    private static void drawer(DownloadingActivity main, String entry) {
        openDrawer(main);
        find(main.navigationView, entry).performClick();
        // The short pause lets the entry's click handler run before the caller goes on.
        Host.elapse(100);
    }

    /** The user opens a screen from the drawer, which closes as the screen changes. */
    private static void open(DownloadingActivity main, String entry, Class<? extends Fragment> screen) {
        drawer(main, entry);
        // The drawer is expected to close by itself when the screen changes, and slide() fails if
        // it does not.
        slide(main, false);
        assertEquals(screen, main.currentFragment.getClass());
    }

    private static void back(DownloadingActivity main, Class<? extends Fragment> shown) {
        main.onBackPressed();
        // 600 ms gives the fragment change and its animation time to finish before the class
        // check.
        Host.elapse(600);
        assertEquals(shown, main.currentFragment.getClass());
    }

    @Test
    public void theDrawerOpensEachScreenAndBackReturnsThroughThemAfterARecreate() throws Exception {
        DownloadingActivity main = signIn(Host.start(null, null), "admin", "admin123");
        assertTrue(main.currentFragment instanceof VehicleListFragment);

        open(main, "Map", BigMapFragment.class);
        open(main, "Drivers", DriverListFragment.class);
        open(main, "Locations", LocationGroupsFragment.class);
        open(main, "Settings", SettingsFragment.class);
        open(main, "Vehicles", VehicleListFragment.class);

        // Recreated (a configuration change it does not handle), the activity keeps its stack.
        DownloadingActivity before = main;
        // recreate() replaces the instance, so the new activity is found among the resumed ones as
        // the DownloadingActivity that is not the old one and is not finishing.
        before.recreate();
        Host.elapse(1000);
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (resumed instanceof DownloadingActivity && resumed != before && !resumed.isFinishing()) {
                main = (DownloadingActivity) resumed;
            }
        }
        assertTrue(main != before);
        assertEquals(VehicleListFragment.class, main.currentFragment.getClass());
        // The back presses must walk the screens in reverse order of opening, even after the
        // recreate, and the last one leaves the activity running.
        back(main, SettingsFragment.class);
        back(main, LocationGroupsFragment.class);
        back(main, DriverListFragment.class);
        back(main, BigMapFragment.class);
        back(main, VehicleListFragment.class);
        assertFalse(main.isFinishing());
    }

    /**
     * Without the drivers and locations rights (user dispatch) the drawer and the toolbar offer
     * neither; on the first screen one back only warns and a second one ends the app.
     */
    @Test
    public void withoutRightsDriversAndLocationsAreHiddenAndBackTwiceExits() throws Exception {
        DownloadingActivity main = signIn(Host.start(null, null), "dispatch", "dispatch123");

        openDrawer(main);
        // find returns null here through its isShown rule, so each entry counts as absent whether
        // it is removed or only hidden.
        assertNull(find(main.navigationView, "Drivers"));
        assertNull(find(main.navigationView, "Locations"));
        assertTrue(find(main.navigationView, "Map") != null && find(main.navigationView, "Settings") != null);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_drivers).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_locations).getVisibility());

        // The first back closes the drawer; on the first screen the next one only warns.
        main.onBackPressed();
        slide(main, false);
        main.onBackPressed();
        Host.elapse(300);
        assertFalse(main.isFinishing());
        assertTrue(Host.texts(main).contains("Press back again to exit"));
        // Host.exits reports whether running the back press ends the app.
        assertTrue("the second back ends the app", Host.exits(main::onBackPressed));
        assertTrue(main.isFinishing());
    }

    /**
     * A token the server no longer knows (HTTP 401) sends the user to the login page with the
     * expired-token notice; after signing in again, logging out from the drawer returns there and
     * removes the account.
     */
    @Test
    public void aRefusedTokenAndTheLogoutReturnToTheLoginPage() throws Exception {
        DownloadingActivity main = signIn(Host.start(null, null), "admin", "admin123");
        AccountManager accounts = AccountManager.get(main);

        // After forgetSessions() the server no longer knows the token, so the download that the
        // pull to refresh starts gets a 401 response.
        server.forgetSessions();
        Host.pullToRefresh(main, main.findViewById(R.id.swipeContainer));
        Host.elapse(1000);
        Activity login = Host.next(5000);
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.getIntent().getBooleanExtra("TOKEN_EXPIRED", false));
        assertTrue(main.isFinishing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        List<View> title = new ArrayList<>();
        // The notice's title must appear exactly once in the dialog's view tree.
        collect(notice.getWindow().getDecorView(), "Your sign-in has expired", title);
        assertEquals(1, title.size());

        main = signIn(login, "admin", "admin123");
        // Signing in again must leave a single account, not add a second one.
        assertEquals(1, accounts.getAccounts().length);
        drawer(main, "Log out");
        // The logout asks for confirmation, and its Yes button is found in the latest dialog's
        // view tree.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        Host.run(500);
        assertTrue(Host.next(5000) instanceof LoginActivity);
        assertEquals(0, accounts.getAccounts().length);
        assertEquals("", LoginHelper.sessionToken);
    }

    /** Started for a given screen, the main screen opens it once; a pause and resume push it no further times. */
    @Test
    public void aScreenTheIntentAsksForOpensOnceThoughTheActivityResumes() throws Exception {
        // A first sign-in stores the session; its main screen is then finished so that only the
        // controller's activity below remains.
        signIn(Host.start(null, null), "admin", "admin123").finish();
        // The requested screen travels as an extra keyed by ScreenType's class name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadingActivity.class)
                .putExtra(ScreenType.class.getName(), ScreenType.SETTINGS);
        Host.defaultProcess();
        Host.playStore();
        // setup() takes the activity through create, start and resume.
        ActivityController<DownloadingActivity> controller = Robolectric.buildActivity(DownloadingActivity.class, intent).setup();
        DownloadingActivity main = controller.get();
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof SettingsFragment, 10000));
        // The requested screen must be pushed exactly once.
        assertEquals(1, main.fragmentStack.size());

        // A pause and a resume must not push the requested screen a second time.
        controller.pause().resume();
        Host.elapse(1000);
        assertEquals(1, main.fragmentStack.size());
        assertTrue(main.currentFragment instanceof SettingsFragment);
    }

    /** Street View opens at the point its intent gives, or at its default point without one. */
    @Test
    public void streetViewOpensAtThePointOfItsIntent() {
        // The point is passed as two extras whose keys are LatLng's class name followed by "lat"
        // and "lng".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class)
                .putExtra(LatLng.class.getName() + "lat", 41.879)
                .putExtra(LatLng.class.getName() + "lng", -87.636);
        assertEquals(new LatLng(41.879, -87.636), panoramaOf(Host.launch(StreetViewActivity.class, intent)).getLocation().position);
        // With no extras the panorama must open at the activity's default point.
        assertEquals(new LatLng(-33.87365, 151.20689),
                panoramaOf(Host.launch(StreetViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class))).getLocation().position);
    }

    private static StreetViewPanorama panoramaOf(StreetViewActivity activity) {
        Host.run(100);
        // A one-element array lets the callback store the panorama, since a lambda can only
        // capture effectively final locals.
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama))
                .getStreetViewPanoramaAsync(ready -> panorama[0] = ready);
        // The panorama callback is delivered asynchronously, so the run lets it fire; if it never
        // does, null is returned.
        Host.run(100);
        return panorama[0];
    }
}
