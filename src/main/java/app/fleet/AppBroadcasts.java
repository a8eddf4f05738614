/*
 * Wraps the in-process LocalBroadcastManager so that senders and receivers in the app agree on
 * action strings and extra keys. Each send method builds an Intent with a fixed action and extras,
 * and each register method subscribes a receiver with an IntentFilter for that same action. A
 * receiver registered here stays subscribed until it is passed to unregisterReceiver, so callers
 * own the pairing of register and unregister calls. Toast requests go through the application
 * context instead of a caller's context, so they can be sent from code that has none. These
 * broadcasts stay inside the app's process.
 */
package app.fleet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisazo.monarch.MonarchApplication;

/**
 * Sends local broadcasts and registers and unregisters their receivers.
 */
public abstract class AppBroadcasts {

//----------------------------------------------------------------------------------------------
//                                                                      DOWNLOADING BROADCASTS
//----------------------------------------------------------------------------------------------

    public static void sendDownloadSuccess(@NonNull Context context, ItemSelectionListener.ItemKind itemKind) {

        // The Intent names no component or package; LocalBroadcastManager matches it by action
        // string, only against filters registered through its own instance.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("DOWNLOADING_SUCCESS");
        // ItemKind is stored as a Serializable extra, so a receiver reads it with
        // getSerializableExtra("DATA_TYPE") and casts it back. The failure broadcast uses the same
        // key, so one receiver class can handle both outcomes.
        broadcastIntent.putExtra("DATA_TYPE", itemKind);
        // sendBroadcast queues delivery to the main thread and returns at once, so receivers run
        // after this method returns, never inside it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static void sendDownloadFailure(@NonNull Context context, ItemSelectionListener.ItemKind itemKind) {

        // The payload is the same as in the success broadcast and only the action differs, so
        // receivers tell the outcomes apart by action.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("DOWNLOADING_FAILURE");
        broadcastIntent.putExtra("DATA_TYPE", itemKind);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static void registerDownloadSuccessReceiver(@NonNull Context context,
                                                       BroadcastReceiver broadcastReceiver) {

        // A receiver registered here hears only DOWNLOADING_SUCCESS. To also get failures it must
        // be registered again through registerDownloadFailureReceiver, and a single
        // unregisterReceiver call then drops both registrations.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("DOWNLOADING_SUCCESS")
                );
    }

    public static void registerDownloadFailureReceiver(@NonNull Context context,
                                                       BroadcastReceiver broadcastReceiver) {

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("DOWNLOADING_FAILURE")
                );
    }

//----------------------------------------------------------------------------------------------
//                                                                      INTERNET STATUS BROADCASTS
//----------------------------------------------------------------------------------------------


    public static void sendInternetStatusChange(@NonNull Context context) {

        // Carries no extras, so a receiver has to read the current connection state itself when
        // this fires.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("INTERNET_STATUS_CHANGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static void registerInternetStatusReceiver(@NonNull Context context,
                                                      BroadcastReceiver broadcastReceiver) {

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("INTERNET_STATUS_CHANGE")
                );
    }

//----------------------------------------------------------------------------------------------
//                                                                      SHOW TOAST
//----------------------------------------------------------------------------------------------

    public static void showToast(String message) {

        // Uses the application context from MonarchApplication rather than a parameter, so this
        // can be called from non-UI code. The receiver that shows the toast has to filter on
        // "SHOW_TOAST" and read "MESSAGE_STRING".
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("SHOW_TOAST");
        broadcastIntent.putExtra("MESSAGE_STRING", message);
        LocalBroadcastManager.getInstance(MonarchApplication.getAppContext()).sendBroadcast(broadcastIntent);
    }

    public static void showToastFromResource(int messageResId) {

        // The resource is resolved to text here, before broadcasting, so receivers always get a
        // plain string rather than a resource id.
        showToast(MonarchApplication.getAppContext().getString(messageResId));
    }

