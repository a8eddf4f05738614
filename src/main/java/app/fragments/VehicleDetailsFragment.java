/*
 * Shows one vehicle on a Google map together with its breadcrumb trail for a chosen day, with an
 * optional time range on that day. The date and time pickers set selectedDate, startTime and
 * endTime and then call the subclass's reloadBreadcrumbs. Trail lists are drawn in one of two
 * ways: BreadcrumbLoadTask prepares the list in the background, then clears the map and redraws
 * it, while onItemSelected with VEHICLE appends pendingBreadcrumbs to the shared list and redraws
 * without clearing. drawBreadcrumbs feeds the cluster manager, the bounds builder, the start and
 * end markers and the route tile overlay. Every map clear sets those marker and helper fields back
 * to null so that they are rebuilt. A pull listener on the scroll view expands and collapses the
 * map container, and mapExpanded records which of the two states is current.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.model.CamStatus;
import com.brisazo.monarch.sugarModel.Breadcrumb;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Facility;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.brisazo.monarch.views.PullableNestedScrollView;
import com.brisazo.monarch.views.RelativeLayoutNestedInScrollView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.orm.SugarRecord;

import app.network.ApiClient;
import app.fleet.AnimationUtils;
import app.fleet.BreadcrumbTileProvider;
import app.fleet.BreadcrumbUtils;
import app.fleet.GridClusterer;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import app.fleet.ToastHelper;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mapstyle.MapStyle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class VehicleDetailsFragment extends BaseListFragment
        implements OnMapReadyCallback, ItemSelectionListener
{
    private static final String TAG = VehicleDetailsFragment.class.getName();

    /**
     * Day whose trail is shown. onCreateView sets it to the current time when it is null,
     * onActivityCreated restores it from saved state, and the date picker replaces it with
     * midnight of the picked day. MapUtils.isToday on this value decides between live behaviour
     * (vehicle marker, refresh button) and past-day behaviour (end marker, no refresh).
     */
    public Date selectedDate;
    /**
     * Optional range on selectedDate, set by the two chained time pickers and cleared when either
     * picker is cancelled. The label shows the range only when both startTime and endTime are
     * non-null, and both are passed to BreadcrumbUtils.prepareTrail.
     */
    public Date startTime;
    public Date endTime;
    @SuppressLint("SimpleDateFormat")
    protected final SimpleDateFormat fullDateFormat = new SimpleDateFormat("MM.dd.yyyy");
    /**
     * Loaded in onCreate from the VEHICLE_ID argument. Many drawing methods dereference it without
     * a null check, so they depend on onCreate having found the vehicle.
     */
    protected Vehicle vehicle;
    /**
     * Value of selectedDate just before the last date pick. onTimeDialogCancelled compares it with
     * the new date to decide whether a reload is needed.
     */
    protected Date previousDate;

    /**
     * Shared trail list. Because the field is final, synchronizing on it always locks the same
     * object, both in the background task and in onItemSelected.
     */
    public final ArrayList<Breadcrumb> breadcrumbs = new ArrayList<>();
    /**
     * Live points waiting to be merged. onItemSelected with VEHICLE appends them to breadcrumbs,
     * draws them and then empties this list.
     */
    public ArrayList<Breadcrumb> pendingBreadcrumbs = new ArrayList<>();

    /**
     * Built in onCreateView. Most view work dereferences it, so those methods must run after
     * onCreateView.
     */
    protected ViewRefs views;
    /**
     * Created lazily by drawBreadcrumbs once a map exists. It is set to null whenever the map is
     * cleared, so the next draw builds a fresh manager and renderer.
     */
    private ClusterManager<Breadcrumb> clusterManager;
    private TileOverlay routeOverlay;
    /**
     * Last item of the most recently drawn list. drawBreadcrumbs adds it back to the cluster
     * manager at the start of the next draw, and both onItemSelected and onPostExecute reset it to
     * null first.
     */
    private Breadcrumb selectedBreadcrumb;

    /**
     * Assigned only in onMapReady, and only when the vehicle has a non-zero latitude. While it is
     * null, the drawing, fitting and marker methods return early.
     */
    private GoogleMap mapController;
    /**
     * Built in onCreateView and applied to the map in onMapReady.
     */
    private MapStyle mapStyle;

    /**
     * The four marker fields are set to null after each map clear, because clear() removes the
     * markers from the map and the stale objects must not be reused.
     */
    private Marker startMarker;
    private Marker endMarker;
    private Marker vehicleMarker;
    private Marker lastBlipMarker;
    /**
     * Collects the non-zero-latitude points of drawn lists. fitMapToBreadcrumbs animates to these
     * bounds when the builder exists and otherwise falls back to the vehicle position.
     */
    private LatLngBounds.Builder boundsBuilder;

    /**
     * Hours in 24-hour form and minutes, used for the range part of the date label.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d MMM");

    private int headerOffset;
    /**
     * Written to saved state under BREADCRUMB_IN_SERVICE_COUNT.
     */
    protected int inServiceCount;
    /**
     * Collapsed height of the map container, measured on the first layout pass. It is both the
     * base that pull distances are added to and the target of every collapse.
     */
    private int mapHeight;
    /**
     * Height the map grows to when expanded; every pull is clamped to it.
     */
    private int expandedHeight;

    private ViewTreeObserver layoutObserver;
    /**
     * The cluster and blip icons are fragment fields, so the first renderer builds them and later
     * renderers reuse them.
     */
    private BitmapDescriptor clusterIcon;
    private BitmapDescriptor normalBlipIcon;

    /**
     * Set by showMapContent once mapView.onCreate has run. The lifecycle callbacks forward to
     * mapView only after that.
     */
    private boolean mapViewCreated = false;
    /**
     * True between an expanding release and the next collapse. onMapReady and isRefreshable read
     * it to restore or undo the expanded state.
     */
    private boolean mapExpanded = false;
    /**
     * Set by startRefresh and cleared by the load task and onItemSelected.
     */
    public boolean loadingBreadcrumbs = false;
    /**
     * Keeps the no-breadcrumbs snackbar to a single showing until a new date is picked or a
     * refresh starts. It is kept across recreation through SHOW_SNACKBAR.
     */
    private boolean snackbarShown = false;
    /**
     * Replaced by loadCameraStatus on a successful response.
     */
    private List<CamStatus> cameraStatuses = new ArrayList<>();
    /**
     * Held from onAttach until onDetach and used for toasts shown during creation and in
     * onMapReady.
     */
    private Context context;

    /**
     * Called after an end time is picked, after a cancel that changed the date, and when state is
     * restored.
     */
    protected abstract void reloadBreadcrumbs();
    /**
     * Called from onMapReady on every map delivery and from startRefresh.
     */
    protected abstract void refreshVehicleData();

    /**
     * For today, the live vehicle marker takes the place of the end marker. For a past day, the
     * end marker is shown at the last point, rotated to its heading, and the vehicle marker is
     * hidden.
     */
    private void drawEndMarker(Breadcrumb breadcrumb) {
        if (MapUtils.isToday(selectedDate)) {
            updateVehicleMarker(breadcrumb);

            if (endMarker != null) {
                endMarker.setVisible(false);
            }
        } else {
            if (vehicleMarker != null) {
                vehicleMarker.setVisible(false);
            }

            if (endMarker != null) {
                endMarker.setVisible(true);
            }

            Bitmap icon = null;

            // endMarker is built once and afterwards only moved. It is rebuilt after onPostExecute
            // or onMapReady set it back to null. If the drawable throws, or there is no map yet,
            // the method returns without an end marker.
            if (endMarker == null) {
                try {
                    Drawable drawable = getResources().getDrawable(R.drawable.map_blip_end);
                    if (drawable != null) {
                        icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(icon);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    return;
                }


                MarkerOptions markerOptions = new MarkerOptions()
                        .position(breadcrumb.getLatLng())
                        .icon(BitmapDescriptorFactory.fromBitmap(icon))
                        .anchor(0.5f, 0.5f);
                if (mapController != null) {
                    endMarker = mapController.addMarker(markerOptions);
                }
            }

            if (endMarker == null) return;
            endMarker.setPosition(breadcrumb.getLatLng());
            endMarker.setRotation(breadcrumb.getDir());
        }
    }

    /**
     * Renders a new bitmap from the drawable on every call, one per point, and returns null if
     * that throws. It uses mapController without a check; its only caller is reached through
     * onItemSelected, which requires mapController to be non-null.
     */
    private Marker createBlipMarker(Breadcrumb breadcrumb) {
        Bitmap icon = null;
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.map_blip_normal);
            if (drawable != null) {
                icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }


        MarkerOptions markerOptions = new MarkerOptions()
                .position(breadcrumb.getLatLng())
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .anchor(0.5f, 0.5f);
        Marker marker = mapController.addMarker(markerOptions);

        // Applies the point's heading as the marker rotation.
        marker.setPosition(breadcrumb.getLatLng());
        marker.setRotation(breadcrumb.getDir());
        return marker;
    }

    /**
     * The start marker is created once and never moved afterwards. Once it exists, later calls do
     * nothing, and it stays at the first position it was given until a map clear sets it back to
     * null.
     */
    private void drawStartMarker(Breadcrumb breadcrumb) {
        if (startMarker == null) {
            Bitmap icon = null;
            try {
                Drawable drawable = getResources().getDrawable(R.drawable.map_blip_start);
                if (drawable != null) {
                    icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(icon);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
            } catch(Exception e) {
                e.printStackTrace();
                return;
            }


            MarkerOptions markerOptions = new MarkerOptions()
                    .position(breadcrumb.getLatLng())
                    .icon(BitmapDescriptorFactory.fromBitmap(icon))
                    .anchor(0.5f, 0.5f);

            // Without a map, the method returns before the field is set, so the next call builds
            // the bitmap again and tries again.
            if (mapController == null) return;

            startMarker = mapController.addMarker(markerOptions);

            startMarker.setPosition(breadcrumb.getLatLng());
            startMarker.setRotation(breadcrumb.getDir());
        }
    }

    /**
     * Returns early until both mapController and getActivity() are available. A null breadcrumb
     * places the marker from the stored vehicle heading without animation. A non-null one uses the
     * breadcrumb direction and animates to it.
     */
    private void updateVehicleMarker(Breadcrumb breadcrumb) {
        FragmentActivity activity = getActivity();
        if (mapController == null || activity == null) {
            return;
        }

        // Created once, at the vehicle's stored position and with its own icon. Later calls only
        // rotate, re-anchor and move it.
        if (vehicleMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(vehicle.getPosition())
                    .title(vehicle.getVehicleName())
                    .icon(vehicle.getBitmapDescriptor(activity))
                    .anchor(0.5f, 0.5f);

            vehicleMarker = mapController.addMarker(markerOptions);
        }

        // The icon anchor is shifted along the heading direction
        if (breadcrumb == null) {
            // Worked numbers for the two values passed to setAnchor: heading 0 gives 0.5 and 0.0,
            // heading 90 gives 0.3 and 0.5, and heading 180 gives 0.5 and 1.0. The first value stays
            // within 0.3 to 0.7 and the second within 0 to 1.
            double anchorU = Math.sin((-vehicle.getWithHeading360() * Math.PI / 180)) * 0.2 + 0.5;
            double anchorV = -(Math.cos((-vehicle.getWithHeading360() * Math.PI / 180)) * 0.5 - 0.5);

            vehicleMarker.setRotation(vehicle.getWithHeading360());
            vehicleMarker.setAnchor((float)anchorU, (float)anchorV);
        } else {
            // Uses the same anchor formula as above, with the breadcrumb heading in place of the
            // stored vehicle heading.
            double anchorU = Math.sin((-breadcrumb.getDir() * Math.PI / 180)) * 0.2 + 0.5;
            double anchorV = -(Math.cos((-breadcrumb.getDir() * Math.PI / 180)) * 0.5 - 0.5);

            vehicleMarker.setRotation(breadcrumb.getDir());
            vehicleMarker.setAnchor((float)anchorU, (float)anchorV);
            animateVehicleMarker(new LatLng(breadcrumb.getLat(), breadcrumb.getLon()));
        }

        // A latitude of exactly 0 is treated as having no known position, so the marker is hidden.
        if (vehicle.getLat() != 0)
            vehicleMarker.setVisible(true);
        else
            vehicleMarker.setVisible(false);
    }

    /**
     * Sizes can only be read after layout, so they are taken in a one-shot global layout listener
     * that removes itself on its first pass. Without a scroll view nothing is registered. This
     * method runs from onCreateView, onActivityCreated and showMapContent, and each call registers
     * a new listener.
     */
    private void setupMapLayoutListener() {
        if (views.scrollView == null) return;

        layoutObserver = views.mapContainer.getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can fire after onDestroyView has left views null. It checks for
                // that before it unregisters itself.
                if (views != null) {
                    views.mapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    mapHeight = views.mapContainer.getMeasuredHeight();
                    expandedHeight = computeMaxMapHeight();

                    // Sets how far the scroll view may be pulled: the difference between expanded
                    // height and headerOffset.
                    views.scrollView.setMarginToExpand(expandedHeight - headerOffset);
                    views.scrollView.setOnPullListener(new PullableNestedScrollView.PullListener() {
                        @Override
                        public void onPull(float scrollY) {
                            // Example: with mapHeight 600 and a 300 px pull the container becomes
                            // 900 px. A 1000 px pull would give 1600, which is clamped to an
                            // expandedHeight of 1488.
                            int expandHeight = (int) (mapHeight + scrollY);
                            if (expandHeight > expandedHeight) {
                                expandHeight = expandedHeight;
                            }
                            views.mapContainer.getLayoutParams().height = expandHeight;
                            views.mapContainer.requestLayout();
                            // The layers button is hidden while the user drags; it fades back in
                            // only if the release expands the map.
                            AnimationUtils.fadeOut(views.layersButton, true);
                        }

                        @Override
                        public void onRelease(final boolean shouldExpand, final int scrollY) {
                            // The resize runs 100 ms after release. Until then, the scroll setting
                            // on the next line already reflects the decision.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final int expandHeight = mapHeight + scrollY;

                                    if (views == null) return;

                                    if (shouldExpand) {
                                        // Animates only when the pull stopped short of full
                                        // height; a pull that already hit the clamp needs no
                                        // animation.
                                        if (expandHeight < expandedHeight) {
                                            AnimationUtils.expand(views.mapContainer, views.mapContainer.getMeasuredHeight(), expandedHeight, false);
                                        }

                                        // Scrolls back to the top so that the expanded map is
                                        // fully in view.
                                        views.scrollView.smoothScrollTo(0, 0);

                                        if (mapController != null) {
                                            mapController.getUiSettings().setAllGesturesEnabled(true);
                                        }

                                        AnimationUtils.fadeIn(views.layersButton);

                                        mapExpanded = true;
                                    } else {
                                        // A refit is attached only when collapsing from the
                                        // expanded state, so the camera goes back to the trail
                                        // after the user has moved the map. A collapse from a
                                        // partial pull keeps the camera as it is.
                                        AnimationUtils.AnimationEndListener2 animationEndListener = mapExpanded ? new AnimationUtils.AnimationEndListener2() {
                                            @Override
                                            public void onAnimationEnd() {
                                                fitMapToBreadcrumbs();
                                            }
                                        } : null;

                                        AnimationUtils.collapse(views.mapContainer, views.mapContainer.getMeasuredHeight(), mapHeight, animationEndListener, false, 3.0f, false);

                                        if (mapController != null) {
                                            mapController.getUiSettings().setAllGesturesEnabled(false);
                                        }

                                        mapExpanded = false;
                                    }
                                }
                            }, 100);
                            // Runs immediately, not after the delay. The container stops scrolling
                            // when the release expands the map and scrolls again when it
                            // collapses.
                            views.mapContainer.setScrollEnabled(!shouldExpand);
                            Log.d(TAG, "shouldExpand " + shouldExpand);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens on the currently selected day, with today as the latest day that can be picked.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Saved so that cancelling the following time picker can tell whether the day
                // actually changed.
                previousDate = selectedDate;
                // GregorianCalendar with only year, month and day set gives midnight of the picked
                // day in the default time zone.
                selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                // A new day may have an empty trail again, so the snackbar may be shown once more.
                snackbarShown = false;
                try {
                    updateDateLabel();
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
                // Picking a date always starts the two-step range: start time first, then end
                // time.
                showTimePicker(true);
            }
        }, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Adds the list to the cluster manager and the bounds, places start and end (or vehicle)
     * markers, and replaces the route overlay. It does not clear the map; callers that need a
     * clean map clear it and reset the fields first.
     */
    private void drawBreadcrumbs(List<Breadcrumb> breadcrumbs) {
        if (getActivity() == null) {
            return;
        }

        // The cluster manager listens for camera idle, so it reclusters after each pan or zoom.
        // GridClusterer is used to group the points.
        if (clusterManager == null && mapController != null) {
            clusterManager = new ClusterManager<>(getActivity(), mapController);
            clusterManager.setRenderer(new BreadcrumbClusterRenderer(getActivity(), mapController, clusterManager));
            clusterManager.setAlgorithm(new GridClusterer<Breadcrumb>());
            mapController.setOnCameraIdleListener(clusterManager);
        }

        // The builder exists only once a non-empty list has been drawn. With an empty list the
        // loop below does not run, so include is never called on a null builder.
        if (MapUtils.isNotEmptyCollection(breadcrumbs) && boundsBuilder == null) {
            boundsBuilder = new LatLngBounds.Builder();
        }

        // Points with latitude 0 are left out of the bounds, so they do not pull the camera
        // towards the origin.
        for (Breadcrumb breadcrumb : breadcrumbs) {
            if (breadcrumb.getLat() != 0){
                boundsBuilder.include(breadcrumb.getLatLng());
            }
        }

        // The last point of the previous draw is put back into the cluster set, because the loop
        // below always leaves out the final item.
        if (selectedBreadcrumb != null) {
            clusterManager.addItem(selectedBreadcrumb);
        }

        // Stops before the last item, which is shown by the end or vehicle marker instead. Points
        // at exactly the vehicle's coordinates are also skipped so that they do not sit under the
        // vehicle marker.
        for (int i = 0; i < breadcrumbs.size() - 1; i++) {
            Breadcrumb breadcrumb = breadcrumbs.get(i);
            if (breadcrumb.getLat() != 0){
                if (clusterManager != null && (breadcrumb.getLon() != vehicle.getLon() || breadcrumb.getLat() != vehicle.getLat())) {
                    clusterManager.addItem(breadcrumb);
                }
            }
        }

        // A start marker is drawn only with two or more points; a single point gets only the end
        // or vehicle marker. An empty list still places the vehicle marker from its stored data.
        if (MapUtils.isNotEmptyCollection(breadcrumbs)) {
            if (breadcrumbs.size() > 1) {
                drawStartMarker(breadcrumbs.get(0));
            }
            drawEndMarker(breadcrumbs.get(breadcrumbs.size() - 1));
        } else {
            updateVehicleMarker(null);
        }

        // Each call builds a new routeOverlay from the full list. The previous one is handed to
        // remove() and dropped first, so the field only ever holds the newest.
        if (routeOverlay != null) {
            routeOverlay.remove();
            routeOverlay = null;
        }

        if (mapController != null) {
            // The tile provider receives the whole list, including the last point and points with
            // latitude 0.
            routeOverlay = mapController.addTileOverlay(new TileOverlayOptions().tileProvider(new BreadcrumbTileProvider(getActivity(), breadcrumbs)));
        }

        if (!MapUtils.isEmptyCollection(breadcrumbs)) {
            // Remembers the final point so that the next draw can add it back to the cluster set.
            selectedBreadcrumb = breadcrumbs.get(breadcrumbs.size() - 1);
        } else {
            selectedBreadcrumb = null;
        }
    }
    /**
     * The last item of the list gets no blip. A blip placed exactly on the vehicle marker is
     * hidden. Only the most recent blip stays in lastBlipMarker for onDestroy to release.
     */
    private void drawBreadcrumbMarkers(ArrayList<Breadcrumb> breadcrumbs) {
        for (int i = 0; i < breadcrumbs.size() - 1; i++) {
            Breadcrumb breadcrumb = breadcrumbs.get(i);

            lastBlipMarker = createBlipMarker(breadcrumb);
            if (lastBlipMarker != null && vehicleMarker != null) {
                if ((lastBlipMarker.getPosition()).equals(vehicleMarker.getPosition())) {
                    lastBlipMarker.setVisible(false);
                }
            }
        }

        // Triggers rendering of every item added to the cluster manager, including those added by
        // drawBreadcrumbs.
        clusterManager.cluster();
    }

    /**
     * With collected bounds, it animates to them using the vehicle position. With no bounds on
     * today, it centres on the vehicle. With no bounds on a past day, the camera is left where it
     * is.
     */
    private void fitMapToBreadcrumbs() {
        if (mapController == null) {
            return;
        }

        if (boundsBuilder != null) {
            MapUtils.animateToBoundsDefaultZoom(mapController, boundsBuilder, vehicle.getPosition());
        } else if (MapUtils.isToday(selectedDate)) {
            MapUtils.moveCameraDefaultZoom(mapController, vehicle.getPosition());
        }
    }

    /**
     * Height used when the map is expanded: display height minus twice the sum of
     * toolbar_reserved_height and activity_vertical_margin. For example, a 1920 px display with
     * 168 px and 48 px gives 1920 - 2 * 216 = 1488. If getActivity() is null, the
     * NullPointerException is logged and the result is 0.
     */
    private int computeMaxMapHeight() {
        Point size = new Point();
        float reservedHeight = 0;

        try {
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);

            reservedHeight = getActivity().getResources().getDimension(R.dimen.toolbar_reserved_height)
                    + getActivity().getResources().getDimension(R.dimen.activity_vertical_margin);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // The reserved height is subtracted twice, which leaves room above and below the expanded
        // map.
        return (int) (size.y - 2 * reservedHeight);
    }

    /**
     * Cancelling either time picker drops any range, so the full day is used next time. The trail
     * is reloaded only when the picked day differs from the previous one; cancelling on the same
     * day keeps what is drawn, and a null previousDate also returns.
     */
    private void onTimeDialogCancelled(DialogInterface dialog) {
        endTime = null;
        startTime = null;

        if (previousDate == null || previousDate.equals(selectedDate)) {
            return;
        }

        reloadBreadcrumbs();
    }

    /**
     * Prepares the trail on a background thread and draws it on the main thread in onPostExecute.
     */
    private class BreadcrumbLoadTask extends AsyncTask<List<Breadcrumb>, Void, List<Breadcrumb>> {
        @Override
        protected List<Breadcrumb> doInBackground(List<Breadcrumb>... breadcrumbs) {
            // Only the first argument is used. From onItemSelected this is the shared breadcrumbs
            // list itself, not a copy.
            List<Breadcrumb> trail = breadcrumbs[0];

            if (trail != null) {
                // Locks the shared list while it is trimmed to startTime and endTime, the same
                // lock that onItemSelected and onPostExecute take.
                synchronized (VehicleDetailsFragment.this.breadcrumbs) {
                    BreadcrumbUtils.prepareTrail(trail, startTime, endTime);
                }
                Log.d(TAG, "Drawning " + trail.size() + " breadcrumbs");
            } else {
                trail = new ArrayList<>();
            }

            // The flag is cleared on the background thread, before onPostExecute runs, so a new
            // refresh can start while this result is still being drawn.
            loadingBreadcrumbs = false;
            return trail;
        }

        @Override
        protected void onPostExecute(List<Breadcrumb> breadcrumbs) {
            selectedBreadcrumb = null;
            // An empty result leaves the current drawing untouched. A message is shown only for
            // past days, since an empty live day is normal.
            if (MapUtils.isEmptyCollection(breadcrumbs)) {
                if (!MapUtils.isToday(selectedDate)) {
                    NavigationActivity activity = getDownloadingActivity();
                    if (activity != null) {
                        activity.showMessage(R.string.breadcrumb_is_empty);
                    }
                }
                return;
            }
            // clear() removes every marker and overlay from the map, which is why the fields below
            // are set back to null so that drawBreadcrumbs rebuilds them.
            if (mapController != null) {
                mapController.clear();
            }

            startMarker = null;
            endMarker = null;
            vehicleMarker = null;
            clusterManager = null;
            boundsBuilder = null;

            synchronized (VehicleDetailsFragment.this.breadcrumbs) {
                drawBreadcrumbs(breadcrumbs);
            }
            // clusterManager stays null when the map is not ready, and fitting and labelling are
            // then skipped.
            if (clusterManager == null) return;

            // removeItem is called only with more than one breadcrumb and a non-empty cluster
            // collection. Any failure there is logged rather than thrown.
            if (breadcrumbs.size() > 1 && !clusterManager.getAlgorithm().getItems().isEmpty()) {
                try {
                    // The first point already has the start marker, so it is removed from the
                    // cluster set to avoid a duplicate blip.
                    clusterManager.removeItem(breadcrumbs.get(0));
                } catch (Exception e){
                    SentryLogcatAdapter.d(TAG, "Bug with not really empty list");
                }
            }

            fitMapToBreadcrumbs();
            updateDateLabel();
        }
    }

    /**
     * Both dialogs open at the current clock time in 12-hour mode. A start pick chains to the end
     * picker, and an end pick triggers the reload.
     */
    private void showTimePicker(boolean beginTime) {
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                if (beginTime) {
                    // Copies selectedDate so that the time keeps its day. Hours and minutes are
                    // then replaced through the deprecated Date setters.
                    startTime = new Date(selectedDate.getTime());
                    startTime.setHours(hour);
                    startTime.setMinutes(minute);
                } else {
                    endTime = new Date(selectedDate.getTime());
                    endTime.setHours(hour);
                    endTime.setMinutes(minute);
                }
                if(beginTime) {
                    showTimePicker(false);
                } else {
                    // Shows a fixed "DRAWING" toast before asking the subclass to reload.
                    ToastHelper.showText(getActivity(), "DRAWING");
                    reloadBreadcrumbs();
                }
            }
        }, hour, minute, false);

        // Pressing back or tapping outside either dialog goes to onTimeDialogCancelled.
        timePickerDialog.setOnCancelListener(dialog -> onTimeDialogCancelled(dialog));
        timePickerDialog.show();
    }

    /**
     * Starts the MapView lifecycle by hand (onCreate, async map request, onResume). Setting
     * mapViewCreated afterwards lets later lifecycle callbacks forward to mapView.
     */
    protected void showMapContent() {
        views.calendarButton.setVisibility(View.VISIBLE);
        views.refreshButton.setVisibility(View.VISIBLE);
        views.mapView.setVisibility(View.VISIBLE);
        views.mapView.onCreate(null);
        views.mapView.getMapAsync(this);
        views.mapView.onResume();

        if (vehicle != null) {
            // Returns early here if onMapReady has not yet created the vehicle marker.
            animateVehicleMarker(new LatLng(vehicle.getLat(), vehicle.getLon()));
        }

        mapViewCreated = true;

        updateDateLabel();
        setupMapLayoutListener();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (vehicle != null) {
            if (vehicle.getLat() != 0) {
                // The map is kept only for a vehicle with a known latitude; otherwise
                // mapController stays null and drawing is skipped.
                mapController = map;

                mapController.setMapStyle(mapStyle.getMapStyleOptions());
                // Clears whatever a previous map delivery drew. The fields are reset because their
                // markers no longer exist on the map.
                mapController.clear();

                startMarker = null;
                endMarker = null;
                vehicleMarker = null;
                clusterManager = null;
                boundsBuilder = null;
                // Places the vehicle marker from the stored heading, without animation.
                updateVehicleMarker(null);

                mapController.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Log.i(TAG, "onMarkerClick: " + marker.getSnippet());
                        return false;
                    }
                });

                // In the collapsed state the map ignores gestures so that drags scroll the page;
                // expanding turns them back on.
                mapController.getUiSettings().setAllGesturesEnabled(false);
                mapController.getUiSettings().setMapToolbarEnabled(false);
                mapController.getUiSettings().setZoomControlsEnabled(false);
                mapController.getUiSettings().setRotateGesturesEnabled(false);
                mapController.getUiSettings().setMyLocationButtonEnabled(false);
                mapController.getUiSettings().setCompassEnabled(false);
                // Starts at zoom 15 centred on the vehicle. A later fit to the trail may move the
                // camera.
                mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(vehicle.getLatLng(), 15.0f));
                mapController.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                views.layersButton.findViewById(R.id.layers_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggle between map types 1 and 2
                        mapController.setMapType(mapController.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                    }
                });
                views.plusButton.findViewById(R.id.plus_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MapUtils.zoomIn(mapController);
                    }
                });
                views.minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MapUtils.zoomOut(mapController);
                    }
                });
                views.locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fitMapToBreadcrumbs();
                    }
                });
            }
            // The container is revealed only while attached to an activity.
            if (getActivity() != null) {

                views.mapContainer.setVisibility(View.VISIBLE);
                views.mapContainer.setAlpha(1f);
            }
        } else {
            // Without a vehicle there is nothing to show, so the user is taken back.
            ToastHelper.showToastInContext(context, R.string.vehicle_is_empty);
            navigateBack();
        }

        // Enables all gestures when the map is expanded, matching what onRelease sets on expand.
        if (mapExpanded && map != null) {
            map.getUiSettings().setAllGesturesEnabled(true);
        }

        // Asks the subclass for fresh vehicle data on every map delivery, whether or not the
        // vehicle has a position.
        refreshVehicleData();

        // A trail that was loaded before the map was ready is drawn now through the BREADCRUMB
        // path.
        if (MapUtils.isNotEmptyCollection(breadcrumbs)) {
            onItemSelected(ItemSelectionListener.ItemKind.BREADCRUMB);
        }
    }

    /**
     * Returns early until onMapReady has produced both the map and the vehicle marker.
     */
    protected void animateVehicleMarker(final LatLng position) {
        if (vehicleMarker == null || mapController == null) {
            return;
        }

        // A zero longitude, or any day other than today, hides the marker and skips the
        // animation.
        if (position.longitude == 0 || !MapUtils.isToday(selectedDate)) {
            vehicleMarker.setVisible(false);
            return;
        }

        vehicleMarker.setVisible(true);

        // Uptime is used for elapsed time, so wall-clock changes do not affect the animation.
        final long start = SystemClock.uptimeMillis();
        final Handler handler = new Handler();
        // The start position is taken from the marker at call time, so a new call during an
        // animation starts from wherever the marker currently is.
        final Marker marker = vehicleMarker;
        final LatLng startPosition = marker.getPosition();
        final LatLng delta = new LatLng(position.latitude - startPosition.latitude,
                position.longitude - startPosition.longitude);

        // Moves the marker linearly to the new position over 500 ms
        handler.post(new Runnable() {
            long elapsed;
            double t;

            @Override
            public void run() {
                // Ends the frame loop once onDestroy has cleared vehicleMarker.
                if (vehicleMarker == null) return;

                elapsed = SystemClock.uptimeMillis() - start;
                // Example: at 250 ms t is 0.5 and the marker sits halfway. Frames are posted every
                // 16 ms, about 31 frames, and the first frame with t of 1.0 or more snaps to the
                // exact target.
                t = elapsed / 500.0;

                LatLng newPosition = new LatLng(
                        startPosition.latitude + delta.latitude * t,
                        startPosition.longitude + delta.longitude * t);

                if (t < 1.0) {
                    vehicleMarker.setPosition(newPosition);
                    handler.postDelayed(this, 16);
                } else {
                    vehicleMarker.setPosition(position);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts shown before the view exists.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A VEHICLE_ID argument is required. If the bundle or the vehicle is missing, the user
        // gets a toast and is navigated back.
        Bundle arguments = getArguments();
        if (arguments != null) {
            vehicle = DAO.getVehicleById(arguments.getInt("VEHICLE_ID"));
            if (vehicle == null) {
                ToastHelper.showToastInContext(context, R.string.vehicle_is_empty);
                navigateBack();
            }
        } else {
            ToastHelper.showToastInContext(context, R.string.bundle_is_empty);
            navigateBack();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // These keys are written in onSaveInstanceState. The trail is reloaded only when state
            // is being restored.
            selectedDate = (Date) savedInstanceState.getSerializable("BREADCRUMB_DATE");
            snackbarShown = savedInstanceState.getBoolean("SHOW_SNACKBAR", false);

            reloadBreadcrumbs();
        }

        // Registers a further one-shot listener, which measures again after the restored layout.
        setupMapLayoutListener();
        updateDateLabel();

        views.mapContainer.setVisibility(View.VISIBLE);
        views.mapContainer.setAlpha(1f);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_vehicle_details, container, false);
        // ViewRefs reads resources through getActivity(), which is available at this point.
        views = new ViewRefs(view);

        // The default is the current moment, so the first view shows today.
        if (selectedDate == null) {
            selectedDate = new Date();
        }

        updateDateLabel();
        setupMapLayoutListener();
        views.calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        views.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the reload, then offers the snackbar if fewer than two points are loaded.
                startRefresh();
                showNoBreadcrumbsSnackbar();
            }
        });

        mapStyle = MapUtils.buildMapStyle(getActivity());

        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Forwarded only after showMapContent has called mapView.onCreate.
        if (views != null && views.mapView != null) {
            if (mapViewCreated) {
                views.mapView.onLowMemory();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded only once showMapContent has started the map, matching onPause.
        if (views != null && views.mapView != null) {
            if (mapViewCreated) {
                views.mapView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the map only if showMapContent has started it.
        if (views != null && views.mapView != null) {
            if (mapViewCreated) {
                views.mapView.onPause();
            }
        }

        // The downloading activity's pending breadcrumbs are cleared every time this runs.
        getDownloadingActivity().breadcrumbs.clear();
    }

    /**
     * Markers and the cluster manager are released before super.onDestroy and the mapView call. The
     * fields are nulled so that running animations stop at their null check.
     */
    @Override
    public void onDestroy() {
        if (vehicleMarker != null) {
            vehicleMarker.remove();
            vehicleMarker = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
        if (lastBlipMarker != null) {
            lastBlipMarker.remove();
            lastBlipMarker = null;
        }
        boundsBuilder = null;
        if (clusterManager != null) {
            clusterManager.clearItems();
            clusterManager = null;
        }

        // The map view is destroyed last, after the fragment's own teardown.
        super.onDestroy();

        if (views != null && views.mapView != null) {
            if (mapViewCreated) {
                // Only a map view that showMapContent created is destroyed.
                views.mapView.onDestroy();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // context is held only between onAttach and onDetach, so a toast after that point receives
        // null.
        context = null;
    }

    /**
     * Sets the static tablet-mode flag before triggering a back press on the activity.
     */
    protected void navigateBack() {
        NavigationActivity.isTabletMode = true;
        getActivity().onBackPressed();
    }

    /**
     * When the map is expanded, it collapses it, disables gestures, refits the camera after the
     * animation and returns true. Otherwise it returns false and changes nothing.
     */
    @Override
    public boolean isRefreshable() {
        if (mapExpanded) {
            AnimationUtils.collapse(views.mapContainer, views.mapContainer.getMeasuredHeight(), mapHeight, new AnimationUtils.AnimationEndListener2() {
                @Override
                public void onAnimationEnd() {
                    fitMapToBreadcrumbs();
                }
            }, false, 3.0f, false);

            if (mapController != null) {
                mapController.getUiSettings().setAllGesturesEnabled(false);
            }

            mapExpanded = false;

            return true;
        }
        return false;
    }

    /**
     * BREADCRUMB redraws the full list through the background task. VEHICLE merges live points
     * into the list and draws them directly.
     */
    @Override
    public void onItemSelected(ItemSelectionListener.ItemKind kind) {
        try {
            // Cleared first, so a redraw does not re-add a point from an older list to the cluster
            // set.
            selectedBreadcrumb = null;

            if (kind == ItemSelectionListener.ItemKind.BREADCRUMB && MapUtils.isNotEmptyCollection(breadcrumbs)) {
                // Runs the task on the shared list itself, so the list is prepared in place under
                // its lock.
                new BreadcrumbLoadTask().execute(new List[]{breadcrumbs});
            }

            // Merging needs pending points, a downloading activity and a ready map; otherwise the
            // pending points stay queued.
            if (kind == ItemSelectionListener.ItemKind.VEHICLE && MapUtils.isNotEmptyCollection(pendingBreadcrumbs)
                    && getDownloadingActivity() != null && mapController != null) {
                synchronized (breadcrumbs) {
                    // The pending points are appended to the end of the trail.
                    breadcrumbs.addAll(pendingBreadcrumbs);
                }

                if (MapUtils.isNotEmptyCollection(breadcrumbs)) {
                    synchronized (breadcrumbs) {
                        // The merged list is trimmed to the current range and drawn under one
                        // lock, so the background task cannot change it in between.
                        BreadcrumbUtils.prepareTrail(breadcrumbs, startTime, endTime);
                        drawBreadcrumbs(breadcrumbs);
                    }

                    // Blips are drawn for the new points only, except the newest, which the
                    // vehicle marker covers.
                    drawBreadcrumbMarkers(pendingBreadcrumbs);
                    // Moves the vehicle marker to the newest point of the merged trail.
                    animateVehicleMarker(breadcrumbs.get(breadcrumbs.size() - 1).getLatLng());
                    pendingBreadcrumbs.clear();
                }
            }

            // Cleared on every path, even when nothing was drawn, so startRefresh can run again.
            loadingBreadcrumbs = false;

            if (views != null && views.progressBar != null) {
                setProgressVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders groups of two or more points with the shared cluster icon and single points with the
     * blip icon; the snippet shows speed and the rotation shows heading.
     */
    private class BreadcrumbClusterRenderer extends DefaultClusterRenderer<Breadcrumb> implements Serializable {

        BreadcrumbClusterRenderer(Context context, GoogleMap googleMap, ClusterManager<Breadcrumb> clusterManager) {
            super(context, googleMap, clusterManager);

            // Built only if not already present, so the bitmap drawing happens once per fragment
            // instance.
            if (clusterIcon == null) {
                Drawable drawable = getResources().getDrawable(R.drawable.map_blip_cluster);
                if (drawable != null) {
                    Bitmap clusterIconBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(clusterIconBitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    clusterIcon = BitmapDescriptorFactory.fromBitmap(clusterIconBitmap);
                    // The bitmap is recycled once the descriptor has been made from it.
                    clusterIconBitmap.recycle();
                }
            }

            if (normalBlipIcon == null) {
                Drawable drawable = getResources().getDrawable(R.drawable.map_blip_normal);
                if (drawable != null) {
                    Bitmap blipIconBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(blipIconBitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    normalBlipIcon = BitmapDescriptorFactory.fromBitmap(blipIconBitmap);
                    blipIconBitmap.recycle();
                }
            }
        }

        @Override
        protected BitmapDescriptor getDescriptorForCluster(Cluster<Breadcrumb> cluster) {
            return clusterIcon;
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<Breadcrumb> cluster) {
            // Two or more points form a cluster; a single point is drawn as its own blip.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Breadcrumb> cluster, MarkerOptions markerOptions) {
            try {
                // Example: three points with speeds 40, 42 and 45 give the snippet "40kmph 42kmph
                // 45kmph " with a trailing space.
                String speedStrings = new String();
                for (Breadcrumb breadcrumb: cluster.getItems()) {
                    speedStrings += breadcrumb.getSpeed() + "kmph ";
                }

                markerOptions.icon(clusterIcon)
                        .snippet(speedStrings)
                        .rotation(MapUtils.averageHeading(cluster.getItems()))
                        .anchor(0.5f, 0.5f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onBeforeClusterItemRendered(Breadcrumb breadcrumb, MarkerOptions markerOptions) {
            try {
                // A single point shows its own speed and heading on the blip icon.
                markerOptions.icon(normalBlipIcon)
                        .snippet(breadcrumb.getSpeed() + "kmph")
                        .rotation(breadcrumb.getDir())
                        .anchor(0.5f, 0.5f);
            } catch (Exception e) {
                // When building the options fails, super.onBeforeClusterItemRendered is skipped.
                e.printStackTrace();
                return;
            }
            super.onBeforeClusterItemRendered(breadcrumb, markerOptions);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Map state is saved only if showMapContent created the map.
        super.onSaveInstanceState(outState);

        if (views != null && views.mapView != null) {
            if (mapViewCreated) {
                views.mapView.onSaveInstanceState(outState);
            }
        }

        // Refreshes the label on the UI thread; this has no effect on the saved values.
        updateDateLabel();

        // Read back in onActivityCreated.
        outState.putBoolean("SHOW_SNACKBAR", snackbarShown);
        outState.putSerializable("BREADCRUMB_DATE", selectedDate);
        // In-service count is saved alongside the restored keys.
        outState.putInt("BREADCRUMB_IN_SERVICE_COUNT", inServiceCount);
    }

    /**
     * Posts only when getActivity() is non-null, so a detached fragment leaves the bar as it is.
     */
    protected void setProgressVisibility(final int visibility) {
        if (getActivity() != null) {
            // Posted to the UI thread, so background code such as the load task can call this
            // method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (views.progressBar != null) {
                        views.progressBar.setVisibility(visibility);
                    }
                }
            });
        }
    }
    /**
     * Builds text such as "<breadcrumb string>, <day> <month>, 08:00-17:30"; the time part appears
     * only when both times are set. The refresh button is shown only for today.
     */
    @SuppressLint("SetTextI18n")
    protected void updateDateLabel() {
        if (getActivity() == null) {
            return;
        }
        // Runs on the UI thread, so onSaveInstanceState and the load task can call it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String timeRange = "";
                if(startTime != null && endTime != null) timeRange = ", " + timeFormat.format(startTime) + "-" + timeFormat.format(endTime);
                views.dateLabel.setText(getString(R.string.breadcrumb) + ", " + dayMonthFormat.format(selectedDate) + timeRange);
                if (MapUtils.isToday(selectedDate)) {
                    views.refreshButton.setVisibility(View.VISIBLE);
                } else {
                    views.refreshButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * cameraStatuses is replaced only when the response is successful with a non-null body. A
     * failure only logs and keeps the previous list. A null vehicle makes no call.
     */
    protected void loadCameraStatus(Vehicle v) {
        if ( v != null) {
            // The request is asynchronous, and the list is replaced later, when the response
            // arrives.
            ApiClient.getMonarchApi().getCameras(v.getVehicleId(), MonarchApplication.getAccessToken()).enqueue(new Callback<List<CamStatus>>() {
                @Override
                public void onResponse(Call<List<CamStatus>> apiCall, Response<List<CamStatus>> apiResponse) {
                    if (apiResponse.isSuccessful()) {
                        if (apiResponse.body() != null) {
                            cameraStatuses = apiResponse.body();
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<CamStatus>> apiCall, Throwable t) {
                    SentryLogcatAdapter.d(TAG, "getCamerasStatus " + t.getMessage());
                }
            });
        }
    }
    /**
     * Returns the vehicle's own facility id unless it is null, "0" or empty. Otherwise it looks up
     * a Facility by the vehicle's facility name and the current user name, and returns the first
     * match's id as a string, or null if there is none or no vehicle.
     */
    public String resolveFacilityId() {
        if (vehicle == null) {
            return null;
        }
        if (vehicle.getFacilityId() != null && !vehicle.getFacilityId().equals("0") && !vehicle.getFacilityId().isEmpty()) {
            return vehicle.getFacilityId();
        }
        // The name and owner values are passed as query arguments bound to the two placeholders.
        List<Facility> facilities = SugarRecord.find(Facility.class, "name = ? AND owner = ?", vehicle.getFacility(), AccountAuthenticator.getCurrentUserName());
        if (!MapUtils.isEmptyCollection(facilities)) {
            return Integer.toString(facilities.get(0).facilityId);
        }

        return null;
    }

    protected void showNoBreadcrumbsSnackbar() {
        // Offered when fewer than two points are loaded, since a single point draws no route.
        if (!snackbarShown && (MapUtils.isEmptyCollection(breadcrumbs) || breadcrumbs.size() < 2)) {
            // Posted to the main looper so that the snackbar is built on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Marked as shown even when there is no view to attach the snackbar to.
                    snackbarShown = true;

                    if (getView() != null) {
                        Snackbar.make(getView(), R.string.no_breadcrumbs_found, Snackbar.LENGTH_LONG)
                                .setAction(R.string.change_date, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The action reopens the date picker while the fragment is
                                        // still attached.
                                        if (getActivity() != null) {
                                            showDatePicker();
                                        }
                                    }
                                }).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();
                    }
                }
            };
            mainHandler.post(runnable);
        }
    }

    /**
     * Ignores new requests while a load is marked in progress; the load task or onItemSelected
     * clears that mark.
     */
    private void startRefresh() {
        if (loadingBreadcrumbs) {
            return;
        }

        loadingBreadcrumbs = true;

        setProgressVisibility(View.VISIBLE);
        // Spins the refresh button one full turn over 300 ms as feedback.
        views.refreshButton.animate().setDuration(300).setInterpolator(new DecelerateInterpolator()).rotationBy(360);

        // Drops any existing loader with the breadcrumb freshener id before the subclass refreshes
        // the data.
        getLoaderManager().destroyLoader(DownloadingLoader.BREADCRUMB_FRESHENER_LOADER);

        refreshVehicleData();

        // A fresh load may come back empty again, so the snackbar may be shown once more.
        snackbarShown = false;
    }


    /**
     * Layout params are replaced in code, so the margins set here override the layout file. Must
     * be built while getActivity() is non-null.
     */
    protected class ViewRefs {
        private final MapView mapView;
        private final View calendarButton;
        private final PullableNestedScrollView scrollView;
        private final RelativeLayoutNestedInScrollView mapContainer;
        private final TextView dateLabel;
        private final ProgressBar progressBar;
        private final View layersButton;
        private final View locationButton;
        private final View refreshButton;
        private final View plusButton;
        private final View minusButton;

        ViewRefs(View root) {
            mapView = (MapView) root.findViewById(R.id.map);
            calendarButton = root.findViewById(R.id.calendar_button);
            scrollView = (PullableNestedScrollView) root.findViewById(R.id.scroll_view);
            mapContainer = (RelativeLayoutNestedInScrollView) root.findViewById(R.id.map_border);
            dateLabel = (TextView) root.findViewById(R.id.breadcrumb_date);
            progressBar = (ProgressBar) root.findViewById(R.id.breadcrumb_progress_bar);
            layersButton = root.findViewById(R.id.layers_button);
            locationButton = root.findViewById(R.id.location_button_on_vehicle_fragment);
            refreshButton = root.findViewById(R.id.refresh_button);
            plusButton = root.findViewById(R.id.plus_button);
            minusButton = root.findViewById(R.id.minus_button);

            // Both the determinate and the indeterminate drawables are tinted white.
            progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            int margin = (int) getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin);

            int verticalMargin = (int) getActivity().getResources().getDimension(R.dimen.activity_vertical_margin);
            // 40 dp converted to pixels for the current screen; this sets the vertical gap between
            // stacked buttons.
            int buttonSpacing = MapUtils.dpToPx(getActivity(), 40);

            // Layers button
            RelativeLayout.LayoutParams layersButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The layers button sits buttonSpacing plus verticalMargin from the top of the
            // container.
            layersButtonLayoutParams.setMargins(margin, buttonSpacing + verticalMargin, margin, verticalMargin);
            layersButton.setLayoutParams(layersButtonLayoutParams);
            // It starts hidden and transparent and appears only through fadeIn when the map
            // expands.
            layersButton.setVisibility(View.GONE);
            layersButton.setAlpha(0f);

            // Plus button
            RelativeLayout.LayoutParams plusButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            plusButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            plusButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Minus sits verticalMargin above the bottom and plus sits buttonSpacing +
            // verticalMargin, which puts plus 40 dp higher. For example, with a 16 dp margin minus
            // is 16 dp from the bottom and plus is 56 dp.
            plusButtonLayoutParams.setMargins(margin, 0, margin, buttonSpacing + verticalMargin);
            plusButton.setLayoutParams(plusButtonLayoutParams);

            // Minus button
            RelativeLayout.LayoutParams minusButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            minusButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            minusButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            minusButtonLayoutParams.setMargins(margin, 0, margin, verticalMargin);
            minusButton.setLayoutParams(minusButtonLayoutParams);
        }
    }
}
