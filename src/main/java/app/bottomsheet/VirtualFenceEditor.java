/*
 * Drives a bottom sheet that edits one location's fence on a Google map, either as a circle with a
 * radius or as a polygon of points. Form fields, the radius slider, the draggable radius handle
 * and map taps all write into the shared location object, and redrawFence turns that object into a
 * circle overlay or a PolygonEditor shape. The save section expands only after a change, once
 * groups are loaded and the user has edit access. Saving validates the fields, may first create a
 * group, then posts the location to the server and moves on according to postSaveTarget.
 * onMapReady runs from the constructor, while views exists only after createViewState, so the
 * drawing code and the field code rely on that order.
 */
package app.bottomsheet;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.sugarModel.GroupLocation;
import com.brisazo.monarch.sugarModel.SingleLocation;
import com.brisazo.monarch.views.SettingsEditText;
import com.brisazo.monarch.views.SettingsLineCompound;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import app.fragments.BigMapFragment;
import app.fleet.AnimationUtils;
import app.fleet.DraggableMarker;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;
import app.fleet.PolygonEditor;
import app.fleet.ScreenType;
import app.fleet.ToastHelper;

import app.network.ApiClient;
import app.network.NetworkUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementacja Edit sheeta wirtualnych granic.
 */
@SuppressWarnings("FieldCanBeLocal")
public class VirtualFenceEditor extends BottomSheetPanel {

    /**
     * Prefix for the bundle key under which the expanded state of the save section is stored and
     * restored.
     */
    private static final String TAG = VirtualFenceEditor.class.getName();

    /**
     * The location being edited, shared by all handlers; bindLocation and reloadLocation replace
     * the object, so references kept elsewhere can go stale.
     */
    SingleLocation location;
    /**
     * Exists only while a polygon is drawn; drawFence clears and nulls it, and drawPolygon creates
     * it on demand.
     */
    private PolygonEditor polygonEditor;

    /**
     * List handed in through onMapReady; the radius handle is added to it there and removed from
     * it in hide.
     */
    private List<DraggableMarker> shapeOverlays;
    /**
     * Marker on the circle's east edge; dragging it changes the radius. It is hidden in polygon
     * mode.
     */
    private DraggableMarker radiusHandle;
    private Marker locationOverlay;
    /**
     * Non-null only in circle mode, which onDragMove uses to ignore handle drags while a polygon
     * is shown.
     */
    private Circle circleOverlay;

    /**
     * Slider scale: progress 0..100 maps linearly onto 0..maxRadius, so progress 35 gives radius
     * 35 here.
     */
    private float maxRadius = 100; //maksymalna wartość radiusa którą można ustawić suwakiem
    private Views views;

    /**
     * Starts as a dp count; createViewState replaces it with pixels, and both the expand animation
     * and registerReceivers use the pixel value.
     */
    private int saveSectionHeight = 36;//wysokość expanded w DP (dp)
    /**
     * Also converted to pixels in createViewState, then passed to collapseView for the radius
     * container.
     */
    private int collapsedPadding = 16;//odstep collapsed w DP (dp)


    /**
     * True when the fence is a polygon of location points rather than a circle; it steers
     * redrawFence, the radius check in saveLocation and copyFieldsToLocation.
     */
    private boolean usingCustomShape = false;//czy korzystamy z prostokąta czy niestandardowego kształtu
    /**
     * Set while fillFields writes into the views, so the expandSheet calls from the text watchers
     * return early on programmatic changes.
     */
    private boolean updatingFields;

    //Nazwy dostępnych grup oddziałów
    List<String> groupNames = new ArrayList<>();
    /**
     * Where to go after a successful save, set by bindLocation; -1 and 2 collapse the save
     * section, while 0 and 1 open the locations list.
     */
    private int postSaveTarget = -1;
    /**
     * Both callbacks come in through the setters; refresh and refreshDownloads use them to ask for
     * fresh data, the second one with the location id.
     */
    private BigMapFragment.ActionCallback onPrepareListener;
    private BigMapFragment.IntCallback onLocationListener;

    /**
     * onMapReady runs before createViewState, so views is still null there; the redrawFence call
     * that ends it draws nothing because no location is bound yet.
     */
    public VirtualFenceEditor(View rootView, MapView map, GoogleMap googleMap, Marker locationOverlay
            , List<DraggableMarker> shapeOverlays, BottomSheetPanel.PanelListener panel) {
        super(rootView, map, panel);

        onMapReady(googleMap, locationOverlay, shapeOverlays);

        layoutResId = R.layout.virtual_fence_edit;
    }

