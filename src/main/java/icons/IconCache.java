/*
 * Turns a stored image path into a bitmap. A null path, or one that is not an existing file, gives
 * null, and so does a file BitmapFactory cannot decode; the type id only labels the log.
 */
package icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

/**
 * Reads back the custom icon images that CustomIconStore keeps as files. Each call decodes a new
 * bitmap, so a caller may scale or recycle it freely.
 */
public class IconCache {

    private static final String TAG = IconCache.class.getName();

    /**
     * Returns null when the icon has no image file (yet); callers then load its download URL.
     */
    public static Bitmap loadBitmap(String truckTypeId, String imagePath) {
        if (imagePath == null || !new File(imagePath).isFile()) {
            Log.d(TAG, "no stored image for icon type " + truckTypeId);
            return null;
        }
        return BitmapFactory.decodeFile(imagePath);
    }
}
