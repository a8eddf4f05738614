/*
 * Fills a bottom sheet for one map point. The map callbacks and location updates store the point
 * in position and, while the sheet is open, start a PositionTask. The task reads the address and
 * scans every stored vehicle for the closest one off the main thread. It writes both texts only if
 * the sheet is still open on that same point. The nearby button hands the stored point to the map
 * fragment's place mode, so it does nothing until a point has been set.
 */
package app.bottomsheet;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import app.fleet.DraggableMarker;
import app.fleet.MapUtils;
import app.fragments.BigMapFragment;

/**
 * Marker mode: the sheet for one point of the map, tapped or marked with the distance button. It
 * shows the point's address and the nearest vehicle with its distance in miles, and its button
 * opens the vehicle finder at the point.
 */
public class PositionSheet extends BottomSheetPanel {

    /**
     * Receives the point from the nearby button.
     */
    private final BigMapFragment mapFragment;
    /**
     * The last point reported, kept even while the sheet is closed so the button can use it; each
     * task's point is compared with it to drop stale results.
     */
    private LatLng position;
    private TextView addressView;
    private TextView distanceView;

    public PositionSheet(View root, MapView mapView, BigMapFragment mapFragment, PanelListener listener) {
        super(root, mapView, listener);
        this.mapFragment = mapFragment;
        layoutResId = R.layout.map_position_sheet;
    }

    @Override
    protected void createViewState() {
        // The views are looked up once here and reused by every later PositionTask result.
        addressView = (TextView) findSheetView(R.id.position_address);
        distanceView = (TextView) findSheetView(R.id.position_distance);
        findSheetView(R.id.position_vehicles_nearby_button).setOnClickListener(this::onVehiclesNearbyClick);
    }

    @Override
    public void onMapReady(GoogleMap map, Marker marker, List<DraggableMarker> otherMarkers) {
        // A hidden marker marks no point yet, so the sheet waits for the first tap on the map.
        if (marker != null && marker.isVisible()) {
            onLocationChanged(marker.getPosition());
        }
    }

    @Override
    public void onLocationChanged(LatLng location) {
        position = location;
        // A closed sheet starts no lookup. A null location clears the point, which disables the
        // nearby button and makes any pending task's result be dropped, since its point no longer
        // equals position.
        if (isOpened() && location != null) {
            new PositionTask(location).execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records, under a shared key, that this class was the open sheet.
        outState.putString("BOTTOM_SHEET_IS_OPENED", PositionSheet.class.getName());
    }

    private void onVehiclesNearbyClick(View view) {
        // With no point yet (no visible marker and no tap), there is nothing to search around.
        if (position != null) {
            mapFragment.startPlaceMode(position);
        }
    }

    /**
     * Looks up the address and the nearest vehicle of the local DB off the main thread. A result
     * for a point the sheet no longer shows is dropped; a point without an address shows its
     * coordinates.
     */
    @SuppressLint("StaticFieldLeak")
    private class PositionTask extends AsyncTask<Void, Void, String[]> {
        /**
         * Fixed at creation so the result can be matched against the point on show when it
         * arrives.
         */
        private final LatLng point;

        PositionTask(LatLng point) {
            this.point = point;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            String address = MapUtils.addressFromLocation(context, point);
            Vehicle nearest = null;
            double nearestMiles = 0;
            // A linear scan that keeps the first vehicle with the smallest distance; with no
            // stored vehicles, nearest stays null and the distance line is left empty.
            for (Vehicle vehicle : DAO.getAllVehicles()) {
                double miles = MapUtils.distanceMiles(vehicle.getLatLng(), point);
                if (nearest == null || miles < nearestMiles) {
                    nearest = vehicle;
                    nearestMiles = miles;
                }
            }
            // Miles are truncated as in the vehicle finder, so 3.9 mi reads "3 mi".
            String distance = nearest == null ? ""
                    : context.getString(R.string.position_nearest_vehicle, nearest.getVehicleName(), (long) nearestMiles);
            return new String[]{address, distance};
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (!isOpened() || !point.equals(position)) {
                return;
            }
            // For example, a point with no address shows its coordinates from latLngToString
            // instead of an empty line.
            addressView.setText(MapUtils.isBlank(result[0]) ? MapUtils.latLngToString(point) : result[0]);
            distanceView.setText(result[1]);
        }
    }
}
