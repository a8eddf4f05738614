/*
 * Runs the filter panels under a vehicle list: free text, line color, vehicle type, custom icon
 * type, hours-of-service status and facility. Each footer button toggles a panel, either through
 * an open method that sets the panel's on flag in binding.footerHolder, expands its container and
 * slides its header in, or through closeFilters, which clears the selection, drops the flag,
 * collapses the container and refilters when the collapse ends. Subclasses implement applyFilters
 * and read the result from getFilteredVehicles, which runs every vehicle through each open panel
 * in turn. The on flags and selections go into the saved state bundle, come back in
 * onViewStateRestored, and onResume reshows panels that were open. binding must be set before
 * setupFilterListeners, updateFilterOptions or any panel method runs, because they dereference it
 * without a null check.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.CarTypeFilterAdapter;
import com.brisazo.monarch.adapters.ColorFilterAdapter;
import com.brisazo.monarch.adapters.IconFilterAdapter;
import com.brisazo.monarch.adapters.VehicleListAdapter;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Facility;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.SettingsLineCompound;

import app.bottomsheet.FilterRowHolder;
import app.fleet.AnimationUtils;
import app.fleet.IconColorScheme;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply applyFilters, assign binding and the vehicles list, and call
 * setupFilterListeners once the footer holder exists; updateFilterOptions and the availability
 * methods rebuild the panel choices from the lists passed in.
 */
abstract class VehicleListFilter extends BaseListFragment implements ItemSelectionListener {

  private static final String LOG_TAG = VehicleListFilter.class.getName();

  /**
   * Facilities shown as rows in the facility panel; facilityLines[i] and facilityChecked[i] both
   * refer to facilities.get(i). onViewStateRestored inserts name-only copies here.
   */
  List<Facility> facilities = new ArrayList<>();
  /**
   * Lowercased name of the last clicked color, or null; getFilteredVehicles skips the color test
   * while it is null, so an open color panel with nothing chosen filters nothing.
   */
  private String selectedColor;
  /**
   * Distinct title-cased line colors rebuilt by updateFilterOptions; the color click listener
   * indexes into it by adapter position, so it must stay in step with the adapter built from it.
   */
  ArrayList<String> colorNames = new ArrayList<>();
  /**
   * Distinct non-negative vehicle type ids in first-seen order, rebuilt by updateFilterOptions and
   * handed to the car type adapter.
   */
  ArrayList<Integer> vehicleTypeIds = new ArrayList<>();
  /**
   * Source list that getFilteredVehicles filters; this class only reads or clones it.
   */
  ArrayList<Vehicle> vehicles = new ArrayList<>();
  /**
   * Indices into facilities of the checked rows, rebuilt from scratch on every checkbox change and
   * set to null when the facility panel closes.
   */
  public ArrayList<Integer> selectedFacilityIndices = new ArrayList<>();
  /**
   * Holder whose footerHolder carries the panel views, adapters and each panel's on flag; those
   * flags decide which tests getFilteredVehicles applies.
   */
  protected VehicleListAdapter binding;
  /**
   * Query from the search box; getFilteredVehicles refreshes it from the edit text for each
   * vehicle, and it is saved and restored with the state bundle.
   */
  private String searchText;
  /**
   * Bound to the looper of the thread that constructs the fragment; the search timer fires on its
   * own thread and posts through this handler, so applyFilters runs on the looper thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Debounce timer for the search box; each keystroke cancels the previous one before scheduling a
   * new one.
   */
  private Timer searchTimer;
  private TimerTask searchTimerTask;

  /**
   * Hours-of-service statuses chosen in the HOS panel; when at least one is true, a vehicle passes
   * only if it matches one of the true ones. All false means the HOS panel filters nothing.
   */
  private boolean filterOnDuty = false, filterOffDuty = false, filterSleeping = false, filterDriving = false, filterInViolation = false, filterNoHos = false;
  /**
   * Set to true by onResume for each text, color, car or HOS panel found open.
   */
  private boolean filterActive = false;

  /**
   * indicates whether the user had previously toggled the filter
   */
  private boolean filterUserToggled = false;

  /**
   * Header slide offset (40 dp) and the expanded height of the text container (56 dp) in pixels,
   * computed in onCreateView; both are 0 before then.
   */
  private int slideDistance, textSlideDistance;
  /**
   * One checkbox row per facility, rebuilt on every openFacilityFilter call; closeFilters reads it
   * only while the facility panel is on.
   */
  private SettingsLineCompound[] facilityLines;
  /**
   * Check state per facility index, kept across panel openings and saved to the bundle;
   * openFacilityFilter reuses it only when its length equals facilities.size(), otherwise a fresh
   * all-false array replaces it.
   */
  private boolean[] facilityChecked;

  /**
   * Guards closeFilters and openFacilityFilter, so a close and a facility open never interleave
   * their updates of the footer flags and facility arrays.
   */
  private final Object lock = new Object();

  /**
   * Returns a panel header to its closed look: hides the back arrow and separator at once, then
   * slides icon, title and secondary title back to x = 0 with delays of 100, 125 and 150 ms, so
   * the icon moves first; with animations off they jump there.
   */
  private void resetFilterViews(View backArrow, View bar, View icon, View title, View titleSecondary) {
    AnimationUtils.setViewVisible(backArrow, false);
    AnimationUtils.setViewVisible(bar, false);
    if (AnimationUtils.animationsEnabled) {
      icon.animate().setDuration(200).translationX(0).setStartDelay(100).setInterpolator(new AccelerateDecelerateInterpolator());
      title.animate().setDuration(200).translationX(0).setStartDelay(125).setInterpolator(new AccelerateDecelerateInterpolator());
      titleSecondary.animate().setDuration(200).translationX(0).setStartDelay(150).setInterpolator(new AccelerateDecelerateInterpolator());
    } else {
      icon.setTranslationX(0);
      title.setTranslationX(0);
      titleSecondary.setTranslationX(0);
    }
  }

