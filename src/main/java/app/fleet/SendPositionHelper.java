/*
 * Builds a shareable position message and shows it in a confirmation dialog. sendLocation stores
 * the location, gathers the app version and the address, and makes a Google Maps link. It then
 * asks the API from ApiClient.getTinyUrlApi to shorten that link, and either callback opens the
 * dialog, whose Send button passes the text to MapUtils.shareLocation. One shared instance keeps
 * the last location and a pendingSms flag, which a granted SEND_SMS permission sets and
 * resumePending consumes.
 */
package app.fleet;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.google.android.gms.maps.model.LatLng;

import app.network.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendPositionHelper {
    private static SendPositionHelper instance = null;
    /**
     * The last location sent, reused by sendCurrent.
     */
    private LatLng location;
    /**
     * Stays true only when a send could not run yet; see onRequestPermissionsResult.
     */
    private boolean pendingSms = false;

    private final static String TAG = SendPositionHelper.class.getName();

    protected SendPositionHelper() {
    }

    public static SendPositionHelper getInstance() {
        if (instance == null) {
            instance = new SendPositionHelper();
        }

        return instance;
    }

    private void showSendDialog(Activity activity, String googleUrl, String line1, String line2, String versionName) {
        // The user may have left the screen while the link was being shortened.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_send_position, null, true);
        TextView message = dialogView.findViewById(R.id.message);
        // The text is line1, line2, the check_in_google_maps string and the URL, then a dashed
        // separator and the sent_from string with the app name and version.
        String fullMessage = line1 + line2 + activity.getString(R.string.check_in_google_maps) + " " + googleUrl + "\n-------------------\n" + activity.getString(R.string.sent_from) + " " + activity.getString(R.string.app_name) + " " + versionName;
        message.setText(fullMessage);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setTitle(activity.getString(R.string.send_position))
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                })
                .setPositiveButton(activity.getString(R.string.send), null)
                .create();

        // The Send button is wired here because getButton returns null before the dialog is shown;
        // a click dismisses the dialog first, then shares fullMessage.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                        MapUtils.shareLocation(activity, fullMessage);
                    }
                });
            }
        });

        dialog.show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        switch (requestCode) {
            // 777 must match the request code used when asking; permissions[i] pairs with
            // grantResults[i], and only a granted SEND_SMS acts, while a denial does nothing.
            case 777: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equals(Manifest.permission.SEND_SMS)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            // sendCurrent clears this again once a location is stored, so it stays
                            // true only if no location exists yet, leaving resumePending to retry.
                            pendingSms = true;
                            sendCurrent(activity);
                        }
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    public void resumePending(Activity activity) {
        if (pendingSms) {
            Log.i(TAG, "pending sendSMS action!");
            // Runs one more send and clears the flag whether or not that send found a location.
            sendCurrent(activity);
            pendingSms = false;
        }
    }

    public void sendLocation(final Activity activity, LatLng location, String addr, final Vehicle fromVehicle) {
        // A null location keeps the previous one, so sendCurrent needs an earlier call to have
        // supplied a location before it; with none yet, nothing is sent.
        if (location != null) {
            this.location = location;
        }
        if (this.location == null) return;

        pendingSms = false;

        String versionName = "";

        // versionName stays empty if the package lookup fails.
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String version = versionName;

        if (addr == null) {
            addr = MapUtils.addressFromLocation(activity, this.location);
        }

        // For example, "Main St 1" becomes "Main St 1\n", while an empty address adds no blank
        // line; a looked-up address must not be null, or isEmpty throws.
        String line2 = addr.isEmpty() ? addr : addr + "\n";
        // A vehicle gives its name followed by is_there; with no vehicle, im_here is used.
        String line1 = fromVehicle == null ? activity.getString(R.string.im_here) + ":\n" : fromVehicle.getVehicleName() + " " + activity.getString(R.string.is_there) + ":\n";
        // For example, latitude 52.23 and longitude 21.01 give .../place/52.23,21.01.
        String googleUrl = "http://www.google.com/maps/place/" + this.location.latitude + "," + this.location.longitude;

        ApiClient.getTinyUrlApi().shorten(googleUrl).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String url = googleUrl;

                // A failed status or a blank body keeps the long URL, and onFailure does the same,
                // so the dialog opens in every outcome unless the activity is closing.
                if (response.isSuccessful()) {
                    url = response.body();
                    if (MapUtils.isBlank(url)) {
                        url = googleUrl;
                    }
                }

                showSendDialog(activity, url, line1, line2, version);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showSendDialog(activity, googleUrl, line1, line2, version);
            }
        });
    }

    /**
     * Re-sends the stored location with a fresh address lookup and no vehicle.
     */
    public void sendCurrent(Activity activity) {
        sendLocation(activity, null, null, null);
    }

    public void sendAt(Activity activity, LatLng location) {
        sendLocation(activity, location, null, null);
    }

    public void sendWithMessage(Activity activity, LatLng location, String addr) {
        sendLocation(activity, location, addr, null);
    }
}