    /**
     * Moźe zmienić ekran posteriori.
     * 0 i 1 - lista lokacji, 2 i pozostałe - zwinięcie sekcji z save'em.
     */
    private void navigateAfterSave() {
        // Values come from bindLocation: 2 for an existing location or a new one inside a given
        // group, 0 for a new one placed at a non-zero map position, 1 for other new ones.
        if (postSaveTarget == 2) {
            collapseSheet();
        } else if (postSaveTarget == 0) {
            //Go to locations list
            Bundle arg = new Bundle();
            // The list opens filtered by the group the location was saved in.
            arg.putString("LOCATION_GROUP_ID", location.getGroupName());
            NavigationActivity.changeFragment(context, ScreenType.LOCATIONS_LIST, arg);
        } else if (postSaveTarget == 1) {
            //Go to locations list
            Bundle arg = new Bundle();
            arg.putString("LOCATION_GROUP_ID", location.getGroupName());
            NavigationActivity.changeFragment(context, ScreenType.LOCATIONS_LIST, arg);
        } else {
            collapseSheet();
        }
    }


    /**
     * Wypełniamy spinner grup nowym kontentem.
     */
    private void populateGroupSpinner() {
        // Names are rebuilt from the database; a null result leaves the previous list and adapter
        // untouched.
        List<GroupLocation> groups = GroupLocation.getAll();
        if (groups == null) return;

        groupNames.clear();
        // The placeholder at index 0 keeps groupNames indexes equal to spinner positions, which
        // GroupSpinnerListener relies on.
        groupNames.add(0, context.getString(R.string.create_new_group));
        for (GroupLocation g : groups)
            groupNames.add(g.getName());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, groupNames);
        views.groupSpinner.setAdapter(adapter);
        // Marks groups as available so expandSheet stops returning early for that reason.
        views.groupsLoaded = true;

