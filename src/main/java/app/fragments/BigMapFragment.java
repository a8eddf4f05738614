/*
 * Shows the fleet's vehicles on a Google map, with a row of overlay buttons and one bottom-sheet
 * panel at a time for viewing or editing a location, finding a place, or working with a tapped
 * point. onCreateView inflates the layout and, only when the store check passes, runs initMap; the
 * map then arrives asynchronously in onMapReady. onMapReady creates the selection marker, applies
 * the saved satellite flag and camera, and starts clustering. The first finished cluster build
 * zooms the camera to all vehicle positions. The fields activeMode and selectionMarker are shared
 * by the panel starters, the map-tap handler and the info-window handler, and the distance and
 * close buttons are toggled to match whether a panel is open. onSaveInstanceState writes the
 * satellite flag, camera, marker point, dialog and panel state; onCreate, onActivityCreated and
 * onMapReady read them back in that order.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.activities.LocationActivity;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.VehicleInfoAdapter;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.model.VehiclePlus;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.GroupLocation;
import com.brisazo.monarch.sugarModel.GroupLocationContener;
import com.brisazo.monarch.sugarModel.SingleLocation;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.views.TouchableWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.orm.SugarRecord;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import app.fleet.ScreenType;
import app.fleet.VehicleClusterTask;

import app.network.NetworkUtils;

import mapstyle.MapStyle;

import app.bottomsheet.BottomSheetPanel;
import app.bottomsheet.PositionSheet;
import app.bottomsheet.VehicleFinderSheet;
import app.bottomsheet.VirtualFenceEditor;
import app.bottomsheet.VirtualFenceSheet;

public class BigMapFragment extends BaseListFragment implements OnMapReadyCallback,
        LoaderManager.LoaderCallbacks, BottomSheetPanel.PanelListener, ItemSelectionListener {

    /**
     * Log tag passed to SentryLogcatAdapter when a tapped marker's snippet matches no vehicle row.
     */
    private static final String TAG = BigMapFragment.class.getName();
    /**
     * Shared by every instance of this fragment. It holds the next id that generateViewId hands
     * out and starts at 1.
     */
    private static final AtomicInteger NEXT_VIEW_ID = new AtomicInteger(1);

    /**
     * Used as the source of points in zoomToVehicles, where it is filled from DAO when empty.
     * showVehicleList also replaces it with the tapped cluster, so after a cluster tap the next
     * zoom covers only that cluster's vehicles.
     */
    private Collection<Vehicle> vehicles;
    /**
     * True from the moment the cluster dialog is shown until it is selected, cancelled or
     * dismissed. It decides whether VEHICLE_LIST is saved and the dialog is rebuilt after
     * rotation.
     */
    private boolean dialogOpen = false;
    /**
     * Read from the NESTED_MAP argument in initMap. When true, the zoom buttons follow the panel
     * in onShown and onHidden even on a large screen.
     */
    private boolean nestedMap = false;
    /**
     * Set in addMapButtons and reused by onShown and onHidden, so both offsets match the margins
     * the zoom buttons were first laid out with.
     */
    private int verticalMargin;
    private int buttonSpacing;
    private View rootView;
    private View mapParentLayout;
    private MapView mapView;
    /**
     * Null until onMapReady runs, and it stays null when the store check fails, because initMap
     * never runs then.
     */
    private transient GoogleMap googleMap;
    private MapStyle mapSettings;
    private View minusButton;
    private View plusButton;
    private View distanceButton;
    private View closeButton;
    /**
     * True means satellite tiles. Restored in onCreate and applied to the map in onMapReady.
     */
    private boolean satellite;
    private TouchableWrapper touchWrapper;
    /**
     * Only carried through the saved state. The shown code does not read it otherwise.
     */
    private String carName = null;
    /**
     * Start point for the selection marker in onMapReady. It is replaced only when
     * onActivityCreated finds a saved point that is not 0/0.
     */
    private LatLng markerLocation = new LatLng(0.0, 0.0);
    /**
     * The single tap marker shared with the panels. Its snippet SELECTION_MARKER_TITLE is how
     * setupInfoWindow tells it apart from vehicle markers.
     */
    private Marker selectionMarker;
    /**
     * The one bottom-sheet panel in use, or null. Each panel starter hides the previous panel
     * before replacing it.
     */
    private BottomSheetPanel activeMode;
    /**
     * Initial visibility of the selection marker in onMapReady, restored from IS_MARKER_SET.
     */
    private boolean markerSetFlag;
    /**
     * Restored from the same IS_MARKER_SET key. onCloseClicked hands it to the panel as
     * groupOpened.
     */
    private boolean markerSetAfterRotation;

    private VehicleClusterTask.ClusterClickListener clusterClickListener;
    private VehicleClusterTask.ClustersBuiltListener clustersBuiltListener;

    /**
     * Camera restored from CAMERA_POSITION in onActivityCreated and applied in onMapReady. It is
     * null on a fresh start.
     */
    private CameraPosition cameraPosition;
    /**
     * Lets the cluster-built listener zoom only once. onShown also sets it, so a panel shown
     * before the first cluster build stops the automatic zoom.
     */
    private boolean hasZoomedToVehicles = false;


    /**
     * Builds the bounds on a worker thread and moves the camera in onPostExecute on the main
     * thread. If no vehicle has a usable position, the builder throws, the task returns null, and
     * the camera is left as it was.
     */
    @SuppressLint("StaticFieldLeak")
    private void zoomToVehicles(final boolean animate) {

        new AsyncTask<Object, Object, LatLngBounds>() {

            @Override
            protected LatLngBounds doInBackground(Object... params) {

                // The vehicles field is assigned here from the worker thread when MapUtils reports
                // it empty. Later calls then reuse that collection.
                if ( MapUtils.isEmptyCollection(vehicles)) {
                    vehicles = DAO.getAllVehicles();
                }

                try {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    for (Vehicle vehicle : vehicles) {
                        // A position whose latitude or longitude is exactly 0 is left out of the
                        // bounds.
                        if (vehicle.getPosition() != null && vehicle.getPosition().latitude != 0
                                && vehicle.getPosition().longitude != 0) {
                            builder.include(vehicle.getPosition());
                        }
                    }

                    // LatLngBounds.Builder.build throws IllegalStateException when nothing was
                    // included, for example when every vehicle sits at 0 latitude. The catch turns
                    // that into null.
                    return builder.build();
                } catch (IllegalStateException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(LatLngBounds bounds) {
                if (bounds != null) {
                    try {
                        // Both branches get the same bounds and 200; animate only picks the call,
                        // and it is ignored while AnimationUtils.animationsEnabled is false.
                        if (animate && AnimationUtils.animationsEnabled) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                        } else {
                            // The 200 is padding in pixels around the bounds. newLatLngBounds with
                            // padding throws IllegalStateException if the map view has not been
                            // laid out yet, which the catch below absorbs.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                        }
                    } catch (NullPointerException
                            | IllegalStateException ex) {
                        new LocationActivity.LocationCallback() {

                            @Override
                            public void onLocationFound(LatLng location) {
                                MapUtils.moveCameraTo(googleMap, location, 20);
                            }
                        };
                    }
                }
            }
        }.execute();
    }

    /**
     * Lock-free counter. compareAndSet retries the loop whenever another thread changed the value
     * between the read and the write. It returns the value before the increment and wraps after
     * 0x00FFFFFF, so ids stay in 1..0x00FFFFFF, below the range aapt uses for resource ids. For
     * example, if the counter holds 0x00FFFFFF, that value is returned and the counter goes back
     * to 1.
     */
    public static int generateViewId() {

        for (; ; ) {
            final int result = NEXT_VIEW_ID.get();

            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // wrap around
            if (NEXT_VIEW_ID.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Runs only after the store check in onCreateView. rootView and touchWrapper must already be
     * set, because this method looks up the MapView and addMapButtons adds views to touchWrapper.
     */
    private void initMap() {
        Bundle arg = getArguments();

        if(null != arg){
            // Without arguments, or without the key, nestedMap keeps its false default.
            nestedMap = arg.getBoolean(ScreenType.NESTED_MAP.name(), false);
        }

        mapView = (MapView) rootView.findViewById(R.id.map);
        // The MapView gets no saved bundle. Camera and map type are restored through
        // cameraPosition and satellite in onMapReady instead.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        // Resumed right away so the map starts drawing. Later lifecycle calls are forwarded in
        // onResume, onPause, onLowMemory and onDestroy.
        mapView.onResume();

        clusterClickListener = new VehicleClusterTask.ClusterClickListener() {
            @Override
            public void onClusterTapped(Collection<Vehicle> clusterItems) {
                // A tap on a cluster opens the vehicle list dialog for exactly the vehicles in
                // that cluster.
                showVehicleList(clusterItems);
            }
        };

        clustersBuiltListener = new VehicleClusterTask.ClustersBuiltListener() {

            @Override
            public void onClustersBuilt(Collection<Vehicle> clusterItems) {
                if (!hasZoomedToVehicles) {
                    // The first zoom is not animated. Later cluster rebuilds, started from
                    // onItemSelected, leave the camera alone.
                    zoomToVehicles(false);
                    hasZoomedToVehicles = true;
                }
                // The cluster manager takes over the map's info window adapter on the next
                // looper pass, so the vehicle adapter is set again after that.
                new Handler().post(BigMapFragment.this::setupInfoWindow);
            }
        };

        // This also sets distanceButton and closeButton, which later steps show and hide. Until it
        // runs, updateLocationButtons returns early.
        addMapButtons();
        // activeMode is still null here, so this shows the distance button when online and hides
        // it when offline.
        updateLocationButtons();

        // onMapReady applies this style. It relies on this assignment having happened before the
        // map callback fires.
        mapSettings = MapUtils.buildMapStyle(getActivity());
    }

    /**
     * Left-side buttons are stacked down from the top in steps of buttonSpacing. The zoom pair
     * sits at the bottom end with plus one step above minus. For example, with top = 200 px and
     * buttonSpacing = 120 px (40 dp at 3x density), the location button is at 200, layers at 320,
     * and distance and close at 440.
     */
    private void addMapButtons() {

        int margin = (int) getActivity().getResources()
                .getDimension(R.dimen.activity_horizontal_margin);

        verticalMargin = (int) getActivity().getResources().
                getDimension(R.dimen.activity_vertical_margin);

        int bottomMargin = MapUtils.dpToPx(getActivity(), 10);

        buttonSpacing = MapUtils.dpToPx(getActivity(), 40);

        // top reserves the toolbar height plus a vertical margin, so the first button sits just
        // below the toolbar.
        int top = (int) (getActivity().getResources()
                .getDimension(R.dimen.toolbar_reserved_height) + getActivity().getResources()
                .getDimension(R.dimen.activity_vertical_margin));

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, top, margin, bottomMargin);
        View locationButton = inflater.inflate(R.layout.map_location_button, null);
        locationButton.setLayoutParams(params);
        touchWrapper.addView(locationButton);
        locationButton.setOnClickListener(this::onLocationClick);

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, top + buttonSpacing, margin, bottomMargin);
        View layersButton = inflater.inflate(R.layout.map_layers_button, null);
        layersButton.setLayoutParams(params);
        touchWrapper.addView(layersButton);
        // The click listeners are set on the inner views found by id. For the location and minus
        // buttons they are set on the inflated root.
        layersButton.findViewById(R.id.layers_button).setOnClickListener(this::toggleSatellite);

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, top + buttonSpacing * 2, margin, bottomMargin);
        distanceButton = inflater.inflate(R.layout.map_distance_button, null);
        distanceButton.setLayoutParams(params);
        touchWrapper.addView(distanceButton);
        distanceButton.findViewById(R.id.distance_button)
                .setOnClickListener(this::onDistanceClick);

        closeButton = inflater.inflate(R.layout.map_close_button, null);
        // Close reuses the distance button's params, so both occupy the same slot. Code elsewhere
        // keeps exactly one of the two visible.
        closeButton.setLayoutParams(params);
        closeButton.setVisibility(View.GONE);
        touchWrapper.addView(closeButton);
        closeButton.findViewById(R.id.close_button)
                .setOnClickListener(this::onCloseClicked);

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        // Plus sits buttonSpacing higher than minus. onHidden and onShown keep this same gap when
        // they move the pair.
        params.setMargins(margin, 0, margin, verticalMargin + buttonSpacing);
        plusButton = inflater.inflate(R.layout.map_plus_button, null);
        plusButton.setLayoutParams(params);
        touchWrapper.addView(plusButton);
        plusButton.findViewById(R.id.plus_button).setOnClickListener(this::onZoomIn);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.setMargins(margin, 0, margin, verticalMargin);
        minusButton = inflater.inflate(R.layout.map_minus_button, null);
        minusButton.setLayoutParams(params);
        touchWrapper.addView(minusButton);
        minusButton.setOnClickListener(this::onZoomOut);
    }

    private void onLocationClick(View v) {
        // Animated here, unlike the first automatic zoom. It still falls back to moveCamera when
        // animations are disabled.
        zoomToVehicles(true);
    }

    private void onDistanceClick(View v) {
        // A null marker makes startMarkerMode use the shared selectionMarker.
        startMarkerMode(null);
    }

    private void onZoomIn(View v) {
        MapUtils.zoomIn(googleMap);
    }

    private void onZoomOut(View v) {
        MapUtils.zoomOut(googleMap);
    }

    /**
     * Returns false when the package is not found or its label is "Market". The whole map setup in
     * onCreateView and showLocation depends on this result.
     */
    private boolean isPlayStoreInstalled() {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;

        try {
            PackageInfo playStoreInfo = pm.getPackageInfo("com.android.vending",
                    PackageManager.GET_ACTIVITIES);
            String label = (String) playStoreInfo.applicationInfo.loadLabel(pm);

            if ((label != null) && (!label.equals("Market"))) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * Does nothing before googleMap is set, so the flag cannot drift from the map. The flag is
     * saved in onSaveInstanceState and reapplied in onMapReady.
     */
    private void toggleSatellite(View v) {
        if (googleMap == null) {
            return ;
        }
        satellite = !satellite;

        if (satellite) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Expects activeMode to be non-null. Every path that makes the close button visible sets
     * activeMode in the same step.
     */
    private void onCloseClicked(View v) {
        distanceButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        // groupOpened is set before hide() so the panel sees the value while it closes.
        activeMode.groupOpened = (markerSetAfterRotation);
        activeMode.hide();
        // Clearing activeMode lets the next map tap start marker mode instead of moving a point in
        // the old panel.
        activeMode = null;
    }

    private void onVehicleDialogCancel(MaterialDialog dialog, DialogAction action) {
        dialogOpen = false;
        dialog.dismiss();
    }

    private void onVehicleSelected(final List<VehiclePlus> list, MaterialDialog dialog,
                                   View v, int which, CharSequence text) {
        dialogOpen = false;
        Bundle arg = new Bundle();
        // which indexes list, and list was built in the iteration order of clusterItems, so the
        // tapped row maps to the matching vehicle.
        arg.putInt("VEHICLE_ID", list.get(which).getVehicle().getVehicleId());
        // Opens the vehicle screen with the same VEHICLE_ID key that the marker tap in
        // setupInfoWindow uses.
        NavigationActivity.changeFragment(getActivity(), ScreenType.VEHICLE, arg);
        dialog.dismiss();
    }

    private void onVehicleDialogDismiss(DialogInterface dialog) {
        // Covers dismissal by any means, such as back or an outside tap, so dialogOpen never stays
        // true after the dialog is gone.
        dialogOpen = false;
    }

    private void loadLocationGroups() {
        Bundle bundle = new Bundle();
        // initLoader reuses an existing loader with the same id. onCreateLoader, and its panel tab
        // switch, therefore run only the first time for each id while the loader exists.
        getLoaderManager().initLoader(DownloadingLoader.LOCATION_GROUP_CONTENER_LOADER, bundle, this);
    }

    private void loadLocation(int virtualFenceId) {
        Bundle bundle = new Bundle();
        // The fence id is passed to the single-location loader under LOCATION_ID.
        bundle.putInt("LOCATION_ID", virtualFenceId);
        getLoaderManager().initLoader(DownloadingLoader.SINGLE_LOCATION_LOADER, bundle, this);
    }

    /**
     * Hides the map instantly and then runs the callback on the same thread. A null callback is
     * allowed.
     */
    private void hideMapThen(final AnimationUtils.AnimationEndListener2 callback) {
        if (mapView != null) {
            mapView.setVisibility(View.INVISIBLE);
        }

        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    /**
     * The cluster is kept in vehicles so that onSaveInstanceState can save it while the dialog is
     * open and onActivityCreated can show it again. Selecting, cancelling and dismissing all clear
     * dialogOpen.
     */
    private void showVehicleList(Collection<Vehicle> clusterItems) {
        // Set before the dialog is built, so a rotation while it is open saves the list.
        dialogOpen = true;
        vehicles = clusterItems;
        final List<VehiclePlus> list = new ArrayList<>();

        for (Vehicle vehicle : clusterItems) {
            VehiclePlus vehiclePlus = new VehiclePlus();
            vehiclePlus.setVehicle(vehicle);
            list.add(vehiclePlus);
        }

        // Each row is a VehiclePlus wrapping one vehicle. The last adapter argument is passed to
        // VehicleInfoAdapter as true.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.vehicles_list)
                .adapter(new VehicleInfoAdapter(getActivity(), R.layout.vehicle_info_bar, list, true),
                        (dialog, v, which, text) ->
                                onVehicleSelected(list, dialog, v, which, text))
                .dismissListener(this::onVehicleDialogDismiss)
                .onNegative(this::onVehicleDialogCancel)
                .negativeText(android.R.string.cancel)
                .show();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The satellite flag and carName are restored here, before the view exists, so onMapReady
        // can apply satellite later.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            satellite = savedInstanceState.getBoolean("IS_SATELLITE");
            carName = savedInstanceState.getString("CAR_NAME");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_big_map, container, false);
        // touchWrapper is the container every overlay button is added to. It also supplies the
        // draggable marker list given to the location editor.
        touchWrapper = (TouchableWrapper) rootView.findViewById(R.id.upper_contener);
        mapParentLayout = rootView.findViewById(R.id.map_parent_layout);

        // Give the root view a unique id
        rootView.setId(generateViewId());

        try {
            // A failure here is only printed. The store check below still decides whether the map
            // is built.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the store no map, buttons or panels are created. The dialog cannot be cancelled,
        // so the user must pick one of its two buttons.
        if (isPlayStoreInstalled()) {
            initMap();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.you_dont_have_play_store))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Leaving the dialog without the store goes to the vehicles screen.
                    NavigationActivity.changeFragment(getActivity(), ScreenType.VEHICLES);
                }
            }).setPositiveButton(getActivity().getString(R.string.go_to_play_store),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openPlayStore();
                        }
                    });
                    builder.setCancelable(false).create().show();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (googleMap != null) {
            // Markers are removed while the map object is still usable.
            googleMap.clear();
        }

        // googleMap.clear() runs before super.onDestroy() and mapView.onDestroy() after it.
        super.onDestroy();

        if (mapView != null) {
            // The map view is destroyed only when initMap created it.
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            // The map view is paused only when initMap created it.
            mapView.onPause();
        }

        if (activeMode != null) {
            // Panel receivers are unregistered here and registered again in onResume, so a panel
            // that survives a pause keeps its updates.
            activeMode.unregisterReceivers();
        }

        // Unregisters the receiver that onResume registers, so each register has a matching
        // unregister.
        AppBroadcasts.unregisterReceiver(getActivity(), networkReceiver);
    }

    /**
     * With animations disabled, this hides the map and runs the callback right away. Otherwise it
     * fades the map's parent first and then hides the map through hideMapThen.
     */
    @Override
    public void runAfterHide(final AnimationUtils.AnimationEndListener2 callback) {
        if (!AnimationUtils.animationsEnabled) {
            if (mapView != null) {
                mapView.setVisibility(View.INVISIBLE);
            }

            if (callback != null) {
                callback.onAnimationEnd();
            }
        } else {
            AnimationUtils.animateVisibility(mapParentLayout,
                    false, new AnimationUtils.AnimationEndListener2() {
                        @Override
                        public void onAnimationEnd() {
                            hideMapThen(callback);
                        }
                    });
        }
    }

    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store's web address with ACTION_VIEW, which the store app or a browser can
        // handle.
        intent.setData(Uri.parse("https://play.google.com/store"));
        startActivity(intent);
    }

    public void showLocationById(int virtualFenceId, String title,
                                 LatLng position, boolean centerMap) {
        // The fence is looked up by id, and showLocation handles the result the same way as a
        // fence passed in directly.
        SingleLocation virtualFence = SingleLocation.getByID(virtualFenceId);
        showLocation(virtualFence, title, position, centerMap);
    }

    /**
     * Replaces any open panel with a location panel. The old panel is hidden first, even when the
     * store check then returns early. A null virtualFence means a new location is being created,
     * which changes only the title; the panel still gets the same bind call.
     */
    public void showLocation(SingleLocation virtualFence, final String placeName,
                             LatLng position, final boolean centerMap) {

        if (null != activeMode) {
            activeMode.hide();
        }

        if (!isPlayStoreInstalled()) {
            return ;
        }

        if (virtualFence != null) {
            NavigationActivity navigationActivity =
                    NavigationActivity.class.cast(getActivity());
            navigationActivity.setTitle(getString(R.string.location)
                    + ": " + MapUtils.wrapAccentColor(getActivity(), virtualFence.getName()));
        } else {
            NavigationActivity navigationActivity =
                    NavigationActivity.class.cast(getActivity());
            navigationActivity.setTitle(getString(R.string.create_new_location));
        }

        distanceButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        // Whichever panel is built, saving a location reloads the location groups and removal
        // reloads the single location by id. Both results go through the loaders.
        ActionCallback prepareCallback =
                new ActionCallback() {

                    @Override
                    public void onAction() {
                        loadLocationGroups();
                    }
                };

        IntCallback vfRemovedCallback
                = new IntCallback() {

            @Override
            public void onResult(int virtualFenceId) {
                loadLocation(virtualFenceId);
            }
        };

        // Users with the edit right get the editor, which also receives the map, the selection
        // marker and the draggable markers. Everyone else gets the sheet, which receives only the
        // views.
        if (AccessControl.hasAccessControl(AccessControl.Edit_Locations)) {
            VirtualFenceEditor virtualFenceEditor = new VirtualFenceEditor(rootView, mapView,
                    googleMap, selectionMarker, touchWrapper.getDraggableMarkerList(), this);

            activeMode = virtualFenceEditor;
            virtualFenceEditor.setPrepareListener(prepareCallback);
            virtualFenceEditor.setLocationListener(vfRemovedCallback);
        } else {
            VirtualFenceSheet virtualFenceSheet = new VirtualFenceSheet(rootView, mapView, this);

            activeMode = virtualFenceSheet;
            virtualFenceSheet.setSaveListener(prepareCallback);
            virtualFenceSheet.setRemoveListener(vfRemovedCallback);
        }
        // Listeners are attached before bindLocation, so they are in place by the time the panel
        // starts working with the location.
        activeMode.bindLocation(virtualFence, placeName, position, centerMap);
        // Location panels use the accent marker. The other panel starters set it back to grey.
        setMarkerColor(true);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Each loader id moves the open panel to a fixed tab first: 2 for the group list and 3 for
        // a single location.
        if (id == DownloadingLoader.LOCATION_GROUP_CONTENER_LOADER) {
            if (activeMode != null) {
                activeMode.onTabSelected(2);
            }

            return GroupLocationContener.getLoader(getActivity());
        } else if (id == DownloadingLoader.SINGLE_LOCATION_LOADER) {
            if (activeMode != null) {
                activeMode.onTabSelected(3);
            }

            return new SingleLocation.SingleLocationsDownloadingByLoader(getActivity(), args);
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activeMode != null) {
            // The receivers removed in onPause come back for a panel that is still set.
            activeMode.registerReceivers();

            if (activeMode.isOpened()) {
                // Puts the buttons back in their panel-open state, since a network broadcast while
                // paused is not received.
                distanceButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        if (mapView != null) {
            mapView.onResume();
        }

        // Registered here and removed in onPause, so network changes only update the buttons while
        // the fragment is resumed.
        AppBroadcasts.registerInternetStatusReceiver(getActivity(), networkReceiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    //Resetting activity after screen rotation
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // The saved tag is the class name of the panel that was open, and it picks which
            // starter reopens it below.
            String activeFragmentName = BottomSheetPanel.getOpenedTag(savedInstanceState);
            cameraPosition = savedInstanceState.getParcelable("CAMERA_POSITION");
            double latitude = savedInstanceState
                    .getDouble("MARKER_LOCATION_BEFORE_ROTATION_LAT", 0);
            double longitude = savedInstanceState
                    .getDouble("MARKER_LOCATION_BEFORE_ROTATION_LON", 0);

            // A saved point of exactly 0/0 is treated as no point, leaving the default in place.
            if (latitude != 0 || longitude != 0) {
                markerLocation = new LatLng(latitude, longitude);
            }

            markerSetFlag = savedInstanceState.getBoolean("IS_MARKER_SET", false);

            // Both flags come from IS_MARKER_SET, which onSaveInstanceState writes only while the
            // marker is visible and placed.
            markerSetAfterRotation = savedInstanceState.getBoolean("IS_MARKER_SET", false);

            if (activeMode != null) {
                // This forwards only to a panel that already exists on this instance. The panel
                // reopened below is a new object.
                activeMode.onRestoreState(savedInstanceState);
            }

            if (!MapUtils.isBlank(activeFragmentName)) {
                if (activeFragmentName.equals(VirtualFenceEditor.class.getName())
                        || activeFragmentName.equals(VirtualFenceSheet.class.getName())) {
                    // Reopen the location that was being edited as a draft
                    SingleLocation virtualFence =
                            (SingleLocation) savedInstanceState.getSerializable(SingleLocation.class.getName() + "_SaveInstanceState");
                    if(null != virtualFence) {
                        virtualFence.setDraft(true);
                    }
                    // A missing saved fence reaches showLocation as null, which shows the
                    // create-new-location title.
                    showLocation(virtualFence, null, null, false);
                } else if (activeFragmentName.equals(VehicleFinderSheet.class.getName())) {
                    // Panels reopened here get googleMap, which can still be null before the map
                    // is ready. onMapReady later passes the real map to any panel that is open.
                    startPlaceMode(null);
                } else if (activeFragmentName.equals(PositionSheet.class.getName())) {
                    startMarkerMode(null);
                }
            }

            dialogOpen = savedInstanceState.getBoolean("DIALOG_OPEN");

            // onSaveInstanceState saves VEHICLE_LIST only while the dialog is open, so it is read
            // only in that case.
            if (dialogOpen) {
                // The cast assumes the saved object is the collection stored by
                // onSaveInstanceState under the same key.
                vehicles = (Collection<Vehicle>) savedInstanceState.getSerializable("VEHICLE_LIST");
                showVehicleList(vehicles);
            }
        } else {
            Bundle arg = getArguments();
            // Any one of the three keys opens a location. Missing values fall back to the Bundle
            // defaults: id 0, a null name and 0.0 coordinates. For example, arguments holding only
            // the lat and lng keys call showLocationById(0, null, that point, true).
            if ((arg != null)
                    && (arg.containsKey("LOCATION_ID")
                    || arg.containsKey(GroupLocation.class.getName())
                    || arg.containsKey(LatLng.class.getName() + "lat"))) {
                showLocationById(arg.getInt("LOCATION_ID"),
                        arg.getString(GroupLocation.class.getName()),
                        new LatLng(arg.getDouble(LatLng.class.getName() + "lat"),
                                arg.getDouble(LatLng.class.getName() + "lng")),
                        true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_SATELLITE", satellite);

        if (googleMap != null) {
            // The camera is saved only when the map exists. Otherwise onActivityCreated reads null
            // and onMapReady keeps the default camera.
            outState.putParcelable("CAMERA_POSITION", googleMap.getCameraPosition());
        }

        if (mapView != null) {
            // The MapView writes its own state into the same bundle.
            mapView.onSaveInstanceState(outState);
        }

        if (carName != null) {
            outState.putString("CAR_NAME", carName);
        }

        if (activeMode != null) {
            outState.putBoolean("IS_AFTER_ROTATION", true);
            // The panel adds its own keys, including the tag that BottomSheetPanel.getOpenedTag
            // later reads.
            activeMode.onSaveInstanceState(outState);
        }

        // Marker coordinates are saved only when selectionMarker is visible and has a position.
        // onActivityCreated reads them back under the same keys.
        if (selectionMarker != null && selectionMarker.isVisible()) {
            if ((selectionMarker.getPosition()) != null) {
                outState.putDouble("MARKER_LOCATION_BEFORE_ROTATION_LAT", selectionMarker.getPosition().latitude);
                outState.putDouble("MARKER_LOCATION_BEFORE_ROTATION_LON", selectionMarker.getPosition().longitude);
                outState.putBoolean("IS_MARKER_SET", true);
            }
        }

        // Always written, so onActivityCreated reads false when the dialog was closed.
        outState.putBoolean("DIALOG_OPEN", dialogOpen);

        if(dialogOpen) {
            // The cast requires the collection held in vehicles to implement Serializable.
            outState.putSerializable("VEHICLE_LIST", (Serializable) vehicles);
        }
    }

    @Override
    public boolean isRefreshable() {
        // An open panel takes this call instead of the base class: the panel is hidden and
        // cleared, and true is returned.
        if (activeMode != null && activeMode.isOpened()) {
            activeMode.hide();
            activeMode = null;
            return true;
        }

        return super.isRefreshable();
    }

    /**
     * Opens the place finder with a grey marker. A non-null place is passed on as the first
     * location, and a null place leaves the finder waiting for input.
     */
    public void startPlaceMode(LatLng place) {
        if (null != activeMode) {
            activeMode.hide();
        }

        distanceButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        activeMode = new VehicleFinderSheet(rootView, mapView, selectionMarker, this);
        activeMode.show();
        activeMode.onMapReady(googleMap, selectionMarker, null);

        if (place != null) {
            activeMode.onLocationChanged(place);
        }

        setMarkerColor(false);
    }

    /**
     * An open PositionSheet is reused. A new one is created only when there is no panel, when the
     * panel is another kind, or when the panel is closed. In every case the panel then gets the
     * map and the given marker, or selectionMarker when marker is null.
     */
    public void startMarkerMode(final Marker marker) {
        if ( ((activeMode == null) || !(activeMode instanceof PositionSheet))
                || !activeMode.isOpened()) {
            if (activeMode != null) {
                activeMode.hide();
            }
            distanceButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            activeMode = new PositionSheet(rootView, mapView, this, this);
            activeMode.show();
        }

        if (marker != null) {
            activeMode.onMapReady(googleMap, marker, null);
        } else {
            activeMode.onMapReady(googleMap, selectionMarker, null);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // From here on googleMap is set, so toggleSatellite and the panels' map work take effect.
        this.googleMap = map;
        googleMap.setMapStyle(mapSettings.getMapStyleOptions());
        // The marker starts at markerLocation, which is 0/0 unless onActivityCreated restored a
        // saved point, and it gets the saved markerSetFlag.
        selectionMarker = googleMap.addMarker(new MarkerOptions()
                .position(markerLocation));
        setMarkerColor(false);
        selectionMarker.setVisible(markerSetFlag);
        // Starts the first cluster build. Its listener then does the one-time zoom and sets up the
        // info window again.
        onItemSelected(ItemKind.VEHICLES);

        // The built-in controls are turned off because addMapButtons supplies its own location,
        // layers and zoom buttons.
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (satellite) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        if (activeMode != null && activeMode.isOpened()) {
            // A panel reopened in onActivityCreated before the map existed receives the map and
            // draggable markers here.
            activeMode.onMapReady(googleMap, selectionMarker, touchWrapper.getDraggableMarkerList());

            if ((activeMode instanceof VirtualFenceEditor) || (activeMode instanceof VirtualFenceSheet)) {
                setMarkerColor(true);
            }
        }

        // setupInfoWindow compares against this exact snippet to tell the selection marker from
        // vehicle markers, whose snippet is the vehicle name.
        selectionMarker.setSnippet("SELECTION_MARKER_TITLE");
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng place) {
                selectionMarker.setPosition(place);
                selectionMarker.setVisible(true);

                // With a panel open, a map tap only moves the point. Otherwise the marker goes
                // grey, and marker mode starts only if DownloadingActivity.updateOnlineState
                // returns true; if not, the marker is hidden again.
                if (activeMode != null && activeMode.isOpened()) {
                    activeMode.onLocationChanged(place);
                } else {
                    selectionMarker.setTag(null);
                    setMarkerColor(false);

                    if (DownloadingActivity.updateOnlineState(getActivity())) {
                        startMarkerMode(selectionMarker);
                    } else {
                        selectionMarker.setVisible(false);
                    }
                }
            }
        });

        if (cameraPosition != null) {
            // moveCamera applies the restored camera right away, without animation.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Apply the restored camera position once more after a short delay
            try {
                // The delayed run reads the cameraPosition field, so it applies whatever value the
                // field holds one second later.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        googleMap.moveCamera(CameraUpdateFactory
                                .newCameraPosition(cameraPosition));
                    }
                }, 1000L);
            } catch (Exception e) {
            }
        }

        // Set here and again after each cluster build, because the cluster manager replaces the
        // adapter.
        setupInfoWindow();
    }

    /**
     * The adapter is used as a marker-tap handler. The selection marker opens marker mode unless
     * another kind of panel is open, and a vehicle marker opens that vehicle's screen.
     */
    private void setupInfoWindow() {
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @SuppressLint("InflateParams")
            @Override
            public View getInfoWindow(Marker marker) {
                // This callback always returns null; it only acts on the tap. Markers without a
                // snippet are ignored.
                if (marker.getSnippet() == null) {
                    return null;
                }
                if (marker.getSnippet().equals("SELECTION_MARKER_TITLE")) {
                    if (activeMode != null && activeMode.isOpened()
                            && !(activeMode instanceof PositionSheet)) {
                        // We are in some mode other than PositionSheet.
                        // In this case we want to stay in this mode.
                    } else {
                        // We are in no mode (popup closed) or in PositionSheet mode.
                        // We enter in PositionSheet mode for this and any future clicks on this marker.
                        startMarkerMode(marker);
                    }
                } else {
                    try {
                        // The first row whose vehicle_Name equals the snippet is used. No match
                        // gives an empty list, so get(0) throws IndexOutOfBoundsException, which
                        // is logged and ignored.
                        Vehicle vehicle = (Vehicle) SugarRecord.find(Vehicle.class, "vehicle_Name = ?",
                                marker.getSnippet()).get(0);
                        Bundle arg = new Bundle();
                        arg.putInt("VEHICLE_ID", vehicle.getVehicleId());
                        NavigationActivity.changeFragment(getActivity(), ScreenType.VEHICLE, arg);
                    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                        SentryLogcatAdapter.d(TAG,
                                "error in sql. Proably somebody clicked on marker that isn't vehicle");
                    }
                }

                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }


    /**
     * Each instance gets its own receiver. It only refreshes the distance and close buttons.
     */
    private final BroadcastReceiver networkReceiver;

    {
        // Created in an instance initializer, so the same receiver object exists before onResume
        // registers it and when onPause unregisters it.
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateLocationButtons();
            }
        };
    }

    /**
     * Offline, the distance button is hidden; online, it is shown unless a panel is open. The close
     * button shows exactly while a panel is open. Without the store there are no buttons.
     */
    private void updateLocationButtons() {
        if (distanceButton == null) return;
        // For example, online with no panel shows distance and hides close. Offline with a panel
        // open hides distance and shows close.
        boolean panelOpen = activeMode != null && activeMode.isOpened();
        if (NetworkUtils.isConnected(getActivity()) && !panelOpen) {
            distanceButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        } else {
            distanceButton.setVisibility(View.GONE);
            closeButton.setVisibility(panelOpen ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the zoom pair back to the offsets it had in addMapButtons. On a large screen that is
     * not nested, the buttons never moved, so they are left alone. Distance is shown again without
     * checking the network.
     */
    @Override
    public void onHidden(BottomSheetPanel sheet) {
        if (nestedMap || !MapUtils.isLargeScreen(getActivity())) {
            AnimationUtils.translateY(minusButton, verticalMargin);
            AnimationUtils.translateY(plusButton, verticalMargin + buttonSpacing);
        }

        distanceButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
    }

    /**
     * true picks the accent marker used by location panels. false picks the grey one used
     * everywhere else.
     */
    public void setMarkerColor(boolean virtualFenceMode) {
        // Does nothing before the map has made the marker, or when getActivity() returns null.
        if ((selectionMarker != null) && (getActivity() != null)) {
            selectionMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                    MapUtils.drawableResourceToBitmap(
                            virtualFenceMode ? R.drawable.map_marker_accent
                                    : R.drawable.map_marker_grey, getActivity())));
        }
    }

    /**
     * Moves the zoom pair by the panel's peek height plus their usual margins. For example, with
     * peek 300 px, verticalMargin 48 px and buttonSpacing 120 px, minus goes to 348 and plus to
     * 468.
     */
    @Override
    public void onShown(BottomSheetPanel sheet) {
        hasZoomedToVehicles = true;

        if (nestedMap || !MapUtils.isLargeScreen(getActivity())) {
            AnimationUtils.translateY(minusButton,
                    sheet.getPeekHeight() + verticalMargin);
            AnimationUtils.translateY(plusButton,
                    sheet.getPeekHeight() + verticalMargin + buttonSpacing);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Only the VEHICLES kind builds clusters. Each call starts a new task on the current map with
     * the same two listeners.
     */
    @Override
    public void onItemSelected(ItemKind itemKind) {
        if (itemKind == ItemKind.VEHICLES) {
            new VehicleClusterTask().execute(googleMap, getActivity(),
                    clusterClickListener, clustersBuiltListener);
        }
    }

    /**
     * Callback with no arguments. showLocation uses it to reload the location groups after a save.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Carries a location id. showLocation uses it to reload that single location after removal.
     */
    public interface IntCallback {
        void onResult(int locationId);
    }
}
