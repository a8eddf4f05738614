/*
 * Tracks whether the device has a cellular or Wi-Fi connection by registering itself as a
 * ConnectivityManager callback. Each network gained or lost re-checks connectivity through
 * MapUtils, stores the result in a static flag and broadcasts an internet-status change.
 * isConnected reads that shared flag and computes it once if no callback has set it yet.
 */
package app.network;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.annotation.NonNull;

import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;

public class NetworkUtils extends ConnectivityManager.NetworkCallback {

    private static final String TAG = NetworkUtils.class.getName();
    /**
     * Null until the first check; shared by every instance and by static callers.
     */
    private static Boolean connected = null;
    Context context;
    private ConnectivityManager connectivityManager;

    /**
     * A request with two transport types matches networks that use either one.
     */
    private final NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build();

    public static boolean isConnected(Context context) {
        if (connected == null) {
            connected = MapUtils.hasNetworkConnection(context);
        }

        return TRUE.equals(connected);
    }

    private void updateConnectionState() {
        // Re-checks overall connectivity rather than relying on the callback's network, since
        // losing one network can leave another active.
        if (MapUtils.hasNetworkConnection(this.context)) {
            connected = TRUE;
            Log.d(TAG, "connected by Service #conn");
        } else {
            connected = FALSE;
            Log.d(TAG, "disconnected by Service #conn");
        }

        // Sent on every callback, even when the state has not changed.
        AppBroadcasts.sendInternetStatusChange(this.context);
    }

    /**
     * Must run before any callback fires, because updateConnectionState reads context; if the
     * system service is null, nothing is registered and no callback ever updates the flag.
     */
    public void register(@NonNull Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(networkRequest, this);
        }
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        updateConnectionState();
    }

    @Override
    public void onLost(@NonNull Network network) {
        updateConnectionState();
    }
}
