/*
 * Drives a map bottom sheet whose height is animated by changing the BottomSheetBehavior peek
 * height. When the sheet does not overlap the map, it also shrinks the MapView by the same amount.
 * Subclasses set layoutResId and implement createViewState and onMapReady. show() inflates that
 * layout, registers broadcast receivers, builds the subclass view state and animates open; hide()
 * animates closed and unregisters. Download-success and download-failure broadcasts reach
 * onDataShown and onDataHidden only while opened, but connectivity broadcasts always reach
 * refresh. show() is ignored while animating or already open, and hide() runs only when open and
 * idle unless groupOpened is set.
 */
package app.bottomsheet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.sugarModel.SingleLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.AppBroadcasts;
import app.fleet.DraggableMarker;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;

public abstract class BottomSheetPanel {
	/**
	 * In overlay mode onShown waits until the content has been measured; onHidden is sent when
	 * closing starts.
	 */
	public interface PanelListener {
		public void onShown(BottomSheetPanel panel);
		public void onHidden(BottomSheetPanel panel);
	}
	
	
	private BottomSheetBehavior behavior;
	private final NestedScrollView nestedScroll;
	private FrameLayout container;
	private PanelListener listener;
	protected final Context context;
	private final MapView mapView;
	/**
	 * Read from a boolean resource: true lets the sheet draw over a full-height map, false makes
	 * setSheetOffset shorten the map by the sheet offset.
	 */
	private final boolean overlapping;
	
	/**
	 * Set at the start of animateSheet and cleared only when applyProgress reaches elapsed == 1.
	 */
	public boolean animating = false;
	/**
	 * When true, hide() runs even while animating or already closed.
	 */
	public boolean groupOpened = false;
	/**
	 * Full map height in pixels, computed on the first animation; 0 means not yet computed.
	 */
	private int expandedHeight = 0;
	/**
	 * Starts at 100dp and is replaced by the measured content height in overlay mode and in
	 * waitForLayout.
	 */
	private int peekHeight;
	private boolean opened = false;
	GoogleMap map;
	private View contentView;
	/**
	 * The layout show() inflates; a subclass must set it before the first show() call.
	 */
	int layoutResId;
	
	/**
	 * Looks up the sheet container and nested scroll in root, then starts collapsed with a 100dp
	 * peek; the map is resized only later, by setSheetOffset and applyProgress.
	 */
	BottomSheetPanel(View root, MapView mapView, PanelListener listener) {
		this.context = root.getContext();
		this.mapView = mapView;
		this.listener = listener;
		this.overlapping = context.getResources().getBoolean(R.bool.bottom_sheet_overlaping);
		
		this.container = root.findViewById(R.id.map_bottom_sheet_contener);
		this.nestedScroll = root.findViewById(R.id.map_bottom_sheet_nested_scroll);
		
		peekHeight = MapUtils.dpToPx(context, 100);
		behavior = BottomSheetBehavior.from(container);
		behavior.setPeekHeight(peekHeight);
		behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}
	
	/**
	 * Searches only inside container, so it finds content only after show() has attached it.
	 */
	protected View findSheetView(int resID) {
		return container.findViewById(resID);
	}
	
	public void onSaveInstanceState(Bundle out) {
			
	}
	
	public void onRestoreState(Bundle in) {
		
	}
	
	/**
	 * Opening runs the offset from 0 to peekHeight and closing from peekHeight to 0; the container
	 * is made visible first so a close can still be seen.
	 */
	private void animateSheet(boolean open) {
		animating = true;
		container.setVisibility(View.VISIBLE);
		behavior.setPeekHeight(open ? 0 : peekHeight);
		if (expandedHeight == 0) {
			expandedHeight = computeExpandedHeight();
		}
		
		// With animations on, a 300 ms Animation calls applyProgress each frame with the
		// interpolated time, accelerating on open and decelerating on close; otherwise the end
		// state is applied at once with elapsed 1.
		if (AnimationUtils.animationsEnabled) {
			Animation anims = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					applyProgress(open, interpolatedTime);
				}
				
				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};		
			anims.setDuration(300);
			if (open) anims.setInterpolator(new AccelerateInterpolator());
			else anims.setInterpolator(new DecelerateInterpolator());
			