  /**
   * Opposite of resetFilterViews: fades the back arrow and separator to full alpha and slides the
   * three header views right by slideDistance, with delays 50, 25 and 0 ms, so the secondary title
   * moves first and the icon last. With animations off the end values are set directly.
   */
  private void animateFilterViewsIn(View backArrow, View bar, View icon, View title, View titleSecondary) {
    if (AnimationUtils.animationsEnabled) {
      backArrow.animate().setDuration(200).alpha(1).setStartDelay(100);
      bar.animate().setDuration(200).alpha(1).setStartDelay(100);
      icon.animate().setDuration(200).translationX(slideDistance).setStartDelay(50).setInterpolator(new AccelerateDecelerateInterpolator());
      title.animate().setDuration(200).translationX(slideDistance).setStartDelay(25).setInterpolator(new AccelerateDecelerateInterpolator());
      titleSecondary.animate().setDuration(200).translationX(slideDistance).setStartDelay(0).setInterpolator(new AccelerateDecelerateInterpolator());
    } else {
      backArrow.setAlpha(1);
      bar.setAlpha(1);
      icon.setTranslationX(slideDistance);
      title.setTranslationX(slideDistance);
      titleSecondary.setTranslationX(slideDistance);
    }
  }

  /**
   * skipFilter picks the single panel to close, and NONE closes every open one. Each open panel
   * has its selection cleared and its on flag dropped before the collapse starts, so a
   * getFilteredVehicles call during the animation already ignores it; applyFilters then runs from
   * the collapse end listener. resetFilterPanels finally restores the headers of the same panels.
   */
  private void closeFilters(FilterType skipFilter) {
    synchronized (lock) {
      if (binding.footerHolder.textFilterOn && (skipFilter == FilterType.NONE || skipFilter == FilterType.TEXT)) {
        // The on flag is still true at this point, so the text watcher schedules one more
        // debounced refilter for the empty text.
        binding.footerHolder.filterEditText.setText("");
        binding.footerHolder.textFilterOn = false;
        AnimationUtils.animateHeight(binding.footerHolder.filterTextContainer, textSlideDistance, 0, new AnimationUtils.AnimationEndListener2() {
          @Override
          public void onAnimationEnd() {
            // Waits a further 500 ms after the collapse ends before hiding the keyboard and
            // refiltering.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                // getActivity() is null once the fragment is detached, and hideKeyboard exists
                // only on NavigationActivity, hence both checks.
                if (getActivity() != null && getActivity() instanceof NavigationActivity)
                  ((NavigationActivity) getActivity()).hideKeyboard();
                applyFilters();
                Log.d(LOG_TAG, "filter by text close");
              }
            }, 500);
          }
        }, false);
        searchText = null;
      }
      if (binding.footerHolder.colorFilterOn && (skipFilter == FilterType.NONE || skipFilter == FilterType.COLOR)) {
        // The adapter is built only in updateFilterOptions, so it can be null here, for example
        // when the on flag was restored from the bundle before that call.
        if (binding.footerHolder.colorAdapter != null) {
          binding.footerHolder.colorAdapter.clearSelection();
        }
        binding.footerHolder.colorFilterOn = false;
        AnimationUtils.animateHeight(binding.footerHolder.filterColorContainer, -1, -1, new AnimationUtils.AnimationEndListener2() {
          @Override
          public void onAnimationEnd() {
            applyFilters();
            Log.d(LOG_TAG, "filter by color close");
          }
        }, false);
        // With selectedColor null, getFilteredVehicles skips the color test even if the panel is
        // opened again.
        selectedColor = null;
      }
      if (binding.footerHolder.carFilterOn && (skipFilter == FilterType.NONE || skipFilter == FilterType.CAR)) {
        if (binding.footerHolder.carTypeAdapter != null) {
          binding.footerHolder.carTypeAdapter.clearSelection();
        }
        binding.footerHolder.carFilterOn = false;
        AnimationUtils.animateHeight(binding.footerHolder.filterCarContainer, -1, -1, new AnimationUtils.AnimationEndListener2() {
          @Override
          public void onAnimationEnd() {
            applyFilters();
            Log.d(LOG_TAG, "filter by car close");
          }
        }, false);
      }
      if (binding.footerHolder.customTypeFilterOn && (skipFilter == FilterType.NONE || skipFilter == FilterType.CUSTOM_VEHICLE_TYPES)) {
        if (binding.footerHolder.customTypeAdapter != null) {
          binding.footerHolder.customTypeAdapter.clearSelection();
        }
        binding.footerHolder.customTypeFilterOn = false;
        // The custom type collapse ends through onCustomVehicleFilterClosed rather than an inline
        // listener; the effect is the same refilter.
        AnimationUtils.animateHeight(binding.footerHolder.filterCustomTypesContainer, -1, -1, () -> {onCustomVehicleFilterClosed();}, false);
      }
      if (binding.footerHolder.hosFilterOn && (skipFilter == FilterType.NONE || skipFilter == FilterType.HOS)) {
        // Listeners come off before the boxes are unchecked; otherwise each setChecked(false) on a
        // ticked box would fire the shared listener and run applyFilters once per box.
        binding.footerHolder.hosOnDutyLine.setOnCheckedChangeListener(null);
        binding.footerHolder.hosOffDutyLine.setOnCheckedChangeListener(null);
        binding.footerHolder.hosSleepingLine.setOnCheckedChangeListener(null);
        binding.footerHolder.hosDrivingLine.setOnCheckedChangeListener(null);
        binding.footerHolder.hosInViolationLine.setOnCheckedChangeListener(null);
        binding.footerHolder.noHosStatusLine.setOnCheckedChangeListener(null);
        binding.footerHolder.hosOnDutyLine.setChecked(false);
        binding.footerHolder.hosOffDutyLine.setChecked(false);
        binding.footerHolder.hosSleepingLine.setChecked(false);
        binding.footerHolder.hosDrivingLine.setChecked(false);
        binding.footerHolder.hosInViolationLine.setChecked(false);
        binding.footerHolder.noHosStatusLine.setChecked(false);
        // These flags are what getFilteredVehicles tests and what openHosFilter copies back into
        // the boxes, so they are cleared along with the boxes.
        filterOnDuty = false;
        filterOffDuty = false;
        filterSleeping = false;
        filterDriving = false;
        filterInViolation = false;
        filterNoHos = false;
        binding.footerHolder.hosFilterOn = false;
        AnimationUtils.animateHeight(binding.footerHolder.filterHosContainer, -1, -1, new AnimationUtils.AnimationEndListener2() {
          @Override
          public void onAnimationEnd() {
            applyFilters();
            Log.d(LOG_TAG, "filter by hos close");
          }
        }, false);
      }

      if (binding.footerHolder.facilityFilterOn && (skipFilter == FilterType.NONE || skipFilter == FilterType.FACILITIES)) {
        binding.footerHolder.facilityFilterOn = false;
        // Set to null rather than emptied; the row listener in openFacilityFilter replaces it with
        // a new list on the next change.
        selectedFacilityIndices = null;
        // Notifies the listener with the selection already cleared, before the rows are reset.
        onItemSelected(ItemKind.VEHICLES);
        // facilityChecked is zeroed so the next openFacilityFilter restores no ticks and adds
        // nothing to selectedFacilityIndices.
        for (int i = 0; i < facilityLines.length; i++) {
          facilityLines[i].setOnCheckedChangeListener(null);
          facilityChecked[i] = false;
        }
        AnimationUtils.animateHeight(binding.footerHolder.filterFacilityContainer, -1, -1, new AnimationUtils.AnimationEndListener2() {
          @Override
          public void onAnimationEnd() {
            applyFilters();
            // Remove the facility rows from the container
            ((LinearLayout)binding.footerHolder.filterFacilityContainer).removeAllViews();
            Log.d(LOG_TAG, "filter by facilities close");
          }
        }, false);
      }
      // Runs inside the lock but does not wait for the collapse animations, so header slides and
      // height animations play together.
      resetFilterPanels(skipFilter);
    }
  }

  /**
   * Same selection rule as closeFilters: NONE resets every header, any other value only that
   * panel's. The facility branch also hides lastSeparatorVehicleListLarge, which showFilterPanel
   * shows for that panel alone.
   */
  private void resetFilterPanels(FilterType skipFilter) {
    // The cast requires footerHolder to be a FilterRowHolder, the type holding the per-panel
    // header views.
    FilterRowHolder fh = (FilterRowHolder) binding.footerHolder;

    if (skipFilter == FilterType.NONE || skipFilter == FilterType.TEXT)
      resetFilterViews(fh.backArrowText, fh.backSeparatorText, fh.textIcon, fh.titleText, fh.titleSecondaryText);
    if (skipFilter == FilterType.NONE || skipFilter == FilterType.COLOR)
      resetFilterViews(fh.backArrowColor, fh.backSeparatorColor, fh.colorIcon, fh.titleColor, fh.titleSecondaryColor);
    if (skipFilter == FilterType.NONE || skipFilter == FilterType.CAR)
      resetFilterViews(fh.backArrowCar, fh.backSeparatorCar, fh.carIcon, fh.titleCar, fh.titleSecondaryCar);
    if (skipFilter == FilterType.NONE || skipFilter == FilterType.HOS)
      resetFilterViews(fh.backArrowHos, fh.backSeparatorHos, fh.hosIcon, fh.titleHos, fh.titleSecondaryHos);
    if (skipFilter == FilterType.NONE || skipFilter == FilterType.CUSTOM_VEHICLE_TYPES)
      resetFilterViews(fh.backArrowCustomVehicleType, fh.backSeparatorCustomVehicleType, fh.customVehicleTypesIcon, fh.titleCustomVehicleType, fh.titleSecondaryCustomVehicleType);
    if (skipFilter == FilterType.NONE || skipFilter == FilterType.FACILITIES) {
      resetFilterViews(fh.backArrowFacility, fh.backSeparatorFacility, fh.facilitiesIcon, fh.titleFacility, fh.titleSecondaryFacility);
      fh.lastSeparatorVehicleListLarge.setVisibility(View.GONE);
    }
  }

  /**
   * Keeps each icon whose truck type id equals the vehicle type of at least one vehicle, in icon
   * order and each at most once, since the inner loop stops at the first match. Example: icons
   * with type ids 3, 5 and 8 and vehicles of types 5, 5 and 3 give icons 3 and 5. An empty vehicle
   * list gives an empty result.
   */
  private List<CustomIcon> filterIconsByVehicles(List<CustomIcon> customIcons, List<Vehicle> vehicles) {
    List<CustomIcon> filterCustomIcons = new ArrayList<>();

    for (CustomIcon customIcon : customIcons) {
      for (Vehicle vehicle : vehicles) {
        if (customIcon.getTruckTypeId() == vehicle.getVehicleType()) {
          filterCustomIcons.add(customIcon);
          break;
        }
      }
    }

    return filterCustomIcons;
  }

  /**
   * The three adapter-based open methods share one pattern: set the on flag, expand the container
   * from 0 to the adapter's computed height for the current width, then slide the header in.
   * Without an adapter the flag and header still change but the container stays collapsed.
   */
  private void openVehicleTypeFilter() {
    binding.footerHolder.customTypeFilterOn = true;
    if (binding.footerHolder.customTypeAdapter != null) {
      // The height depends on the measured width of filterContainer, which is 0 until that view
      // has been laid out.
      int adapterHeight = binding.footerHolder.customTypeAdapter.computeHeight(binding.footerHolder.filterContainer.getMeasuredWidth());
      AnimationUtils.animateExpand(binding.footerHolder.filterCustomTypesContainer, 0, adapterHeight, null, false, false);
    }
    showFilter(FilterType.CUSTOM_VEHICLE_TYPES);
  }

  private void openCarFilter() {
    binding.footerHolder.carFilterOn = true;
    if (binding.footerHolder.carTypeAdapter != null) {
      int adapterHeight = binding.footerHolder.carTypeAdapter.computeHeight(binding.footerHolder.filterContainer.getMeasuredWidth());
      AnimationUtils.animateExpand(binding.footerHolder.filterCarContainer, 0, adapterHeight, null, false, false);
    }
    showFilter(FilterType.CAR);
  }

  private void openColorFilter() {
    binding.footerHolder.colorFilterOn = true;
    if (binding.footerHolder.colorAdapter != null) {
      int adapterHeight = binding.footerHolder.colorAdapter.computeHeight(binding.footerHolder.filterContainer.getMeasuredWidth());
      AnimationUtils.animateExpand(binding.footerHolder.filterColorContainer, 0, adapterHeight, null, false, false);
    }
    showFilter(FilterType.COLOR);
  }

  /**
   * Unlike the other open methods this rebuilds its rows on every call, even when the panel is
   * already on; only the expand and header slide depend on the flag. Rows get their saved ticks
   * from facilityChecked before any listener is attached, so restoring fires no callbacks.
   */
  private void openFacilityFilter() {
    synchronized (lock) {
      int facilityCount = facilities.size();

      if (!binding.footerHolder.facilityFilterOn) {
        binding.footerHolder.facilityFilterOn = true;
        // Each row is budgeted at 48 dp, so three facilities expand the container to 144 dp
        // converted to pixels; no facilities expand it to 0.
        int adapterHeight = MapUtils.dpToPx(getActivity(), 48 * facilityCount);
        AnimationUtils.animateExpand(binding.footerHolder.filterFacilityContainer, 0, adapterHeight, null, false, false);
        showFilter(FilterType.FACILITIES);
      }
      String facilityNames[] = new String[facilityCount];
      for (int i = 0; i < facilityCount; i++) {
        // Rows show each Facility's toString(), the same string onSaveInstanceState stores and
        // onViewStateRestored puts back as the name.
        facilityNames[i] = facilities.get(i).toString();
      }

      facilityLines = new SettingsLineCompound[facilityCount];
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

      for (int i = 0; i < facilityCount; i++) {
        facilityLines[i] = new SettingsLineCompound(getActivity(), true);
        facilityLines[i].setTitle(facilityNames[i]);
        // Every row shares this one LayoutParams instance: full width, height by content.
        facilityLines[i].setLayoutParams(params);
        facilityLines[i].setAlpha(0.54f);
        // Saved ticks are reused only when the array has one entry per facility; on a mismatch
        // every row starts unchecked and nothing is added to selectedFacilityIndices.
        if (facilityChecked != null && facilityChecked.length == facilityCount) {
          facilityLines[i].setChecked(facilityChecked[i]);
          if (facilityChecked[i]) {
            selectedFacilityIndices.add(i);
          }
        }
        ((LinearLayout) binding.footerHolder.filterFacilityContainer).addView(facilityLines[i]);
      }
      // The first open, or one after the facility count changed, allocates the array, with all
      // rows false. When check states were reapplied, onItemSelected is notified so the restored
      // selection takes effect.
      if (facilityChecked == null || facilityChecked.length != facilityCount) facilityChecked = new boolean[facilityCount];
      else onItemSelected(ItemKind.VEHICLES);
      // Any row change rescans every row instead of using isChecked alone, so
      // selectedFacilityIndices and facilityChecked match the visible rows. Example: with rows 0
      // and 2 of three ticked, the list becomes [0, 2] and facilityChecked becomes {true, false,
      // true}.
      CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          selectedFacilityIndices = new ArrayList<>();
          for (int i = 0; i < facilities.size(); i++) {
            if (facilityLines[i].isChecked()) {
              facilityChecked[i] = true;
              selectedFacilityIndices.add(i);
            } else {
              facilityChecked[i] = false;
            }
          }
          // Facility changes go through onItemSelected, not applyFilters as in the other panels.
          onItemSelected(ItemKind.VEHICLES);
          Log.d(LOG_TAG, "facility filtered by checkbox");
        }
      };

      for (int i = 0; i < facilityCount; i++) {
        facilityLines[i].setOnCheckedChangeListener(listener);
      }
    }
  }

  /**
   * Expands to a fixed 290 dp and slides the header in only when the panel is closed. Every call,
   * including those from onResume, then copies the six status flags into the boxes with listeners
   * detached, attaches one shared listener and refilters.
   */
  private void openHosFilter() {
    if (!binding.footerHolder.hosFilterOn) {
      binding.footerHolder.hosFilterOn = true;
      int adapterHeight = MapUtils.dpToPx(getActivity(), 290);
      AnimationUtils.animateExpand(binding.footerHolder.filterHosContainer, 0, adapterHeight, null, false, false);
      showFilter(FilterType.HOS);
    }
    binding.footerHolder.hosOnDutyLine.setOnCheckedChangeListener(null);
    binding.footerHolder.hosOffDutyLine.setOnCheckedChangeListener(null);
    binding.footerHolder.hosSleepingLine.setOnCheckedChangeListener(null);
    binding.footerHolder.hosDrivingLine.setOnCheckedChangeListener(null);
    binding.footerHolder.hosInViolationLine.setOnCheckedChangeListener(null);
    binding.footerHolder.noHosStatusLine.setOnCheckedChangeListener(null);
    binding.footerHolder.hosOnDutyLine.setChecked(filterOnDuty);
    binding.footerHolder.hosOffDutyLine.setChecked(filterOffDuty);
    binding.footerHolder.hosSleepingLine.setChecked(filterSleeping);
    binding.footerHolder.hosDrivingLine.setChecked(filterDriving);
    binding.footerHolder.hosInViolationLine.setChecked(filterInViolation);
    binding.footerHolder.noHosStatusLine.setChecked(filterNoHos);

    // One listener serves all six boxes: any change re-reads every box into its flag, so the flags
    // mirror the boxes, then refilters once.
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (binding.footerHolder.hosOnDutyLine.isChecked()) {
          filterOnDuty = true;
          Log.d(LOG_TAG, "filter by hos on duty");
        } else {
          filterOnDuty = false;
        }
        if (binding.footerHolder.hosOffDutyLine.isChecked()) {
          filterOffDuty = true;
          Log.d(LOG_TAG, "filter by hos of duty");
        } else {
          filterOffDuty = false;
        }
        if (binding.footerHolder.hosSleepingLine.isChecked()) {
          filterSleeping = true;
          Log.d(LOG_TAG, "filter by hos sleeping");
        } else {
          filterSleeping = false;
        }
        if (binding.footerHolder.hosDrivingLine.isChecked()) {
          filterDriving = true;
          Log.d(LOG_TAG, "filter by hos driving");
        } else {
          filterDriving = false;
        }
        if (binding.footerHolder.hosInViolationLine.isChecked()) {
          filterInViolation = true;
          Log.d(LOG_TAG, "filter by hos in violation");
        } else {
          filterInViolation = false;
        }
        if (binding.footerHolder.noHosStatusLine.isChecked()) {
          filterNoHos = true;
          Log.d(LOG_TAG, "filter by no hos");
        } else {
          filterNoHos = false;
        }
        applyFilters();
        Log.d(LOG_TAG, "filtered by checkbox");
      }
    };

    binding.footerHolder.hosOnDutyLine.setOnCheckedChangeListener(listener);
    binding.footerHolder.hosOffDutyLine.setOnCheckedChangeListener(listener);
    binding.footerHolder.hosSleepingLine.setOnCheckedChangeListener(listener);
    binding.footerHolder.hosDrivingLine.setOnCheckedChangeListener(listener);
    binding.footerHolder.hosInViolationLine.setOnCheckedChangeListener(listener);
    binding.footerHolder.noHosStatusLine.setOnCheckedChangeListener(listener);

    // Refilters at once, so restored flags take effect without waiting for a box to change.
    applyFilters();
  }

  /**
   * Picks the header views of the given panel for animateFilterViewsIn; NONE matches no case and
   * does nothing.
   */
  @SuppressLint("SetTextI18n")
  private void showFilterPanel(FilterType filterType) {
    FilterRowHolder fh = (FilterRowHolder) binding.footerHolder;
    switch (filterType) {
      case TEXT:
        animateFilterViewsIn(fh.backArrowText, fh.backSeparatorText, fh.textIcon, fh.titleText, fh.titleSecondaryText);
        break;
      case COLOR:
        animateFilterViewsIn(fh.backArrowColor, fh.backSeparatorColor, fh.colorIcon, fh.titleColor, fh.titleSecondaryColor);
        break;
      case CAR:
        animateFilterViewsIn(fh.backArrowCar, fh.backSeparatorCar, fh.carIcon, fh.titleCar, fh.titleSecondaryCar);
        break;
      case HOS:
        animateFilterViewsIn(fh.backArrowHos, fh.backSeparatorHos, fh.hosIcon, fh.titleHos, fh.titleSecondaryHos);
        break;
      case CUSTOM_VEHICLE_TYPES:
        animateFilterViewsIn(fh.backArrowCustomVehicleType, fh.backSeparatorCustomVehicleType, fh.customVehicleTypesIcon, fh.titleCustomVehicleType, fh.titleSecondaryCustomVehicleType);
        break;
      case FACILITIES:
        animateFilterViewsIn(fh.backArrowFacility, fh.backSeparatorFacility, fh.facilitiesIcon, fh.titleFacility, fh.titleSecondaryFacility);
        fh.lastSeparatorVehicleListLarge.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Expands the search box from 0 to textSlideDistance and gives it focus only after the expansion
   * has ended.
   */
  private void openTextFilter() {
    binding.footerHolder.textFilterOn = true;
    AnimationUtils.animateExpand(binding.footerHolder.filterTextContainer, 0, textSlideDistance, new AnimationUtils.AnimationEndListener2() {
      @Override
      public void onAnimationEnd() {
        binding.footerHolder.focusSearchInput();
      }
    }, false, false);
    showFilter(FilterType.TEXT);
  }

  private void onCustomVehicleFilterClosed() {
    applyFilters();
    Log.d(LOG_TAG, "filter by custom vehicle close");
  }

  /**
   * filterUserToggled is cleared before closing and set after opening; the car button alone sets
   * it before opening.
   */
  private void toggleVehicleTypeFilter(View view) {
    if (binding.footerHolder.customTypeFilterOn) {
      filterUserToggled = false;
      closeFilters(FilterType.CUSTOM_VEHICLE_TYPES);
    } else {
      openVehicleTypeFilter();
      filterUserToggled = true;
    }
  }

  /**
   * Enables the HOS button only when the vehicles span at least two status groups. Each vehicle
   * counts in the first group it matches, in the order on duty, off duty, sleeping, driving, in
   * violation, else no status. When MapUtils.isEmptyCollection reports the list empty, the method
   * returns and the button keeps its state.
   */
  protected void updateHosAvailability(List<Vehicle> vehicleList) {
    if (MapUtils.isEmptyCollection(vehicleList)) {
      return;
    }
    // Each counter is a 0/1 mark for whether that group has been seen, not a count, so their sum
    // is the number of distinct groups.
    int onDuty=0, offDuty=0, sleeping=0, driving=0, inViolation=0, noHosStatus=0;
    for (Vehicle vehicle : vehicleList) {

      if(vehicle.isOnDuty()) {
        onDuty = 1;
      } else
      if(vehicle.isOffDuty()){
        offDuty=1;
      } else if(vehicle.isSleeping()){
        sleeping=1;
      } else if(vehicle.isDriving()){
        driving=1;
      } else if(vehicle.isDrivingViolation()){
        inViolation=1;
      }
      else {
        noHosStatus=1;
      }
      // Example: on duty, on duty, sleeping give sums 1, 1, 2, so the loop stops at the third
      // vehicle.
      int total=onDuty+offDuty+sleeping+driving+inViolation+noHosStatus;
      //as soon as there is more than a single group of statuses, the HOS filter should be shown
      if(total>1)
        break;
    }

    if((onDuty+offDuty+sleeping+driving+inViolation+noHosStatus)<=1) { //if there is only 1 status/group available, we stop the filter
      binding.footerHolder.setHosFilterActive(false);
      // Closing the open panel when its button is disabled also clears the status flags, so a
      // panel that can no longer be reached keeps no filter.
      if (binding.footerHolder.hosFilterOn)
        closeFilters(FilterType.HOS);
    } else {
      binding.footerHolder.setHosFilterActive(true);
    }
  }
  @SuppressLint("SetTextI18n")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.fragment_vehicle_list, container, false);

    // Both sizes need getActivity() for the screen density, so they are computed here and not at
    // construction.
    slideDistance = MapUtils.dpToPx(getActivity(), 40);
    textSlideDistance = MapUtils.dpToPx(getActivity(), 56);

    return rootView;
  }

  /**
   * Returns a new list of the vehicles that pass every open panel. When binding or its footer
   * holder is missing or no panel is on, it returns a shallow clone of vehicles, or a new empty
   * list when vehicles is empty. The facility flag only chooses between those two paths; no
   * facility test is made on each vehicle.
   */
  protected ArrayList<Vehicle> getFilteredVehicles() {
    // Return clone of vehicle list if no filters are on
    if (binding == null || binding.footerHolder == null || !(binding.footerHolder.textFilterOn || binding.footerHolder.colorFilterOn || binding.footerHolder.carFilterOn || binding.footerHolder.hosFilterOn || binding.footerHolder.facilityFilterOn || binding.footerHolder.customTypeFilterOn)) {
      return MapUtils.isEmptyCollection(vehicles) ? new ArrayList<>() : (ArrayList<Vehicle>) vehicles.clone();
    }
    ArrayList<Vehicle> filteredVehicles = new ArrayList<>();

    for (Vehicle vehicle : vehicles) {
      try {
        // Re-read from the edit text for each vehicle, so the field always holds the current
        // query.
        searchText = binding.footerHolder.filterEditText.getText().toString();
        // The vehicle is kept when any of its fields contains the search text, case-insensitively.
        // A missing field matches nothing.
        if (binding.footerHolder.textFilterOn && !searchText.isEmpty() && ((vehicle.getVehicleName() == null || !vehicle.getVehicleName().toLowerCase().contains(searchText.toLowerCase())) && (vehicle.getDriverName() == null || !vehicle.getDriverName().toLowerCase().contains(searchText.toLowerCase())) && (vehicle.getHosStatus() == null || !vehicle.getHosStatus().toLowerCase().contains(searchText.toLowerCase())) && (vehicle.getAddress() == null || !vehicle.getAddress().toLowerCase().contains(searchText.toLowerCase())) && (vehicle.getLocation() == null || !vehicle.getLocation().toLowerCase().contains(searchText.toLowerCase())) && (vehicle.getEngine() == null || !vehicle.getEngine().toLowerCase().contains(searchText.toLowerCase())) && (vehicle.getVin() == null || !vehicle.getVin().toLowerCase().contains(searchText.toLowerCase())) && (vehicle.getPlateNumber() == null || !vehicle.getPlateNumber().toLowerCase().contains(searchText.toLowerCase())))) {
          continue;
        }

        // isItemSelected receives the raw line color while selectedColor holds a lowercased name;
        // the adapter decides what counts as a match.
        if (binding.footerHolder.colorFilterOn && selectedColor != null && binding.footerHolder.colorAdapter != null && !binding.footerHolder.colorAdapter.isItemSelected(vehicle.getLineColor())) {
          continue;
        }
        if (binding.footerHolder.carFilterOn && binding.footerHolder.carTypeAdapter != null && !binding.footerHolder.carTypeAdapter.isItemSelected(vehicle.getVehicleType())) {
          continue;
        }
        // Car and custom type panels both test getVehicleType, so with both open a vehicle must be
        // selected in each adapter.
        if (binding.footerHolder.customTypeFilterOn && binding.footerHolder.customTypeAdapter != null && !binding.footerHolder.customTypeAdapter.isItemSelected(vehicle.getVehicleType())) {
          continue;
        }
        // Drops a vehicle only when some status flag is set and the vehicle matches none of the
        // set ones. Example: with on duty and sleeping set, a driving vehicle is dropped and a
        // sleeping one is kept. The no-status flag is matched through isWithoutStatus.
        if (binding.footerHolder.hosFilterOn && (filterOnDuty || filterOffDuty || filterSleeping || filterDriving || filterInViolation || filterNoHos) && (!filterOnDuty || !vehicle.isOnDuty()) && (!filterOffDuty || !vehicle.isOffDuty()) && (!filterSleeping || !vehicle.isSleeping()) && (!filterDriving || !vehicle.isDriving()) && (!filterInViolation || !vehicle.isDrivingViolation()) && (!filterNoHos || !vehicle.isWithoutStatus()))
          continue;

        filteredVehicles.add(vehicle);
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
    return filteredVehicles;
  }

  /**
   * Called from the panel listeners and collapse callbacks in this class; the facility rows use
   * onItemSelected instead.
   */
  abstract protected void applyFilters();

  /**
   * Wires each footer button to toggle its panel and attaches the debounced search watcher. Needs
   * binding and its footer holder; each call adds one more TextWatcher to the edit text.
   */
  protected void setupFilterListeners() {
    binding.footerHolder.filterTextButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("SetTextI18n")
      @Override
      public void onClick(View view) {
        if (binding.footerHolder.textFilterOn) {
          filterUserToggled = false;
          closeFilters(FilterType.TEXT);
        } else {
          openTextFilter();
          filterUserToggled = true;
        }
      }
    });

    binding.footerHolder.filterColorButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("SetTextI18n")
      @Override
      public void onClick(View view) {
        if (binding.footerHolder.colorFilterOn) {
          filterUserToggled = false;
          closeFilters(FilterType.COLOR);

        } else {
          openColorFilter();
          filterUserToggled = true;
        }
      }
    });

    binding.footerHolder.filterCarButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("SetTextI18n")
      @Override
      public void onClick(View view) {
        if (binding.footerHolder.carFilterOn) {
          filterUserToggled = false;
          closeFilters(FilterType.CAR);
        } else {
          filterUserToggled = true;
          openCarFilter();
        }
      }
    });

    binding.footerHolder.filterCustomTypesButton.setOnClickListener(view -> toggleVehicleTypeFilter(view));

    binding.footerHolder.filterHosButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("SetTextI18n")
      @Override
      public void onClick(View view) {
        if (binding.footerHolder.hosFilterOn) {
          filterUserToggled = false;
          closeFilters(FilterType.HOS);
        } else {
          openHosFilter();
          filterUserToggled = true;
        }
      }
    });

    binding.footerHolder.filterFacilitiesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (binding.footerHolder.facilityFilterOn) {
          filterUserToggled = false;
          closeFilters(FilterType.FACILITIES);
        } else {
          openFacilityFilter();
          filterUserToggled = true;
        }
      }
    });


    // Debounces typing: each change cancels the pending timer and starts a new one 300 ms out.
    // When it fires, the task posts to uiHandler, and the posted runnable cancels the timer before
    // refiltering, so the 300 ms repeat stops once that post has run.
    TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes made while the text panel is off schedule no refilter.
        if (!binding.footerHolder.textFilterOn) return;

        if (searchTimer != null) {
          searchTimer.cancel();
          searchTimer = null;
        }

        searchTimerTask = new TimerTask() {
          @Override
          public void run() {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                if (searchTimer != null) {
                  searchTimer.cancel();
                  searchTimer = null;
                }
                applyFilters();
                Log.d(LOG_TAG, "filter by text");
              }
            });
          }
        };
        searchTimer = new Timer();
        searchTimer.schedule(searchTimerTask, 300, 300);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };

    binding.footerHolder.filterEditText.addTextChangedListener(textWatcher);
  }

  /**
   * Rebuilds the color and car type choices from vehicleList and the custom type choices from the
   * vehicles field, replacing each adapter and its click listener. A color or car panel that is
   * open when its list drops to one entry or fewer is closed. Panels still open get their
   * container height set directly, without animation, for the new adapter.
   */
  protected void updateFilterOptions(List<Vehicle> vehicleList) {
    colorNames.clear();
    for (Vehicle vehicle : vehicleList) {
      String lineColor = vehicle.getLineColor();
      // Colors are compared after lowercasing and title-casing, so RED and red become one entry;
      // the inner loop sets colorName to null to mark it as already seen.
      String colorName = MapUtils.toTitleCase(lineColor.toLowerCase());

      for (String knownColorName : colorNames) {
        if (colorName.equals(knownColorName)) {
          colorName = null;
          break;
        }
      }

      if (colorName != null) {
        colorNames.add(colorName);
        Log.d(LOG_TAG, colorName + " color");
      }
    }

    // A fresh adapter is built on each call, so the old adapter's selection goes with it while
    // selectedColor keeps its value.
    binding.footerHolder.colorAdapter = new ColorFilterAdapter(getActivity(), colorNames);
    binding.footerHolder.colorsGrid.setAdapter(binding.footerHolder.colorAdapter);
    if (colorNames.size() <= 1) {
      binding.footerHolder.setColorFilterActive(false);
      if (binding.footerHolder.colorFilterOn) closeFilters(FilterType.COLOR);
    } else {
      binding.footerHolder.setColorFilterActive(true);
    }
    binding.footerHolder.colorAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the lowercased name; getFilteredVehicles only checks that it is non-null and
        // leaves matching to the adapter.
        selectedColor = colorNames.get(position).toLowerCase();
        applyFilters();
        Log.d(LOG_TAG, "filter by color");
      }
    });

    vehicleTypeIds.clear();
    for (Vehicle vehicle : vehicleList) {
      int vehicleTypeId = vehicle.getVehicleType();
      for (int knownTypeId : vehicleTypeIds) {
        if (vehicleTypeId == knownTypeId) {
          // -1 marks a duplicate; the >= 0 test below also drops any vehicle whose type id is
          // negative.
          vehicleTypeId = -1;
          break;
        }
      }

      if (vehicleTypeId >= 0) {
        vehicleTypeIds.add(vehicleTypeId);
        Log.d(LOG_TAG, vehicleTypeId + " car");
      }
    }

    binding.footerHolder.carTypeAdapter = new CarTypeFilterAdapter(getActivity(), vehicleTypeIds);
    binding.footerHolder.carsGrid.setAdapter(binding.footerHolder.carTypeAdapter);
    if (vehicleTypeIds.size() <= 1) {
      binding.footerHolder.setTextFilterActive(false);
      // An open car panel is closed once one type id or none remains.
      if (binding.footerHolder.carFilterOn) closeFilters(FilterType.CAR);
    } else {
      binding.footerHolder.setTextFilterActive(true);
    }
    binding.footerHolder.carTypeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        applyFilters();
        Log.d(LOG_TAG, "filter by car");
      }
    });

    // Expand filter containers that are already open
    if (binding.footerHolder.colorFilterOn) {
      ViewGroup.LayoutParams filterColorParams = binding.footerHolder.filterColorContainer.getLayoutParams();
      // Sized at once for the new adapter, since no expand animation runs for a panel that is
      // already on.
      filterColorParams.height = binding.footerHolder.colorAdapter.computeHeight(binding.footerHolder.filterContainer.getMeasuredWidth());
      binding.footerHolder.filterColorContainer.setVisibility(View.VISIBLE);
      binding.footerHolder.filterColorContainer.requestLayout();
      // Slides the header in, which onResume leaves to this method for the color and car panels.
      showFilter(FilterType.COLOR);
    }

    if (binding.footerHolder.carFilterOn) {
      ViewGroup.LayoutParams filterCarParams = binding.footerHolder.filterCarContainer.getLayoutParams();
      filterCarParams.height = binding.footerHolder.carTypeAdapter.computeHeight(binding.footerHolder.filterContainer.getMeasuredWidth());
      binding.footerHolder.filterCarContainer.setVisibility(View.VISIBLE);
      binding.footerHolder.filterCarContainer.requestLayout();
      showFilter(FilterType.CAR);
    }

    List<CustomIcon> customTypes = DAO.getIcons();
    // Uses the vehicles field, not vehicleList, to find which icon types are present; with no
    // match the button is hidden and the previous adapter is left in place.
    List<CustomIcon> availableTypes = filterIconsByVehicles(customTypes, vehicles);
    if (availableTypes.isEmpty()) {
      binding.footerHolder.filterCustomTypesButton.setVisibility(View.GONE);
    } else {
      binding.footerHolder.filterCustomTypesButton.setVisibility(View.VISIBLE);
      binding.footerHolder.customTypeAdapter = new IconFilterAdapter(getActivity(), availableTypes);
      binding.footerHolder.customTypesGrid.setAdapter(binding.footerHolder.customTypeAdapter);
      binding.footerHolder.customTypeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          applyFilters();
          Log.d(LOG_TAG, "filter by CustomVehicleType");
        }
      });
    }
  }


  /**
   * Reshows panels whose on flags are set: the text panel is made visible, focused and refilled
   * with searchText, and HOS is reopened through openHosFilter, which resyncs its boxes. Color and
   * car only set filterActive here; the facility panel is not touched.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (binding != null && binding.footerHolder != null) {
      if (binding.footerHolder.textFilterOn) {

        binding.footerHolder.filterTextContainer.setVisibility(View.VISIBLE);
        filterActive = true;
        showFilter(FilterType.TEXT);
        binding.footerHolder.focusSearchInput();
        // Setting the text fires the watcher while textFilterOn is true, so it schedules a
        // debounced refilter.
        binding.footerHolder.filterEditText.setText(searchText);
      }
      if (binding.footerHolder.colorFilterOn) {
        filterActive = true;
        // The height of filterColorContainer is recalculated in updateFilterOptions()
      }

      if (binding.footerHolder.carFilterOn) {
        filterActive = true;
        // The height of filterCarContainer is recalculated in updateFilterOptions()
      }

      if (binding.footerHolder.hosFilterOn) {
        openHosFilter();
        binding.footerHolder.filterHosContainer.setVisibility(View.VISIBLE);
        filterActive = true;
        showFilter(FilterType.HOS);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys are written only for open panels. onViewStateRestored reads every key with a closed or
    // false default, so closed panels need no entry.
    if (binding.footerHolder.textFilterOn) {
      // Keys combine class names or fixed words with a suffix; onViewStateRestored must use
      // exactly the same strings.
      outState.putString(String.class.getName() + "_SaveInstanceState", searchText);
      outState.putBoolean("TextOpened_SaveInstanceState", binding.footerHolder.textFilterOn);
    }
    if (binding.footerHolder.colorFilterOn) {
      outState.putString(IconColorScheme.class.getName() + "_SaveInstanceState", selectedColor);
      outState.putBoolean("ColorsOpened_SaveInstanceState", binding.footerHolder.colorFilterOn);
    }
    if (binding.footerHolder.carFilterOn) {
      outState.putBoolean("CarsOpened_SaveInstanceState", binding.footerHolder.carFilterOn);
    }
    if (binding.footerHolder.hosFilterOn) {
      outState.putBoolean("on duty_SaveInstanceState", filterOnDuty);
      outState.putBoolean("off duty_SaveInstanceState", filterOffDuty);
      outState.putBoolean("sleeping_SaveInstanceState", filterSleeping);
      outState.putBoolean("driving_SaveInstanceState", filterDriving);
      outState.putBoolean("in violation_SaveInstanceState", filterInViolation);
      outState.putBoolean("NoHosStatus_SaveInstanceState", filterNoHos);
      outState.putBoolean("HosOpened_SaveInstanceState", binding.footerHolder.hosFilterOn);
    }
    if (binding.footerHolder.facilityFilterOn) {
      // A null facilityChecked is stored as null and read back as null, which openFacilityFilter
      // treats as having no saved ticks.
      outState.putBooleanArray("FilterFacility_SaveInstanceState", facilityChecked);
      outState.putBoolean("FacilityOpened_SaveInstanceState", binding.footerHolder.facilityFilterOn);
      // Facilities are saved as their string form plus a count. onViewStateRestored rebuilds them as
      // Facility objects with only the name set.
      outState.putInt("FacilitiesListSize_SaveInstanceState", facilities.size());
      for (int i = 0; i < facilities.size(); i++) {
        outState.putString("FacilitiesList_SaveInstanceState" + i, facilities.get(i).toString());
      }
    }


  }


  /**
   * Returns false when no text, color, car, HOS or facility panel is on; otherwise closes every
   * open panel and returns true. The custom type flag is not among those checked, so that panel
   * open alone gives false.
   */
  @Override
  public boolean isRefreshable() {
    if (!binding.footerHolder.textFilterOn && !binding.footerHolder.colorFilterOn && !binding.footerHolder.carFilterOn && !binding.footerHolder.hosFilterOn && !binding.footerHolder.facilityFilterOn) // no filter panel is open
    {
      return false;
    } else {                                                               // close all open filter panels
      filterUserToggled = false;
      closeFilters(FilterType.NONE);
      return true;
    }
  }

  /**
   * Restores what onSaveInstanceState wrote; absent keys give closed flags, false statuses, a null
   * facilityChecked and a facility count of 0.
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      // This writes the open flags straight into binding.footerHolder, which onCreateView has
      // already built by the time the view state is restored.
      searchText = savedInstanceState.getString(String.class.getName() + "_SaveInstanceState", null);
      binding.footerHolder.textFilterOn = savedInstanceState.getBoolean("TextOpened_SaveInstanceState", false);
      selectedColor = savedInstanceState.getString(IconColorScheme.class.getName() + "_SaveInstanceState", null);
      binding.footerHolder.colorFilterOn = savedInstanceState.getBoolean("ColorsOpened_SaveInstanceState", false);
      binding.footerHolder.carFilterOn = savedInstanceState.getBoolean("CarsOpened_SaveInstanceState", false);
      filterOnDuty = savedInstanceState.getBoolean("on duty_SaveInstanceState", false);
      filterOffDuty = savedInstanceState.getBoolean("off duty_SaveInstanceState", false);
      filterSleeping = savedInstanceState.getBoolean("sleeping_SaveInstanceState", false);
      filterDriving = savedInstanceState.getBoolean("driving_SaveInstanceState", false);
      filterInViolation = savedInstanceState.getBoolean("in violation_SaveInstanceState", false);
      filterNoHos = savedInstanceState.getBoolean("NoHosStatus_SaveInstanceState", false);
      binding.footerHolder.hosFilterOn = savedInstanceState.getBoolean("HosOpened_SaveInstanceState", false);
      facilityChecked = savedInstanceState.getBooleanArray("FilterFacility_SaveInstanceState");
      binding.footerHolder.facilityFilterOn = savedInstanceState.getBoolean("FacilityOpened_SaveInstanceState", false);
      int savedFacilityCount = savedInstanceState.getInt("FacilitiesListSize_SaveInstanceState");
      // add(i, ...) inserts at index i, so into an empty facilities list the names land in saved
      // order, and entries already there are shifted after them.
      for (int i = 0; i < savedFacilityCount; i++) {
        Facility facility = new Facility();
        facility.setName(savedInstanceState.getString("FacilitiesList_SaveInstanceState" + i));
        facilities.add(i, facility);
      }
    }
  }

  /**
   * Every panel opening, and the header restore in updateFilterOptions and onResume, goes through
   * this wrapper to showFilterPanel.
   */
  private void showFilter(FilterType filterType) {
    showFilterPanel(filterType);
  }

  /**
   * Passes true to setCarFilterActive only for two or more facilities; a list
   * MapUtils.isEmptyCollection reports empty, or a single facility, gives false.
   */
  protected void updateFacilityFilterAvailability(List<Facility> facilities) {
    binding.footerHolder.setCarFilterActive(MapUtils.isEmptyCollection(facilities) ? false : facilities.size() > 1);
  }

  /**
   * NONE names no panel: closeFilters and resetFilterPanels read it as every panel, and
   * showFilterPanel ignores it.
   */
  private enum FilterType {NONE, TEXT, COLOR, CAR, HOS,FACILITIES,CUSTOM_VEHICLE_TYPES}


}
