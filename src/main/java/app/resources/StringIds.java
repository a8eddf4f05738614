/*
 * Integer resource identifiers for three strings: a title, subtitle and message.
 */
package app.resources;

public final class StringIds {

    public static final int TitleResId = 2131952747;

    public static final int SubtitleResId = 2131952748;

    public static final int MessageResId = 2131952749;
}
