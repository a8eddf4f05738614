/*
 * Holds the integer resource identifier of a single layout.
 */
package app.resources;

public final class LayoutIds {

    public static final int LayoutResId = 2131558433;
}
