/*
 * Runs a two-panel layout on large landscape screens, with a main container and a child container
 * whose views are placed by translation and width rather than by layout rules. Each navigation
 * request passes through shouldSkipNavigation, which uses findMatchingEntry and canSwapPanels to
 * see whether the request pairs with an entry already on fragmentStack. It then animates the
 * panels (slide forward, slide back, hide child, end split) or swaps the main fragment. After a
 * slide the two container ids change roles, tracked by fragmentsSwitched, which is saved and
 * restored together with the fragment tags. syncFragments rebuilds the panel state from the
 * fragment manager on resume and on rotation, using metrics that updateLayoutMetrics recomputes.
 */
package com.brisazo.monarch.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.brisazo.monarch.R;

import app.fleet.AnimationUtils;
import app.fleet.FragmentStackItem;
import app.fleet.MapUtils;
import app.fleet.ScreenType;
import app.fragments.BaseListFragment;

/**
 * Fields such as fragmentStack, currentFragment, secondaryFragment, currentPage, pendingPage,
 * isLargeScreen and sideMenu are inherited; here currentPage is the screen in the main panel and
 * pendingPage the one in the child panel.
 */
public abstract class SplitActivity extends NavigationActivity {
    private static final String TAG = SplitActivity.class.getName();

    /**
     * Mutable and exchanged with fragmentContainerId by swapContainerIds, so it names whichever of
     * the two layout views currently plays the child role, not a fixed view.
     */
    public int childContainerId = R.id.fragment_container_children;
    /**
     * Pixel positions computed by updateLayoutMetrics; e.g. screenWidth 2000 and a 32 px margin
     * give offset 16, splitLeftX 984 and splitRightX 1016, and a 800 px card gives centeredX 600.
     */
    private int screenWidth;
    private int zeroX;
    private int singleCardWidth;
    private int centeredX;
    private int splitLeftX;
    private int splitRightX;

    /**
     * True after an odd number of container swaps; it decides both fragment tags and is persisted
     * so the ids can be rebuilt after recreation.
     */
    private boolean fragmentsSwitched = false;

    // 0: no pending end of split, 1: waiting for the first hide callback, 2: both callbacks arrived
    private int splitStep = 0;

    /**
     * Lets the view that has just slid into the main position become the main container without
     * moving any fragment; flipping the flag keeps childFragmentTag and getFragmentTag tied to the
     * same physical views.
     */
    private void swapContainerIds() {
        int tmp = childContainerId;
        childContainerId = fragmentContainerId;
        fragmentContainerId = tmp;
        fragmentsSwitched = !fragmentsSwitched;
    }

    /**
     * Must run before any panel method, since they all read these metrics; it runs in onCreate and
     * on every configuration change, so a large tablet in portrait falls back to single-panel
     * mode.
     */
    private void updateLayoutMetrics() {
        isLargeScreen = MapUtils.isLargeScreen(this) && MapUtils.isLandscape(this);

        // getDimension returns pixels, so halving the margin puts the two split panels, each
        // splitRightX wide, overlapping by about one margin around the screen centre.
        int offset = (int) (getResources().getDimension(R.dimen.activity_horizontal_margin) / 2);
        screenWidth = MapUtils.screenWidth(this);
        zeroX = 0;
        splitLeftX = screenWidth / 2 - offset;
        splitRightX = screenWidth / 2 + offset;
        singleCardWidth = (int) getResources().getDimension(R.dimen.single_card_screen_width);
        centeredX = screenWidth / 2 - singleCardWidth / 2;
    }

