/*
 * Swaps the platform's default typefaces for fonts loaded from assets. install makes an instance,
 * and setDefaultFont and setItalicFont load the Typeface objects. apply must come last: it writes
 * them into Typeface's private statics. A font that was never set leaves its system default as it
 * is.
 */
package fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Makes typefaces from the app's assets the default fonts of every text view: the default font
 * for regular text and the italic font for italic text.
 */
public class FontConfig {

    private static final String TAG = "FontConfig";

    private final Context context;
    private Typeface defaultFont;
    private Typeface italicFont;

    private FontConfig(Context context) {
        this.context = context;
    }

    public static FontConfig install(Context context) {
        return new FontConfig(context);
    }

    public void setDefaultFont(String assetPath) {
        defaultFont = Typeface.createFromAsset(context.getAssets(), assetPath);
    }

    public void setItalicFont(String assetPath) {
        italicFont = Typeface.createFromAsset(context.getAssets(), assetPath);
    }

    /**
     * Replaces the platform's default typefaces. The platform has no public call for this, so its
     * fields are set by reflection; where that fails the system fonts stay.
     */
    @SuppressWarnings("unchecked")
    public void apply() {
        try {
            // sDefaults is indexed by the style constants, so NORMAL and ITALIC below pick the
            // slot each font replaces.
            Field defaults = Typeface.class.getDeclaredField("sDefaults");
            defaults.setAccessible(true);
            Typeface[] styles = (Typeface[]) defaults.get(null);
            if (defaultFont != null) {
                // Mapping sans-serif to the new font covers views that ask for that family by
                // name.
                Field fontMap = Typeface.class.getDeclaredField("sSystemFontMap");
                fontMap.setAccessible(true);
                ((Map<String, Typeface>) fontMap.get(null)).put("sans-serif", defaultFont);
                styles[Typeface.NORMAL] = defaultFont;
                Method setDefault = Typeface.class.getDeclaredMethod("setDefault", Typeface.class);
                setDefault.setAccessible(true);
                setDefault.invoke(null, defaultFont);
            }
            if (italicFont != null) {
                styles[Typeface.ITALIC] = italicFont;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.w(TAG, "default fonts not replaced", e);
        }
    }
}
