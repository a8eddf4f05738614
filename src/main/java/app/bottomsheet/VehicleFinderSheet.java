/*
 * Bottom sheet panel that lists stored vehicles near a point on the map. The point is either the
 * latest location update or an address typed into the search field and geocoded. Both paths lead
 * to SearchTask.searchVehicles, which marks a search as running and fills the shared vehicles list
 * on a background thread with each vehicle within 5000 miles. Back on the main thread it sorts
 * that list and hands a copy to a new adapter. The searching flag lets one search run at a time,
 * and location updates start a search only while the sheet is open and a marker is set.
 */
package app.bottomsheet;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.VehicleInfoAdapter;
import com.brisazo.monarch.model.VehiclePlus;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.SettingsEditText;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.DraggableMarker;
import app.fleet.MapUtils;
import app.fleet.ScreenType;

public class VehicleFinderSheet extends BottomSheetPanel {

    private static final String TAG = VehicleFinderSheet.class.getName();

    /**
     * Marker shown at the search center. It is set by the constructor or onMapReady, and while it
     * is null, location updates start no search.
     */
    private Marker marker;
    private ListView vehicleList;
    private SettingsEditText addressInput;
    private View progressBar;
    /**
     * Center of the current or last search. A search started without coordinates sets it to null,
     * and it is saved and restored with the instance state.
     */
    private LatLng selectedLocation = null;
    /**
     * Results of the current search. The list is cleared when a search starts, filled by the
     * background scan, then sorted on the main thread before a copy goes to the list adapter.
     */
    private final List<VehiclePlus> vehicles = new ArrayList<>();
    /**
     * Latest location received, stored whether or not it started a search, so onMapReady can
     * replay it.
     */
    private LatLng lastLocation;
    private String lastAddress;
    /**
     * True from the start of searchVehicles until onSearchFinished. While it is set, new searches,
     * address submits and list clicks do nothing.
     */
    private boolean searching = false;


