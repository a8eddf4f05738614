/*
 * Exercises the toolbar list screens against FleetServer through the Host helper. Each test starts
 * from a cleared process and the device locale, signs in, and opens a screen. It reads what the
 * screen shows by walking the visible TextViews of the view tree. rows reduces each RecyclerView
 * child to its first visible text, and tapRow, open and touch build on it to act like a user.
 * Assertions check the current fragment, the app's shared preferences, and what the server
 * recorded, such as default groups, read marks and sent messages. Two tests hold the server's
 * monitor in a synchronized block so that the UI acts before the server answers.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.SettingsLineSpinnerLanguage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.fleet.AnimationUtils;
import app.fleet.GroupCache;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * The list screens opened from the toolbar: asset groups (J10), messages (J11), drivers (J13) and
 * settings (J19), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ListScreensTest {

    /**
     * Read once when the class loads, before any test changes the default, so freshProcess can
     * undo the language test's change for the tests that follow.
     */
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    /**
     * Walks depth-first, a view's own text before its children's. Only VISIBLE TextViews count,
     * but the children of a hidden ViewGroup are still visited.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first text of each row the list shows. */
    private static List<String> rows(RecyclerView list) {
        // Only the children currently attached are read, so rows scrolled off screen are missing;
        // a row with no visible text adds "" so that indexes stay in step with getChildAt.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = texts(list.getChildAt(i));
            rows.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return rows;
    }

    /**
     * Reverses a copy, so the caller's expected list, which is used again later, keeps its order.
     */
    private static List<String> reversed(List<String> list) {
        List<String> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Leaves 300 ms of run time for whatever the click posts.
     */
    private static void tap(View view) {
        view.performClick();
        Host.run(300);
    }

    private static void tapRow(RecyclerView list, String text) {
        // A text not shown gives indexOf -1 and getChildAt(-1) returns null, so a missing row
        // fails here with a NullPointerException.
        list.getChildAt(rows(list).indexOf(text)).performClick();
        // 1.5 s covers the screen change a row tap may start.
        Host.elapse(1500);
    }

    /** Opens a screen from the toolbar and returns its list. */
    private static RecyclerView open(DownloadingActivity main, int toolbarIcon, Class<?> screen, int rows) {
        // Waits for the screen's fragment class, then 1.5 s for the transition, before looking up
        // the list.
        main.findViewById(toolbarIcon).performClick();
        assertTrue(Host.runUntil(() -> screen.isInstance(main.currentFragment), 5000));
        Host.elapse(1500);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Passes at once when the screen has no recycler_view, as on settings, which is opened
        // with rows 0; otherwise it waits up to 10 s for at least rows children.
        assertTrue(Host.runUntil(() -> list == null || list.getChildCount() >= rows, 10000));
        return list;
    }

    /** A finger down on the view, as the first touch of a spinner. */
    private static void touch(View view) {
        // DOWN followed by CANCEL gives the view a touch but no click, so no dropdown opens;
        // callers then choose a position with setSelection.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
    }

    /** A new install: nobody signed in yet, no settings kept, the device's own language. */
    @Before
    public void freshProcess() {
        // commit writes the cleared preferences synchronously, so nothing kept by the previous
        // test is left when Host.newProcess runs.
        Locale.setDefault(DEVICE_LOCALE);
        MonarchApplication.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Host.newProcess();
    }

    /** As the dispatcher, whose default group (City Services) the other tests do not use. */
    @Test
    public void aBrowsedGroupBecomesTheDefaultOnTheServerAndSelectingItNarrowsTheList() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("dispatch", "dispatch123");
        // The current group label opens the group picker.
        main.findViewById(R.id.current_asset_group).performClick();
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleGroupSelectionFragment, 5000));
        Host.run(1500);
        RecyclerView groups = main.findViewById(R.id.vehicleGroupsList);
        // All Vehicles then North Region walks down the tree; the list then shows North Region's
        // subgroups and vehicles, and none from outside it, such as Car 21.
        tapRow(groups, "All Vehicles");
        tapRow(groups, "North Region");
        assertTrue(rows(groups).containsAll(Arrays.asList("North Depot Trucks", "City Services", "Truck 101", "Bus 3")));
        assertFalse(rows(groups).contains("Car 21"));

        // The current group's pop-up; a tap on its root asks whether to make the group the
        // default.
        main.findViewById(R.id.iv_show_current_group_pop_up_dialog).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.cl_pop_up_root).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Set North Region as your default group?"));
        // After confirming, the server must hold 110 for dispatch; Integer.valueOf(110).equals
        // stays false, rather than throwing, while the map has no entry yet.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        FleetServer server = Host.server();
        assertTrue(Host.runUntil(() -> Integer.valueOf(110).equals(server.defaultGroups().get("dispatch")), 5000));

        // Select opens the vehicle list narrowed to North Region, so South Yard must not appear.
        main.findViewById(R.id.btn_select_group).performClick();
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleListFragment, 5000));
        Host.run(1500);
        List<String> shown = Host.texts(main);
        assertTrue(shown.containsAll(Arrays.asList("North Region", "Bus 3")));
        assertFalse(shown.contains("South Yard"));
    }

    /**
     * While the server holds its answers, a search typed before the group tree arrives and a group
     * picked while the previous one loads both wait for them.
     */
    @Test
    public void searchingOrPickingAGroupBeforeTheServerAnswersWaitsForIt() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        FleetServer server = Host.server();
        // Emptying the static cache leaves the picker without a group tree until the server
        // answers.
        GroupCache.cachedGroups = null;
        // Everything inside this block, including the typed search and its 1 s, happens while the
        // server holds its answers.
        synchronized (server) {
            main.findViewById(R.id.current_asset_group).performClick();
            assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleGroupSelectionFragment, 5000));
            main.currentFragment.getView().findViewById(R.id.iv_search).performClick();
            ((EditText) main.currentFragment.getView().findViewById(R.id.et_search)).setText("north");
            Host.elapse(1000);
        }
        RecyclerView groups = main.findViewById(R.id.vehicleGroupsList);
        // Once the monitor is released, the tree must arrive and fill the list even though the
        // search was typed before it.
        assertTrue(Host.runUntil(() -> rows(groups).contains("All Vehicles"), 5000));

        View select = main.findViewById(R.id.btn_select_group);
        // North Region is picked while All Vehicles is still loading, so Select must stay disabled
        // until both answers come after the monitor is released.
        synchronized (server) {
            tapRow(groups, "All Vehicles");
            tapRow(groups, "North Region");
            assertFalse(select.isEnabled());
        }
        // After release, Select enables and the list shows North Region's vehicles.
        assertTrue(Host.runUntil(select::isEnabled, 5000));
        assertTrue(rows(groups).containsAll(Arrays.asList("Truck 101", "Bus 3")));
    }

    /** Selecting all groups when the server refuses the session leaves Select to be tapped again. */
    @Test
    public void selectingAllGroupsWhenTheServerRefusesLeavesSelectUsable() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        main.findViewById(R.id.current_asset_group).performClick();
        assertTrue(Host.runUntil(() -> main.currentFragment instanceof VehicleGroupSelectionFragment, 5000));
        Host.run(1500);
        View select = main.findViewById(R.id.btn_select_group);
        // The server then refuses the session, so selecting fails; Select must be enabled again
        // and the picker stays current, ready for another tap.
        Host.server().forgetSessions();
        select.performClick();
        assertTrue(Host.runUntil(select::isEnabled, 5000));
        assertTrue(main.currentFragment instanceof VehicleGroupSelectionFragment);
    }

    @Test
    public void aConversationShowsItsMessagesMarksThemReadAndSendsAReply() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        FleetServer server = Host.server();
        // Waits until both messages of vehicle 1 are in the local database, so the conversation
        // list has its data when it opens.
        assertTrue(Host.runUntil(() -> DAO.getMessagesByVehicleID(1).size() == 2, 10000));
        RecyclerView conversations = open(main, R.id.toolbar_messages, MessageGroupFragment.class, 3);
        assertEquals(View.GONE, main.findViewById(R.id.emptyview_contener).getVisibility());
        // The conversation whose first visible text is "2" must show Truck 101 as its second text.
        List<String> truck = texts(conversations.getChildAt(rows(conversations).indexOf("2")));
        assertEquals(Arrays.asList("2", "Truck 101"), truck.subList(0, 2));

        tapRow(conversations, "2");
        assertTrue(main.currentFragment instanceof VehicleMessagesFragment);
        assertTrue(Host.runUntil(() -> Host.texts(main).containsAll(Arrays.asList("Arrived at Acme Warehouse", "Unloading, about 20 minutes")), 5000));
        // Opening the conversation must report both messages to the server as read.
        assertTrue(Host.runUntil(() -> server.markedRead().containsAll(Arrays.asList("2", "3")), 5000));
        View card = main.findViewById(R.id.message_receiver_background);
        // Draws the card's parent on a bitmap the card's size; Robolectric's legacy canvas shadow
        // records paths, so the stripe is checked as the first path, painted in vehicle 1's
        // primary colour.
        Canvas canvas = new Canvas(Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888));
        ((View) card.getParent()).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertTrue("the card's stripe", drawn.hasDrawnPath());
        assertEquals(Vehicle.getById(1).getMonarchColor(main).primaryColor, drawn.getDrawnPathPaint(0).getColor());
        // The local unread total still reads 2 after the server has been told of the reads.
        assertEquals(2, DAO.getAllUnreadMessagesCount());

        ((EditText) main.findViewById(R.id.message_edit_text)).setText("Back at the depot at 3");
        // Sending posts a JSON message carrying the typed text and vehicleId 1, which the server
        // records in order.
        main.findViewById(R.id.send_image_view).performClick();
        assertTrue(Host.runUntil(() -> !server.sentMessages().isEmpty(), 5000));
        JsonObject sent = server.sentMessages().get(0);
        assertEquals("Back at the depot at 3", sent.get("message").getAsString());
        assertEquals(1, sent.get("vehicleId").getAsInt());
        assertTrue(Host.runUntil(() -> Host.texts(main).contains("Back at the depot at 3"), 5000));
        // The sender label of the new message is drawn in white.
        assertEquals(Color.WHITE, ((TextView) Host.withText(main.findViewById(R.id.recycler_view), "admin")).getCurrentTextColor());
    }

    @Test
    public void theDriversSortBothWaysByNameAndRatingAndOpenTheirScorecard() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        // Seven children are a first row followed by six drivers, so each order is compared from
        // index 1 to 7.
        RecyclerView drivers = open(main, R.id.toolbar_drivers, DriverListFragment.class, 7);
        List<String> byName = Arrays.asList("Anna Kowalski", "Ben Ortiz", "Carla Nguyen", "David Smith", "Elena Rossi", "Frank Miller");
        List<String> byRating = Arrays.asList("Anna Kowalski", "Carla Nguyen", "Ben Ortiz", "David Smith", "Frank Miller", "Elena Rossi");
        assertEquals(byName, rows(drivers).subList(1, 7));
        // Each sort button's first tap sorts one way and its second the other; switching to the
        // other button starts again from that button's first order.
        tap(main.findViewById(R.id.performance_rating_button));
        assertEquals(byRating, rows(drivers).subList(1, 7));
        tap(main.findViewById(R.id.performance_rating_button));
        assertEquals(reversed(byRating), rows(drivers).subList(1, 7));
        tap(main.findViewById(R.id.a_z_button));
        assertEquals(byName, rows(drivers).subList(1, 7));
        tap(main.findViewById(R.id.a_z_button));
        assertEquals(reversed(byName), rows(drivers).subList(1, 7));

        // The scorecard shows the driver's name, rating, code, vehicle and plate.
        tapRow(drivers, "Frank Miller");
        assertTrue(main.currentFragment instanceof DriverDetailsFragment);
        assertTrue(Host.runUntil(() -> Host.texts(main).containsAll(Arrays.asList("Frank Miller", "5.4", "FM206", "Car 21", "IL-0228866")), 5000));
    }

    @Test
    public void settingsChangeTheRefreshIntervalTurnAnimationsOffAndChangeTheLanguage() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        // rows is 0 because the settings screen has no recycler_view to wait for.
        open(main, R.id.toolbar_settings, SettingsFragment.class, 0);
        SharedPreferences preferences = MonarchApplication.getPreferences(main);

        // The spinner is found inside its settings line by the shared id spinner.
        Spinner refresh = main.findViewById(R.id.refresh_spinner).findViewById(R.id.spinner);
        touch(refresh);
        // Position 2 must store 10 under UPDATE_TIME; the default of 5 passed to getInt would show
        // if nothing had been saved.
        refresh.setSelection(2);
        Host.run(300);
        assertEquals(10, preferences.getInt("UPDATE_TIME", 5));
        assertTrue(Host.texts(main).containsAll(Arrays.asList("10 minutes", "Settings saved")));

        // The switch must turn off both the static flag and the stored preference.
        main.findViewById(R.id.animations_switch).performClick();
        assertFalse(AnimationUtils.animationsEnabled);
        assertFalse(preferences.getBoolean("SETTINGS_SET_ANIMATIONS_PREF", true));
        // Without animations a screen change waits for nothing, not even the clock.
        main.findViewById(R.id.toolbar_drivers).performClick();
        // Only Host.run(500) here, where other screen changes get Host.elapse(1500), must bring
        // the drivers screen up.
        Host.run(500);
        assertTrue(main.currentFragment instanceof DriverListFragment);

        open(main, R.id.toolbar_settings, SettingsFragment.class, 0);
        Spinner language = languageSpinner(main);
        language.performClick();
        List<String> languages = new ArrayList<>();
        for (int i = 0; i < language.getAdapter().getCount(); i++) {
            languages.add(language.getAdapter().getItem(i).toString());
        }
        // Exactly these three locale codes, in this order, are offered.
        assertEquals(Arrays.asList("en_US", "en_GB", "fr"), languages);
        // pickLanguage returns the restarted activity, which later steps use in place of main.
        Activity french = pickLanguage(main, "fr");
        assertEquals("fr", preferences.getString("APPLICATION_LANGUAGE", ""));
        assertTrue(Host.texts(french).containsAll(Arrays.asList("Français", "10 minutes", "Intervalle d'actualisation", "Véhicules")));

        Activity english = pickLanguage(french, "en_US");
        assertTrue(Host.texts(english).containsAll(Arrays.asList("English", "Refresh interval", "Vehicles")));
    }

    /**
     * Looks among the first settings card's children for the SettingsLineSpinnerLanguage and
     * returns its inner spinner, or null if there is none.
     */
    private static Spinner languageSpinner(Activity settings) {
        ViewGroup card = settings.findViewById(R.id.settings_card1);
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof SettingsLineSpinnerLanguage) {
                return card.getChildAt(i).findViewById(R.id.spinner);
            }
        }
        return null;
    }

    /** Picks the language on the settings screen and returns the restarted screen. */
    private static Activity pickLanguage(Activity settings, String locale) {
        // Opens the dropdown, then touches a row view built from the adapter for the item whose
        // text equals locale.
        Spinner language = languageSpinner(settings);
        language.performClick();
        for (int i = 0; i < language.getAdapter().getCount(); i++) {
            if (language.getAdapter().getItem(i).toString().equals(locale)) {
                // Host.exits must report that touching the item ends the activity; a language
                // change restarts the app.
                View item = language.getAdapter().getView(i, null, language);
                assertTrue("the app restarts", Host.exits(() -> touch(item)));
            }
        }
        // Waits for the new activity, then for its settings fragment, then gives it 1 s before
        // callers read its texts.
        Activity restarted = Host.next(5000);
        assertTrue(Host.runUntil(() -> ((DownloadingActivity) restarted).currentFragment instanceof SettingsFragment, 10000));
        Host.elapse(1000);
        return restarted;
    }
}
