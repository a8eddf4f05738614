/*
 * Hosts a set of screens behind a navigation drawer. It keeps a back stack of FragmentStackItem
 * descriptors and shows the top one as a fragment in a single container. Every navigation request
 * ends in navigateTo: drawer items, the static changeFragment (which unwraps a context to its
 * DownloadingActivity), the first screen chosen in initViews, and back presses. navigateTo either
 * calls swapFragment at once or, on a phone showing a BaseListFragment, sets the static
 * isSwapPending flag and swaps after the fragment's hide callback. While that flag is set, touches
 * are consumed and back presses ignored; updateSwapState clears it once a new list fragment
 * reports it has loaded. The activity also relaunches the authenticator on session broadcasts and
 * on HTTP 401/403, broadcasts soft keyboard changes seen on layout passes, and saves and restores
 * the stack with the instance state.
 */
package com.brisazo.monarch.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.fragments.BigMapFragment;
import app.fragments.LocationGroupsFragment;
import app.fragments.GroupLocationFragment;
import app.fragments.VehicleMessagesFragment;
import app.fragments.MessageGroupFragment;
import app.fragments.VehicleGroupSelectionFragment;
import app.fragments.PrivacyPolicyFragment;
import app.fragments.SettingsFragment;
import app.fragments.CamerasFragment;
import app.fragments.DriverDetailsFragment;
import app.fragments.VehicleListFragment;
import app.fragments.DriverListFragment;
import app.fragments.BaseListFragment;
import app.fragments.VehicleFragment;

import app.bottomsheet.ToolbarController;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.FragmentStackItem;
import app.fleet.LocaleHelper;
import app.fleet.MapUtils;
import app.fleet.ScreenType;
import app.fleet.SendPositionHelper;
import app.fleet.ToastHelper;

import login.LoginActivityBase;

import retrofit2.Response;

import location.GpsSettingsHelper;

import app.network.ConnectionHelper;

import startup.StartupHelper;

import fonts.FontConfig;

/**
 * Subclasses supply the fragment tag and the skip rule. The global layout listener is registered
 * in initViews, and the drawer item listener in setupDrawer.
 */
