/*
 * Lets the user browse a tree of vehicle groups, search it, and pick one group (or all groups)
 * before moving on to the vehicles screen. The group tree comes from GroupCache or, on first use,
 * from an asynchronous request. Tapping a group makes it currentGroup, rebuilds the breadcrumbs
 * and starts parallel driver and vehicle loads, whose two flags gate the Select button. Select
 * caches the chosen group's assets into AssetGroupStore on a background thread and then navigates
 * on the main thread, while back handling walks up to the parent group and a popup can save the
 * browsed group as the remote default.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.BreadcrumbAdapter;
import com.brisazo.monarch.adapters.VehicleGroupAdapter;
import com.brisazo.monarch.model.AssetGroupBody;
import com.brisazo.monarch.model.VehicleGroup;
import com.brisazo.monarch.sugarModel.DriverContenerGroups;
import com.brisazo.monarch.sugarModel.DriverSugar;
import com.brisazo.monarch.sugarModel.Vehicle;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.network.ApiClient;
import app.fleet.AnimationUtils;
import app.fleet.AssetGroupStore;
import app.fleet.FragmentStackItem;
import app.fleet.GroupCache;
import app.fleet.MapUtils;
import app.fleet.ScreenType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleGroupSelectionFragment extends BaseListFragment {
    private static final String TAG = VehicleGroupSelectionFragment.class.getSimpleName();

    /**
     * Used only to post and cancel the delayed search filter.
     */
    private final Handler handler = new Handler();
    private RecyclerView groupsList;
    private RecyclerView breadcrumbsList;
    private VehicleGroupAdapter groupAdapter;
    /**
     * The whole nested group tree. It stays null until GroupCache or the groups request fills it,
     * and the id and name lookups and the path labels all search it.
     */
    private List<VehicleGroup> allGroups;
    /**
     * The group being browsed. Null means the all-groups root, which the label, breadcrumbs,
     * search and Select handling each treat as a separate case.
     */
    private VehicleGroup currentGroup;
    private Toolbar toolbar;
    private Button selectButton;
    private ProgressBar progressBar;
    private ImageView breadcrumbBack;
    private BreadcrumbAdapter breadcrumbAdapter;
    /**
     * Kept so that a newer load, or a move back to the root, can cancel the request that is still
     * running.
     */
    private Call<List<Vehicle>> vehiclesCall;
    private Call<DriverContenerGroups> driversCall;
    /**
     * Null while a drivers request is in flight (see loadDrivers). Otherwise it holds the sorted
     * drivers of currentGroup, which the search filters.
     */
    private List<DriverSugar> groupDrivers = new ArrayList<>();
    /**
     * Cleared in place by selectGroup and replaced only by a non-empty vehicles response, so a
     * group with no vehicles shows an empty list.
     */
    private List<Vehicle> groupVehicles = new ArrayList<>();
    private ImageView searchIcon;
    private EditText searchInput;
    private ImageView groupPopupIcon;
    private TextView groupLabel;
    /**
     * The filter run waiting on the handler, kept so the next keystroke can cancel it; filterItems
     * resets it to null once it has run.
     */
    private Runnable pendingSearch = null;
    /**
     * Both flags must be false before finishLoading restores the Select button, so whichever of
     * the two parallel loads ends last decides when the button returns.
     */
    private Boolean driversLoading = false;
    private Boolean vehiclesLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.fragment_vehicle_group_selection, container, false);

        groupsList = view.findViewById(R.id.vehicleGroupsList);
        toolbar = view.findViewById(R.id.toolbarGroups);
        breadcrumbsList = view.findViewById(R.id.breadcrumbs);
        breadcrumbBack = view.findViewById(R.id.breadcrumbBack);
        searchIcon = view.findViewById(R.id.iv_search);
        searchInput = view.findViewById(R.id.et_search);
        progressBar = view.findViewById(R.id.progress_bar_select);

        progressBar.bringToFront();

        searchInput.addTextChangedListener(new TextWatcher() {

            // Lowercases the query and matches substrings. Inside a group it searches that group's
            // whole subtree, including the group itself, plus its loaded vehicles and drivers; at
            // the root it searches all groups and shows no vehicles or drivers. Example: the query
            // "nor" under group Fleet with child North lists only North.
            private void filterItems(CharSequence s) {
                if (groupAdapter == null) {
                    // The group tree has not arrived yet, so there is nothing to filter.
                } else if (currentGroup != null) {
                    groupAdapter.setData(
                            getContext(),
                            toAdapterItems(filterGroups(currentGroup, s.toString().toLowerCase())),
                            filterVehicles(s.toString().toLowerCase()),
                            filterDrivers(s.toString().toLowerCase())
                    );
                } else {
                    groupAdapter.setData(
                            getContext(),
                            toAdapterItems(filterGroupList(allGroups, s.toString().toLowerCase())),
                            null,
                            null
                    );
                }

                pendingSearch = null;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pendingSearch != null) {
                    handler.removeCallbacks(pendingSearch);
                }

                // Emptying the box only cancels the pending filter. The full list is rebuilt by
                // clearSearch, not here.
                if (s == null || s.toString().isEmpty()) return;

                // debounce: filter only after typing pauses
                pendingSearch = () -> filterItems(s);
                // The filter runs after a 600 ms pause. Each new change removes the earlier post
                // first, so typing "abc" quickly filters once, for "abc".
                handler.postDelayed(pendingSearch, 600);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchIcon.setOnClickListener(this::onSearchIconClick);

        selectButton = view.findViewById(R.id.btn_select_group);

        selectButton.setOnClickListener(this::onSelectClick);

        // The breadcrumb row starts with only the all-groups label, which matches currentGroup
        // being null when the view is created.
        List<String> breadcrumbs = new ArrayList<>();
        breadcrumbs.add(getString(R.string.vehicle_groups_all));

        breadcrumbAdapter = new BreadcrumbAdapter(breadcrumbs, this::onBreadcrumbClick);

        breadcrumbsList.setAdapter(breadcrumbAdapter);
        breadcrumbsList.scrollToPosition(breadcrumbAdapter.getItemCount() - 1);

        toolbar.setNavigationOnClickListener(this::onNavigateClick);
        breadcrumbBack.setOnClickListener(this::onBackClick);

        bindPopupViews(view);

        return view;
    }

    /**
     * Wires up the popup icon and sets the label once; updateGroupLabel runs again whenever the
     * browsed group changes.
     */
    private void bindPopupViews(View view) {
        groupPopupIcon = view.findViewById(R.id.iv_show_current_group_pop_up_dialog);
        groupLabel = view.findViewById(R.id.tv_groups_adapter_label_text);

        groupPopupIcon.setOnClickListener(this::showGroupPopup);

        updateGroupLabel();
    }

    private void updateGroupLabel() {
        if (currentGroup == null)
            groupLabel.setText(R.string.vehicle_groups_all);
        else
            groupLabel.setText(currentGroup.name);
    }

    /**
     * The spinner is GONE only after finishLoading has seen every load finish, so Select is
     * ignored while drivers, vehicles or an earlier Select are still loading.
     */
    private void onSelectClick(View view) {
        if (progressBar.getVisibility() == View.GONE) {
            startLoadCurrentGroup();
        }
    }

    /**
     * Toolbar navigation first closes an open search. Only a later tap leaves for the vehicles
     * screen, and that path writes nothing to AssetGroupStore.
     */
    private void onNavigateClick(View view) {
        if (searchInput.getVisibility() == View.VISIBLE) {
            clearSearch();
            return;
        }

        openVehicleSelection();
    }

    /**
     * Turns back on the activity-level progress indicator that onViewCreated switched off.
     */
    @Override
    public void onDestroy() {
        ((NavigationActivity) getActivity()).setProgressVisible(true);
        super.onDestroy();
    }

    /**
     * Depth-first, pre-order search by exact name. When names repeat, the first match in tree
     * order wins, and a null or empty name returns null without searching.
     */
    private VehicleGroup findGroupByName(List<VehicleGroup> allGroups, String breadcrumb) {
        if (breadcrumb == null || breadcrumb.isEmpty()) return null;

        for (VehicleGroup vehicleGroup : allGroups) {
            if (breadcrumb.equals(vehicleGroup.name)) {
                return vehicleGroup;
            }

            if (vehicleGroup.children != null) {
                VehicleGroup foundGroup = findGroupByName(vehicleGroup.children, breadcrumb);

                if (foundGroup != null) {
                    return foundGroup;
                }
            }
        }

        return null;
    }

    /**
     * Example: for current group North with path "3|7" and id 7, where group 3 is Fleet, the
     * result is [all-groups label, Fleet, North]. A null group gives only the all-groups label.
     */
    private List<String> buildBreadcrumbs(List<VehicleGroup> allGroups, VehicleGroup currentGroup) {
        List<String> result = new ArrayList<>();
        result.add(getString(R.string.vehicle_groups_all));

        if (currentGroup != null) {
            result.addAll(buildPathNames(allGroups, currentGroup));
            result.add(currentGroup.name);
        }
        return result;
    }

    /**
     * Turns the pipe-separated id path into ancestor names and skips the group's own id. Each id
     * must exist in allGroups, because the name of the group found is read directly. A null group
     * or null path gives an empty list.
     */
    private List<String> buildPathNames(List<VehicleGroup> allGroups, VehicleGroup currentGroup) {
        List<String> result = new ArrayList<>();

        if (currentGroup == null || currentGroup.path == null) return result;

        String[] items = currentGroup.path.split("\\|");

        for (String item : items) {
            if (item.equals(String.valueOf(currentGroup.id)))
                continue;

            VehicleGroup group = findGroupById(allGroups, Integer.parseInt(item));

            result.add(group.name);
        }
        return result;
    }

    /**
     * The same depth-first walk as findGroupByName, but matching on id; returns null when no group
     * in the tree has that id.
     */
    private VehicleGroup findGroupById(List<VehicleGroup> allGroups, int id) {
        for (VehicleGroup vehicleGroup : allGroups) {
            if (vehicleGroup.id == id) {
                return vehicleGroup;
            }

            if (vehicleGroup.children != null) {
                VehicleGroup foundGroup = findGroupById(vehicleGroup.children, id);

                if (foundGroup != null) {
                    return foundGroup;
                }
            }
        }

        return null;
    }

    /**
     * Runs on the worker thread that startLoadCurrentGroup starts, so it uses blocking execute
     * calls and hands UI work back to the main looper. For the root selection it downloads all
     * drivers and vehicles and caches them. For a specific group it caches the lists currently
     * held from selectGroup's requests.
     */
    private void loadCurrentGroup() {

        if (currentGroup == null) {
            // -1000 stands for the "all groups" selection
            AssetGroupStore.cache(-1000, getString(R.string.vehicle_groups_all), null, null);

            try {
                driversCall = ApiClient.getMonarchApi().getDriverContainers(0, 10024, "-1000", MonarchApplication.getAccessToken());

                DriverContenerGroups driverContainers = driversCall.execute().body();
                // A null body is treated like a network error, so the catch below brings the
                // Select button back.
                if (driverContainers == null) throw new IOException("no drivers in the answer");
                groupDrivers = driverContainers.getList();

                vehiclesCall = ApiClient.getMonarchApi().getVehicles("0", 10024, "-1000", MonarchApplication.getAccessToken());

                groupVehicles = vehiclesCall.execute().body();

                AssetGroupStore.cache(-1000, MonarchApplication.getAppContext().getString(R.string.vehicle_groups_all), groupVehicles, groupDrivers);
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "selectCurrentAssetGroup: problem with downloading", e);
                // Select can be tapped again.
                new Handler(Looper.getMainLooper()).post(this::finishLoading);
                return;
            }

        } else {
            AssetGroupStore.cache(currentGroup.id, currentGroup.name, groupVehicles, groupDrivers);
        }

        // Navigation is posted to the main thread only after the store has been written for the
        // chosen group.
        new Handler(Looper.getMainLooper()).post(this::openVehicleSelection);
    }

    /**
     * A blocking call made from the worker thread that onSetDefaultConfirmed starts. It sends the
     * browsed group's id, or -1000 for all groups, and on a successful non-empty reply passes the
     * first returned group to AssetGroupStore.save.
     */
    private void saveCurrentGroupRemote() {
        List<AssetGroupBody> bodyList = new ArrayList<>();
        bodyList.add(new AssetGroupBody(currentGroup != null ? currentGroup.id : -1000));
        Call<List<VehicleGroup>> saveCall =
                ApiClient.getMonarchApi().saveDefaultAssetGroups(bodyList, MonarchApplication.getAccessToken());

        try {
            Response<List<VehicleGroup>> response = saveCall.execute();
            if (response.isSuccessful() && MapUtils.isNotEmptyCollection(response.body())) {
                // When no cache exists yet, one is seeded from the store's current id and name
                // before save is called.
                if (!AssetGroupStore.hasCache()) {
                    AssetGroupStore.cache(AssetGroupStore.getGroupId(), AssetGroupStore.getGroupName(), null, null);
                }

                VehicleGroup vehicleGroup = response.body().get(0);
                AssetGroupStore.save(vehicleGroup.id, vehicleGroup.name, vehicleGroup.drivers, vehicleGroup.trucks);
            } else {
                SentryLogcatAdapter.d(TAG, "selectCurrentAssetGroupIH: problem with setting - code: " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, "selectCurrentAssetGroupIH: problem with setting", e);
        }
    }

    /**
     * Serves as the back action, including for the breadcrumb arrow. It returns true when it
     * handled the step itself by closing search, returning to the root or moving to the parent
     * group, and otherwise defers to the base class. Example: in a group with parentId 0 it shows
     * the root and cancels the loads still pending.
     */
    @Override
    public boolean isRefreshable() {
        if (searchInput.getVisibility() == View.VISIBLE) {
            clearSearch();
            return true;
        }

        if (allGroups != null && currentGroup != null) {
            // A null or 0 parentId marks a top-level group, whose parent is the root list.
            if (currentGroup.parentId == null || currentGroup.parentId == 0) {
                showRootGroups(allGroups);

                // The root shows no vehicles or drivers, so the running loads are cancelled. Their
                // onFailure handlers then clear the flags and restore Select.
                if (vehiclesCall != null) vehiclesCall.cancel();
                if (driversCall != null) driversCall.cancel();

                return true;
            } else {
                // The parent is found by id. If it is missing from the tree, nothing changes, but
                // the step still counts as handled.
                VehicleGroup foundGroup = findGroupById(allGroups, currentGroup.parentId);

                if (foundGroup != null) {
                    selectGroup(foundGroup);
                }

                return true;
            }
        }

        return super.isRefreshable();
    }

    /**
     * Makes the given group the browsed one. It shows the group's children at once with empty
     * vehicle and driver lists, rebuilds the breadcrumbs, then starts both asset loads. A null
     * group only refreshes the label.
     */
    private void selectGroup(VehicleGroup group) {
        if (group != null) {
            currentGroup = group;

            // Cleared in place so the adapter shows none of the previous group's assets while the
            // new ones load.
            if (groupDrivers != null) groupDrivers.clear();
            if (groupVehicles != null) groupVehicles.clear();

            groupAdapter.setData(getContext(), toAdapterItems(group.children), groupVehicles, groupDrivers);

            List<String> breadcrumbs = buildBreadcrumbs(allGroups, currentGroup);

            breadcrumbAdapter.setItems(breadcrumbs);

            breadcrumbsList.scrollToPosition(breadcrumbAdapter.getItemCount() - 1);

            // Scrolling to the last crumb first lets isBreadcrumbsScrolled tell whether the row
            // overflows. If it does, the adapter is collapsed and set again so the row redraws in
            // collapsed form.
            if (isBreadcrumbsScrolled()) {
                breadcrumbAdapter.setCollapsed(true);
                breadcrumbsList.scrollToPosition(breadcrumbAdapter.getItemCount() - 1);
                breadcrumbsList.setAdapter(breadcrumbAdapter);
            }

            breadcrumbBack.setVisibility(View.VISIBLE);

            // Both loads run in parallel, passing the group's id and its drivers and trucks
            // counts; each one sets its loading flag before its request starts.
            loadDrivers(String.valueOf(currentGroup.id), currentGroup.drivers);
            loadVehicles(String.valueOf(currentGroup.id), currentGroup.trucks);
        }

        updateGroupLabel();
    }

    /**
     * Returns to the root: lists the top-level groups without assets, clears currentGroup and
     * leaves only the all-groups crumb. While the tree is null it only refreshes the label.
     */
    private void showRootGroups(List<VehicleGroup> allGroups) {
        if (allGroups        != null) {
            groupAdapter.setData(getContext(), toAdapterItems(allGroups), null, null);
            currentGroup = null;

            List<String> breadcrumbs = buildBreadcrumbs(allGroups, null);

            breadcrumbAdapter.setItems(breadcrumbs);
            breadcrumbBack.setVisibility(View.GONE);
        }

        updateGroupLabel();
    }

    /**
     * Needs the fragment to be attached; when getActivity returns null, the navigation is skipped.
     */
    private void openVehicleSelection() {
        NavigationActivity activity = (NavigationActivity) getActivity();

        if (activity != null) {
            activity.navigateTo(new FragmentStackItem(ScreenType.VEHICLES, null));
        }
    }

    /**
     * setText("") fires onTextChanged, which cancels any pending filter. The unfiltered list is
     * then rebuilt from currentGroup or from the root, and selectGroup also reloads that group's
     * drivers and vehicles.
     */
    private void clearSearch() {
        searchInput.setText("");

        if (currentGroup != null) {
            selectGroup(currentGroup);
        } else {
            showRootGroups(allGroups);
        }

        AnimationUtils.hideKeyboard(searchInput);
        AnimationUtils.showWithAnimation(searchIcon);

        searchInput.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Switches off the activity's progress indicator and reads the tree from the static
     * GroupCache. The nested tree is requested only when that cache is null or empty; a cached
     * tree builds the adapter at once, while the request path waits for createGroupsCallback.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((NavigationActivity) getActivity()).setProgressVisible(false);

        if (GroupCache.cachedGroups == null || GroupCache.cachedGroups.isEmpty()) {
            Call<List<VehicleGroup>> allCall = ApiClient.getMonarchApi().getAssetGroups(MonarchApplication.getAccessToken(), "nested");
            allCall.enqueue(createGroupsCallback());
        } else {
            allGroups = GroupCache.cachedGroups;

            groupAdapter = new VehicleGroupAdapter(getContext(), toAdapterItems(allGroups), this::onAdapterGroupClick);

            groupsList.setAdapter(groupAdapter);
        }
    }

    private void onAdapterGroupClick(VehicleGroupAdapter.VehicleGroupInfo vehicleGroupInfo) {
        onGroupPicked(vehicleGroupInfo);
    }

    /**
     * True when the first visible crumb is not position 0, meaning the row had to scroll to show
     * the last crumb. False when there is no layout manager or no adapter.
     */
    public boolean isBreadcrumbsScrolled() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) breadcrumbsList.getLayoutManager();
        RecyclerView.Adapter<?> adapter = breadcrumbsList.getAdapter();
        return layoutManager != null && adapter != null && layoutManager.findFirstVisibleItemPosition() != 0;
    }

    /**
     * isLabelSelected expands a collapsed row. A crumb tap selects the group with that name, and
     * the all-groups crumb is ignored here.
     */
    private void onBreadcrumbClick(String selectedBreadcrumb, boolean isLabelSelected) {
        if (isLabelSelected) {
            breadcrumbAdapter.setCollapsed(false);
            breadcrumbsList.setAdapter(breadcrumbAdapter);
        } else if (!getString(R.string.vehicle_groups_all).equals(selectedBreadcrumb)) {
            VehicleGroup foundGroup = findGroupByName(allGroups, selectedBreadcrumb);

            if (foundGroup != null) {
                selectGroup(foundGroup);
            }
        }
    }

    private void onBackClick(View view) {
        isRefreshable();
    }

    private void onSearchIconClick(View view) {
        openSearch();
    }

    /**
     * isRefreshable and onNavigateClick treat a VISIBLE search box as an open search.
     */
    private void openSearch() {
        AnimationUtils.hideKeyboard(searchInput);

        AnimationUtils.showWithAnimation(searchInput);
    }

    /**
     * Retrofit delivers these callbacks on the main thread, so they touch views directly. A null
     * body leaves groupAdapter null, which keeps the search filter a no-op; a non-null body fills
     * both allGroups and the shared GroupCache.
     */
    private Callback<List<VehicleGroup>> createGroupsCallback() {
        return new Callback<List<VehicleGroup>>() {
            @Override
            public void onFailure(Call<List<VehicleGroup>> call, Throwable t) {
                SentryLogcatAdapter.e(TAG, t.getMessage(), t);

                Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<List<VehicleGroup>> call, Response<List<VehicleGroup>> response) {
                if (response.body() == null) {
                    SentryLogcatAdapter.d(TAG, "response body is empty");

                    return;
                }

                allGroups = response.body();

                GroupCache.cachedGroups = allGroups;

                groupAdapter = new VehicleGroupAdapter(getContext(), toAdapterItems(response.body()), this::onGroupPicked);

                groupsList.setAdapter(groupAdapter);
            }

            private void onGroupPicked(VehicleGroupAdapter.VehicleGroupInfo vehicleGroupInfo) {
                VehicleGroupSelectionFragment.this.onGroupPicked(vehicleGroupInfo);
            }
        };
    }

    /**
     * Looks up the tapped group in the tree, using the item's fleetSize value as the id. A value
     * absent from the tree gives null, and then selectGroup only refreshes the label.
     */
    private void onGroupPicked(VehicleGroupAdapter.VehicleGroupInfo vehicleGroupInfo) {
        int groupId = vehicleGroupInfo.fleetSize;
        VehicleGroup foundGroup = findGroupById(allGroups, groupId);

        selectGroup(foundGroup);
    }

    /**
     * Builds one adapter item per group, with a label that joins its ancestor names with "/ ". For
     * example, ancestors Fleet and North give "Fleet/ North", and a group with no ancestors gives
     * an empty label. Null input gives an empty list, and names are resolved in allGroups, so
     * allGroups must already be set.
     */
    private List<VehicleGroupAdapter.VehicleGroupInfo> toAdapterItems(List<VehicleGroup> vehicleGroups) {
        if (vehicleGroups == null) {
            return new ArrayList<>();
        }

        List<VehicleGroupAdapter.VehicleGroupInfo> result = new ArrayList<>();

        for (VehicleGroup vehicleGroup : vehicleGroups) {

            List<String> breadcrumbs = buildPathNames(allGroups, vehicleGroup);

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < breadcrumbs.size(); i++) {
                builder.append(breadcrumbs.get(i));

                if (i != breadcrumbs.size() - 1) {
                    builder.append("/ ");
                }
            }

            result.add(
                    new VehicleGroupAdapter.VehicleGroupInfo(
                            builder.toString(),
                            vehicleGroup.folders,
                            vehicleGroup.name,
                            vehicleGroup.warehouses,
                            vehicleGroup.id,
                            vehicleGroup.drivers,
                            vehicleGroup.trucks,
                            vehicleGroup.type
                    )
            );
        }
        return result;
    }


    /**
     * Pre-order collection of the group and all its descendants whose lowercased name contains the
     * query. The query must already be lowercase, as filterItems passes it.
     */
    private List<VehicleGroup> filterGroups(VehicleGroup group, String query) {
        List<VehicleGroup> filtered = new ArrayList<>();

        if (group.name != null && group.name.toLowerCase().contains(query)) {
            filtered.add(group);
        }

        if (group.children != null) {
            for (VehicleGroup child : group.children) {
                filtered.addAll(filterGroups(child, query));
            }
        }

        return filtered;
    }

    /**
     * Applies filterGroups to each root, so matches from every subtree are merged in tree order;
     * null gives an empty list.
     */
    private List<VehicleGroup> filterGroupList(List<VehicleGroup> groups, String query) {
        List<VehicleGroup> filtered = new ArrayList<>();

        if (groups != null) {

            for (VehicleGroup group : groups) {
                filtered.addAll(filterGroups(group, query));
            }

        }

        return filtered;
    }

    /**
     * A null list, as during a drivers load, gives an empty result.
     */
    private List<DriverSugar> filterDrivers(String query) {
        List<DriverSugar> filtered = new ArrayList<>();

        if (groupDrivers != null) {
            for (DriverSugar driver : groupDrivers) {
                if (driver.getName().toLowerCase().contains(query)) {
                    filtered.add(driver);
                }
            }
        }

        return filtered;
    }

    /**
     * Skips null vehicles and blank names before matching.
     */
    private List<Vehicle> filterVehicles(String query) {
        List<Vehicle> filtered = new ArrayList<>();

        if (groupVehicles != null) {
            for (Vehicle vehicle : groupVehicles) {
                if (vehicle != null
                        && MapUtils.isNotBlank(vehicle.getVehicleName())
                        && vehicle.getVehicleName().toLowerCase().contains(query)) {

                    filtered.add(vehicle);
                }
            }
        }

        return filtered;
    }


    /**
     * showLoading disables Select before the blocking work starts on a new thread. On success the
     * screen navigates away, and on failure finishLoading is posted back.
     */
    private void startLoadCurrentGroup() {
        showLoading();
        new Thread(this::loadCurrentGroup).start();

    }

    /**
     * groupDrivers is null until a response arrives, and the filters skip a null list. The
     * previous call is cancelled so only the latest group's result is applied. A cancelled call
     * ends in onFailure, which resets the flag only while no newer call has replaced it.
     */
    private void loadDrivers(String id, int drivers) {
        groupDrivers = null;
        driversLoading = true;
        showLoading();

        if (driversCall != null) driversCall.cancel();

        driversCall = ApiClient.getMonarchApi().getDriverContainers(0, drivers, id, MonarchApplication.getAccessToken());

        driversCall.enqueue(new Callback<DriverContenerGroups>() {
            @Override
            public void onFailure(Call<DriverContenerGroups> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
                // A call replaced by a newer group's load leaves the flag to that load.
                if (call != driversCall) return;
                driversLoading = false;

                finishLoading();
            }

            @Override
            public void onResponse(Call<DriverContenerGroups> call, Response<DriverContenerGroups> response) {
                if (response.isSuccessful()) {
                    DriverContenerGroups driverGroupListResponse = response.body();

                    if (driverGroupListResponse != null && driverGroupListResponse.getList() != null) {
                        Log.d(TAG, "onResponse: " + driverGroupListResponse.getList().size());

                        groupDrivers = driverGroupListResponse.getList();

                        // Sorted by the drivers' natural order before being shown alongside the
                        // current children and vehicles.
                        Collections.sort(groupDrivers);

                        groupAdapter.setData(getContext(), toAdapterItems(currentGroup.children), groupVehicles, groupDrivers);
                    }
                }

                driversLoading = false;

                finishLoading();
            }
        });
    }

    private void loadVehicles(String id, int trucks) {
        vehiclesLoading = true;
        showLoading();

        // Cancelling the previous request sends it to onFailure, where the identity check skips it
        // because vehiclesCall already points at the new call.
        if (vehiclesCall != null) vehiclesCall.cancel();

        vehiclesCall = ApiClient.getMonarchApi().getVehicles("0", trucks, id, MonarchApplication.getAccessToken());

        vehiclesCall.enqueue(new Callback<List<Vehicle>>() {
            @Override
            public void onFailure(Call<List<Vehicle>> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
                if (call != vehiclesCall) return;
                vehiclesLoading = false;

                finishLoading();
            }

            @Override
            public void onResponse(Call<List<Vehicle>> call, Response<List<Vehicle>> response) {
                // An unsuccessful or empty reply keeps the list that selectGroup cleared. Either
                // way the flag is dropped, and finishLoading may re-enable Select.
                if (response.isSuccessful()) {
                    List<Vehicle> vehicles = response.body();

                    if (vehicles != null && !vehicles.isEmpty()) {
                        Log.d(TAG, "onResponse vehicles: " + vehicles.size());

                        groupVehicles = vehicles;

                        Collections.sort(groupVehicles);

                        groupAdapter.setData(getContext(), toAdapterItems(currentGroup == null ? null : currentGroup.children), groupVehicles, groupDrivers);
                    }
                }

                vehiclesLoading = false;

                finishLoading();
            }
        });
    }

    /**
     * Blanks and disables Select while the spinner shows in its place. Calling it again is
     * harmless, so both loads may call it.
     */
    private void showLoading() {
        selectButton.setClickable(false);
        selectButton.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);

        progressBar.bringToFront();

        selectButton.setText("");
    }

    /**
     * Returns early while either load is still running, so the button comes back only after the
     * last one ends.
     */
    private void finishLoading() {
        if (driversLoading || vehiclesLoading) return;

        progressBar.setVisibility(View.GONE);

        selectButton.setText(R.string.select);
        selectButton.setEnabled(true);
        selectButton.setClickable(true);
    }

    /**
     * The save uses a blocking network call, so it runs on its own thread; the dialog is dismissed
     * without waiting for it.
     */
    private void onSetDefaultConfirmed(DialogInterface dialogInterface, int i) {
        new Thread(this::saveCurrentGroupRemote).start();

        dialogInterface.dismiss();
    }

    /**
     * The popup shows the default held in AssetGroupStore and falls back to the all-groups label
     * when that name is blank. Tapping anywhere in it opens the confirm dialog.
     */
    private void showGroupPopup(View view) {
        LayoutInflater inflater =
                (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        View popupView = inflater.inflate(R.layout.default_group_pop_up, null);
        PopupWindow pw = new PopupWindow(view.getContext());

        pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        View root = popupView.findViewById(R.id.cl_pop_up_root);
        root.setOnClickListener(
                v -> onPopupSetDefault(pw, v)
        );

        TextView currentGroupText = popupView.findViewById(R.id.tv_current_group);

        String groupName = AssetGroupStore.getGroupName();

        if (MapUtils.isBlank(groupName)) {
            groupName = getString(R.string.vehicle_groups_all);
        }

        currentGroupText.setText(view.getContext().getString(R.string.current_group_value, groupName));

        pw.setContentView(popupView);
        pw.setBackgroundDrawable(
                view.getContext().getResources().getDrawable(R.drawable.white_background)
        );
        pw.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getContext().getResources().getDisplayMetrics()));
        // This empty ColorDrawable is the background that takes effect, replacing the white
        // drawable set just above; setOutsideTouchable lets a tap outside dismiss the popup.
        pw.setBackgroundDrawable(new ColorDrawable());
        pw.setOutsideTouchable(true);

        pw.showAsDropDown(view);
    }

    /**
     * The dialog names the group being browsed, which may differ from the stored default shown in
     * the popup, and confirming saves that browsed group. The popup is dismissed as soon as the
     * dialog opens.
     */
    private void onPopupSetDefault(PopupWindow popupWindow, View view) {

        new AlertDialogWrapper.Builder(view.getContext())
                .setTitle(getString(R.string.set_default_group_dialog_title))
                .setMessage(getString(R.string.set_default_group_dialog_message,
                        currentGroup != null ? currentGroup.name : getString(R.string.vehicle_groups_all)))
                .setNegativeButton(R.string.cancel, VehicleGroupSelectionFragment::onDialogCancel)
                .setPositiveButton(R.string.set_default, this::onSetDefaultConfirmed)
                .show();

        popupWindow.dismiss();
    }

    private static void onDialogCancel(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
