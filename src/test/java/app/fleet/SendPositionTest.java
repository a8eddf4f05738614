/*
 * Drives the send-position flow against a local fleet server, and each test gets a fresh server
 * from @Before. A vehicle card's send button and the menu's own-position entry both end in a share
 * dialog whose text holds a short link. The tests recover the long map URL by matching that link
 * against the server's shortener records. The other tests cover requestLocation on the downloading
 * activity: the permission request, the GPS settings screen when the provider is off, the age
 * limit on a cached fix, and cleanup when the activity is destroyed while waiting. A static helper
 * instance is cleared by reflection to act as a restart.
 */
package app.fleet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.activities.NavigationActivity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.fragments.VehicleFragment;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * Send a position (J18): a vehicle's position and the device's own fix become a short link from
 * the shortener, offered in the share dialog; the location request's permission, GPS and cached
 * fix rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendPositionTest {

    /**
     * Fine, then coarse: assertArrayEquals checks that the app requests them in this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The test reads this server's shortener records to map dialog links back to long URLs.
     */
    private FleetServer server;

    @Before
    public void server() throws Exception {
        server = Host.server();
    }

    /** The share dialog once it shows (a dialog other than the one given). */
    private static AlertDialog shareDialog(Dialog before) {
        // Waits up to 5 s for a showing AlertDialog other than before, and null accepts the first
        // one. If the wait times out, the latest dialog is returned anyway, so the cast or a later
        // assert fails.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        // Throws if the dialog has no view with the id message.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** The short link in the dialog, and what the shortener was asked to shorten for it. */
    private String longUrlOf(Dialog dialog) {
        String message = text(dialog);
        for (String shortUrl : server.shortUrls().keySet()) {
            // The short link must be followed by a newline, so a short URL that is a prefix of
            // another one cannot match, and a link on the last line is not found.
            if (message.contains(shortUrl + "\n")) {
                return server.shortUrls().get(shortUrl);
            }
        }
        // A null result makes the caller's URL assertion fail with a visible mismatch.
        return null;
    }

    private static Location fix(double latitude, double longitude, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix time lies age ms in the past: 90000 makes it 90 s old and 30000 makes it 30 s
        // old.
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }

    @Test
    public void aVehiclesPositionAndTheOwnFixAreOfferedAsShortLinks() throws Exception {
        // Signs in and lands on the navigation activity with its vehicle list.
        NavigationActivity main = (NavigationActivity) Host.start("admin", "admin123");
        RecyclerView list = main.findViewById(R.id.recycler_view);
        View card = null;
        // Scans only the rows that are attached; if no attached row shows Bus 3, card stays null
        // and the click below throws.
        for (int i = 0; i < list.getChildCount() && card == null; i++) {
            card = Host.withText(list.getChildAt(i), "Bus 3") != null ? list.getChildAt(i) : null;
        }
        card.performClick();
        Host.runUntil(() -> main.currentFragment instanceof VehicleFragment, 3000);
        main.currentFragment.getView().findViewById(R.id.send_location).performClick();
        AlertDialog vehicleDialog = shareDialog(null);
        // The dialog text opens with the vehicle name and a street address line, followed by the
        // short link.
        assertTrue(text(vehicleDialog).startsWith("Bus 3 is here:\n600 E Grand Ave, Chicago, IL\n"));
        // The long URL carries the vehicle's coordinates as latitude,longitude.
        assertEquals("http://www.google.com/maps/place/41.892,-87.609", longUrlOf(vehicleDialog));

        vehicleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts a chooser that wraps a send intent whose text equals the
        // dialog message.
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(vehicleDialog), share.getStringExtra(Intent.EXTRA_TEXT));

        // The own-position menu entry starts with a location permission request using code 666.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_item_send_position, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(666, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(LOCATION);
        // Permissions are granted on the shadow before the result is delivered, so any check the
        // activity repeats also passes.
        main.onRequestPermissionsResult(666, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A progress dialog stays up while the app waits for a fix.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertNotNull(Host.withText(progress.getWindow().getDecorView(), main.getString(R.string.looking_for_location)));

        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A fix of age 0 ends the wait: the progress dialog closes and the own-position dialog
        // opens.
        shadowOf(locationManager).simulateLocation(fix(41.8916, -87.6094, 0));
        AlertDialog ownDialog = shareDialog(progress);
        assertFalse(progress.isShowing());
        assertTrue(text(ownDialog).startsWith("I'm here:\n"));
        // The URL keeps the fix's four decimals as given.
        assertEquals("http://www.google.com/maps/place/41.8916,-87.6094", longUrlOf(ownDialog));
    }

    /** The system's location settings screen, if the app opened it. */
    private static ShadowActivity.IntentForResult settingsScreen(Activity activity) {
        ShadowActivity.IntentForResult started;
        // Drains started-for-result intents until it finds the location settings screen; the
        // intents it skips are consumed.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void theOwnFixNeedsThePermissionAndGpsAndACachedFixUnderAMinuteOld() throws Exception {
        Host.setOnline(true);
        DownloadingActivity activity = Host.launch(DownloadingActivity.class, null);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<LatLng> found = new ArrayList<>();

        // found collects the LatLng from each request that succeeds.
        activity.requestLocation(found::add);
        assertEquals(666, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denied permissions end the request without opening the location settings screen.
        activity.onRequestPermissionsResult(666, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(settingsScreen(activity));

        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // With permission granted but GPS off, the request opens the location settings screen for
        // a result.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.requestLocation(found::add);
        ShadowActivity.IntentForResult settings = settingsScreen(activity);
        // Cancelling that screen must leave no dialog behind.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A cached fix 90 s old is not used: the request shows the waiting dialog instead of
        // answering.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.9, -87.6, 90000));
        activity.requestLocation(found::add);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A cached fix 30 s old answers at once, and found holds only that LatLng, so none of the
        // earlier requests delivered anything.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.95, -87.65, 30000));
        activity.requestLocation(found::add);
        assertEquals(List.of(new LatLng(41.95, -87.65)), found);
    }

    /**
     * After a restart, a text-message grant that comes before any position was given sends
     * nothing; a position whose screen is left before its link is shortened opens no dialog.
     */
    @Test
    public void noShareDialogWithoutAPositionOrOnALeftScreen() {
        // Clearing the helper's static instance makes the next getInstance start without any
        // earlier position.
        ReflectionHelpers.setStaticField(SendPositionHelper.class, "instance", null);
        Host.setOnline(true);
        DownloadingActivity activity = Host.launch(DownloadingActivity.class, null);
        // A grant for request code 777 arrives with no position given yet.
        activity.onRequestPermissionsResult(777, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run(1000);
        assertNull(ShadowDialog.getLatestDialog());

        // Finishing the activity right after sendAt means the shortened link comes back for a
        // screen that is gone.
        SendPositionHelper.getInstance().sendAt(activity, new LatLng(41.892, -87.609));
        activity.finish();
        // Waits until the server has recorded the long URL, then gives a further second for any
        // dialog to appear.
        Host.runUntil(() -> server.shortUrls().containsValue("http://www.google.com/maps/place/41.892,-87.609"), 3000);
        Host.run(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A request still waiting for its fix when the activity ends goes with it: no listener or dialog is left behind. */
    @Test
    public void aWaitingRequestEndsWithTheActivity() {
        Host.setOnline(true);
        Host.defaultProcess();
        Host.playStore();
        // A controller is used instead of Host.launch so the lifecycle can be driven through to
        // destroy.
        ActivityController<DownloadingActivity> controller = Robolectric.buildActivity(DownloadingActivity.class).setup();
        DownloadingActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        activity.requestLocation(location -> { });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the activity must dismiss the progress dialog and remove every location
        // update listener.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
