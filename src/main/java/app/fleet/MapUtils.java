/*
 * Static helpers for an Android map screen: text and date formatting, distance and bearing math,
 * camera moves on a Google map, bitmap conversion and tinting, RecyclerView margin and list-update
 * helpers, plus a one-at-a-time "no connection" dialog. Most methods are stateless, but the static
 * dialog and receiver fields link showNoConnection, its dismiss listener and
 * dismissNoConnectionDialog, so only one dialog and one receiver exist at a time. The shared
 * dateFormat serves both parseDate and formatTimestamp, so stored timestamps parse back in the
 * same pattern. Every camera helper reads AnimationUtils.animateCamera to choose between an
 * animated and an instant move.
 */
package app.fleet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.sugarModel.Breadcrumb;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import io.sentry.android.core.SentryLogcatAdapter;

import svg.SvgDrawable;
import mapstyle.MapStyle;
import ui.styles.RenderScriptBlur;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public final class MapUtils {

    /**
     * The single open no-connection dialog, or null; showNoConnection returns early while it is
     * set.
     */
    private static Dialog dialog;
    /**
     * Cached result of isLargeScreen: 0 means not yet measured, 1 means small, 2 means large.
     */
    private static int screenClass = 0;

    /**
     * Locale.US keeps digits and separators fixed, so strings such as "2020-01-31 08:05:09" parse
     * the same on every device language.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Connectivity receiver registered while the no-connection dialog is up; cleared whenever that
     * dialog goes away.
     */
    private static BroadcastReceiver receiver;

    /**
     * A null delimiter array means any whitespace counts as a delimiter; otherwise only exact
     * matches against the array count.
     */
    private static boolean isDelimiter(final char ch, final char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (final char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }


    /**
     * Uppercases only the first character after each delimiter and leaves the rest as they are, so
     * "hELLO world" with ' ' gives "HELLO World". Calling it with no delimiter arguments passes an
     * empty array, and the string comes back unchanged; pass null to split on whitespace.
     */
    public static String toTitleCase(final String str, final char... delimiters) {
        // -1 marks the null case so it can be told apart from an empty array, which returns early
        // below.
        final int delimLen = delimiters == null ? -1 : delimiters.length;
        if (TextUtils.isEmpty(str) || delimLen == 0) {
            return str;
        }
        final char[] buffer = str.toCharArray();
        // Starts true so the first character is capitalised even without a leading delimiter.
        boolean capitalizeNext = true;
        for (int i = 0; i < buffer.length; i++) {
            final char ch = buffer[i];
            if (isDelimiter(ch, delimiters)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }
        return new String(buffer);
    }

    /**
     * Requires a LinearLayoutManager; a missing manager counts as not visible.
     */
    public static boolean isLastItemVisible(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());

        if (layoutManager == null) return false;

        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        // Returns true when every adapter item fits on screen at once, for example first 0, last 4
        // and 5 items gives 5 >= 5.
        int visibleItemCount = lastVisibleItem - firstVisibleItem + 1;

        return visibleItemCount >= layoutManager.getItemCount();
    }


    /**
     * A string that fails to parse yields the current time instead of null, so callers always get
     * a usable Date.
     */
    public static Date parseDate(String date) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    public static String formatDateString(Context context, String dateString, String separator) {
        Date date = parseDate(dateString);
        return formatTimeDate(context, date, separator);
    }

    /**
     * Today's dates show only the time; other days add the separator and the date, both in the
     * device's locale format. Throws through isToday when date is null.
     */
    public static String formatTimeDate(Context context, Date date, String separator) {
        if (isToday(date)) {
            return DateFormat.getTimeFormat(context).format(date);
        } else {
            return DateFormat.getTimeFormat(context).format(date) + separator + DateFormat.getDateFormat(context).format(date);
        }
    }

    /**
     * Circular mean of headings in degrees: each heading becomes a unit vector and the vectors are
     * averaged. For 350 and 10 the sine parts cancel and the cosine parts add, so the result is 0,
     * not the arithmetic 180. An empty collection divides 0 by 0, and the NaN ends as 0 through
     * the int cast.
     */
    public static int averageHeading(Collection<Breadcrumb> breadcrumbs) {
        double x = 0;
        double y = 0;

        for (Breadcrumb loc : breadcrumbs) {
            x += sin(toRadians(loc.getDir()));
            y += cos(toRadians(loc.getDir()));
        }

        x /= breadcrumbs.size();
        y /= breadcrumbs.size();

        // atan2 takes x (sine sum) first because headings are measured clockwise from north, not
        // from the x axis.
        double avg = toDegrees(atan2(x, y));
        while (avg < 0) {
            avg += 360.0;
        }
        while (avg > 360) {
            avg -= 360.0;
        }
        // Truncates toward zero, so 359.9 becomes 359.
        return (int) avg;
    }

    /**
     * Compares the current list with a new one in the background and then applies
     * removals and insertions to the adapter item by item.
     */
    @SuppressLint("StaticFieldLeak")
    public static class ListReplacer<T extends Comparable> extends AsyncTask<List<T>, Void, boolean[]> {


        /**
         * Optional callback run once onPostExecute has applied its updates.
         */
        private AnimationUtils.AnimationEndListener2 listener;
        private static final String TAG = ListReplacer.class.getName();
        /**
         * Static, so the background diff and the UI-thread apply step of every ListReplacer
         * instance run one at a time.
         */
        private static final Object LOCK = new Object();
        private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
        final boolean hasHeader;
        final boolean hasFooter;
        /**
         * Sizes and lists are filled in doInBackground and read again in onPostExecute, so both
         * phases work on the same snapshot.
         */
        int targetSize;
        int currentSize;
        List<T> targetList;
        List<T> currentList;

        /**
         * Header and footer flags shift each adapter position by one where the adapter shows those
         * extra rows.
         */
        public ListReplacer(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean hasHeader, boolean hasFooter) {
            this.adapter = adapter;
            this.hasHeader = hasHeader;
            this.hasFooter = hasFooter;
        }

        /**
         * Returns null when the current list is null or empty, which sends onPostExecute down the
         * append-everything path. Otherwise returns flags sized currentSize + targetSize. A null
         * target leaves targetSize at 0, so every current entry is marked for removal.
         */
        @SafeVarargs
        @Override
        protected final boolean[] doInBackground(List<T>... lists) {
            // lists[1] is the list that gets edited in place, and lists[0] holds the target
            // contents.
            synchronized (LOCK) {
                targetList = lists[0];
                currentList = lists[1];

                if (this.targetList != null) {
                    targetSize = targetList.size();
                }

                if (currentList != null && currentList.size() > 0) {
                    currentSize = currentList.size();
                    Log.d(TAG,"ListReplacer : old " + currentSize + " new " + targetSize);
                    // Slots 0..targetSize-1 mark which target entries found a match. Slots from
                    // targetSize on mark entries of lists[1] that matched nothing and must be
                    // removed.
                    boolean[] modified = new boolean[currentSize + targetSize];
                    // Counts current entries with no match so far; the search for entry i starts
                    // at target index i - offset, since each unmatched entry shifts later matches
                    // back by one.
                    int offset = 0;
                    for (int i = 0; i < currentSize; i++) {
                        // Example: target [A,C] and current [A,B,C] give sizes 2 and 3.
                        // A matches u=0, B runs off the end and sets slot 1+2, then C matches u=1.
                        // The result is [T,T,F,T,F].
                        for (int u = i - offset; u <= targetSize; u++) {
                            // Reaching the end of the target without a match means this current
                            // entry must go.
                            if (u == targetSize) {
                                modified[i + targetSize] = true;
                                offset++;
                                break;
                            }
                            else if (currentList.get(i).compareTo(targetList.get(u)) == 0) {
                                modified[u] = true;
                                break;
                            }
                        }
                    }
                    return modified;
                }
                else {
                    return null;
                }
            }
        }

        /**
         * Runs on the UI thread after doInBackground. It edits currentList in place and sends each
         * change to the adapter as a separate notify call.
         */
        @Override
        protected void onPostExecute(boolean[] modification) {
            synchronized (LOCK) {
                if (modification == null) {
                    Log.d(TAG, "List is this same");
                    if (targetList != null && targetList.size() != 0) {
                        Log.d(TAG, "List is new (" + targetSize + ")");
                        // With a null current list the reference is simply reassigned to the
                        // target; only this task's field sees the new list.
                        if (currentList == null) {
                            currentList = targetList;
                        }
                        else {
                            currentList.addAll(targetList);
                        }

                        // The footer row sits at the first position while the list is empty, so it
                        // is reported removed here and then counted again among the insertions
                        // below.
                        if (hasFooter) {
                            adapter.notifyItemRemoved((hasHeader ? 1 : 0));
                        }

                        // Inserts targetSize items plus one for the footer, each at its own
                        // position after the header offset.
                        for (int i = 0; i < targetSize + (hasFooter ? 1 : 0); i++) {
                            Log.d(TAG,"item " + i + (hasHeader ? "+1" : "") + " added " + "hard");
                            adapter.notifyItemInserted(i + (hasHeader ? 1 : 0));
                        }
                    }
                }
                else {
                    try {
                        // Removals run from the highest index down, so removing one entry never
                        // shifts the indexes still to be removed.
                        for (int i = currentSize - 1; i >= 0; i--) {
                            if (modification[i + targetSize]) {
                                Log.d(TAG,"item " + i + (hasHeader ? "+1" : "") + " removed");
                                currentList.remove(i);
                                adapter.notifyItemRemoved(i + (hasHeader ? 1 : 0));
                            }
                        }
                        // Insertions run upward, so each index i is already the target position;
                        // for target [A,X,C] over current [A,C], X goes in at 1 and C moves to 2.
                        for (int i = 0; i < targetSize; i++) {
                            if (!modification[i]) {
                                Log.d(TAG, "item " + i + (hasHeader ? "+1" : "") + " inserted");
                                currentList.add(i, targetList.get(i));
                                adapter.notifyItemInserted(i + (hasHeader ? 1 : 0));
                            }
                        }
                        // The footer now sits right after the last target item and is refreshed
                        // there.
                        if (hasFooter) {
                            adapter.notifyItemChanged(targetSize + (hasHeader ? 1 : 0));
                        }
                    }
                    catch (IndexOutOfBoundsException e) {
                        // Another change to currentList between the diff and this step can make
                        // indexes invalid; that run is then only logged and left partly applied.
                        SentryLogcatAdapter.d(TAG, "List changed in meantime");
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        }
    }

    /**
     * Half-open range: from is included and to is not, so time == to is out of range.
     */
    public static boolean isInRange(long time, long from, long to) {
        return from <= time && time < to;
    }

    public static Date now() {
        return new Date();
    }

    /**
     * Same pattern as parseDate, so the output can be parsed back by it.
     */
    public static String formatTimestamp(Date time) {
        return dateFormat.format(time);
    }

    /**
     * Lightness and saturation are plain offsets passed to the style builder; every other setting
     * takes a color resource id.
     */
    public static MapStyle buildMapStyle(Context context) {
        return new MapStyle.Builder(context)
                .setLightness(-10)
                .setGeometryColor(R.color.map_main_geometry)
                .setPlaceTextColor(R.color.map_place_text)
                .setTownTextColor(R.color.map_main_town_text)
                .setPoiTextColor(R.color.map_poi_text)
                .setPoiParkBackground(R.color.map_poi_park_background)
                .setPoiParkText(R.color.map_poi_park_text)
                .setRoadBackground(R.color.map_road_background)
                .setRoadText(R.color.map_road_text)
                .setRoadArterialBackground(R.color.map_road_arterial_background)
                .setRoadArterialStroke(R.color.map_road_arterial_stroke)
                .setRoadHighwayBackground(R.color.map_road_highway_background)
                .setRoadHighwayStroke(R.color.map_road_highway_stroke)
                .setRoadHighwayText(R.color.map_road_highway_text)
                .setRoadLocalBackground(R.color.map_road_local_background)
                .setRoadLocalStroke(R.color.map_road_local_stroke)
                .setTransitStationText(R.color.map_transit_station_text)
                .setTransitBackground(R.color.map_transit_background)
                .setWaterText(R.color.map_water_text)
                .setWaterBackground(R.color.map_water_background)
                .setSaturation(-20)
                .build();
    }

    /**
     * Size of the default display as reported by the window manager, in pixels.
     */
    public static int screenHeight(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.y;
    }

    public static int screenWidth(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    /**
     * Stores an empty string under the session key rather than removing the key.
     */
    public static void clearSession(Context context) {
        MonarchApplication.getPreferences(context)
                .edit().putString("jsessionid", "").apply();
    }

    /**
     * removeAllCookies runs without a callback, and flush writes the cookie store out so the
     * removal is not lost.
     */
    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Opens a chooser whose main intent is an email-type send, with extra entries for each
     * messaging app that handles plain-text sends.
     */
    public static void shareLocation(Context context, String body) {
        Resources resources = context.getResources();
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.location));
        emailIntent.setType("message/rfc822");

        // sendIntent is only used to ask which activities accept text/plain sends; it is never
        // started.
        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        Intent openInChooser = Intent.createChooser(emailIntent, resources.getString(R.string.choose_app));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each messaging app as a LabeledIntent with its own label and icon
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // A package whose name contains "android.email" is not added as an extra entry; the
            // main email intent is pinned to it instead.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            }
            else if (isMessagingApp(packageName)) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.location));
                intent.setType("text/plain");
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // EXTRA_INITIAL_INTENTS places these labeled intents in the chooser next to the apps that
        // match the main intent.
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        context.startActivity(openInChooser);
    }

    /**
     * Opens the system wireless settings and closes the dialog that offered them.
     */
    private static void openWirelessSettings(Context context, DialogInterface dialog, int which) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        dialog.dismiss();
    }

    /**
     * Substring match on the package name; the exclusion words are checked first, so a name
     * containing both "wifi" and "messaging" is rejected.
     */
    public static boolean isMessagingApp(String packageName) {
        String[] nonmessengers = {"bluetooth", "keep", "wifi"};
        for (String nonmessenger : nonmessengers) {
            if (packageName.contains(nonmessenger)) {
                return false;
            }
        }
        return packageName.contains("mms") || packageName.contains("com.whatsapp") || packageName.contains("skype") || packageName.contains("telegram")
                || packageName.contains("com.google.android.talk") || packageName.contains("messenger") || packageName.contains("messaging")
                || packageName.contains("email");
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean isBlank(String text) {
        // Only null, "" and a single space count as blank; two spaces or a tab do not.
        return text == null || text.isEmpty() || text.equals(" ");
    }

    /**
     * Any context that is not an AppCompatActivity, such as an application context, is treated as
     * gone, so no dialog is shown from it.
     */
    public static boolean isActivityGone(Context context) {
        if (!(context instanceof AppCompatActivity)) {
            return true;
        }
        AppCompatActivity activity = (AppCompatActivity) context;
        return activity.isFinishing() || activity.isChangingConfigurations() || activity.isDestroyed();
    }

    /**
     * Large means both sides measure at least 480 dp. For 1080x1920 pixels at 420 dpi the width is
     * 1080 / 2.625 = about 411 dp, so the screen is small. The first answer is cached for the life
     * of the process.
     */
    public static boolean isLargeScreen(Activity context) {
        // With no cache and a null activity this returns false without caching anything.
        if (screenClass > 0 || context == null) {
            return screenClass == 2;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int minPhoneSize = 480;
        float densityWidth = pxToDp(context, metrics.widthPixels);
        float densityHeight = pxToDp(context, metrics.heightPixels);

        if (densityWidth < minPhoneSize || densityHeight < minPhoneSize) {
            screenClass = 1;
            return false;
        }
        else {
            screenClass = 2;
            return true;
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates the fraction, so 1.5 px becomes
     * 1.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 160 dpi is the baseline where 1 dp equals 1 px; at 480 dpi, 300 px is 100 dp.
     */
    public static float pxToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmptyCollection(Collection<?> collection) {
        return !isEmptyCollection(collection);
    }

    /**
     * Shows at most one no-connection dialog at a time. A connectivity receiver closes it once the
     * app is online again, and dismissing it from any side runs onNoConnectionDismissed to clear
     * the shared fields.
     */
    public static void showNoConnection(final Context context) {
        if (dialog != null) {
            return;
        }
        if (isActivityGone(context)) {
            return;
        }

        // The receiver captures the activity passed in here, not the context it is handed on each
        // broadcast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                try {
                    // Only a true result from updateOnlineState closes the dialog; otherwise the
                    // dialog stays up and keeps listening.
                    if (DownloadingActivity.updateOnlineState(context)) {
                        if (dialog != null) dialog.dismiss();
                        receiver = null;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        };

        // The receiver is registered before the dialog is built, so a connection that returns
        // quickly can still close it.
        AppBroadcasts.registerInternetStatusReceiver(context, receiver);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(true);
        alertDialog.setMessage(R.string.no_connection);
        alertDialog.setTitle(R.string.no_connection_title);
        // The lambda's dialog parameter is the clicked interface, not the static field of the same
        // name.
        alertDialog.setPositiveButton(R.string.settings_button_text, (dialog, which)
                -> openWirelessSettings(context, dialog, which))
                .setOnDismissListener((dialogInterface)
                        -> onNoConnectionDismissed(context, dialogInterface));

        dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Clears both shared fields so the next call to showNoConnection can open a new dialog.
     */
    private static void onNoConnectionDismissed(Context context, DialogInterface dialogInterface) {
        dialog = null;
        AppBroadcasts.unregisterReceiver(context, receiver);
        receiver = null;
    }

    /**
     * Only connected networks of type WIFI or MOBILE count; a connected network of any other type
     * yields false.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return false;
        }

        boolean wifi = false;
        boolean mobile = false;
        NetworkInfo[] info = conMgr.getAllNetworkInfo();
        for (NetworkInfo anInfo : info) {
            if (anInfo.getTypeName().equalsIgnoreCase("WIFI") && anInfo.isConnected()) {
                wifi = true;
            }
            if (anInfo.getTypeName().equalsIgnoreCase("MOBILE") && anInfo.isConnected()) {
                mobile = true;
            }
        }
        return wifi || mobile;
    }

    /**
     * Any error while closing or unregistering is swallowed, and the dialog field is cleared
     * regardless, so a later showNoConnection is not blocked.
     */
    public static void dismissNoConnectionDialog(Context context) {
        try {
            if (dialog != null) dialog.dismiss();
            if (receiver != null) AppBroadcasts.unregisterReceiver(context, receiver);
            receiver = null;
        } catch (Exception ignored) {
        }
        dialog = null;
    }

    /**
     * && binds tighter than ||, so this is null or exactly (0, 0); a point on the equator with a
     * nonzero longitude is not empty.
     */
    public static boolean isEmptyLocation(Marker marker) {
        return marker == null || marker.getPosition().longitude == 0 && marker.getPosition().latitude == 0;
    }

    /**
     * Asks the geocoder for up to 5 matches but uses only the first. Returns null when there is no
     * match or when the lookup throws an IOException.
     */
    public static LatLng geocodeLocation(String name, Context context) {
        Geocoder geocoder = new Geocoder(context);
        List<Address> adresses;
        LatLng location = null;
        try {
            adresses = geocoder.getFromLocationName(name, 5);

            if (adresses == null || adresses.size() == 0) {
                return null;
            }

            Address address = adresses.get(0);
            location = new LatLng(address.getLatitude(), address.getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return location;
    }

    public static Drawable loadDrawableAsset(Context context, String pathName) {
        Drawable drawable = null;
        // try-with-resources closes the asset stream even when decoding fails; a missing asset
        // yields null.
        try (InputStream stream = context.getAssets().open(pathName)) {
            drawable = Drawable.createFromStream(stream, null);
        } catch (IOException ignored) {
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Indeterminate, non-cancelable progress dialog; the caller must dismiss it, since the user
     * cannot.
     */
    public static MaterialDialog buildWaitDialog(Context context, int titleRes) {

        return new MaterialDialog.Builder(context)
                .title(titleRes)
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .backgroundColorRes(R.color.white)
                .titleColor(context.getResources().getColor(R.color.black))
                .contentColor(context.getResources().getColor(R.color.black))
                .positiveColor(context.getResources().getColor(R.color.colorAccent))
                .build();
    }

    /**
     * Reads the current resource configuration, so it follows the latest rotation.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Scales by a quarter of the screen density, capped at a density of 3. Density 2.0 gives 0.5
     * (200 px becomes 100 px), and 3.5 is capped to 3 for 0.75. Filtering is off, so pixels are
     * sampled without smoothing.
     */
    public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
        float refDensity = 3f;
        float screenDensity = context.getResources().getDisplayMetrics().density;

        // Quarter of the screen density, capped at the reference density
        float scale = (screenDensity > refDensity ? refDensity : screenDensity) / 4f;

        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), false);
    }

    /**
     * Steps one zoom level out from the current camera zoom; a null map is ignored.
     */
    public static void zoomOut(GoogleMap googleMap) {
        if (googleMap == null) {
            return;
        }

        if (AnimationUtils.animateCamera) {
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 1));
        }
        else {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 1));
        }
    }

    public static void zoomIn(GoogleMap googleMap) {
        if (googleMap == null) {
            return;
        }
        if (AnimationUtils.animateCamera) {
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom + 1));
        }
        else {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom + 1));
        }
    }

    /**
     * Uses zoom level 15 as the default close-up.
     */
    public static void moveCameraDefaultZoom(GoogleMap googleMap, LatLng position) {
        MapUtils.moveCameraTo(googleMap, position, 15);
    }

    public static void moveCameraTo(GoogleMap googleMap, LatLng position, int zoom) {
        if (googleMap == null) {
            return;
        }
        if (position == null) {
            return;
        }
        if (AnimationUtils.animateCamera) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        }
        else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        }
    }


    /**
     * Loads the resource through ContextCompat and converts it with drawableToBitmap, so the same
     * size rules apply.
     */
    public static Bitmap drawableResourceToBitmap(int drawable, Context context) {
        return drawableToBitmap(ContextCompat.getDrawable(context, drawable));
    }

    /**
     * Wraps every case-insensitive match of search in bold tags and keeps the casing from line.
     * Pattern.quote makes characters such as "." or "(" match literally.
     */
    public static void highlightMatches(TextView view, String line, String search) {
        if (isBlank(search)) {
            view.setText(line);
        }
        else {
            // The trailing "#" keeps a match at the end from being dropped by split
            String[] parts = (line + "#").split("(?i)" + Pattern.quote(search));
            // index tracks where the current match starts in the original line; len is the match
            // length, which holds because the quoted pattern only matches text of the same length.
            String part = parts[0];
            int index = part.length();
            int len = search.length();
            for (int i = 1; i < parts.length; i++) {
                // Worked case: line "abcab", search "ab" splits "abcab#" into "", "c", "#". The
                // first pass adds "<b>ab</b>c" and moves index to 3, and the second adds
                // "<b>ab</b>#".
                part += "<b>" + line.substring(index, index + len) + "</b>" + parts[i];
                index += parts[i].length() + len;
            }
            // Strips the trailing "#", giving "<b>ab</b>c<b>ab</b>" for the worked case, then
            // renders the bold tags.
            view.setText(Html.fromHtml(part.substring(0, part.length() - 1)));
        }
    }


    /**
     * 0.621 is the rounded factor for kilometres to miles.
     */
    public static double distanceMiles(LatLng first, LatLng second) {

        return haversineKm(first, second) * 0.621;
    }

    /**
     * Great-circle distance in kilometres using the haversine formula. Two points one degree of
     * latitude apart on the same meridian give c = 0.017453 rad, about 111.2 km.
     */
    public static double haversineKm(LatLng first, LatLng second) {
        double lat1 = first.latitude;
        double lon1 = first.longitude;
        double lat2 = second.latitude;
        double lon2 = second.longitude;

        // Mean earth radius; it sets the unit of the result.
        int R = 6371; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // asin(sqrt(a)) is half the central angle in radians; doubling and multiplying by R gives
        // the arc length.
        double c = 2 * Math.asin(Math.sqrt(a));
        return R * c;
    }


    /**
     * A BitmapDrawable that holds a bitmap returns that bitmap itself, not a copy. Only a
     * VectorDrawable or SvgDrawable with positive intrinsic size gets a full-size bitmap; any
     * other drawable is rendered into 1x1 pixel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).setAntiAlias(true);
            if (((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }

        Bitmap bitmap;
        // && binds tighter than ||, so the 1x1 bitmap is used for a missing size or for any type
        // other than the two vector kinds.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || !(drawable instanceof VectorDrawable) && !(drawable instanceof SvgDrawable)) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas, so the drawable fills the whole bitmap it was given.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Looks up the color scheme by name and blurs with it.
     */
    public static Bitmap blurBitmapWithStyle(Context context, Bitmap bitmap, String style) {
        return blurBitmap(context, bitmap, IconColorScheme.fromName(context, style));
    }

    /**
     * Feeds the primary color to the blur script as hue, saturation and value, and the secondary
     * color as red, green and blue from 0 to 1. The input bitmap is left as it is; the result is
     * written into a new bitmap.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, IconColorScheme colorScheme) {

        RenderScriptBlur script = new RenderScriptBlur();
        // A mutable copy in the same config serves as the output that the script writes into.
        Bitmap output = bitmap.copy(bitmap.getConfig(), true);
        float[] hsv = new float[3];
        Color.colorToHSV(colorScheme.primaryColor, hsv);
        script.setHue(hsv[0]);
        script.setSaturation(hsv[1]);
        script.setValue(hsv[2]);
        // Each channel is divided by 255 to fit the 0..1 range, so 255 becomes 1.0 and 128 becomes
        // about 0.502.
        script.setRed(Color.red(colorScheme.secondaryColor) / 255f);
        script.setGreen(Color.green(colorScheme.secondaryColor) / 255f);
        script.setBlue(Color.blue(colorScheme.secondaryColor) / 255f);

        // Schemes with a secondary color use the blending blur; the rest use the plain blur.
        if (colorScheme.hasSecondary()) {
            script.blendBlur(bitmap, output);
        }
        else {
            script.blur(bitmap, output);
        }

        return output;
    }

    public static void animateToBoundsDefaultZoom(GoogleMap googleMap, LatLngBounds.Builder bounds,
                                                  LatLng latLng) {
        MapUtils.animateToBounds(googleMap, bounds, latLng, 15);
    }

    /**
     * Fits the camera to all points in the builder with 100 px of padding. If that throws
     * IllegalStateException, for example when the builder holds no points, it falls back to
     * centering on latLng at defaultZoomFallback.
     */
    public static void animateToBounds(GoogleMap googleMap, LatLngBounds.Builder bounds,
                                       LatLng latLng,
                                       int defaultZoomFallback) {
        if (googleMap == null) return;
        try {
            if (AnimationUtils.animateCamera) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
            }
            else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
            }
        } catch (IllegalStateException e) {
            // The fallback does nothing when latLng is null, as moveCameraTo checks for that.
            MapUtils.moveCameraTo(googleMap, latLng, defaultZoomFallback);
        }
    }

    /**
     * A null location gives null and an IOException gives "". Otherwise the result is the first
     * address line plus the locality and country, each added only if that line does not already
     * contain it.
     */
    public static String addressFromLocation(Context context, LatLng location) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        String address = "";
        if (location == null) return null;
        try {
            List<Address> addreses = geocoder.getFromLocation(location.latitude, location.longitude, 1);

            if (addreses != null && addreses.size() > 0) {
                Address addressObject = addreses.get(0);

                if (addressObject.getAddressLine(0) != null) {
                    address += addressObject.getAddressLine(0);
                }
                // For the line "1 Main St, Springfield", the locality "Springfield" is skipped,
                // while a missing country name is appended after ", ".
                if (addressObject.getLocality() != null && !addressObject.getAddressLine(0).contains(addressObject.getLocality())) {
                    address += ", " + addressObject.getLocality();
                }
                if (addressObject.getCountryName() != null && !addressObject.getAddressLine(0).contains(addressObject.getCountryName()))
                    address += ", " + addressObject.getCountryName();
                return address;
            }
        }
        catch (IOException e) {

            e.printStackTrace();
        }
        return address;
    }

    /**
     * Returns the version label, a newline and the package versionName, or "" when the package
     * lookup fails.
     */
    public static String appVersionInfo(Context context) {
        String sinfo = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sinfo = context.getResources().getString(R.string.version) + "\n" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sinfo;
    }

    /**
     * Compares year, month and day in the default calendar and time zone; the time of day is
     * ignored.
     */
    public static boolean isToday(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);
        // Comparing all three fields keeps the same day in another month or year from matching.
        return cal.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Uses Double's string form, so the decimal point does not depend on locale, for example
     * "52.1,4.3".
     */
    public static String latLngToString(LatLng latLng) {
        return (latLng.latitude + "," + latLng.longitude);
    }

    /**
     * Destination reached from center after km kilometres along an initial bearing in degrees
     * clockwise from north, on a spherical earth. From (0,0) at bearing 90 and 111.2 km, d is
     * about 0.01745 rad, latitude stays 0 and longitude becomes about 1 degree. A null center
     * gives null.
     */
    public static LatLng destinationPoint(LatLng center, double bearing, double km) {
        if (center == null) {
            return null;
        }

        final int earthRadius = 6371; // km
        double brng = Math.toRadians(bearing);
        double lat2, lngTemp;
        double d = km / earthRadius;
        double lat1 = Math.toRadians(center.latitude), lng1 = Math.toRadians(center.longitude);

        lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(brng));
        // Longitude change follows from the bearing and the new latitude; lng2 is not wrapped back
        // into a fixed range here.
        lngTemp = atan2(sin(brng) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2));
        double lng2 = lng1 + lngTemp;
        lat2 = toDegrees(lat2);
        lng2 = toDegrees(lng2);

        return new LatLng(lat2, lng2);
    }

    /**
     * Formats with the default locale, so the digits follow the device language rather than always
     * being ASCII.
     */
    public static String formatInt(int value) {
        return String.format(Locale.getDefault(), "%d", value);
    }

    /**
     * Wraps line in a font tag colored with the accent color; blank input gives "".
     */
    public static String wrapAccentColor(Context context, String line) {
        if (isBlank(line)) return "";

        // The mask drops the alpha byte, and %06X pads to six hex digits, so 0xFFFF4081 becomes
        // "FF4081".
        String color = String.format("%06X",
                (0xFFFFFF & context.getResources().getColor(R.color.colorAccent)));
        return "<font color=\"#" + color + "\">" + line + "</font>";
    }

    /**
     * Shows the rating text on a colored badge, and hides the view for null, empty or "N/A".
     */
    public static void setRatingBackground(TextView textView, String rateString) {

        if (rateString != null && !rateString.isEmpty() && !rateString.equals("N/A")) {

            try {
                double rate = Double.parseDouble(rateString);
                // Above 6.5 is green, above 3 up to 6.5 is yellow, and 3 or less is red, so "6.5"
                // is yellow and "3" is red.
                if (rate > 6.5) {
                    textView.setBackgroundResource(R.drawable.rounded_green);
                }
                else if (rate > 3) {
                    textView.setBackgroundResource(R.drawable.rounded_yellow);
                }
                else {
                    textView.setBackgroundResource(R.drawable.rounded_red);
                }
            } catch (Exception ignored) {
                // Text that does not parse as a number still shows, on the dark grey background.
                textView.setBackgroundResource(R.drawable.rounded_grey_dark);
            }
            textView.setText(rateString);

            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the margin on cards so that the adapter can handle them as list in which every card is contained in own element
     */
    public static void
    setCardMargins(RecyclerView.ViewHolder holder, boolean hasSpacingBottom, int size) {
        int spacing;
        try {
            Context context = holder.itemView.getContext();
            int sideMargins = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
            int topMargin = (int) context.getResources().getDimension(R.dimen.card_spacing);
            spacing = hasSpacingBottom ? topMargin : 0;
            RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams());

            // Position 0 wins when size is 1, so a single card gets the top margin and only the
            // optional bottom spacing. NO_POSITION (-1) falls through to the middle case.
            if (holder.getAdapterPosition() == 0) {
                params.setMargins(sideMargins, topMargin, sideMargins, spacing);
            }
            else if (holder.getAdapterPosition() == size - 1) {
                // The last card always gets the full spacing below it, whatever hasSpacingBottom
                // says.
                params.setMargins(sideMargins, 0, sideMargins, topMargin);
            }
            else {
                params.setMargins(sideMargins, 0, sideMargins, spacing);
            }
            holder.itemView.setLayoutParams(params);
            holder.itemView.requestLayout();

        } catch (NullPointerException ignored) {
        }
    }

    /**
     * The setCardMargins rules with the axes swapped for side-by-side cards: side margins go on
     * top and bottom, while card spacing goes on the left of the first card and on the right of
     * the rest. A null item or null layout params ends the call silently through the caught
     * exception.
     */
    public static void setCardMarginsSwapped(RecyclerView.ViewHolder holder, boolean hasSpacingBottom, int size) {
        int spacing;
        try {
            Context context = holder.itemView.getContext();
            int sideMargins = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
            int topMargin = (int) context.getResources().getDimension(R.dimen.card_spacing);
            spacing = hasSpacingBottom ? topMargin : 0;
            RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams());

            if (holder.getAdapterPosition() == 0) {
                params.setMargins(topMargin, sideMargins, spacing, sideMargins);
            }
            else if (holder.getAdapterPosition() == size - 1) {
                // The last card always gets full spacing on its right edge, whatever
                // hasSpacingBottom says.
                params.setMargins(0, sideMargins, topMargin, sideMargins);
            }
            else {
                params.setMargins(0, sideMargins, spacing, sideMargins);
            }
            holder.itemView.setLayoutParams(params);
            holder.itemView.requestLayout();

        } catch (NullPointerException ignored) {
        }
    }

}
