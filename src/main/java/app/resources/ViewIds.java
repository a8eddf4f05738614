/*
 * Holds the integer resource identifier of a single view.
 */
package app.resources;

public final class ViewIds {

    public static final int ScreenResId = 2131361880;
}