//----------------------------------------------------------------------------------------------
//                                                                      TOKEN_EXPIRED
//----------------------------------------------------------------------------------------------


    public static void sendTokenExpired(@NonNull Context context, boolean sessionExpired) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("TOKEN_EXPIRED");
        // The flag travels under "SESSION_AZURE_EXPIRED" and is read back with getBooleanExtra;
        // the action by itself is what signals the event.
        broadcastIntent.putExtra("SESSION_AZURE_EXPIRED", sessionExpired);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }


    public static void registerTokenExpiredReceiver(@NonNull Context context,
                                                    BroadcastReceiver broadcastReceiver) {

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("TOKEN_EXPIRED")
                );
    }

//----------------------------------------------------------------------------------------------
//                                                                      STREET_VIEW_BUTTON_ALPHA
//----------------------------------------------------------------------------------------------


    public static void sendStreetViewButtonAlpha(@NonNull Context context,
                                                 boolean buttonAlpha,
                                                 double latitude,
                                                 double longitude) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("STREET_VIEW_BUTTON_ALPHA");
        // Latitude and longitude are stored as doubles under "LAT" and "LONG", so receivers must
        // read them with getDoubleExtra. Reading them with getFloatExtra returns the default value
        // because the stored type does not match.
        broadcastIntent.putExtra("BUTTON_ALPHA", buttonAlpha);
        broadcastIntent.putExtra("LAT", latitude);
        broadcastIntent.putExtra("LONG", longitude);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }


    public static void registerStreetViewReceiver(@NonNull Context context,
                                                  BroadcastReceiver broadcastReceiver) {

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("STREET_VIEW_BUTTON_ALPHA")
                );
    }

//----------------------------------------------------------------------------------------------
//                                                                      SOFT_KEYBOARD_VISIBILITY_CHANGE
//----------------------------------------------------------------------------------------------

    public static void sendSoftKeyboardVisibility(@NonNull Context context, boolean visible) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("SOFT_KEYBOARD_VISIBILITY_CHANGE");
        broadcastIntent.putExtra("VISIBLE", visible);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }


    public static void registerSoftKeyboardReceiver(@NonNull Context context,
                                                    BroadcastReceiver broadcastReceiver) {

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("SOFT_KEYBOARD_VISIBILITY_CHANGE")
                );
    }

//----------------------------------------------------------------------------------------------
//                                                                      NEW MESSAGE BROADCASTS
//----------------------------------------------------------------------------------------------


    public static void sendNewMessage(@NonNull Context context, int vehicleId, int driverId) {

        Intent broadcastIntent = new Intent();
        // This action literal is repeated in registerNewMessageReceiver below; changing it in only
        // one place stops delivery without any error.
        broadcastIntent.setAction("com.brisazo.monarch.conntections.NewMessageWorker.NEW_MESSAGE_ACTION");
        broadcastIntent.putExtra("NEW_MESSAGE_VEHICLE_ID", vehicleId);
        // Both ids are stored as ints, so receivers read them with getIntExtra.
        broadcastIntent.putExtra("NEW_MESSAGE_DRIVER_ID", driverId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }



    public static void registerNewMessageReceiver(@NonNull Context context,
                                                  BroadcastReceiver broadcastReceiver) {

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(broadcastReceiver,
                        new IntentFilter("com.brisazo.monarch.conntections.NewMessageWorker.NEW_MESSAGE_ACTION")
                );
    }




//----------------------------------------------------------------------------------------------
//                                                                      CLOSE RECEIVERS
//----------------------------------------------------------------------------------------------


    public static void unregisterReceiver(Context context,
                                          BroadcastReceiver broadcastReceiver) {

        // Null arguments are ignored, so teardown code can call this even when registration never
        // happened. LocalBroadcastManager drops every filter the receiver was registered with and
        // ignores a receiver it does not know.
        if (context != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }


}
