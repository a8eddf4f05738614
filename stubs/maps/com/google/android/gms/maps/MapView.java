// Stand-in for the Google Play services class com.google.android.gms.maps.MapView.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds a {@link GoogleMap}. As with the real view, its owner forwards the
 * lifecycle calls; the map exists from onCreate on and is handed to each getMapAsync callback on
 * the main looper once onCreate has run, until onDestroy. onSaveInstanceState keeps the camera
 * and onCreate with that bundle puts it back.
 * <p>
 * A tap on the view (a touch that goes down and up without moving beyond the touch slop) goes
 * to the map, which turns it into a marker or map click; send MotionEvents to the view to tap.
 */
public class MapView extends FrameLayout {

    private static final String CAMERA_KEY = "com.google.android.gms.maps.MapView.camera";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;
    private boolean destroyed;
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        if (map == null) {
            map = new GoogleMap(this);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_KEY)) {
            CameraPosition camera = savedInstanceState.getParcelable(CAMERA_KEY);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    /**
     * These three lifecycle calls have empty bodies here, whereas a real MapView uses them to
     * start, stop and trim its map rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            outState.putParcelable(CAMERA_KEY, map.getCameraPosition());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                return true;
            // Here a move only ends the tap, whereas a real map pans or zooms the camera with drag
            // and pinch gestures.
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    tapping = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapping && map != null && !destroyed) {
                    map.onTap(event.getX(), event.getY());
                }
                tapping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                return true;
            default:
                return true;
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed && map != null) {
                callback.onMapReady(map);
            }
        });
    }
}
