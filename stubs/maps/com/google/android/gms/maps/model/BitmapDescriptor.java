// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * An image for a marker, made by {@link BitmapDescriptorFactory}. It holds what it was made
 * from: a copy of a bitmap (the real descriptor copies the pixels too, so the caller may recycle
 * its bitmap) or a drawable resource id; neither stands for the default marker.
 */
public final class BitmapDescriptor {

    /**
     * The real descriptor exposes neither field, nor the width and height helpers below. Marker
     * reads them here to test taps.
     */
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * Width in pixels of the drawn icon; null stands for the default marker, 24 x 40 dp.
     */
    static float width(BitmapDescriptor icon, Resources resources) {
        if (icon != null && icon.bitmap != null) {
            return icon.bitmap.getWidth();
        }
        if (icon != null && icon.resourceId != 0) {
            return resources.getDrawable(icon.resourceId, null).getIntrinsicWidth();
        }
        return 24 * resources.getDisplayMetrics().density;
    }

    static float height(BitmapDescriptor icon, Resources resources) {
        if (icon != null && icon.bitmap != null) {
            return icon.bitmap.getHeight();
        }
        if (icon != null && icon.resourceId != 0) {
            return resources.getDrawable(icon.resourceId, null).getIntrinsicHeight();
        }
        return 40 * resources.getDisplayMetrics().density;
    }
}