public abstract class NavigationActivity extends ToastAwareActivity
        implements GpsSettingsHelper.Callback
        , ViewTreeObserver.OnGlobalLayoutListener
        , NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = NavigationActivity.class.getName();
    /**
     * Static, so it is shared by every instance in the process. It is set true at the end of
     * onResume and false in onPause.
     */
    private static boolean isResumed = false;
    /**
     * While true, dispatchTouchEvent consumes every touch and onBackPressed returns before its
     * phone branches. Both deferred swaps and freshly created list fragments set it.
     */
    protected static boolean isSwapPending = false;
    /**
     * When true, navigateTo swaps immediately and onBackPressed takes its tablet branch.
     */
    public static boolean isTabletMode = false;
    public static boolean isLargeScreen = false;
    protected ProgressBar progressBar;
    public ToolbarController sideMenu;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Set by swapFragment to the instance it creates, and refound by tag in onResume. navigateTo
     * and onBackPressed branch on its type.
     */
    public Fragment currentFragment;
    /**
     * If it is a BaseListFragment, its non-blank title wins in updateTitles, and while it is
     * refreshable it blocks back presses.
     */
    protected Fragment secondaryFragment;
    protected ScreenType currentPage;
    protected ScreenType pendingPage;
    private ViewGroup parentLayout;
    private View decorView;
    /**
     * Set by the first back press on the task root and cleared 2000 ms later. A second press
     * inside that window exits.
     */
    private boolean exitPending = false;
    /**
     * Holds the last reported keyboard state, so onGlobalLayout broadcasts only on changes.
     */
    private boolean keyboardVisible = false;
    /**
     * The last element is the top, the screen being shown. Push, pop, peek and restore lock on it,
     * while putFlag's empty check, the onResume check and logFragmentStack read it without the
     * lock.
     */
    protected final ArrayList<FragmentStackItem> fragmentStack = new ArrayList<>();
    /**
     * The view whose content swapFragment replaces. It is protected and non-final, so a subclass
     * may point it at another container.
     */
    protected int fragmentContainerId = R.id.fragment_container;
    /**
     * Read from the intent extras in initViews. When true and no screen extra is present, the
     * first screen is SETTINGS.
     */
    private boolean languageChanged;

    /**
     * Passed as the callback of LocationActivity.requestLocation from the drawer. It forwards the
     * fix to the singleton helper with this activity as context.
     */
    private void sendPosition(LatLng gps) {
        SendPositionHelper.getInstance().sendAt(this, gps);
    }

    private void closeSideMenu() {
        if (null != sideMenu) {
            sideMenu.closeDrawer();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only fires while the activity is
     * resumed. A missing extra counts as false and takes the invalid-session path.
     */
    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("SESSION_AZURE_EXPIRED", false)) {
                onSessionExpired();
            } else {
                onSessionInvalid();
            }
        }
    };

    /**
     * Differs from onSessionInvalid only in the two flags passed to launchAuthenticator. Both do
     * nothing while finishing, and both then clear cookies and session.
     */
    private void onSessionExpired() {
        if (!isFinishing()) {
            LoginActivityBase.launchAuthenticator(this, false, true);
            refreshAccount();
        }
    }

    private void onSessionInvalid() {
        if (!isFinishing()) {
            LoginActivityBase.launchAuthenticator(this, true, false);
            refreshAccount();
        }
    }

    /**
     * Static entry for callers that hold only a Context. It delegates only when the context itself
     * is a NavigationActivity, with no unwrapping unlike findDownloadingActivity. It returns true
     * only when the response was handled as a 401/403.
     */
    public static boolean handleHttpError(Context context, Response<?> response) {
        if (context instanceof NavigationActivity) {
            NavigationActivity activity = (NavigationActivity) context;
            return activity.handleError(response);
        }
        return false;
    }

    private void showVersion(View navigationViewHeader) {
        TextView versionView = (TextView) navigationViewHeader.findViewById(R.id.version_label);
        versionView.setText(MapUtils.appVersionInfo(this));
    }

    /**
     * Passes 0 for both drawer content-description resources. syncState aligns the toggle
     * indicator with the drawer's current open state.
     */
    private void setupDrawer() {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                0,
                0);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        // Header view 0 carries the user name and version labels.
        View navigationViewHeader = navigationView.getHeaderView(0);
        TextView userNameText = (TextView) navigationViewHeader.findViewById(R.id.drawer_user_name);
        userNameText.setText(AccountAuthenticator.getCurrentUserName());
        showVersion(navigationViewHeader);
        // Entries are only hidden from the menu. onNavigationItemSelected still maps their ids.
        if (!AccessControl.hasAccessControl(AccessControl.Driver_Score_Card)) {
            hideMenuItem(R.id.menu_item_drivers);
        }
        if (!AccessControl.hasAccessControl(AccessControl.Locations)) {
            hideMenuItem(R.id.menu_item_locations);
        }
    }

    public static void changeFragment(Context context, ScreenType screen) {
        changeFragment(context, screen, null);
    }

    /**
     * If no DownloadingActivity is found, the request is dropped with only a debug log.
     */
    public static void changeFragment(Context context, ScreenType screen, Bundle params) {
        DownloadingActivity activity = NavigationActivity.findDownloadingActivity(context);
        if (null != activity) {
            activity.navigateTo(new FragmentStackItem(screen, params));
        } else {
            SentryLogcatAdapter.d(TAG, "changeFragment: activity not found or isn't extending DownloadingActivity");
        }
    }

    /**
     * Runs after the authenticator is launched and clears cookies before the session.
     */
    private void refreshAccount() {
        MapUtils.clearCookies(this);
        MapUtils.clearSession(this);
    }

    /**
     * Walks the getBaseContext chain; for example, a ContextThemeWrapper around the activity
     * unwraps to the activity. A null context, or a chain that reaches a non-wrapper first, gives
     * null.
     */
    protected static DownloadingActivity findDownloadingActivity(Context context) {
        if (null != context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof DownloadingActivity) {
                    return (DownloadingActivity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    /**
     * An id absent from the menu is ignored.
     */
    private void hideMenuItem(int menuItemId) {
        MenuItem menuItem = navigationView.getMenu().findItem(menuItemId);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    public static boolean isNavigationResumed() {
        return isResumed;
    }

    /**
     * Treats the gap between the root view's bottom and the visible frame's bottom as the
     * keyboard. For example, at density 2.75 the threshold is 275 px, and a root bottom of 2200
     * with a visible bottom of 1400 gives 800, so the keyboard counts as shown.
     */
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    /**
     * Runs after the list fragment's hide callback. If isSwapPending was cleared in the meantime,
     * the deferred swap is dropped.
     */
    private void swapFragmentIfPending(FragmentStackItem stackItem) {
        if (isSwapPending) {
            swapFragment(stackItem);
        }
    }

    /**
     * Writes into the top item's bundle, creating the bundle if absent. createFragment passes that
     * bundle as arguments when the item is navigated to again, for example on back. It does
     * nothing on an empty stack.
     */
    public void putFlag(String key, boolean flag) {
        if (MapUtils.isEmptyCollection(fragmentStack)) {
            return;
        }
        FragmentStackItem stackItem = peekFragmentRequest();
        if (stackItem != null) {
            if (stackItem.bundle == null) stackItem.bundle = new Bundle();
            stackItem.bundle.putBoolean(key, flag);
        }
    }

    /**
     * navigateTo passes null here to clear the toolbar title, and updateTitles sets it again after
     * a swap. It does nothing before initViews has created sideMenu.
     */
    public void setTitle(String title) {
        if (null != sideMenu) {
            sideMenu.setRightInfo(title);
        }
    }

    public void showMessage(int res) {
        showSnackbar(getString(res));
    }

    /**
     * Only toggles the side menu's toolbar. It does nothing before initViews creates sideMenu.
     */
    public void setProgressVisible(boolean visible) {

        if (sideMenu == null) {
            return;
        }
        if (visible) {
            sideMenu.showToolbar();
        } else {
            sideMenu.hideToolbar();
        }
    }

    /**
     * After initViews, parentLayout already holds the main background view, so the lookup here
     * only runs before that. With no view available it falls back to a toast. The snackbar itself
     * is posted to the UI thread.
     */
    public void showSnackbar(final String message) {
        if (parentLayout == null) {
            parentLayout = (ViewGroup) findViewById(R.id.parent_layout);
        }
        if (parentLayout == null) {
            ToastHelper.showText(this, message);
        } else {
            this.runOnUiThread(() -> showSnackbarNow(message));
        }
    }

    private void showSnackbarNow(String message) {
        Snackbar.make(parentLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Used both to tag the replaced fragment and to find it again in onResume.
     */
    protected abstract String getFragmentTag();

    /**
     * Checked first in navigateTo. True drops the request before anything changes.
     */
    protected abstract boolean shouldSkipNavigation(FragmentStackItem stackItem);

    /**
     * Any 401 or 403 is handled as an invalid session. Every other code returns false so the
     * caller handles it.
     */
    protected boolean handleError(Response<?> response) {
        int statusCode = response.code();
        if (statusCode == 401 || statusCode == 403) {
            onSessionInvalid();
            return true;
        }
        return false;
    }

    /**
     * For a list fragment, pending stays true through runWhenReady and then runWhenLoaded, and
     * only the loaded callback clears it. Any other fragment clears it at once.
     */
    protected void updateSwapState(Fragment fragment) {
        if (!(fragment instanceof BaseListFragment)) {
            isSwapPending = false;
            return;
        }
        isSwapPending = true;
        AnimationUtils.AnimationEndListener2 listener = () -> clearSwapPending();

        BaseListFragment baseFragment = (BaseListFragment) fragment;
        baseFragment.runWhenReady(() -> notifyFragment(fragment, listener));
    }

    private static void clearSwapPending() {
        isSwapPending = false;
    }

    /**
     * Only reached from updateSwapState with a BaseListFragment, so the cast holds.
     */
    private static void notifyFragment(Fragment fragment, AnimationUtils.AnimationEndListener2 listener) {
        BaseListFragment baseFragment = (BaseListFragment) fragment;
        baseFragment.runWhenLoaded(listener);
    }

    /**
     * Removes the top entry. On an empty stack it only logs a warning.
     */
    protected void popFragment() {
        synchronized (fragmentStack) {
            if (MapUtils.isNotEmptyCollection(fragmentStack)) {
                fragmentStack.remove(fragmentStack.size() - 1);
            } else {
                SentryLogcatAdapter.w(TAG, "pop fragment on empty list");
            }
        }
    }

    /**
     * The log label is fixed whatever the caller is. It reads the stack without the lock.
     */
    protected void logFragmentStack() {
        StringBuilder list = new StringBuilder();
        for (FragmentStackItem stackItem : fragmentStack) {
            list.append(stackItem.getScreen()).append(" ");
        }

        Log.i(TAG, "swapForTablet: listOfAllVehicles [" + list + "]");
    }

    /**
     * Checks run in this order: skip rule, non-list fragment, tablet, then same-screen guards. So
     * on a tablet or over a non-list fragment, a request for the shown screen still creates a new
     * instance. For example, on a phone showing VehicleListFragment, VEHICLES is ignored, while
     * DRIVERS sets pending and swaps after the hide callback.
     */
    public void navigateTo(FragmentStackItem stackItem) {
        ScreenType screen = stackItem.getScreen();
        if (shouldSkipNavigation(stackItem)) {
            return;
        }

        setTitle(null);
        if (!(currentFragment instanceof BaseListFragment)) {
            swapFragment(stackItem);
            return;
        }

        if (isTabletMode) {
            swapFragment(stackItem);
            return;
        }

        if (currentFragment instanceof VehicleListFragment && screen == ScreenType.VEHICLES) {
            return;
        }

        if (currentFragment instanceof BigMapFragment && screen == ScreenType.MAP) {
            return;
        }
        if (currentFragment instanceof MessageGroupFragment && screen == ScreenType.LAST_MESSAGES) {
            return;
        }
        if (currentFragment instanceof DriverListFragment && screen == ScreenType.DRIVERS) {
            return;
        }

        // Note: set pending before calling runAfterHide
        isSwapPending = true;

        ((BaseListFragment) currentFragment).runAfterHide(() -> swapFragmentIfPending(stackItem));
    }

    /**
     * Runs on every layout pass of parentLayout's tree. It needs decorView from initViews, which
     * assigns it before registering this listener.
     */
    @Override
    public void onGlobalLayout() {
        if (sideMenu != null) {
            sideMenu.refreshLayout();
        }
        boolean keyboardShown = isKeyboardShown(decorView.getRootView());
        if (keyboardShown) {
            if (!keyboardVisible) {
                keyboardVisible = true;
                AppBroadcasts.sendSoftKeyboardVisibility(this, true);
            }
        } else {
            if (keyboardVisible) {
                keyboardVisible = false;
                AppBroadcasts.sendSoftKeyboardVisibility(this, false);
            }
        }
    }

    @SuppressLint("PrivateResource")
    @Override
    public void onBackPressed() {
        // In tablet mode navigateTo always swaps at once, so the pop, push and pop leave the
        // previous entry on top with its fragment shown, and the back press ends there.
        if (isTabletMode) {
            logFragmentStack();
            popFragment();
            FragmentStackItem stackItem = peekFragmentRequest();
            if (stackItem != null) {
                navigateTo(stackItem);
                popFragment();
                return;
            }
        }
        // On phones, the branches below are skipped while a swap is pending.
        if (isSwapPending) {
            return;
        }

        Log.d(TAG, "onBackPressed");

        if (null != sideMenu && sideMenu.isDrawerOpen()) {
            sideMenu.closeDrawer();
        } else if (secondaryFragment instanceof BaseListFragment && ((BaseListFragment)secondaryFragment).isRefreshable()) {
            return;
        } else if (currentFragment instanceof BaseListFragment && ((BaseListFragment) currentFragment).isRefreshable()) {
            return;
        } else if (fragmentStack.size() > 1) {
            logFragmentStack();
            popFragment();
            FragmentStackItem stackItem = peekFragmentRequest();
            if (stackItem != null) {
                navigateTo(stackItem);
                popFragment();
            }
        } else if (isTaskRoot()) {
            // finish with a fade, then System.exit(0) ends the whole process.
            if (exitPending) {
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                System.exit(0);
            } else {
                exitPending = true;
                showMessage(R.string.tap_to_exit);
                // The Handler is bound to the UI thread's looper, since back presses arrive there.
                new Handler().postDelayed(this::resetExitPending, 2000);
            }
        } else {
            super.onBackPressed();
        }
    }

    private void resetExitPending() {
        exitPending = false;
    }

    /**
     * initViews is not called here. onResume calls it only when the stack is not empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The saved locale is applied to the base resources before setContentView, so the layout
        // inflates with it.
        Configuration config = new Configuration();
        config.locale = LocaleHelper.getLocale(this);
        getBaseContext().getResources()
                .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        setContentView(R.layout.activity_main);


        // Installs fonts on the application context, sets the default and italic faces, then
        // applies them.
        FontConfig fontConfig = FontConfig.install(getApplicationContext());
        fontConfig.setDefaultFont("OpenSans-Light.ttf");
        fontConfig.setItalicFont("OpenSans-Italic.ttf");
        fontConfig.apply();

        StartupHelper.init(getApplicationContext());
    }

    /**
     * Restores only into an empty stack, so entries already held in memory are not replaced.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        synchronized (fragmentStack) {
            if (MapUtils.isEmptyCollection(fragmentStack)) {
                List<FragmentStackItem> stack = FragmentStackItem.restoreStack(savedInstanceState);
                fragmentStack.addAll(stack);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The stack is written into the bundle before super saves the rest of the state.
        FragmentStackItem.saveStack(fragmentStack, savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * With a non-empty stack, initViews gets a fresh empty Bundle, so it does not fall back to
     * VEHICLES. It re-selects the top screen and refinds the shown fragment by tag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MapUtils.isNotEmptyCollection(fragmentStack)) {
            initViews(new Bundle());
            FragmentStackItem stackItem = peekFragmentRequest();
            if (stackItem != null) {
                currentPage = stackItem.getScreen();
                if (null != sideMenu) {
                    sideMenu.selectScreen(currentPage);
                }
            } else {
                currentPage = null;
            }

            currentFragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag());
        }

        // Resumes any pending position send, then registers the session receiver.
        SendPositionHelper.getInstance().resumePending(this);
        AppBroadcasts.registerTokenExpiredReceiver(this, sessionReceiver);
        isResumed = true;
    }

    /**
     * Results go to super first, then to SendPositionHelper with this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SendPositionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onPause() {
        // Undoes onResume before super: unregisters the receiver, clears the resumed flag and
        // cancels the timer that initViews starts through ConnectionHelper.
        AppBroadcasts.unregisterReceiver(this, sessionReceiver);
        isResumed = false;
        ConnectionHelper.cancelTimer();
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        try {
            // While a swap is pending, the short-circuit consumes the event without dispatching
            // it.
            result = isSwapPending || super.dispatchTouchEvent(ev);
        } catch (NullPointerException exception) {
            // A crash while dispatching is swallowed and the event treated as handled
            result = true;
        }
        return result;
    }

    /**
     * Returns whether the soft keyboard is currently shown
     */
    public boolean isKeyboardVisible() {
        // Reflects the last onGlobalLayout check and is false until the first check finds a
        // keyboard.
        return keyboardVisible;
    }

    /**
     * Construct a desired instance of the fragment.
     *
     * @param stackItem fragment descriptor
     */
    protected Fragment createFragment(FragmentStackItem stackItem) {
        // NESTED_MAP needs a non-null bundle, since the flag written into it reaches
        // BigMapFragment as its arguments. VEHICLES and any screen not listed give
        // VehicleListFragment. LAST_MESSAGES also resets the side menu message count.
        Fragment fragment;
        ScreenType screen = stackItem.getScreen();
        switch (screen) {
            case MAP:
                fragment = new BigMapFragment();
                break;
            case NESTED_MAP:
                Bundle bundle = stackItem.bundle;
                bundle.putBoolean(ScreenType.NESTED_MAP.name(), true);
                fragment = new BigMapFragment();
                break;
            case CAMERAS:
                fragment = new CamerasFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case PRIVACY_POLICY:
                fragment = new PrivacyPolicyFragment();
                break;
            case VEHICLE:
                fragment = new VehicleFragment();
                break;
            case GROUP_SELECTION:
                fragment = new VehicleGroupSelectionFragment();
                break;
            case LOCATIONS_GROUPS_LIST:
                fragment = new LocationGroupsFragment();
                break;
            case LOCATIONS_LIST:
                fragment = new GroupLocationFragment();
                break;
            case MESSAGING:
                fragment = new VehicleMessagesFragment();
                break;
            case LAST_MESSAGES:
                if (null != sideMenu) {
                    sideMenu.setMessageCount(0);
                }
                fragment = MessageGroupFragment.newInstance(MessageGroupFragment.TYPE_VEHICLES);
                break;
            case DRIVER_DETAILS:
                fragment = new DriverDetailsFragment();
                break;
            case DRIVERS:
                fragment = new DriverListFragment();
                break;
            case VEHICLES:
            default:
                fragment = new VehicleListFragment();
                break;
        }
        Bundle args = stackItem.bundle;
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Push the descriptor on the stack and replace the displayed fragment with a new instance
     *
     * @param stackItem fragment descriptor
     */
    protected void swapFragment(final FragmentStackItem stackItem) {
        // Pushes before replacing, so the top entry matches the new fragment. commit is
        // asynchronous, which is why updateSwapState waits on runWhenReady. An
        // IllegalStateException is printed and swallowed, and steps done before the throw keep
        // their effects.
        try {
            Log.d(TAG, "swapFragment to " + stackItem.getScreen().name());
            if (null != sideMenu) {
                sideMenu.selectScreen(stackItem.getScreen());
            }
            synchronized (fragmentStack) {
                fragmentStack.add(stackItem);
            }
            currentFragment = createFragment(stackItem);
            currentPage = stackItem.getScreen();

            hideKeyboard();
            getSupportFragmentManager().beginTransaction()
                    .replace(fragmentContainerId, currentFragment, getFragmentTag())
                    .commit();
            updateSwapState(currentFragment);
            runOnUiThread(this::closeSideMenu);

            logFragmentStack();
            updateTitles();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the top entry without removing it. It returns null with a warning on an empty stack.
     */
    protected FragmentStackItem peekFragmentRequest() {
        synchronized (fragmentStack) {
            if (MapUtils.isNotEmptyCollection(fragmentStack)) {
                return fragmentStack.get(fragmentStack.size() - 1);
            } else {
                SentryLogcatAdapter.w(TAG, "pop fragment on empty list");
            }
        }
        return null;
    }

    /**
     * A non-blank secondary title wins. Otherwise the primary title is used, and a null one clears
     * the toolbar text.
     */
    public void updateTitles() {
        String rightTitleLeft = null;
        if (currentFragment != null && currentFragment instanceof BaseListFragment) {
            rightTitleLeft = ((BaseListFragment) currentFragment).getTitle(this);
        }
        String rightTitleRight = null;
        if (secondaryFragment != null && secondaryFragment instanceof BaseListFragment) {
            rightTitleRight = ((BaseListFragment) secondaryFragment).getTitle(this);
        }
        if (!MapUtils.isBlank(rightTitleRight)) {
            setTitle(rightTitleRight);
        } else {
            setTitle(rightTitleLeft);
        }
    }

    /**
     * changeFragment(this, ...) navigates only if this activity unwraps to a DownloadingActivity.
     * Send position assumes this activity is a LocationActivity. Unknown ids return false.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_item_map:
                changeFragment(this, ScreenType.MAP);
                return true;
            case R.id.menu_item_vehicles:
                changeFragment(this, ScreenType.VEHICLES);
                return true;
            case R.id.menu_item_drivers:
                changeFragment(this, ScreenType.DRIVERS);
                return true;
            case R.id.menu_item_locations:
                changeFragment(this, ScreenType.LOCATIONS_GROUPS_LIST);
                return true;
            case R.id.menu_item_send_position:
                ((LocationActivity) this).requestLocation(this::sendPosition);
                return true;
            case R.id.menu_item_settings:
                changeFragment(this, ScreenType.SETTINGS);
                return true;
            case R.id.menu_item_logout:
                LoginActivityBase.showLogoutDialog(this);
                return true;
            default:
                return false;
        }
    }

    /**
     * Hide keyboard, if possible
     */
    public void hideKeyboard() {
        // Uses the focused view's window token, so nothing happens when no view has focus.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Rebinds views and creates a new ToolbarController on each call. The first screen comes from,
     * in order: the intent's screen extra, then a language change (SETTINGS), then VEHICLES only
     * when savedInstanceState is null.
     */
    protected void initViews(Bundle savedInstanceState) {
        parentLayout = (ViewGroup) findViewById(R.id.main_activity_background);
        progressBar = (ProgressBar) findViewById(R.id.downloader_progress_bar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        sideMenu = new ToolbarController(this);
        decorView = getWindow().getDecorView().findViewById(R.id.main_activity_background);
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setupDrawer();
        ScreenType firstScreen = null;
        Bundle bundle = getIntent().getExtras();

            // The LANGUAGE_CHANGE marker is cleared from the preferences and the intent, and the
            // screen extra from the intent. A later initViews, as on resume, then reads neither
            // and does not navigate again.
            if (bundle != null) {

            languageChanged = bundle.getBoolean("LANGUAGE_CHANGE", false);
            MonarchApplication.getPreferences(this).edit().putBoolean("LANGUAGE_CHANGE", false).apply();
            Intent intent = getIntent();
            intent.removeExtra("LANGUAGE_CHANGE");
            intent.removeExtra(ScreenType.class.getName());
            setIntent(intent);

            firstScreen = (ScreenType) bundle.get(ScreenType.class.getName());
        }

        if (null != firstScreen) {
            // The whole extras bundle becomes the item's bundle, so the remaining extras reach the
            // fragment as its arguments.
            navigateTo(new FragmentStackItem(firstScreen, bundle));
        } else {
            if (languageChanged){
                navigateTo(new FragmentStackItem(ScreenType.SETTINGS, null));
            }else{
            if (savedInstanceState == null) {
                navigateTo(new FragmentStackItem(ScreenType.VEHICLES, null));
            }}}

        // Starts online-state tracking and the connection helper after navigation. onPause cancels
        // the helper's timer.
        DownloadingActivity.updateOnlineState(this);
        ConnectionHelper.start();
    }
}
