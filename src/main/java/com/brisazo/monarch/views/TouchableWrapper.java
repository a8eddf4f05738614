/*
 * Sees every touch before its children and routes it to a list of draggable markers. On a press it
 * starts dragging the nearest marker that reports a hit and consumes the event. Move and release
 * events go to every marker and then continue to the children. Callers register markers by
 * changing the list returned by getDraggableMarkerList.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.fleet.DraggableMarker;

public class TouchableWrapper extends FrameLayout {

	private List<DraggableMarker> draggableMarkers = new ArrayList<>();

	public TouchableWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean handleMarkerTouch(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// A negative touchDistance means the marker was not hit. For distances -1, 30 and
				// 12, index 2 wins with distance 12.
				int minIndex = -1;
				double minDistance = -1;

				for (int i = 0; i < draggableMarkers.size(); i++) {
					double distance = draggableMarkers.get(i).touchDistance(event);
					if (distance >= 0 &&
							(minDistance < 0 || minDistance > distance)) {
						minIndex = i;
						minDistance = distance;
					}
				}

				// If no marker was hit, the press is not consumed and reaches the children
				// normally.
				if (minDistance >= 0) {
					draggableMarkers.get(minIndex).beginDrag(event);
					return true;
				}

				break;

			case MotionEvent.ACTION_MOVE:

				for (int i = 0; i < draggableMarkers.size(); i++) {
					draggableMarkers.get(i).moveWithTouch(event);
				}

				break;

			case MotionEvent.ACTION_UP:

				for (int i = 0; i < draggableMarkers.size(); i++) {
					draggableMarkers.get(i).endDrag();
				}

				break;

			default:
				break;
		}

		// Move and release are never consumed, so the views underneath keep panning while a marker
		// drags.
		return false;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (handleMarkerTouch(event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	public List<DraggableMarker> getDraggableMarkerList() {
		// Returns the live list, so adding to it registers markers directly.
		return this.draggableMarkers;
	}
}