    @Override
    protected void createViewState() {
        View searchButton = findSheetView(R.id.close_vehicle_finder_address_input_button);
        vehicleList = (ListView) findSheetView(R.id.close_vehicle_finder_bottom_sheet_list);
        addressInput = (SettingsEditText) findSheetView(R.id.close_vehicle_finder_address_input);
        progressBar = findSheetView(R.id.close_vehicle_finder_progress_bar);
        // A zero divider height removes the gap between vehicle rows.
        vehicleList.setDividerHeight(0);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    onSearchClicked();
            }
        });
    }

    public VehicleFinderSheet(View bottomSheetView, MapView mapView, Marker marker, PanelListener listener) {
        super(bottomSheetView, mapView, listener);
        this.marker = marker;
        layoutResId = R.layout.map_close_vehicle_finder;
    }

    @Override
    public void onMapReady(GoogleMap map, Marker marker, List<DraggableMarker> nestedMarkers) {
        // Location updates that arrive before a marker is set start no search, so the last one is
        // replayed here. The map is kept for the camera move after an address search.
        this.map = map;
        this.marker = marker;
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }

    @Override
    public void onRestoreState(@Nullable Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            // The key joins TAG and the LatLng class name and must match the one written in
            // onSaveInstanceState. The restored point goes to onLocationChanged, which reruns the
            // search when the sheet is open and a marker is set.
            selectedLocation = savedInstanceState.getParcelable(TAG + LatLng.class.getName() + "_SaveInstanceState");
            onLocationChanged(selectedLocation);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TAG + LatLng.class.getName() + "_SaveInstanceState", selectedLocation);
        // Stores this panel's class name under a fixed key alongside its saved center.
        outState.putString("BOTTOM_SHEET_IS_OPENED", VehicleFinderSheet.class.getName());
    }

    @Override
    public void onLocationChanged(LatLng location) {
        // Stored before the checks, so an update that arrives while the sheet is closed, while a
        // search runs or before the marker exists can still be replayed by onMapReady.
        this.lastLocation = location;
        if (isOpened() && !searching && marker != null) {
            marker.setVisible(true);
            marker.setPosition(location);
            String locationStr = MapUtils.latLngToString(location);
            // The location becomes the search center, so the scan measures distances from it and
            // its address is written into the search field.
            new SearchTask().searchVehicles(locationStr, location);
        }
    }

    private void populateVehicleList() {

        // Old items are removed from the last index down to zero, so each removal leaves the
        // indexes still to visit unchanged. The cast requires the current adapter to be an
        // ArrayAdapter.
        if (vehicleList.getAdapter() != null) {
            for (int i = vehicleList.getAdapter().getCount() - 1; i >= 0; i--) {
                ((ArrayAdapter) vehicleList.getAdapter()).remove(vehicleList.getAdapter().getItem(i));
            }
        }
        // The adapter gets its own copy of the list, so a later search that clears vehicles does
        // not change the rows shown.
        VehicleInfoAdapter vehicleAdapter = new VehicleInfoAdapter(context, R.layout.vehicle_info_bar, new ArrayList<>(vehicles));

        vehicleList.setAdapter(vehicleAdapter);
        showVehicleList();
        vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Click positions index into the adapter's copy, which the background scan never
                // touches. Between a search's start and finish, clicks on the old list do nothing.
                if (!searching) {
                    Bundle args = new Bundle();
                    args.putInt("VEHICLE_ID", ((VehiclePlus) adapterView.getItemAtPosition(i)).getVehicleId());
                    NavigationActivity.changeFragment(context, ScreenType.VEHICLE, args);
                }
            }
        });
        // After the list is rebuilt, the marker is moved back onto the search center when both
        // exist.
        if (marker != null && selectedLocation != null) {
            marker.setVisible(true);
            marker.setPosition(selectedLocation);
        }
    }

    private void submitAddressSearch() {
        String locationStr = addressInput.getText();
        // Starts a search only when the field is not empty and no search is running. It passes a
        // null center, and with a null center the scan adds no vehicles.
        if (!locationStr.isEmpty() && !searching) {
            new SearchTask().searchVehicles(locationStr, null);
            ((NavigationActivity) context).hideKeyboard();
        }
    }

    private void showVehicleList() {
        vehicleList.invalidate();
        vehicleList.requestLayout();
        vehicleList.setVisibility(View.VISIBLE);
        // The listener removes itself on its first call, so each showVehicleList call scrolls
        // once, after the next layout pass. That scroll brings the bottom sheet's nested scroll
        // view back to the top.
        vehicleList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                vehicleList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    View scrollView = ((Activity) context).findViewById(R.id.map_bottom_sheet_nested_scroll);
                    scrollView.scrollTo(0, 0);
                } catch (Exception e) {
                    SentryLogcatAdapter.d(TAG, "onGlobalLayout: can't find scrollview in bottomsheet");
                }
            }
        });
    }

    private void onSearchClicked() {
        String inputString = addressInput.getText();

        if (MapUtils.isBlank(inputString)) {
            addressInput.setError(R.string.field_is_empty);
            return;
        }
        // A null result means the text gave no location. The field then shows not_found and
        // nothing else changes.
        LatLng locationFromAddress = geocodeAddress(inputString);
        if (locationFromAddress != null) {
            addressInput.setError(null);
            selectedLocation = locationFromAddress;
            lastAddress = inputString;
            // When the sheet is open and a marker exists, onLocationChanged starts the search
            // here. submitAddressSearch then finds searching set and returns without a second
            // search.
            onLocationChanged(selectedLocation);
            submitAddressSearch();
            MapUtils.moveCameraDefaultZoom(map, selectedLocation);
            ((NavigationActivity) context).hideKeyboard();
        }
        else
            addressInput.setError(R.string.not_found);
    }

    private class SearchTask {

        int matchCount = 0;

        private void searchVehicles(String location, LatLng latLngFromAddress) {
            if (searching) {
                return;
            }

            searching = true;
            AnimationUtils.fadeIn(progressBar);
            AnimationUtils.fadeOut(vehicleList);

            // The center is replaced before either background task starts, and both tasks read it
            // from the shared field when they run. A null center also skips the reverse lookup.
            selectedLocation = latLngFromAddress;
            vehicles.clear();

            if (selectedLocation != null) {
                // Reverse geocoding runs off the main thread. The resulting address is written
                // into the search field when it returns.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        return MapUtils.addressFromLocation(context, selectedLocation);
                    }

                    @Override
                    protected void onPostExecute(String address) {
                        addressInput.setText(address);
                    }
                }.execute();
            }

            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    int ttl = 0;
                    matchCount = 0;
                    List<Vehicle> vehicles = DAO.getAllVehicles();
                    for (Vehicle vehicle : vehicles) {
                        if (selectedLocation != null) {
                            double distance = MapUtils.distanceMiles(vehicle.getLatLng(), selectedLocation);
                            // Only vehicles within 5000 miles of the center are kept, each wrapped
                            // with its distance in miles.
                            if (distance <= 5000) {
                                matchCount++;
                                ttl++;
                                VehiclePlus newVehicle = new VehiclePlus();
                                newVehicle.setVehicle(vehicle);
                                newVehicle.setAbsoluteDistance(distance);
                                addVehicle(newVehicle);
                            }
                        }
                    }
                    return ttl;
                }

                @Override
                protected void onPostExecute(Integer ttl) {
                    onSearchFinished();
                }
            }.execute();
        }

        // distance is in miles: store it in meters and build the "mi" label
        private void addVehicle(VehiclePlus vehicle) {
            // For 3.7 miles, 3.7 / 0.621 is about 5.958, and times 1000 gives 5958 stored. The
            // label truncates the miles, giving "3 mi".
            vehicle.setDistance((long) (vehicle.getAbsoluteDistance() / 0.621 * 1000));
            vehicle.setDistanceText((long) vehicle.getAbsoluteDistance() + " mi");
            vehicles.add(vehicle);
        }

        private void onSearchFinished() {
            // The flag is cleared first so a new search can start even when the results below are
            // not shown.
            searching = false;
            AnimationUtils.hideView(progressBar, true);
            // Results appear only if the sheet is still open and at least one vehicle matched.
            // Otherwise the progress bar is hidden and the list stays faded out from the start of
            // the search. Sorting uses the natural ordering of VehiclePlus.
            if (isOpened() && !MapUtils.isEmptyCollection(vehicles)) {
                Collections.sort(vehicles);
                populateVehicleList();
                AnimationUtils.fadeIn(vehicleList);
            }
        }
    }
}
