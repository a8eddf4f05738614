/*
 * Holds a theme resource id as a compile-time constant, which callers inline.
 */
package resources;

public final class ThemeRes {

    public static final int themeResId = 2131886116;
}
