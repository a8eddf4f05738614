/*
 * Shows a saved location's details in the bottom sheet and draws its geofence on the map. The
 * fence is a filled circle around the center when the location has no polygon points, or an
 * editable polygon built by PolygonEditor when it does. bindLocation opens the sheet, fills the
 * detail rows and redraws the fence; onMapReady supplies the map and handle marker. Both paths
 * meet in refreshFence, which picks the shape from hasPoints. Download broadcasts reload the
 * location from the database and clear the progress flags set in onTabSelected, and polygon edits
 * are copied back into the location before state is saved.
 */
package app.bottomsheet;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.sugarModel.SingleLocation;
import com.brisazo.monarch.sugarModel.SingleLocation.LocationPoint;
import com.brisazo.monarch.views.SettingsLineWithIcon;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import app.fragments.BigMapFragment;

import java.util.ArrayList;
import java.util.List;

import app.network.NetworkUtils;
import app.fleet.AnimationUtils;
import app.fleet.DraggableMarker;
import app.fleet.ItemSelectionListener.ItemKind;
import app.fleet.MapUtils;
import app.fleet.PolygonEditor;

public class VirtualFenceSheet extends BottomSheetPanel {
	private BigMapFragment.ActionCallback locationSavedListener;
	private BigMapFragment.IntCallback locationRemovedListener;
	
	private FenceViews views;
	
	private Marker mapHandle;
	/**
	 * Polygon editor for point mode; reused across redraws until drawFence clears it.
	 */
	private PolygonEditor fenceDrawer;
	/**
	 * Circle drawn in circle mode; removed before any polygon or new circle is drawn.
	 */
	private Circle fenceOverlay;
	
	private SingleLocation location;
	/**
	 * Chooses the fence mode: true draws the polygon, false the circle.
	 */
	private boolean hasPoints = false;

	public VirtualFenceSheet(View rootView, MapView mapView, PanelListener listener) {
		super(rootView, mapView, listener);
		// Set before any show() so the base class inflates this layout.
		layoutResId = R.layout.virtual_fence_view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Copies polygon edits into location first, so the serialized copy keeps them.
		applyFencePoints();
		out.putSerializable(SingleLocation.class.getName() + "_SaveInstanceState", location);
		// Read back by BottomSheetPanel.getOpenedTag.
		out.putString("BOTTOM_SHEET_IS_OPENED", VirtualFenceSheet.class.getName());
	}
	
	@Override
	public void bindLocation(SingleLocation location, String fullAddress, LatLng coordinates, boolean moveCameraToAddress) {
		if (!isOpened()) {
			// the sheet gets created in this show() call
			show();
		}
		
		this.location = location;
		List<LocationPoint> points = location.getLocationPoints();
		// A null or empty point list selects circle mode.
		hasPoints = (points != null && points.size() != 0);
		bindFields();
		// refresh() acts only while connected.
		if (moveCameraToAddress) {
			refresh();
		}
	}
	
