/*
 * Wires the toolbar buttons of the navigation activity to screen changes and keeps their
 * highlight, the info strip and the drawer in step with the activity. The constructor finds every
 * view once and builds icons, the list of shown buttons in toolbar order. selectScreen indexes
 * that list by a screen's access level, and flush reapplies the last selection. refreshLayout and
 * flush both check or reset the cached large-screen flag against NavigationActivity.isLargeScreen
 * before laying out the info strip again.
 */
package app.bottomsheet;

import android.view.View;

import androidx.core.view.GravityCompat;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.views.ToolbarIcon;
import com.brisazo.monarch.views.ToolbarInfo;

import java.util.ArrayList;
import java.util.List;

import app.fleet.ScreenType;

/**
 * Drives the main toolbar of layout toolbar_main (one ToolbarIcon per screen, the info strip) and
 * the navigation drawer. The highlighted button is the one at the screen's access level among the
 * buttons shown: the drivers and locations buttons show only with their access rights.
 */
public class ToolbarController {

    private final NavigationActivity activity;
    private final View toolbar;
    private final ToolbarInfo toolbarInfo;
    private final ToolbarIcon messagesIcon;
    /**
     * Holds only the shown buttons, in toolbar order; an index into this list is what selectScreen
     * compares with an access level.
     */
    private final List<ToolbarIcon> icons = new ArrayList<>();
    /**
     * The last screen passed to selectScreen, reused by flush; null until the first call.
     */
    private ScreenType selectedScreen;
    private boolean largeScreenLayout;

    public ToolbarController(NavigationActivity activity) {
        this.activity = activity;
        toolbar = activity.findViewById(R.id.toolbar);
        toolbarInfo = activity.findViewById(R.id.toolbar_info);
        messagesIcon = activity.findViewById(R.id.toolbar_messages);
        // Taken now so that refreshLayout lays out again only after the flag changes.
        largeScreenLayout = NavigationActivity.isLargeScreen;

        ToolbarIcon vehiclesIcon = addIcon(R.id.toolbar_vehicles, ScreenType.VEHICLES, true);
        addIcon(R.id.toolbar_drivers, ScreenType.DRIVERS, AccessControl.hasAccessControl(AccessControl.Driver_Score_Card));
        addIcon(R.id.toolbar_locations, ScreenType.LOCATIONS_GROUPS_LIST, AccessControl.hasAccessControl(AccessControl.Locations));
        addIcon(R.id.toolbar_map, ScreenType.MAP, true);
        addIcon(R.id.toolbar_messages, ScreenType.LAST_MESSAGES, true);
        addIcon(R.id.toolbar_settings, ScreenType.SETTINGS, true);
        // The vehicles button also gets the drawer hamburger, which is why its view is kept from
        // its addIcon call.
        vehiclesIcon.setHamburger(activity.drawerLayout);
    }

    /**
     * Every button gets its click listener, but a hidden one is left out of icons, which shifts
     * the indexes of the buttons after it.
     */
    private ToolbarIcon addIcon(int id, final ScreenType screen, boolean shown) {
        ToolbarIcon icon = activity.findViewById(id);
        icon.setOnClickListener(v -> NavigationActivity.changeFragment(activity, screen));
        icon.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            icons.add(icon);
        }
        return icon;
    }

    public void closeDrawer() {
        activity.drawerLayout.closeDrawer(GravityCompat.START);
    }

    public boolean isDrawerOpen() {
        return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void setRightInfo(String text) {
        toolbarInfo.setRightText(text);
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Called on every layout pass; the info strip is laid out again only when the screen class
     * changed.
     */
    public void refreshLayout() {
        if (largeScreenLayout != NavigationActivity.isLargeScreen) {
            largeScreenLayout = NavigationActivity.isLargeScreen;
            toolbarInfo.updateLayoutParams();
        }
    }

    /**
     * Highlights the screen's button. Screens without one (access level -1) highlight none.
     */
    public void selectScreen(ScreenType screen) {
        selectedScreen = screen;
        int level = screen == null ? -1 : screen.getAccessLevel();
        for (int i = 0; i < icons.size(); i++) {
            // For example, without the drivers right, icons holds vehicles, locations, map,
            // messages and settings, so level 1 highlights locations and level 5 highlights none.
            icons.get(i).setClicked(i == level);
        }
    }

    /**
     * Applies the selection and the info strip layout again, after the panels changed.
     */
    public void flush() {
        // Unlike refreshLayout, this lays out the info strip again even when the flag is
        // unchanged.
        largeScreenLayout = NavigationActivity.isLargeScreen;
        toolbarInfo.updateLayoutParams();
        selectScreen(selectedScreen);
    }

    public void setMessageCount(int count) {
        messagesIcon.setCounter(count);
    }

    public void updateUnreadCount() {
        setMessageCount(DAO.getAllUnreadMessagesCount());
    }

    /**
     * 2 shows the offline alert, 3 the online state, which hides it again (the next offline
     * alert makes it visible).
     */
    public void showAlert(int mode) {
        toolbarInfo.setAlert(mode);
        // Mode 3 hides the alert text after setAlert; any other mode leaves its visibility to
        // setAlert.
        if (mode == 3) {
            toolbarInfo.alertTextView.setVisibility(View.GONE);
        }
    }
}