        if (location != null) {
            for (int i = 0; i < groupNames.size(); i++) {
                if (groupNames.get(i).equals(location.getGroupName())) {
                    // Selecting only when the position differs, and without animation, avoids
                    // reselecting the current item; before the first touch no item listener is
                    // attached, so this does not write a group.
                    if (views.groupSpinner.getSelectedItemPosition() != i)
                        views.groupSpinner.setSelection(i, false);
                }
            }
        }
    }

    /**
     * Przeładowuje naszą lokację z SingleLocation.
     */
    private void reloadLocation() {
        try {
            // Reads the stored copy by id; a SQLiteException leaves the current object in place.
            SingleLocation reloaded = SingleLocation.getByID(location.getLocationId());
            if (reloaded != null) {
                location = reloaded;
                List<SingleLocation.LocationPoint> points = location.getLocationPoints();
                // The mode follows the stored data: any points mean polygon mode, while null or
                // empty means circle mode.
                usingCustomShape = !(points == null || points.size() == 0);

                fillFields();
                // Runs after fillFields; onCustomShapeToggled returns at once when the switch
                // reports the mode already held in usingCustomShape.
                views.customShapeSwitch.setChecked(usingCustomShape);
            }
        } catch (SQLiteException ignored) {
            //nie jestesmy gotowi jeszcze
        }
    }


    /**
     * Zapisujemy naszą lokację - wysyłamy na serwer.
     */
    private void saveLocation() {
        // Checks run in order and stop at the first failure: address, name, position, radius
        // (circle mode only), then group.
        if (checkFieldNotEmpty(views.fullAddressField)) return;
        if (checkFieldNotEmpty(views.nameField)) return;
        if (location.getLatLng() == null) {
            ToastHelper.showToastInContext(context, R.string.latlng_empty);
            return;
        }

        // In polygon mode the radius is zeroed on purpose, so the check applies to circles only.
        if (location.getRadius() < 1 && !usingCustomShape) { //brak treści radius
            ToastHelper.showToastInContext(context, R.string.radius_empty);
            return;
        }

        //jeżeli nie ma grupy, tworzymy ją
        if (location.getGroupName() == null || location.getGroupName().isEmpty()) {
            // The dialog's callback leads to saveAfterGroupCreated, which does the sending;
            // nothing is sent from here.
            GroupLocation.showNewGroupDialog(context, location, this::saveAfterGroupCreated);
            return;//zatrzymaj się, czekaj na id lub próbuj stworzyć ponownie
        }

        sendLocation();
    }

    /**
     * @param textEdit pole update
     * @return true jeżeli nie wypełnione.
     */
    private boolean checkFieldNotEmpty(SettingsEditText textEdit) {
        // Side effect: an empty field gets an error, and a filled one has any earlier error
        // cleared, so a corrected field loses its old message.
        if (textEdit.isTextEmpty()) {
            textEdit.setError(R.string.field_is_empty);
            return true;
        }
        textEdit.setError(null);
        return false;
    }

    /**
     * Pobieramy świeże dane, wiadomo.
     */
    private void refreshDownloads() {
        // The online check runs first and may start a general refresh even when no location is
        // bound.
        if (DownloadingActivity.updateOnlineState(context) && onPrepareListener != null)
            onPrepareListener.onAction();//Odswiezamy obecny stan
        if (location == null) //nic nie rób jeżeli lokacja jeszcze nie jest gotowa
            return;

        // An unsaved location (id null or below 1) has nothing to fetch, so the save section is
        // armed and the fence is drawn locally.
        if (location.getLocationId() == null || location.getLocationId() < 1) {
            //expand
            views.needsExpand = true;
            redrawFence();
        } else {
            // Offline, an existing location is neither fetched nor reloaded.
            if (!DownloadingActivity.updateOnlineState(context)) return;
            if (onLocationListener != null)
                onLocationListener.onResult(location.getLocationId());//Pobieramy także i tę lokację
        }

        // Takes whatever the database holds for this id, replacing the in-memory object.
        reloadLocation();
    }

    /**
     * Toggluj custom shape mode
     */
    private void onCustomShapeToggled(CompoundButton compoundButton, boolean state) {
        // Guards against callbacks whose state matches the current mode, such as the setChecked
        // call in reloadLocation.
        if (usingCustomShape == state) return;

        usingCustomShape = state;
        if (usingCustomShape) {
            // Default points need the current radius, so they are built before the radius is
            // zeroed below; an existing list with fewer than 4 points is replaced.
            if (location.getLocationPoints() == null || location.getLocationPoints().size() < 4)
                createDefaultShapePoints();//tylko jeżeli są potrzebne

            //show custom shape
            AnimationUtils.hideView(views.radiusContainer);
            location.setRadius(0.0);
        } else {

            //zsynchronuj radius że tego co jest
            if (location.getRadius() < 1)
                location.setRadius(35.0);

            //back to circle display
            AnimationUtils.collapseView(views.radiusContainer, views.radiusContainer.getMeasuredHeight(), collapsedPadding);
            // Dropping the points means a later switch back to polygon mode starts from a fresh
            // default shape.
            location.setLocationPoints(null);
        }
        redrawFence();
    }

    /**
     * Runs on the address field's search action: geocodes the typed text and moves the fence
     * there, or shows a not-found toast.
     */
    private void onAddressSearch(View view) {
        if (views.fullAddressField.isTextEmpty()) return;

        LatLng geocode = MapUtils.geocodeLocation(views.fullAddressField.getText(), context);
        if (geocode != null) {
            if (location != null) {
                location.setLatLng(geocode);
            }
            redrawFence();
        } else {
            ToastHelper.showToastInContext(context, R.string.not_found);
        }
    }

    /**
     * Przesunięcie overlaya do środka poligonów
     */
    private void recenterFence() {
        // Listener for polygon edits: the centre and radius are recomputed from the points, and
        // the location marker follows.
        expandSheet();
        location.calculateRadiusAndPosition();
        locationOverlay.setPosition(location.getLatLng());
    }

    /**
     * Zamykamy sekcję z save'em
     */
    private void collapseSheet() {
        // Only hides the save button; needsExpand is left as it is, so a later edit can expand the
        // section again.
        views.expanded = false;
        AnimationUtils.hideView(views.saveButton);
    }

    /*
     * Wysyłamy lokację na serwer.
     */
    private void sendLocation() {
        // Form text is copied in first so the request carries what is on screen.
        copyFieldsToLocation();
        AnimationUtils.showProgress(views.progressBar);

        // Asynchronous; the callbacks run later, and the progress indicator is hidden in both
        // outcomes.
        ApiClient.getMonarchApi().storeLocation(location, MonarchApplication.getAccessToken())
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        AnimationUtils.hideProgress(views.progressBar);
                        ToastHelper.showToastInContext(context, R.string.sending_error);
                    }

                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if (response.isSuccessful()) {
                            // The response body is the server's id for the location, which makes
                            // later refreshes treat it as an existing location.
                            location.setLocationId(response.body());
                            location.setToDB(true);
                            navigateAfterSave();
                        } else {
                            // When handleHttpError returns false it has not handled the error, so
                            // a generic toast is shown.
                            if (!NavigationActivity.handleHttpError(context, response))
                                ToastHelper.showToastInContext(context, R.string.sending_error);
                        }
                        AnimationUtils.hideProgress(views.progressBar);
                    }
                });
    }

    /**
     * Tworzymy domyślny, prostokątny kształt granicy współrzędnych
     * w oparciu o radius lokalizacji.
     */
    private void createDefaultShapePoints() {
        // Builds four points at bearings 0, 90, 180 and 270 degrees, each one radius from the
        // centre, giving a diamond whose corners touch the circle; with no centre the points stay
        // unchanged.
        List<SingleLocation.LocationPoint> points = new ArrayList<>();
        if (location == null || location.getLatLng() == null) {
            return;//jeżeli lokacja jeszcze nie nadana
        }
        for (int i = 0; i < 4; i++) { //punkty co 90 stopni wokół środka
            SingleLocation.LocationPoint point = new SingleLocation.LocationPoint();
            point.setLatLng(MapUtils.destinationPoint(location.getLatLng(), 90 * i, location.getRadiusKM()));
            points.add(point);
        }
        location.setLocationPoints(points);
    }

    /**
     * Rozszerzamy sekcję bottom zabierającą miejsce mapie.
     */
    final void expandSheet() {
        // Returns early when the section is already open, nothing needs expanding, groups are not
        // loaded yet, edit permission is missing, or fillFields is running.
        if (views.expanded || !views.needsExpand || !views.groupsLoaded)
            return;
        if (!AccessControl.hasAccessControl(AccessControl.Edit_Locations) || updatingFields)
            return;//nie mamy dostępu

        views.expanded = true;
        // Animates the save button's height from 0 up to the pixel height set in createViewState.
        AnimationUtils.expandView(views.saveButton, 0, saveSectionHeight, false);
    }

    /**
     * Kopiujemy dane z pól do lokacji.
     */
    private void copyFieldsToLocation() {
        if (location == null) return;

        location.setFullAddress(views.fullAddressField.getEditText().getText().toString());
        location.setName(views.nameField.getEditText().getText().toString());
        location.setPhone(views.phoneField.getEditText().getText().toString());
        location.setApartmentNumber(views.apartmentField.getEditText().getText().toString());

        // In polygon mode the editor's current vertices replace the stored points; in circle mode
        // the points are left alone.
        if (usingCustomShape && polygonEditor != null) {
            location.setLocationPoints(polygonEditor.getLocations());
        }
    }

    /**
     * Rysujemy okrąg granicy współrzędnych lokacji.
     *
     * @param drag jeżeli podczas przenoszenia to true, a wtedy nie aktualizujemy suwaka i texta.
     */
    @SuppressLint("SetTextI18n")
    private void drawFence(boolean drag) {
        // Drawing needs a bound location, a centre and a map; the slider and text sync at the end
        // still runs whenever a location exists.
        if (location != null && location.getLatLng() != null && map != null) {
            if (location.getRadius() <= 0)
                location.setRadius(35.0);

            // Removing the previous circle and polygon editor first keeps only one fence shape on
            // the map.
            if (circleOverlay != null)
                circleOverlay.remove();
            circleOverlay = null;

            if (polygonEditor != null) {
                polygonEditor.clear();
                polygonEditor = null;
            }

            // ANDing the accent colour with 0x55ffffff keeps its RGB bytes and limits the alpha
            // byte, which gives a translucent fill.
            final CircleOptions options = new CircleOptions()
                    .center(location.getLatLng())
                    .strokeWidth(MapUtils.dpToPx(context, 2))
                    .strokeColor(context.getResources().getColor(R.color.colorAccent))
                    .fillColor(context.getResources().getColor(R.color.colorAccent) & 0x55ffffff) //55 = alpha
                    .radius(location.getRadiusMeters());

            //define circle border overlay
            circleOverlay = map.addCircle(options);

            //wyznacz granice współrzędnych
            if (!drag) {
                // The four compass points on the circle bound the camera; radii under 35 jump
                // straight to zoom 20 at the centre, larger ones animate to these bounds. With
                // drag true, this block is skipped.
                LatLngBounds.Builder markerBounds = new LatLngBounds.Builder();
                LatLng topMarkerPos = MapUtils.destinationPoint(location.getLatLng(), 0, location.getRadiusKM());
                LatLng rightMarkerPos = MapUtils.destinationPoint(location.getLatLng(), 90, location.getRadiusKM());
                LatLng bottomMarkerPos = MapUtils.destinationPoint(location.getLatLng(), 180, location.getRadiusKM());
                LatLng leftMarkerPos = MapUtils.destinationPoint(location.getLatLng(), 270, location.getRadiusKM());
                markerBounds.include(topMarkerPos);
                markerBounds.include(rightMarkerPos);
                markerBounds.include(bottomMarkerPos);
                markerBounds.include(leftMarkerPos);

                //wyrysuj uchwyt radiusa
                if (radiusHandle != null) {
                    // Latitude is unlocked only for this jump to the east point, then locked again
                    // for dragging.
                    radiusHandle.show();//show radius manager
                    radiusHandle.setLatitudeLocked(false);
                    radiusHandle.moveTo(rightMarkerPos);
                    radiusHandle.setLatitudeLocked(true);
                }

                //przesunięcie kamery
                if (location.getRadius() < 35)
                    MapUtils.moveCameraTo(map, location.getLatLng(), 20);
                else
                    MapUtils.animateToBounds(map, markerBounds, location.getLatLng(), 20);
            }
        }
 
        // Example: radius 35 with maxRadius 100 gives progress 35; setProgress runs only when the
        // value differs, and the slider callback ignores changes that are not from the user.
        if (!drag && location != null) { //wyrysuj zakres
            final int newProgress = (int) (location.getRadius() / maxRadius * 100);
            //sync radius with slider and show
            if (views.radiusBar.getProgress() != newProgress)
                views.radiusBar.setProgress(newProgress);

            //show value at update view
            if (views.radiusValue != null) {
                if (location.getRadius() > 0)
                    views.radiusValue.setText(location.getRadius() + " ft");
                else {
                    DecimalFormat numberFormat = new DecimalFormat("#.## ft");
                    views.radiusValue.setText(numberFormat.format(location.getRadius()));
                }
            }
        }
    }

    /**
     * Rysuj-lito poligon.
     * Odpowiadamy za wyrysowanie kształtu geometrycznego
     * który obrysuje nam wybrane granice współrzędnych.
     */
    private void drawPolygon() {
        if (location.getLatLng() == null || map == null) {
            return;//jeżeli lokacja jeszcze nie nadana
        }

        // The circle and its handle come off so that only the polygon shows.
        if (circleOverlay != null) {
            circleOverlay.remove();
            circleOverlay = null;//make consistent
        }

        if (radiusHandle != null) {//hide radius manager
            radiusHandle.hide();
        }

        // redrawFence makes the point list non-null before calling here, so isEmpty is safe to
        // call on it.
        if (location.getLocationPoints().isEmpty())
            createDefaultShapePoints();

        // The editor is reused across redraws and receives the current points each time.
        if (polygonEditor == null)
            polygonEditor = new PolygonEditor(context, shapeOverlays, map);
        polygonEditor.setLocations(context, location.getLocationPoints());
        polygonEditor.zoomToFit(location.getLatLng());

        // Each edit of the polygon recentres the location marker.
        polygonEditor.setListener(this::recenterFence);
    }

    /**
     * Wypelnij poola od nowa.
     */
    private void fillFields() {
        // The flag brackets the setText calls and the redraw, whose text watchers would otherwise
        // expand the save section.
        updatingFields = true;
        views.fullAddressField.getEditText().setText(location.getFullAddress());
        views.nameField.getEditText().setText(location.getName());
        views.phoneField.getEditText().setText(location.getPhone());
        views.apartmentField.getEditText().setText(location.getApartmentNumber());
        redrawFence();
        updatingFields = false;

        //select group
        for (int i = 0; i < groupNames.size(); i++) {
            if (groupNames.get(i).equals(location.getGroupName())) {
                if (views.groupSpinner.getSelectedItemPosition() != i)
                    views.groupSpinner.setSelection(i, false);
            }
        }

        //show custom shape or radius mode
        if (usingCustomShape) {
            // In polygon mode the radius slider is hidden; in circle mode collapseView brings it
            // back with the pixel padding.
            AnimationUtils.hideView(views.radiusContainer);
        } else {
            AnimationUtils.collapseView(views.radiusContainer, views.radiusContainer.getMeasuredHeight(), collapsedPadding);
        }

        //demand show ui
        if (!isOpened())
            show();
    }

    /**
     * Odswiez overlay żeby złapał zmiany.
     */
    private void refreshOverlay() {
        // Moves the location marker to the centre and tags it with the current location object.
        if (locationOverlay != null) {
            locationOverlay.setVisible(true);
            locationOverlay.setPosition(location.getLatLng());
            locationOverlay.setTag(location);
        }
    }

    /**
     * Przerysuj radius lub kształt jeżeli cokolwiek zmienione.
     */
    private void redrawFence() {
        // Nothing is drawn until a location with a centre and a map both exist.
        if (location != null && location.getLatLng() != null && map != null) {
            if (usingCustomShape) {
                if (location.getLocationPoints() == null)
                    location.setLocationPoints(new ArrayList<>());
                // Centre and radius are derived from the points before drawing, so the marker
                // placed below lands on the polygon's centre.
                location.calculateRadiusAndPosition();
                drawPolygon();
            } else
                drawFence(false);
            refreshOverlay();
        }
    }

    /**
     * Zapisujemy stan edycji.
     *
     * @param outState out
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The expanded flag is stored under the TAG key, and BOTTOM_SHEET_IS_OPENED records which
        // sheet was open.
        outState.putBoolean(TAG + " save visible_SaveInstanceState", views.expanded);
        outState.putString("BOTTOM_SHEET_IS_OPENED", VirtualFenceEditor.class.getName());

        //also save our position
        copyFieldsToLocation();
        // Unsaved edits are kept by copying the form into the location and marking it as a draft
        // before it is serialized.
        location.setDraft(true);

        outState.putSerializable(SingleLocation.class.getName() + "_SaveInstanceState", location);
    }

    /*********************************************************************************************/
    /**************************************Event listeners****************************************/
    /*********************************************************************************************/

    @SuppressLint("StaticFieldLeak")
    @Override
    public void bindLocation(SingleLocation location, String groupName, LatLng newPosition, boolean reload) {
        if (!isOpened()) show(); //Při prvním wywołaniu zawsze pokazujemy

        this.location = location;
        this.postSaveTarget = 2;

        // A null or new location is replaced by a fresh one with a 35 ft default radius; an
        // existing location is used as given.
        if (location == null || location.isNew()) {
            this.location = new SingleLocation();

            this.postSaveTarget = 1;

            this.location.setRadius(35.0);//w feetach

            // With a target group, saving collapses the sheet; otherwise the new location starts
            // at the given position.
            if (groupName != null) {
                this.location.setGroupName(groupName);

                this.postSaveTarget = 2;
            } else if (newPosition != null) {
                this.location.setLatLng(newPosition);

                // Reverse geocoding runs off the main thread; when it returns, typed text is
                // copied back first so fillFields does not wipe it, then the address is set.
                new AsyncTask<Object, Object, String>() {

                    @Override
                    protected void onPostExecute(String s) {
                        copyFieldsToLocation();
                        VirtualFenceEditor.this.location.setFullAddress(s);
                        fillFields();
                    }

                    @Override
                    protected String doInBackground(Object... objects) {
                        return MapUtils.addressFromLocation(context, newPosition);
                    }
                }.execute();


                // Only a position other than 0,0 sends the user to the locations list after
                // saving.
                if (newPosition.longitude != 0 || newPosition.latitude != 0) {
                    postSaveTarget = 0;
                }
            }

            fillFields();
        }

        populateGroupSpinner();

        // refresh also installs the save button's click handler.
        if (reload)
            refresh();
    }

    @Override
    public void onMapReady(GoogleMap map, Marker mainMarker, List<DraggableMarker> shapeOverlays) {
        // Also called from the constructor, before views exists.
        this.map = map;
        this.shapeOverlays = shapeOverlays;
        this.locationOverlay = mainMarker;

        //add radius handle
        radiusHandle = new DraggableMarker(context, this.map);
        // Added to the shared overlay list, which hide removes it from again.
        shapeOverlays.add(radiusHandle);
        radiusHandle.setPosition(new LatLng(0, 0));
        radiusHandle.setListener(new DraggableMarker.DragListener() {
            @Override
            public void onDragStart(DraggableMarker marker) {

            }

            @Override
            public void onDragMove(DraggableMarker marker) {
                if (circleOverlay != null) {
                    // The radius becomes the great-circle distance from the centre to the handle;
                    // drag mode redraws only the circle and leaves camera, handle and slider alone
                    // until onDragEnd.
                    location.setRadiusKM(MapUtils.haversineKm(location.getLatLng(), radiusHandle.getPosition()));
                    drawFence(true);
                }
            }

            @Override
            public void onDragEnd(DraggableMarker marker) {
                drawFence(false);
            }
        });

        // Stays hidden until a circle is drawn.
        radiusHandle.hide();//for default

        redrawFence();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onLocationChanged(LatLng position) {
        // Map taps are ignored while the sheet is closed.
        if (!isOpened()) return;

        //Add location at tap if not using custom shapes
        if (!usingCustomShape) {
            // Text typed so far is kept: fillFields below and after the lookup refill the fields
            // from the location.
            copyFieldsToLocation();
            // In circle mode a tap moves the centre; in polygon mode it only refreshes the marker.
            location.setLatLng(position);

            //Async fill
            new AsyncTask<Object, Object, String>() {
                @Override
                protected void onPostExecute(String s) {
                    copyFieldsToLocation();
                    VirtualFenceEditor.this.location.setFullAddress(s);

                    fillFields();
                }

                @Override
                protected String doInBackground(Object... objects) {
                    return MapUtils.addressFromLocation(context, position);
                }
            }.execute();

            // Fields are filled at once with the old address, then again when the lookup returns.
            fillFields();

            redrawFence();//ask for redraw
            expandSheet();
        } else {//refresh overlay
            refreshOverlay();
        }
    }

    @Override
    public void onTabSelected(int tab) {
        // Tabs 2 and 3 start group and single-location loads; the matching flag keeps the progress
        // bar up until onDataShown or onDataHidden clears it.
        if (tab == 2) {
            views.groupSheetOpen = true;
            AnimationUtils.showProgress(views.progressBar);
        } else if (tab == 3) {
            views.singleSheetOpen = true;
            AnimationUtils.showProgress(views.progressBar);
        }
    }

    @Override
    public void hide() {
        // Take the fence shapes and the radius handle off the map first, or they stay visible
        // after the sheet closes.
        if (polygonEditor != null)
            polygonEditor.clear();
        if (circleOverlay != null)
            circleOverlay.remove();

        //Removeuj handle i wyczysc
        if (radiusHandle != null) {
            radiusHandle.remove();
            // Also taken out of the shared overlay list that onMapReady added it to.
            shapeOverlays.remove(radiusHandle);
        }
        super.hide();
    }

    @Override
    protected void onDataShown(ItemSelectionListener.ItemKind kind) {
        // A loaded single location is reread from the database and redrawn, and the save section
        // is allowed to expand on the next change.
        if (kind == ItemSelectionListener.ItemKind.SINGLE_LOCATION) {
            views.singleSheetOpen = false;
            reloadLocation();
            AnimationUtils.hideProgress(views.progressBar);
            redrawFence();

            views.needsExpand = true;//normale expand potrzebny jezeli zmienil sie item
        } else if (kind == ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER) {
            // New group data refills the spinner.
            views.groupSheetOpen = false;
            populateGroupSpinner();
        }

        // The progress bar goes away only when neither load is still pending.
        if (!views.singleSheetOpen && !views.groupSheetOpen)
            AnimationUtils.hideProgress(views.progressBar);
    }

    @Override
    protected void onDataHidden(ItemSelectionListener.ItemKind kind) {
        if (kind == ItemSelectionListener.ItemKind.SINGLE_LOCATION) {
            views.singleSheetOpen = false;
            AnimationUtils.hideProgress(views.progressBar);

            views.needsExpand = true;//normale expand potrzebny jezeli zmienil sie item
        } else if (kind == ItemSelectionListener.ItemKind.LOCATION_GROUP_CONTENER) {
            views.groupSheetOpen = false;
            // A hidden group sheet still counts as loaded, so it no longer blocks expandSheet.
            views.groupsLoaded = true;
        }

        if (!views.singleSheetOpen && !views.groupSheetOpen)
            AnimationUtils.hideProgress(views.progressBar);
    }


    /*********************************************************************************************/
    /***********************************BOTTOMSHEET VIEWS*****************************************/
    /*********************************************************************************************/
    private class Views {
        /**
         * State flags: expanded tracks the save section, groupsLoaded and needsExpand gate
         * expandSheet, and the two sheet flags track pending loads.
         */
        private boolean expanded = false;
        private boolean groupsLoaded = false;
        private boolean needsExpand = false;
        private boolean groupSheetOpen = false, singleSheetOpen = false;

        /**
         * Field initialisers call findSheetView, so a Views object holds the views present when
         * createViewState builds it.
         */
        private final View saveButton = findSheetView(R.id.save_button);
        private SettingsEditText fullAddressField = (SettingsEditText) findSheetView(R.id.full_address_edittext);
        private final SettingsEditText nameField = (SettingsEditText) findSheetView(R.id.name_edittext);
        private final SettingsEditText phoneField = (SettingsEditText) findSheetView(R.id.phone_edittext);
        private final SettingsEditText apartmentField = (SettingsEditText) findSheetView(R.id.apartment_number_edittext);
        private final Spinner groupSpinner = (Spinner) findSheetView(R.id.group_spinner);
        private final SettingsLineCompound customShapeSwitch = (SettingsLineCompound) findSheetView(R.id.custom_shape_switch);

        //suwak i wartość lviewa
        private final View radiusContainer = findSheetView(R.id.radius_contener);
        private final SeekBar radiusBar = (SeekBar) findSheetView(R.id.radius_bar);
        private final TextView radiusValue = (TextView) findSheetView(R.id.radius_bar_value);

        private final View progressBar = findSheetView(R.id.progress_bar);
    }

    /*********************************************************************************************/

    @Override
    protected void createViewState() {
        // Each call builds a new Views and rebinds every listener to the views it finds; dp sizes
        // are converted to pixels here.
        views = new Views();

        //dps
        saveSectionHeight = MapUtils.dpToPx(context, 36);
        collapsedPadding = MapUtils.dpToPx(context, 16);

        //prevent selection on first set
        setupSpinnerTouch();//do not force - wait for item selected

        //expand ui if something is edited
        watchTextChanges(views.fullAddressField.getEditText());
        watchTextChanges(views.nameField.getEditText());
        watchTextChanges(views.phoneField.getEditText());
        watchTextChanges(views.apartmentField.getEditText());

        //Switch changed
        views.customShapeSwitch.setOnCheckedChangeListener(this::onCustomShapeToggled);

        //set up radius slider
        views.radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's slider moves set the radius; drawFence's own sync must not
                // round it or clamp it to maxRadius.
                if (location != null && fromUser) {
                    // Example: progress 50 gives 50 / 100 * 100 = 50; progress 0 would give 0, so
                    // the radius is raised to 1.
                    location.setRadius(progress / 100d * maxRadius);
                    if (location.getRadius() <= 0)
                        location.setRadius(1.0);
                    redrawFence();
                    expandSheet();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //searching address -> SEARCH listener
        views.fullAddressField.setOnActionListener(this::onAddressSearch);
    }

    /**
     * Przywracamy stan edytowanycyh pól.
     */
    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the expanded flag is restored here; registerReceivers applies it to the save
            // button's height.
            views.expanded = savedInstanceState.getBoolean(TAG + " save visible_SaveInstanceState", false);
        }
    }

    @Override
    protected void refresh() {
        // Offline, the save button shows a no-connection message instead of saving.
        if (NetworkUtils.isConnected(context)) {
            refreshDownloads();

            if (onPrepareListener != null)
                onPrepareListener.onAction();
            if (onLocationListener != null)
                if (location != null && !location.isNew())
                    onLocationListener.onResult(location.getLocationId());//Pobieramy także i tę lokację

            // The save handler is attached only here, so saving depends on refresh having run
            // while online.
            views.saveButton.setOnClickListener(this::onSaveClick);
        } else {
            views.saveButton.setOnClickListener(this::onNoConnectionClick);
        }
    }

    @Override
    public void registerReceivers() {
        super.registerReceivers();
        // Refills the form from the location when the sheet is already open.
        if (isOpened()) {
            fillFields();
        }

        // Sets the height directly, without animation, to match the expanded flag, for example
        // after state restore.
        if (views != null) {
            if (views.expanded) {
                views.saveButton.getLayoutParams().height = saveSectionHeight;
                views.saveButton.requestLayout();
            } else {
                views.saveButton.getLayoutParams().height = 0;
                views.saveButton.requestLayout();
            }
        }
    }

    /************************************************Event listener Handlery****************************/
    private void saveAfterGroupCreated(GroupLocation groupLocation) {
        //jak zapiszemy na serwerze to zapisze lokacji z nową grupą
        sendLocation();
    }

    private void onSaveClick(View view) {
        saveLocation();
    }

    private void onNoConnectionClick(View view) {
        // Requires the context to be a NavigationActivity.
        NavigationActivity navigation = (NavigationActivity) context;
        navigation.showMessage(R.string.no_connection_title);
    }

    private boolean onGroupSpinnerTouch(View view, MotionEvent motionEvent) {
        // Attaching the selection listener only on touch keeps programmatic setSelection calls
        // from writing a group; returning false lets the spinner handle the touch as usual.
        views.groupSpinner.setOnItemSelectedListener(new GroupSpinnerListener(this));
        return false;
    }

    /**
     * Wyłącz bindwanie aż do pierwszego touch.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupSpinnerTouch() {
        views.groupSpinner.setOnTouchListener(this::onGroupSpinnerTouch);
    }

    private void watchTextChanges(EditText editText) {
        // Any edit to the field, typed or programmatic, calls expandSheet, which ignores edits
        // made while fillFields runs.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                expandSheet();
            }
        });
    }

    /**
     * Used by refresh and refreshDownloads to request a general data reload.
     */
    public void setPrepareListener(BigMapFragment.ActionCallback prepareListener) {
        this.onPrepareListener = prepareListener;
    }

    /**
     * Receives the location id when an existing location should be fetched.
     */
    public void setLocationListener(BigMapFragment.IntCallback locationListener) {
        this.onLocationListener = locationListener;
    }

}