	@Override
	public void onTabSelected(int tabId) {
		// Tabs 2 and 3 each set their own flag and show the progress bar, which fades out only
		// after both flags are cleared. Example: tab 2 then tab 3, then a SINGLE_LOCATION success,
		// leaves groupOpened true and the bar visible. Other ids do nothing; views exists only
		// after show().
		switch (tabId) {
		case 2:
			views.groupOpened = true;
			AnimationUtils.fadeIn(views.progressBar);
			break;
			
		case 3:
			views.singleOpened = true;
			AnimationUtils.fadeIn(views.progressBar);
			break;
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map, Marker marker, List<DraggableMarker> mapMarkers) {
		this.map = map;
		mapHandle = marker;
		// keepCamera false, so the camera moves to the fence.
		refreshFence(false);
	}
	
	@Override
	public void onLocationChanged(LatLng location) {
		if (isOpened()) {
			// A map tap only puts the marker back on the fence; the camera stays where the user
			// put it.
			refreshFence(true);
		}
	}
		
	@Override
	public void hide() {
		// Removes both shapes from the map before the base class animates the sheet closed.
		if (fenceDrawer != null)
			fenceDrawer.clear();
		if (fenceOverlay != null)
			fenceOverlay.remove();
		super.hide();
	}
	
	/**
	 * Needs a non-null location. hasPoints is set here and in bindLocation. A missing row or an
	 * SQLiteException keeps the current location and hasPoints.
	 */
	private void reloadLocation() {
		try {
			SingleLocation reloaded = SingleLocation.getByID(location.getLocationId());
			if (reloaded != null) {
				location = reloaded;
				List<LocationPoint> points = reloaded.getLocationPoints();
				hasPoints = (points != null && points.size() != 0);
				bindFields();
			}
		} catch (SQLiteException ignored) {
		}
	}
	
	
	@Override
	protected void onDataShown(ItemKind itemKind) {
		// A loaded location reloads from the database and redraws with camera movement; a loaded
		// group only reloads.
		if (itemKind == ItemKind.SINGLE_LOCATION) {
			reloadLocation();
			views.singleOpened = false;
			refreshFence(false);
		}
		else if (itemKind == ItemKind.LOCATION_GROUP_CONTENER) {
			views.groupOpened = false;
			reloadLocation();
		}
		
		if (!views.singleOpened && !views.groupOpened) {
			AnimationUtils.fadeOut(views.progressBar);
		}
	}
	
	@Override
	protected void onDataHidden(ItemKind itemKind) {
		// A failed load clears its flag without reloading, so the data already shown stays.
		if (itemKind == ItemKind.SINGLE_LOCATION) {
			views.singleOpened = false;
		}
		else if (itemKind == ItemKind.LOCATION_GROUP_CONTENER) {
			views.groupOpened = false;
		}
		
		if (!views.singleOpened && !views.groupOpened) {
			AnimationUtils.fadeOut(views.progressBar);
		}
	}
	
	
	@Override
	protected void refresh() {
		// Does nothing offline; location must be non-null here whenever a remove listener is set,
		// since its id is read.
		if (NetworkUtils.isConnected(context)) {
			notifyLocationChanged();			
			if (locationSavedListener != null) {
				locationSavedListener.onAction();
			}
			if (locationRemovedListener != null && location.getLocationId() != null) {
				locationRemovedListener.onResult(location.getLocationId());
			}
		}
	}
	
	private void notifyLocationChanged() {
		// The save listener runs only when updateOnlineState returns true.
		if (DownloadingActivity.updateOnlineState(context)) {
			if (locationSavedListener != null) {
				locationSavedListener.onAction();
			}
		}
		if(location != null) {
			// An id that is null or below 1 redraws the fence. Other ids return early, skipping
			// reloadLocation, when updateOnlineState returns false, and otherwise pass the id to
			// the remove listener.
			if (location.getLocationId() == null || location.getLocationId() <1){
				refreshFence(false);
			}else{
				if (!DownloadingActivity.updateOnlineState(context))
					return;
				if (locationRemovedListener != null) {
					locationRemovedListener.onResult(location.getLocationId());
				}
			}
			reloadLocation();
		}
			
	}
	
	/**
	 * Seeds a polygon with four vertices: rot 0 to 3 gives bearings 0, 90, 180 and 270 from the
	 * center, each getRadiusKM() away. Does nothing without a center.
	 */
	private void createLocationPoints() {
		List<LocationPoint> points = new ArrayList<LocationPoint>();
		if (location != null && location.getLatLng() != null) {
			for (int rot = 0; rot < 4; ++rot) {
				LocationPoint point = new LocationPoint();
				point.setLatLng(MapUtils.destinationPoint(location.getLatLng(), 90 * rot, location.getRadiusKM()));
				points.add(point);
			}
			location.setLocationPoints(points);
		}	
	}
	
	
	/**
	 * A null line means the layout lacks that row; a null or empty value hides the row with GONE,
	 * so it takes no space.
	 */
	private void bindLine(SettingsLineWithIcon line, String value) {
		if (line == null) {
			return;
		}
		if (value == null || value.isEmpty()) {
			line.setVisibility(View.GONE);
		}
		else {
			line.setVisibility(View.VISIBLE);
			line.setDescription(value);
		}
	}
	
	
	/**
	 * Only in polygon mode with an editor: the editor's current vertices replace the location's
	 * points.
	 */
	private void applyFencePoints() {
		if (location == null) {
			return;
		}
		if (hasPoints) {			
			if (fenceDrawer != null)
				location.setLocationPoints(fenceDrawer.getLocations());
		}		
	}
	
	@SuppressLint("SetTextI18n")
	private void drawFence(boolean keepCamera) {		
		if (location == null || location.getLatLng() == null || map == null) {
			return;
		}
		
		// Replaces a non-positive radius with 35.0 on the location itself, so the stored value
		// changes too.
		if (location.getRadius() <= 0) {
			location.setRadius(35.0);
		}
		
		// Removes any earlier circle and polygon so only one shape stays on the map.
		if (fenceOverlay != null) fenceOverlay.remove();
		fenceOverlay = null;
		if (fenceDrawer != null) {
			fenceDrawer.clear();
			fenceDrawer = null;
		}
		
		// semi-transparent fill in the accent color
		CircleOptions circleOptions = new CircleOptions()
			.center(location.getLatLng())
			.strokeWidth(MapUtils.dpToPx(context, 2))
			.strokeColor(context.getResources().getColor(R.color.colorAccent))
			.fillColor(context.getResources().getColor(R.color.colorAccent) & 0x55FFFFFF)
			.radius(location.getRadiusMeters());
		// The fill mask keeps the accent's RGB and ANDs its alpha with 0x55, so an opaque 0xFF
		// alpha becomes 0x55.
		fenceOverlay = map.addCircle(circleOptions);
		
		// A radius of 35 or less centers the camera at zoom 20; larger fences animate to the
		// bounds of the four compass points at the radius.
		if (!keepCamera) {
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			LatLng zeroPos = MapUtils.destinationPoint(location.getLatLng(), 0, location.getRadiusKM());
			LatLng ninetyPos = MapUtils.destinationPoint(location.getLatLng(), 90, location.getRadiusKM());
			LatLng oneEightyPos = MapUtils.destinationPoint(location.getLatLng(), 180, location.getRadiusKM());
			LatLng twoSeventyPos = MapUtils.destinationPoint(location.getLatLng(), 270, location.getRadiusKM());
			boundsBuilder.include(zeroPos);
			boundsBuilder.include(ninetyPos);
			boundsBuilder.include(oneEightyPos);
			boundsBuilder.include(twoSeventyPos);
			
			if (location.getRadius() <= 35) {
				MapUtils.moveCameraTo(map, location.getLatLng(), 20);			
			}
			else {
				MapUtils.animateToBounds(map, boundsBuilder, location.getLatLng(), 20);
			}
		}
	}
	
	
	/**
	 * Polygon mode. Needs a non-null point list, which refreshFence guarantees; an empty list is
	 * first seeded with four points.
	 */
	private void updateFenceView(boolean keepCamera) {
		if (location.getLatLng() == null || map == null) {
			return;
		}
		
		if (fenceOverlay != null) {
			fenceOverlay.remove();
			fenceOverlay = null;
		}
		
		if (location.getLocationPoints().isEmpty()) {
			createLocationPoints();
		}
		if (fenceDrawer == null) {
			// Created once and reused, so later calls only replace its vertices.
			fenceDrawer = new PolygonEditor(context, null, map, false);
		}
		
		fenceDrawer.setLocations(context, location.getLocationPoints());		
		if (!keepCamera) fenceDrawer.zoomToFit(location.getLatLng());	
	}
		
	/**
	 * Needs views from createViewState, so show() must have run. Fills five rows, redraws the
	 * fence with camera movement and opens the sheet if it is closed.
	 */
	private void bindFields() {		
		bindLine(views.addressLine, location.getFullAddress());
		bindLine(views.nameLine, location.getName());
		bindLine(views.phoneLine, location.getPhone());
		bindLine(views.apartmentLine, location.getApartmentNumber());
		bindLine(views.groupLine, location.getGroupName());
		
		refreshFence(false);		
		
		if (!isOpened()) {
			show();
		}
	}
	
	private void refreshFence(boolean keepCamera) {
		// Skips until location, its center and the map all exist, so it can run before onMapReady.
		if (location != null && location.getLatLng() != null && map != null) {
			if (hasPoints) {
				if (location.getLocationPoints() == null) {
					location.setLocationPoints(new ArrayList<>());
				}
				// Runs before updateFenceView, which draws from the location's points and zooms to
				// getLatLng().
				location.calculateRadiusAndPosition();
				updateFenceView(keepCamera);
			} else {
				drawFence(keepCamera);
			}
				
			// The handle marker is made visible at the center and tagged with the location.
			if (mapHandle != null) {
				mapHandle.setVisible(true);
				mapHandle.setPosition(location.getLatLng());
				mapHandle.setTag(location);
			}
		}
	}

	@Override
	public void registerReceivers() {
		super.registerReceivers();
		
		// On first show opened is still false here, so this rebinds only when receivers are
		// registered again for an open sheet.
		if (isOpened()) {
			bindFields();
		}
	}

	public void setSaveListener(BigMapFragment.ActionCallback listener) {
		this.locationSavedListener = listener;
	}
	public void setRemoveListener(BigMapFragment.IntCallback listener) {
		this.locationRemovedListener = listener;
	}
	
	@Override
	protected void createViewState() {
		// A new holder for each show(), since show() inflates new content; this also resets both
		// loading flags.
		views = new FenceViews();
	}
	
	@Override
	public void onRestoreState(Bundle in) {
		super.onRestoreState(in);
	}
	
	/**
	 * Field initializers find views through findSheetView, so an instance must be created after
	 * the content is in the container. Its groupOpened is separate from
	 * BottomSheetPanel.groupOpened.
	 */
	private class FenceViews {
		private boolean groupOpened = false;
		private boolean singleOpened = false;
		
		private final SettingsLineWithIcon addressLine = (SettingsLineWithIcon) findSheetView(R.id.full_address_edittext);
		private final SettingsLineWithIcon nameLine = (SettingsLineWithIcon) findSheetView(R.id.name_edittext);
		private final SettingsLineWithIcon phoneLine = (SettingsLineWithIcon) findSheetView(R.id.phone_edittext);
		private final SettingsLineWithIcon apartmentLine = (SettingsLineWithIcon) findSheetView(R.id.apartment_number_edittext);
		private final SettingsLineWithIcon groupLine = (SettingsLineWithIcon) findSheetView(R.id.group_spinner);
		private final View progressBar = findSheetView(R.id.progress_bar);
		
		public FenceViews() {
		}
	}
}
