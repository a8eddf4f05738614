/*
 * Shows the vehicle list with a filter footer, pull-to-refresh and a detail card for tapped items.
 * LoadVehiclesTask reads vehicles from the local database, limited to the selected facility
 * indices. Its result replaces the vehicles list, then the filters, filter options and empty-state
 * notice are updated. A resume or a VEHICLES selection starts that task, and isLoading keeps a
 * second one from starting while one runs. Tapping an item hands the detailCard and binding to
 * CardClickListener.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.adapters.VehicleListAdapter;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import app.bottomsheet.FilterRowHolder;

public class VehicleListFragment extends VehicleListFilter{
    final static private String TAG = VehicleListFragment.class.getName();
    TextView statusText;
    /**
     * Stop totals for the last loaded vehicles, reset and summed in the background task.
     */
    int totalStops;
    int completedStops;
    /**
     * One card view reused for each tapped item; hidden until CardClickListener shows and places
     * it.
     */
    View detailCard;
    RecyclerView recyclerView;
    /**
     * Set in onPreExecute and cleared in onPostExecute or stopRefreshing. While true,
     * onItemSelected starts no new load.
     */
    private boolean isLoading = false;
    private ViewGroup listContainer;
    private SwipeRefreshLayout swipeRefreshLayout;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        statusText = (TextView)view.findViewById(R.id.downloading_data);
        detailCard = view.findViewById(R.id.border);
        listContainer = (ViewGroup)view.findViewById(R.id.list_contener);
        detailCard.setVisibility(View.GONE);

        // A new adapter is made on each view creation, so the footer, callbacks and click listener
        // are attached to it again below.
        binding = new VehicleListAdapter(getActivity());

        View filterView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_vehicle_list_filterbox, container, false);

        // The footer holder must be set before any filtering, since applyFilters and
        // updateEmptyState touch its filterBadFilter view.
        binding.footerHolder = new FilterRowHolder(filterView);
        setupFilterListeners();
        // When the footer's animation ends the activity's titles are refreshed.
        binding.setFooterCallback(new AnimationUtils.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                getDownloadingActivity().updateTitles();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(binding);
        binding.setOnItemClickListener(createCardListener());

        setupRefreshLayout(view);

        return view;
    }

    /**
     * Sets up the pull-to-refresh functionality for the vehicle list
     */
    private void setupRefreshLayout(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // A layout without swipeContainer only logs; stopRefreshing and onResume check for null
        // for the same reason.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh items with delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Decided 1000 ms after the pull. If getActivity() is null or updateOnlineState
                            // returns false, the spinner stops here; otherwise it keeps running
                            // while startDownload proceeds.
                            if (getActivity()!=null && DownloadingActivity.updateOnlineState(getActivity())) {
                                ((DownloadingActivity) getActivity()).startDownload();
                            } else {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }, 1000);
                }
            });
            // Set color scheme
            swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryLight));
        } else {
            SentryLogcatAdapter.d(TAG, "no pull to refresh layout");
        }
    }

    //region filter
    @Override
    protected void applyFilters() {
        // The bad-filter notice is hidden first and shown again by updateEmptyState only if the
        // filters leave nothing visible.
        binding.footerHolder.filterBadFilter.setVisibility(View.GONE);
        ArrayList<Vehicle> visibleVehicles = new ArrayList<>();
        visibleVehicles.addAll(getFilteredVehicles());
        binding.setVehicles(visibleVehicles);
        updateEmptyState(visibleVehicles);
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        if (swipeRefreshLayout != null) { // Reset the refresh layout's state
            swipeRefreshLayout.setTranslationY(0);
            swipeRefreshLayout.setAlpha(1f);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.clearAnimation();
        }

        // Each resume empties the list and requests a fresh load from the database through
        // onItemSelected.
        vehicles.clear();
        Log.d(TAG, "is empty??????????????");
        if (MapUtils.isEmptyCollection(vehicles)) {
            Log.d(TAG, "is empty!!!!!!!!!!!!!!");
            onItemSelected(ItemSelectionListener.ItemKind.VEHICLES);
        }
    }

    @Override
    public void runWhenLoaded(AnimationUtils.AnimationEndListener2 listener) {
        // Both branches call the listener right away; when animations are off a null listener is
        // skipped.
        if (!AnimationUtils.animationsEnabled) {
            if (listener != null)
                listener.onAnimationEnd();
            return;
        }
        listener.onAnimationEnd();
    }

    @Override
    public void onItemSelected(ItemSelectionListener.ItemKind itemKind) {
        if (!isLoading && itemKind == ItemSelectionListener.ItemKind.VEHICLES) {
            // execute runs onPreExecute on this thread before returning, so isLoading is already
            // true if this is called again.
            new LoadVehiclesTask().execute(selectedFacilityIndices);
        }
    }

    @Override
    public void runAfterHide(AnimationUtils.AnimationEndListener2 listener) {
        if (!AnimationUtils.animationsEnabled) {
            if (listener != null) listener.onAnimationEnd();
            return;
        }
        // Lets item views draw outside the container while they animate.
        if (listContainer!=null)
            listContainer.setClipChildren(false);
        if (binding!=null) {
            binding.updateItemViews();
            if (listener != null) {
                // The listener fires 450 ms after the item views are told to update.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAnimationEnd();
                    }
                }, 450);
            }
        } else {
            listener.onAnimationEnd();
        }
    }

    //region update
    protected void updateEmptyState(List<Vehicle> visibleVehicles) {
        // With no vehicles at all, the downloading text fades in after 500 ms. It does so only if
        // the adapter still has no items then, so a load that fills the list within that time
        // keeps it hidden.
        if (MapUtils.isEmptyCollection(vehicles)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (binding.getItemCount()<=0) {
                        statusText.setText(R.string.downloading_data);
                        AnimationUtils.fadeIn(statusText);
                    }
                }
            }, 500);
            Log.d(TAG, "filter waiting");
        } else {
            // Vehicles exist but the filters hide all of them, so the bad-filter notice is shown.
            if (MapUtils.isEmptyCollection(visibleVehicles)) {
                binding.footerHolder.filterBadFilter.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "filter not waiting");
            statusText.setVisibility(View.GONE);
            statusText.setAlpha(0);
        }
    }
    //endregion

    public void stopRefreshing() {
        if (swipeRefreshLayout!=null){
            swipeRefreshLayout.setRefreshing(false);
        }
        else
            SentryLogcatAdapter.d(TAG, "no pull to refresh layout");
        // Clearing isLoading here lets the next resume or selection start a load.
        isLoading = false;
    }

    //region interface
    private VehicleListAdapter.OnItemClickListener createCardListener() {
        return new CardClickListener(this);
    }
    //endregion

    @Override
    public String getTitle(Context context) {
        // Return the desired title for the fragment
        return context.getResources().getString(R.string.vehicles_list);
    }

    /**
     * Loads vehicles off the main thread. onPreExecute and onPostExecute run on the main thread
     * and manage isLoading and the list.
     */
    private class LoadVehiclesTask extends AsyncTask<ArrayList<Integer>, Void, List<Vehicle>> {

        @Override
        @SafeVarargs
        protected final List<Vehicle> doInBackground(ArrayList<Integer>... params) {
            List<Vehicle> vehicles = new ArrayList<>();
            // A copy of the selected indices is taken. A null selection stays null and, like an
            // empty one, means all vehicles.
            ArrayList<Integer> facilitiesId = (params [0]!=null) ? new ArrayList<>(params[0]) : null;
            try {
                // On SQLiteException the facilities field keeps its earlier value, which may be
                // null. A null value makes a non-empty selection yield no vehicles.
                facilities = DAO.getAllFacilities();
            } catch (SQLiteException ex){
                SentryLogcatAdapter.d(TAG, "SQL exception, cant find table");
            }
            if (facilitiesId==null || facilitiesId.isEmpty()) {
                vehicles = DAO.getAllVehicles();
            } else {
                if (facilities != null) {
                    for (Integer i : facilitiesId) {
                        // Each index picks a facility by position, so indices [0, 2] collect the
                        // vehicles of the first and third facility in that order.
                        vehicles.addAll(DAO.getVehiclesByFacility(facilities.get(i.intValue())));
                    }
                }
            }

            // Totals are rebuilt on every load. For example, vehicles with 2 of 5 and 3 of 3 stops
            // done give completedStops 5 and totalStops 8.
            totalStops = 0;
            completedStops = 0;
            for (Vehicle vehicle : vehicles) {
                completedStops += vehicle.getStopsCompleted();
                totalStops += vehicle.getStops();
            }

            return vehicles;
        }

        @Override
        protected void onPostExecute(List<Vehicle> result) {
            // The task can finish after getActivity() is gone; the result is then dropped.
            if (getActivity() == null) {
                return;
            }
            // An empty result with an empty adapter starts a download instead. isLoading then
            // stays true until stopRefreshing is called.
            if (result.isEmpty() && binding.getVehicles().size()==0) {
                ((DownloadingActivity)getActivity()).startDownload();
            } else {
                // vehicles is replaced before applyFilters because updateEmptyState reads it to
                // choose between the downloading text and the bad-filter notice.
                vehicles.clear();
                vehicles.addAll(result);
                applyFilters();
                updateFilterOptions(vehicles);
                updateHosAvailability(vehicles);
                updateFacilityFilterAvailability(facilities);

                stopRefreshing();
                isLoading = false;
            }
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
        }
    }

}
