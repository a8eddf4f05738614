/*
 * Keeps one shared static flag recording whether the device has a network connection, and updates
 * it from two sources. One source is the legacy connectivity-change broadcast handled in
 * onReceive; the other is a network callback held by a foreground service. isConnected fills the
 * flag from MapUtils.hasNetworkConnection on first use and afterwards returns whatever the last
 * update stored. The service registers the callback and a token-expired receiver once per run and
 * removes both in onDestroy.
 */
package com.brisazo.monarch.conntections;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.utils.ServiceUtils;

import app.fleet.AppBroadcasts;
import app.fleet.MapUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private final static String logTag = ConnectionChangeReceiver.class.getName();

    /**
     * Shared by onReceive and NetworkMonitor. Null means not yet known, so the first isConnected
     * call queries the system instead of reading a default.
     */
    private static Boolean connected = null;

    public static boolean isConnected(@NonNull final Context context){
        // Only a null flag triggers a query, so a later change reaches callers only through
        // onReceive or NetworkMonitor writing the flag.
        if (connected == null) connected = MapUtils.hasNetworkConnection(context);

        return Boolean.TRUE.equals(connected);
    }

    @Override
    public void onReceive(final Context context, final Intent intent){
        final String action = intent.getAction();

        // A null or empty action is ignored, so the flag keeps its current value.
        if (action == null || action.isEmpty()) return;

        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")){
            Log.d(logTag, "NetworkCheckReceiver invoked... #conn");

            // A missing extra defaults to false and so counts as connected. For example, the extra
            // set to true gives broadcastConnected false.
            final boolean broadcastConnected = !intent.getBooleanExtra("noConnectivity", false);

            connected = broadcastConnected;

            // Sent on both gain and loss of connection, unlike the service path, which sends only
            // on gain.
            AppBroadcasts.sendInternetStatusChange(context);
            if (broadcastConnected) Log.d(logTag, "connected by Broadcast #conn");
            else Log.d(logTag, "disconnected by Broadcast #conn");
        }
    }

    /**
     * foreground service that keeps track of network changes through a network callback
     */
    public static class ConnectionStatusService extends Service {
        /**
         * Static, so every instance of the service shares the guard. The lock makes the start
         * check in onStartCommand and the reset in onDestroy exclusive.
         */
        private static boolean running = false;
        private static final Object lock = new Object();

        private String channelId = "CONNECTION_CHANNEL_ID";
        private int notificationId = 1000;
        private int foregroundId = 2000;

        private ConnectionChangeReceiver.NetworkMonitor networkMonitor;

        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();

            // The channel is created before any start command arrives, because on Android 8 and
            // later the notification built in onStartCommand posts to channelId.
            createChannel();
        }

        private Notification buildNotification(){
            final Intent launcherIntent = new Intent(this, DownloadingActivity.class);
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_IMMUTABLE);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

            builder.setSmallIcon(R.drawable.logo_monarch_white_24dp);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.connection_service_running));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendingIntent);
            builder.setGroup("connection_channel");

            builder.setOngoing(true);

            // Marked as the group summary of the connection_channel group set just above.
            builder.setGroupSummary(true);

            return builder.build();
        }

        @SuppressLint("InlinedApi")
        private void createChannel() {
            // Notification channels exist only from Android 8. On older versions the builder's
            // channel id is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                final NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.monarch_connection_channel), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(getString(R.string.monarch_connection_notification));
                channel.enableLights(true);

                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) notificationManager.createNotificationChannel(channel);
            }
        }

        private void cancelNotification(){
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) notificationManager.cancel(foregroundId);
        }

        /**
         * start Service, or do nothing, if already running
         */
        public static void start(@NonNull final Context context){
            // Does nothing when ServiceUtils reports that the service is already running.
            if (!ServiceUtils.isServiceRunning(context, ConnectionChangeReceiver.ConnectionStatusService.class)){
                final Intent serviceIntent = new Intent(context, ConnectionChangeReceiver.ConnectionStatusService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // From Android 8, a service started this way must call startForeground soon;
                    // onStartCommand does so first.
                    context.startForegroundService(serviceIntent);
                }else context.startService(serviceIntent);
            }
        }

        /**
         * stop Service
         */
        public static void stop(@NonNull final Context context){
            final Intent stopIntent = new Intent(context, ConnectionChangeReceiver.ConnectionStatusService.class);
            context.stopService(stopIntent);
        }

        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId){
            // Runs on every start command, before the running check, so a repeated start still
            // enters the foreground and refreshes the notification.
            startForeground(foregroundId, buildNotification());

            synchronized (lock){
                // Registration happens once per run. Later start commands skip it until onDestroy
                // clears the flag.
                if (!running){
                    running = true;

                    Log.d(logTag, "ConnectionStatusService start #conn");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        // The monitor object is kept for the life of this instance and reused on
                        // the next registration.
                        if (networkMonitor == null) networkMonitor = new ConnectionChangeReceiver.NetworkMonitor();
                        networkMonitor.register(this);
                    }

                    AppBroadcasts.registerTokenExpiredReceiver(this, stopReceiver);
                }
            }
            // Asks the system to recreate the service after it is killed, which calls
            // onStartCommand again.
            return START_STICKY;
        }

        /**
         * A token-expired broadcast stops the service from outside.
         */
        private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                stop(context);
            }
        };

        @Override
        public void onDestroy(){
            synchronized (lock){
                running = false;

                Log.d(logTag, "ConnectionStatusService stop #conn");

                // Unregisters only when a monitor was created, and on the same API levels under
                // which it was registered.
                if (networkMonitor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) networkMonitor.unregister();

                AppBroadcasts.unregisterReceiver(this, stopReceiver);

                // Removes the notification posted under foregroundId by startForeground.
                cancelNotification();

                super.onDestroy();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class NetworkMonitor extends ConnectivityManager.NetworkCallback {
        private final NetworkRequest request;

        Context context;
        private ConnectivityManager connectivityManager;

        public NetworkMonitor() {
            super();
            // With both transports added, the request matches a network that offers either
            // cellular or Wi-Fi.
            request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        }

        void register(Context context) {
            // Kept so that the callbacks, which receive no context, can query the connection state
            // and send broadcasts.
            this.context = context;

            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) connectivityManager.registerNetworkCallback(request, this);
        }

        @Override
        public void onLost(Network network) {
            // Re-checks the overall state instead of using the lost network, since another network
            // may still be up.
            updateConnected();
        }

        @Override
        public void onAvailable(Network network) {
            updateConnected();
        }

        void unregister() {
            connectivityManager.unregisterNetworkCallback(this);
        }

        /**
         * Sets the shared flag from a fresh system query. Only the connected case sends the
         * status-change broadcast; a loss is recorded silently.
         */
        private void updateConnected() {
            if (MapUtils.hasNetworkConnection(context)){
                connected = true;

                AppBroadcasts.sendInternetStatusChange(context);
                Log.d(logTag, "connected by Service #conn");
            }else{
                connected = false;

                Log.d(logTag, "disconnected by Service #conn");
            }
        }
    }
}
