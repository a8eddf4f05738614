/*
 * Turns a color name into a primary and an optional secondary color from the app's resources, and
 * renders an icon bitmap for that pair. fromName picks the colors and getDrawable wraps the bitmap
 * from getBitmap. getBitmap builds that bitmap from the ic_color_grid drawable through MapUtils'
 * blur and scale steps. Bitmaps are kept in a static map shared by all schemes and keyed by the
 * two color values, so each pair is rendered once per process.
 */
package app.fleet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brisazo.monarch.R;

import java.util.HashMap;
import java.util.Map;

public class IconColorScheme {
    public int primaryColor = 0;
    /**
     * 0 means no secondary color; hasSecondary tests exactly that, and every single-color name
     * sets it to 0.
     */
    public int secondaryColor = 0;

    /**
     * Keyed by the string form of both color ints; entries are never removed here, so each
     * distinct pair keeps its bitmap for the life of the process.
     */
    private static Map<String, Bitmap> cache = new HashMap<>();

    public IconColorScheme() {
    }

    public IconColorScheme(int primaryColor, int secondaryColor) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    public static IconColorScheme fromName(Context context, String name) {
        IconColorScheme scheme = new IconColorScheme();

        // Matching is case-insensitive, so "Blue" and "BLUE" both take the blue branch; a null
        // name throws NullPointerException at toLowerCase.
        switch (name.toLowerCase()) {
            case "blue":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_blue);
                scheme.secondaryColor = 0;
                break;
            case "red":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_red);
                scheme.secondaryColor = 0;
                break;
            case "green":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_green);
                scheme.secondaryColor = 0;
                break;
            case "orange":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_orange);
                scheme.secondaryColor = 0;
                break;
            case "yellow":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_yellow);
                scheme.secondaryColor = 0;
                break;
            case "cyan":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_cyan);
                scheme.secondaryColor = 0;
                break;
            case "pink":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_pink);
                scheme.secondaryColor = 0;
                break;
            case "brown":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_brown);
                scheme.secondaryColor = 0;
                break;
            case "purple":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_purple);
                scheme.secondaryColor = 0;
                break;
            case "white":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_white);
                scheme.secondaryColor = 0;
                break;
            // Two-part names put the first color in primary and the second in secondary; some
            // pairs use the alternate shades ic_green2, ic_pink2, ic_blue2 and ic_purple2 rather
            // than the single-color ones.
            case "blue-white":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_blue);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_white);
                break;
            case "white-blue":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_white);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_blue);
                break;
            case "green-red":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_green2);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_red);
                break;
            case "red-blue":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_red);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_blue);
                break;
            case "orange-yellow":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_orange);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_yellow);
                break;
            case "yellow-red":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_yellow);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_red);
                break;
            case "pink-red":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_pink2);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_red);
                break;
            case "blue-orange":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_blue2);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_orange);
                break;
            case "brown-tan":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_brown);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_tan);
                break;
            case "purple-yellow":
                scheme.primaryColor = context.getResources().getColor(R.color.ic_purple2);
                scheme.secondaryColor = context.getResources().getColor(R.color.ic_yellow);
                break;
            // Any unrecognized name gets the same colors as "white", so fromName never fails on an
            // unknown name.
            default:
                scheme.primaryColor = context.getResources().getColor(R.color.ic_white);
                scheme.secondaryColor = 0;
                break;
        }

        return scheme;
    }

    public static Drawable getDrawable(Context context, String name) {
        // Each call makes a new BitmapDrawable, but for the same colors all of them wrap the one
        // cached Bitmap.
        return new BitmapDrawable(context.getResources(), fromName(context, name).getBitmap(context));
    }

    public boolean hasSecondary() {
        return secondaryColor != 0;
    }

    private Bitmap getBitmap(Context context) {
        // The key holds both ints in decimal, so primary -16776961 with secondary 0 gives
        // "-16776961 0"; two names that resolve to the same colors share one entry.
        String key = primaryColor + " " + secondaryColor;

        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        // The scheme itself is passed to blurBitmap, so the colors enter at that step; the raw
        // grid is loaded again on every cache miss.
        Bitmap raw = MapUtils.drawableResourceToBitmap(R.drawable.ic_color_grid, context);
        Bitmap blur = MapUtils.blurBitmap(context, raw, this);
        Bitmap scaled = MapUtils.scaleBitmap(context, blur);

        // Only the scaled bitmap is cached, so the blurred intermediate is recycled; this requires
        // scaleBitmap to return a bitmap other than blur.
        blur.recycle();

        cache.put(key, scaled);

        return scaled;
    }
}