    /**
     * Lists ordered (parent, child) pairs that may share the screen; the relation is not
     * symmetric, e.g. (VEHICLES, VEHICLE) is true but (VEHICLE, VEHICLES) is false. VEHICLE and
     * LOCATIONS_LIST appear both as child and as parent, which allows chains like VEHICLES,
     * VEHICLE, MESSAGING.
     */
    private boolean canSwapPanels(ScreenType first, ScreenType second) {
        switch (first) {
            case DRIVERS:
                switch (second) {
                    case DRIVER_DETAILS:
                        return true;
                    default:
                        return false;
                }
            case LOCATIONS_GROUPS_LIST:
                switch (second) {
                    case NESTED_MAP:
                    case LOCATIONS_LIST:
                            return true;
                    default:
                        return false;
                }
            case LOCATIONS_LIST:
                switch (second) {
                    case NESTED_MAP:
                        return true;
                    default:
                        return false;
                }
            case VEHICLES:
                switch (second) {
                    case VEHICLE:
                        return true;
                    default:
                        return false;
                }
            case VEHICLE:
            case LAST_MESSAGES:
                switch (second) {
                    case MESSAGING:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }


    }

    /**
     * MAP gets the full width at x 0; every other screen is a single card centred at centeredX.
     */
    private int offsetFor(ScreenType screen) {
        return screen == ScreenType.MAP ? zeroX : centeredX;
    }

    private int widthFor(ScreenType screen) {
        return screen == ScreenType.MAP ? screenWidth : singleCardWidth;
    }

    /**
     * Scans the stack from the top for the nearest entry the requested screen can be a child of,
     * then requires every entry above it to be its child with no two of those forming a pair. Any
     * failure returns null at once instead of searching deeper. Example: stack [VEHICLES, VEHICLE]
     * and request VEHICLE gives VEHICLES, while stack [VEHICLES, VEHICLE, MESSAGING] and request
     * VEHICLE gives null, because VEHICLE and MESSAGING form a pair.
     */
    private FragmentStackItem findMatchingEntry(FragmentStackItem fragmentRequest) {
        synchronized (fragmentStack) {
            for (int i = fragmentStack.size() - 1; i >=0; --i) {
                FragmentStackItem st = fragmentStack.get(i);
                ScreenType page = st.getScreen();
                // A null request skips every entry, so the method returns null.
                if (fragmentRequest == null || !canSwapPanels(page, fragmentRequest.getScreen())) {
                        continue;
                }
                // check for all the child elements of the parent
                // could not swap if anything following parent is not a child
                // could not swap if we have two children
                for (int j = i + 1; j < fragmentStack.size(); ++j) {
                    ScreenType child = fragmentStack.get(j).getScreen();
                    if (!canSwapPanels(page,  child)) { // not a child of the parent
                        return null;
                    }
                    if (j + 1 < fragmentStack.size() && canSwapPanels(child, fragmentStack.get(j + 1).getScreen()) ) { // consecutive children
                        return null;
                    }

                }
                return st;
            }
        }
        return null;
    }

    /**
     * Listener for the main fragment's hide. While a split is ending, both the child's and the
     * main's hide callbacks must arrive: the first moves splitStep from 1 to 2, and the second
     * performs the swap. With splitStep 0 it swaps at once, opening a split when a child item is
     * given.
     */
    private void swapMainFragment(FragmentStackItem combined1, FragmentStackItem combined2) {
        // Same end-of-split handling as the child's listener in shouldSkipNavigation, so whichever
        // callback arrives second does the work.
        if (splitStep >= 2) {
            Log.i(TAG, "swapForTablet: swap main fragment itself - end of split");
            clearChildFragment();
            applyFragmentSwap(combined1, combined2);
            showMainPanel();
            logFragmentStack();
            splitStep = 0;
            return;
        }

        if (splitStep == 1) {
            splitStep++;
            return;
        }

        Log.i(TAG, "swapForTablet: swap main fragment itself - from main alone");
        applyFragmentSwap(combined1, combined2);
        if (combined2 == null) {
            showMainPanel();
        } else {
            Log.i(TAG, "swapForTablet: show child - start of split");
            showPanelsImmediately();
            showChildFragment(combined2);
        }
    }

    /**
     * Reconciles the panels with the fragment manager after resume or rotation, deciding split or
     * single mode from isLargeScreen and the top request on the stack.
     */
    private void syncFragments() {
        if (MapUtils.isNotEmptyCollection(fragmentStack)) {
            // The child is found by tag, and the tag depends on fragmentsSwitched, so this must
            // follow onRestoreInstanceState.
            secondaryFragment = getSupportFragmentManager().findFragmentByTag(childFragmentTag());
            if (isLargeScreen) {
                FragmentStackItem fragmentRequest = peekFragmentRequest();
                FragmentStackItem combined = findMatchingEntry(fragmentRequest);
                if (secondaryFragment == null) { // two independent fragments
                    // The current fragment is the request's screen and pairs with an entry below
                    // it, so it is moved into the child container and the matched parent is
                    // brought into main.
                    if (combined != null) { // combine
                        pendingPage = fragmentRequest.getScreen();
                        currentPage = combined.getScreen();

                        secondaryFragment = currentFragment;
                        currentFragment = null;

                        getSupportFragmentManager().beginTransaction().remove(secondaryFragment).commit();
                        // The removal must complete before the same fragment instance is re-added
                        // to the child container by the next transaction: an added fragment keeps
                        // its container and tag.
                        getSupportFragmentManager().executePendingTransactions();

                        getSupportFragmentManager().beginTransaction().replace(childContainerId, secondaryFragment, childFragmentTag()).commit();
                        applyFragmentSwap(combined, fragmentRequest);
                        showPanelsImmediately();
                    } else { // one fragment
                        currentPage = fragmentRequest.getScreen();
                        showMainPanel();
                    }
                } else {
                    // The child fragment already exists, so only the panel geometry and page
                    // fields are restored.
                    if (combined != null) { // still combined
                        pendingPage = fragmentRequest.getScreen();
                        currentPage = combined.getScreen();
                        showPanelsImmediately();
                    } else { // one fragment now
                        currentPage = fragmentRequest.getScreen();
                        showMainPanel();
                    }
                }
            } else {
                // Leaving split mode: the child fragment becomes the only fragment and is re-added
                // to the main container. executePendingTransactions lets the hide from
                // clearChildFragment and the removal finish first, as an added fragment keeps its
                // container and tag.
                if (secondaryFragment != null) {
                    // The lone fragment that remains is the one from the child container, not the
                    // hidden main one.
                    currentFragment = secondaryFragment;
                    clearChildFragment(); // hide duplicated fragment
                    getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                    getSupportFragmentManager().executePendingTransactions();
                    getSupportFragmentManager().beginTransaction().replace(fragmentContainerId, currentFragment, getFragmentTag()).commit();
                }

                // Single-panel mode shows only the top request, so no child page is kept.
                currentPage = peekFragmentRequest().getScreen();
                pendingPage = null;
            }

            // The side menu highlights the main panel's screen, whether or not a child is shown.
            sideMenu.selectScreen(currentPage);
        }
    }

    /**
     * Only hides the child fragment rather than removing it, then clears the references so later
     * checks of secondaryFragment treat the split as closed.
     */
    private void clearChildFragment() {
        if (secondaryFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(secondaryFragment).commit();
        }
        secondaryFragment = null;
        pendingPage = null;
    }

    /**
     * Pushes the request onto the stack, builds its fragment and places it in the child container
     * under the child tag, then slides the child panel in. A FragmentTransaction commit after the
     * state is saved throws IllegalStateException, which is caught here.
     */
    private void showChildFragment(FragmentStackItem combined2) {
        try {
            Log.d(TAG, "swapFragment child to " + combined2.getScreen().name());

            synchronized (fragmentStack) {
                fragmentStack.add(combined2);
            }
            secondaryFragment = createFragment(combined2);
            pendingPage = combined2.getScreen();
            hideKeyboard();

            getSupportFragmentManager().beginTransaction().replace(childContainerId, secondaryFragment, childFragmentTag()).commit();
            updateSwapState(secondaryFragment);
            runOnUiThread(this::flushPendingSwap);
            showChildPanel();

            logFragmentStack();
            updateTitles();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every path that changes the main fragment; popFragment runs only in the paired
     * case, after swapFragment.
     */
    private void applyFragmentSwap(FragmentStackItem combined1, FragmentStackItem combined2) {
        swapFragment(combined1);
        if (combined2 != null) {
            popFragment();
            logFragmentStack();
        }
    }

    /**
     * Returning true tells the superclass that the request was handled here; every large-screen
     * path returns true, and other screens return false to navigate normally.
     */
    @Override
    protected boolean shouldSkipNavigation(FragmentStackItem fragmentRequest) {
        if (!isLargeScreen) {
            return false;
        }

        // combined1 is the parent to show in main and combined2 the child; when nothing pairs, the
        // request itself becomes the main screen with no child.
        FragmentStackItem combined1 = findMatchingEntry(fragmentRequest);
        FragmentStackItem combined2 = fragmentRequest;
        if (combined1 == null) {
            combined1 = fragmentRequest;
            combined2 = null;
        }

        Log.i(TAG, "swapForTablet: ");
        logFragmentStack();
        Log.i(TAG, "swapForTablet: old [" + currentPage + " | " + pendingPage + "]");
        if (combined2 != null) {
            Log.i(TAG, "swapForTablet: new [" + combined1.getScreen() + " | " + combined2.getScreen() + "]");
        } else {
            Log.i(TAG, "swapForTablet: new [" + combined1.getScreen() + " | null]");
        }

        if (combined2 != null) {
            //passed child as main of already open main screen
            if (combined1.getScreen() == pendingPage) { // open new
                Log.i(TAG, "swapForTablet: swap fragments forward");
                isSwapPending = true;

                FragmentStackItem c2 = combined2;
                AnimationUtils.AnimationEndListener2 listener = new AnimationUtils.AnimationEndListener2() {
                    @Override
                    public void onAnimationEnd() {
                        // After the forward slide the former child is the main fragment and its
                        // page becomes currentPage, before showChildFragment sets the new
                        // pendingPage.
                        currentFragment = secondaryFragment;
                        currentPage = pendingPage;
                        showChildFragment(c2);
                    }
                };

                ((BaseListFragment)currentFragment).runAfterHide(null);
                animateSwapForward(listener);
                return true;
            } else if (combined2.getScreen() == currentPage) { // swap screens
                Log.i(TAG, "swapForTablet: swap fragments backward");
                isSwapPending = true;

                FragmentStackItem c1 = combined1;
                //swap children as main screen
                AnimationUtils.AnimationEndListener2 listener = new AnimationUtils.AnimationEndListener2() {
                    @Override
                    public void onAnimationEnd() {
                        // The old main fragment and page now take the child role before
                        // swapFragment loads the parent into the container that now serves as
                        // main.
                        secondaryFragment = currentFragment;
                        pendingPage = currentPage;

                        swapFragment(c1);
                        popFragment();
                        logFragmentStack();
                    }
                };

                if (secondaryFragment != null) {
                    ((BaseListFragment)secondaryFragment).runAfterHide(null);
                }
                animateSwapBackward(listener);

                // The request entry is pushed right away, while the parent swap and pop wait for
                // the animation end.
                synchronized (fragmentStack) {
                    fragmentStack.add(combined2);
                }
                updateTitles();
                return true;
            }
        }

        // The main screen changes; with no current page there is nothing to animate, so the swap
        // is immediate.
        if (combined1.getScreen() != currentPage) { // replace main screen
            if (currentPage == null) { // no main screen
                Log.i(TAG, "swapForTablet: swap main fragment itself - new main");
                applyFragmentSwap(combined1, combined2);

                showMainPanel();
            } else {
                // Reset before a new main swap; it stays 0 unless a child is showing, in which
                // case the split has to end.
                splitStep = 0;
                if (combined2 == null) { // no child
                    if (secondaryFragment != null) {
                        Log.i(TAG, "swapForTablet: nice end of split screen");
                        // Two hide callbacks now have to arrive, the child's and the main's,
                        // before the main fragment is swapped.
                        splitStep = 1;

                        FragmentStackItem c1 = combined1;
                        AnimationUtils.AnimationEndListener2 listener = new AnimationUtils.AnimationEndListener2() {
                            @Override
                            public void onAnimationEnd() {
                                if (splitStep >= 2) {
                                    Log.i(TAG, "swapForTablet: swap main fragment itself - end of split");
                                    clearChildFragment();
                                    applyFragmentSwap(c1, null);
                                    showMainPanel();
                                    logFragmentStack();
                                    splitStep = 0;
                                    return;
                                }

                                if (splitStep == 1) {
                                    splitStep++;
                                    return;
                                }
                            }
                        };
                        ((BaseListFragment)secondaryFragment).runAfterHide(listener);
                    }
                }

                // Registered in every replace case; with splitStep 0 it swaps directly, and with 1
                // it joins the end-of-split handshake.
                FragmentStackItem c1 = combined1;
                FragmentStackItem c2 = combined2;
                AnimationUtils.AnimationEndListener2 listener = () -> swapMainFragment(c1, c2);
                ((BaseListFragment)currentFragment).runAfterHide(listener);
            }
        } else if (combined2 == null) {
            if (secondaryFragment != null) { // hide child
                if (combined1.getScreen() != currentPage) {
                    return true;
                }

                Log.i(TAG, "swapForTablet: hide child");
                hideChildPanel(new AnimationUtils.AnimationEndListener2() {
                    @Override
                    public void onAnimationEnd() {
                        clearChildFragment();
                        updateTitles();
                    }
                });
                // The main entry is pushed again without waiting for the slide to end.
                synchronized (fragmentStack) {
                    fragmentStack.add(combined1);
                }
                logFragmentStack();
            }
        } else {
            // The request pairs with the current main: with no child it is opened directly,
            // otherwise it replaces the existing child after that child's hide.
            if (secondaryFragment == null) {
                Log.i(TAG, "swapForTablet: show child");
                showChildFragment(combined2);
            } else {
                Log.i(TAG, "swapForTablet: child main fragment itself");
                isSwapPending = true;
                FragmentStackItem c2 = combined2;
                AnimationUtils.AnimationEndListener2 listener = () -> showChildAfterSwap(c2);
                ((BaseListFragment)secondaryFragment).runAfterHide(listener);
            }
        }
        return true;
    }

    /**
     * Widens the main view from splitRightX to its single-panel width and slides the child from
     * splitLeftX to screenWidth, just off the right edge; the callback, used to clear the child,
     * is handed to AnimationEndListener. Reads currentPage, so that must already name the main
     * screen.
     */
    public void hideChildPanel(final AnimationUtils.AnimationEndListener2 callback)  {
        final FrameLayout mainFragmentView = findViewById(fragmentContainerId);
        final FrameLayout secondaryFragmentView = findViewById(childContainerId);
        if (secondaryFragmentView == null) {
            return;
        }

        AnimationUtils.setWidthRange(mainFragmentView, splitRightX, widthFor(currentPage));
        secondaryFragmentView.setTranslationX(splitLeftX);

        if (AnimationUtils.animationsEnabled) {
            mainFragmentView.animate().setDuration(450).
                    translationX(offsetFor(currentPage))
                    .setListener(null);
            secondaryFragmentView.animate().setDuration(450).
                    translationX(screenWidth)
                    .setListener(new AnimationUtils.AnimationEndListener(callback) {
                        @Override
                        public void onAnimationEnd() {
                            secondaryFragmentView.setVisibility(View.GONE);
                        }
                    });
        } else {
            mainFragmentView.setTranslationX(offsetFor(currentPage));
            secondaryFragmentView.setTranslationX(screenWidth);
            secondaryFragmentView.setVisibility(View.GONE);
            callback.onAnimationEnd();
        }
    }

    /**
     * Single-panel layout: MAP and PRIVACY_POLICY fill the screen at x 0, other screens are
     * centred cards; the child view is gone and the child fragment is cleared.
     */
    public void showMainPanel() {
        final FrameLayout mainFragmentView = findViewById(fragmentContainerId);
        final FrameLayout secondaryFragmentView = findViewById(childContainerId);
        if (secondaryFragmentView == null) {
            return;
        }
        if (currentPage == ScreenType.PRIVACY_POLICY) {
            AnimationUtils.setWidth(mainFragmentView, screenWidth);
            mainFragmentView.setTranslationX(zeroX);
        } else {
            AnimationUtils.setWidth(mainFragmentView, widthFor(currentPage));
            mainFragmentView.setTranslationX(offsetFor(currentPage));
        }

        secondaryFragmentView.setVisibility(View.GONE);

        mainFragmentView.setVisibility(View.VISIBLE);
        clearChildFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Metrics are refreshed first, since showMainPanel and syncFragments position views with
        // them.
        updateLayoutMetrics();

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("ConfigChange", "Landscape mode");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("ConfigChange", "Portrait mode");

            // Hiding leaves the child fragment in the fragment manager, so syncFragments can still
            // find it by tag and move it into the main container.
            showMainPanel();
        }

        syncFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLayoutMetrics();
    }

    /**
     * Container ids are plain fields and reset on recreation, so they are rebuilt from the flag to
     * match the restored fragments' containers; this runs before onResume calls syncFragments.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fragmentsSwitched = savedInstanceState.getBoolean("SPLIT_FRAGMENTS_ARE_SWITCHED", false);
        if (fragmentsSwitched) {
            fragmentContainerId = R.id.fragment_container_children;
            childContainerId = R.id.fragment_container;
        } else {
            fragmentContainerId = R.id.fragment_container;
            childContainerId = R.id.fragment_container_children;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        syncFragments();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A missing key reads back as false, meaning containers not switched.
        savedInstanceState.putBoolean("SPLIT_FRAGMENTS_ARE_SWITCHED", fragmentsSwitched);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Opens the split from single-panel mode: main narrows from its measured width to splitRightX,
     * and the child, splitRightX wide, starts at screenWidth and slides to splitLeftX. With
     * screenWidth 2000 the child ends spanning 984 to 2000. An already visible child returns
     * early, so replacing a child does not re-run the slide.
     */
    public void showChildPanel()  {
        final View mainFragmentView = findViewById(fragmentContainerId);
        final View secondaryFragmentView = findViewById(childContainerId);
        if (secondaryFragmentView == null) {
            return;
        }

        if (secondaryFragmentView.getVisibility() == View.VISIBLE) { // already shown
            return;
        }

        AnimationUtils.setWidthRange(mainFragmentView, mainFragmentView.getMeasuredWidth(), splitRightX);

        AnimationUtils.setWidth(secondaryFragmentView, splitRightX);
        secondaryFragmentView.setTranslationX(screenWidth);

        if (AnimationUtils.animationsEnabled) {
            secondaryFragmentView.animate().setDuration(450).
                    translationX(splitLeftX)
                    .setListener(null);
            mainFragmentView.animate().setDuration(450).
                    translationX(zeroX)
                    .setListener(null);
        } else {
            secondaryFragmentView.setTranslationX(splitLeftX);
            mainFragmentView.setTranslationX(zeroX);
        }
        secondaryFragmentView.setVisibility(View.VISIBLE);
    }

    /**
     * Same final split layout as showChildPanel but without animation, for restoring a split after
     * resume or rotation.
     */
    public void showPanelsImmediately() {
        final View mainFragmentView = findViewById(fragmentContainerId);
        final View secondaryFragmentView = findViewById(childContainerId);
        if (secondaryFragmentView == null) {
            return;
        }
        AnimationUtils.setWidth(mainFragmentView, splitRightX);

        AnimationUtils.setWidth(secondaryFragmentView, splitRightX);
        secondaryFragmentView.setTranslationX(splitLeftX);
        mainFragmentView.setTranslationX(zeroX);
        secondaryFragmentView.setVisibility(View.VISIBLE);
        mainFragmentView.setVisibility(View.VISIBLE);
    }

    /**
     * Main slides into the right half at splitLeftX while the child slides off screen, then the
     * child view is parked at x 0 and the ids swap, so the former child view becomes the main
     * container.
     */
    public void animateSwapBackward(AnimationUtils.AnimationEndListener2 callback) {
        final View mainFragmentView = findViewById(fragmentContainerId);
        final View secondaryFragmentView = findViewById(childContainerId);
        if (secondaryFragmentView == null) {
            return;
        }

        if (AnimationUtils.animationsEnabled) {
            mainFragmentView .animate().setDuration(450).
                    translationX(splitLeftX)
                    .setListener(null);
            secondaryFragmentView.animate().setDuration(450).
                    translationX(screenWidth)
                    .setListener(new AnimationUtils.AnimationEndListener(callback) {
                        @Override
                        public void onAnimationEnd() {
                            secondaryFragmentView.setTranslationX(zeroX);
                            swapContainerIds();
                        }
                    });
        } else {
            mainFragmentView.setTranslationX(splitLeftX);
            secondaryFragmentView.setTranslationX(screenWidth);
            // The off-screen translation is overwritten at once by the parked position at x 0.
            secondaryFragmentView.setTranslationX(zeroX);
            // Ids swap before the callback, so its swapFragment targets the newly designated main
            // container.
            swapContainerIds();
            callback.onAnimationEnd();
        }
    }

    /**
     * Main slides to -splitRightX, fully off the left edge since it is splitRightX wide, while the
     * child slides to x 0. The old main view is then parked in the right half and the ids swap, so
     * the next child fragment goes into that view.
     */
    public void animateSwapForward(AnimationUtils.AnimationEndListener2 callback) {
        final View mainFragmentView = findViewById(fragmentContainerId);
        final View secondaryFragmentView = findViewById(childContainerId);
        if (secondaryFragmentView == null) {
            return;
        }
        if (AnimationUtils.animationsEnabled) {
            mainFragmentView .animate().setDuration(450).
                    translationX(-splitRightX)
                    .setListener(null);
            secondaryFragmentView.animate().setDuration(450).
                    translationX(zeroX)
                    .setListener(new AnimationUtils.AnimationEndListener(callback) {
                        @Override
                        public void onAnimationEnd() {
                            mainFragmentView.setTranslationX(splitLeftX);
                            swapContainerIds();
                        }
                    });
        } else {
            mainFragmentView.setTranslationX(-splitRightX);
            secondaryFragmentView.setTranslationX(zeroX);
            mainFragmentView.setTranslationX(splitLeftX);
            swapContainerIds();
            callback.onAnimationEnd();
        }
    }

    private void flushPendingSwap() {
        sideMenu.flush();
    }

    private void showChildAfterSwap(FragmentStackItem combined2) {
        showChildFragment(combined2);
    }

    /**
     * Each tag stays bound to one physical view: CURRENT_CHILD_FRAGMENT always goes with
     * fragment_container_children and CURRENT_MAIN_FRAGMENT with fragment_container, whichever
     * role each currently plays.
     */
    protected String childFragmentTag() {
        if (fragmentsSwitched) {
            return "CURRENT_MAIN_FRAGMENT";
        } else {
            return "CURRENT_CHILD_FRAGMENT";
        }
    }

    /**
     * Mirror of childFragmentTag: whenever the containers are switched, the main panel's fragment
     * is tagged CURRENT_CHILD_FRAGMENT.
     */
    @Override
    protected String getFragmentTag() {
        if (fragmentsSwitched) {
            return "CURRENT_CHILD_FRAGMENT";
        } else {
            return "CURRENT_MAIN_FRAGMENT";
        }
    }
}
