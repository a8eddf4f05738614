/*
 * Integer resource identifiers for two drawables: an icon and its selected form.
 */
package app.resources;

public final class DrawableIds {

    public static final int IconResId = 2131230805;

    public static final int IconSelectedResId = 2131230806;
}