			container.startAnimation(anims);
		} else {
			applyProgress(open, 1);
		}
	}
	
	/**
	 * Maps elapsed in [0,1] linearly onto the offset. Example: opening with peekHeight 300 at
	 * elapsed 0.5 gives start 0, range 300, offset 150; closing at 0.5 gives 300 + (int)(-150) =
	 * 150.
	 */
	private void applyProgress(boolean open, float elapsed) {
		behavior.setPeekHeight(1);
		
		int start = open ? 0 : peekHeight;
		int end = open ? peekHeight : 0;
		int range = (end - start);
		
		// Only the final frame settles state: after a close it hides the container, restores the
		// full map height when not overlapping and drops the nested-scroll content.
		if (elapsed == 1) {
			setSheetOffset(end);
			if (end == 0) {
				container.setVisibility(View.GONE);
				if (!overlapping) {
					mapView.getLayoutParams().height = expandedHeight;
				}
				if (nestedScroll.getChildCount() > 0) {
					nestedScroll.removeAllViews();
				}
			} else if (overlapping) {
				// A non-overlapping map keeps the height setSheetOffset gave it.
				mapView.getLayoutParams().height = expandedHeight;
			}
			animating = false;
		} else {
			setSheetOffset(start + (int)(range * elapsed));
		}
		
		// requestLayout makes a changed MapView height take effect.
		mapView.invalidate();
		mapView.requestLayout();
	}
	
	/**
	 * Non-overlapping example: expandedHeight 1800 and offset 300 leave the map 1500 px tall;
	 * offset 0 gives it all 1800.
	 */
	private void setSheetOffset(int offset) {
		if (!overlapping) {
			mapView.getLayoutParams().height = expandedHeight - offset;
			mapView.requestLayout();
		}
		behavior.setPeekHeight(offset);
		
	}
	
	/**
	 * Display height minus the status bar; getIdentifier returns 0 when the dimension is absent,
	 * and then nothing is subtracted. Example: 2000 px with a 60 px status bar gives 1940.
	 */
	private int computeExpandedHeight() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int parentHeight = size.y;
		
		int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
        	parentHeight -= context.getResources().getDimensionPixelSize(statusBarHeightId);
        }
		
		
		return parentHeight;
	}
	
	public void show() {
		if (animating || opened) {
			return;
		}
		
		if (nestedScroll.getChildCount() > 0) {
			nestedScroll.removeAllViews();
		}
		// Child 0 of the container is never removed here.
		for (int i = 1; i < container.getChildCount(); ++i) {
			container.removeViewAt(i);
		}
		
		contentView = LayoutInflater.from(context).inflate(layoutResId, null);
		// Overlay content goes straight into container, and its height is known only after a
		// layout pass. That one-shot listener takes it as peekHeight, animates open again with it
		// and only then calls onShown.
		if (usesOverlay()) {
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					peekHeight = contentView.getMeasuredHeight();
					animateSheet(true);
		            if (listener != null) {
		                listener.onShown(BottomSheetPanel.this);
		            }
				}
			});
			container.addView(contentView);
		} else {
			nestedScroll.addView(contentView);
		}
		// registerReceivers runs while opened is still false, so overrides that check isOpened()
		// skip rebinding here; createViewState runs after the content is attached.
		registerReceivers();
		createViewState();
		opened = true;
		animateSheet(true);
		// Without overlay onShown fires at once; with overlay the layout listener fires it.
		if (!usesOverlay() && listener != null) {
			listener.onShown(this);
		}
	}
	
	public void hide() {
		if ((!animating && opened) || groupOpened) {
			opened = false;
			animating = true;
			((NavigationActivity)context).hideKeyboard();
			// If the user dragged the sheet to another state, it is forced back to collapsed with
			// peek 0 before the closing animation.
			if (behavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
				behavior.setPeekHeight(0);
				behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
			animateSheet(false);
			if (listener != null) {
				listener.onHidden(this);
			}
			unregisterReceivers();
		}
	}
	
    /**
     * Returns the first match's coordinates, or null when no Geocoder backend exists, nothing
     * matches, the match lacks latitude or longitude, or the lookup throws IOException.
     * getFromLocationName is synchronous, so this blocks the calling thread.
     */
    protected LatLng geocodeAddress(String fullAddress) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(MonarchApplication.getAppContext()).getFromLocationName(fullAddress, 1);
			if (addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			if (address.hasLatitude() && address.hasLongitude()) {
				return new LatLng(address.getLatitude(), address.getLongitude());
			}
		} catch (IOException ignored) {
		}
		return null;
    }

	/**
	 * Needs contentView from show(). After the next layout pass it takes the measured height as
	 * peekHeight and sets it directly, without animation, then calls onShown.
	 */
	protected void waitForLayout() {
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				peekHeight = contentView.getMeasuredHeight();
				setSheetOffset(peekHeight);
				if (listener != null) {
					listener.onShown(BottomSheetPanel.this);
				}
			}
		});
	}
	
	/**
	 * Has no opened check, so connectivity broadcasts call refresh() even when the sheet is
	 * closed.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
		
	};
	
	/**
	 * Passes the DATA_TYPE extra of a download-success broadcast to onDataShown.
	 */
	private BroadcastReceiver showReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (!isOpened()) {
        		return;
        	}

            ItemSelectionListener.ItemKind itemKind = (ItemSelectionListener.ItemKind) intent.getSerializableExtra("DATA_TYPE");
            onDataShown(itemKind);
        }
    };
    
    /**
     * Passes the DATA_TYPE extra of a download-failure broadcast to onDataHidden.
     */
    private BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (!isOpened()) {
        		return;
        	}
        	
            ItemSelectionListener.ItemKind itemKind = (ItemSelectionListener.ItemKind) intent.getSerializableExtra("DATA_TYPE");
            onDataHidden(itemKind);
        }
    };
    
    public void unregisterReceivers() {
    	AppBroadcasts.unregisterReceiver(context, showReceiver);
    	AppBroadcasts.unregisterReceiver(context, hideReceiver);
    	AppBroadcasts.unregisterReceiver(context, refreshReceiver);
    }
    
    /**
     * When called again for an already opened sheet, also makes the container visible and restores
     * its peek height.
     */
    public void registerReceivers() {
    	if (opened) {
	    	container.setVisibility(View.VISIBLE);
	    	behavior.setPeekHeight(peekHeight);
    	}
		AppBroadcasts.registerDownloadSuccessReceiver(context, showReceiver);
		AppBroadcasts.registerDownloadFailureReceiver(context, hideReceiver);
		AppBroadcasts.registerInternetStatusReceiver(context, refreshReceiver);
    }
    
    /**
     * null without saved state, the empty string when no sheet stored a tag, otherwise the tag a
     * subclass wrote under BOTTOM_SHEET_IS_OPENED.
     */
    public static String getOpenedTag(Bundle savedState) {
    	if (savedState != null) {
    		return savedState.getString("BOTTOM_SHEET_IS_OPENED", "");
    	}
    	return null;
    }
	
	public void bindLocation(SingleLocation location, String fullAddress, LatLng coordinates, boolean moveCameraToAddress) {
		
	}
	
	public abstract void onMapReady(GoogleMap map, Marker marker, List<DraggableMarker> otherMarkers);
	public void onLocationChanged(LatLng newLocation) {
		waitForLayout();
	}
	public void onTabSelected(int tabId) {
		
	}
	
	protected abstract void createViewState();
	
	
	/**
	 * false puts content inside the nested scroll; true adds it to the container and sizes the
	 * peek from the measured content.
	 */
	public boolean usesOverlay() {
		return false;
	}
	public final boolean isOpened() {
		return opened;
	}
	protected void onDataShown(ItemSelectionListener.ItemKind itemKind) {
		
	}
	protected void onDataHidden(ItemSelectionListener.ItemKind itemKind) {
		
	}
	public int getPeekHeight() {
		return peekHeight;
	}
	protected void refresh() {
		
	}
}
